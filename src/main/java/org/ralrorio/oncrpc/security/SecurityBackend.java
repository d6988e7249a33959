/*
 * Serves the server half of a four-call handshake and forwards other procedures to the wrapped
 * dispatcher. Procedure 100001 returns the server's certificate chain. 100002 agrees a DH key with
 * the client, signs the client's challenge and a fresh nonce, and keys the tunnel. 100003
 * validates the client's chain and issues a 256-byte challenge, and 100004 checks the client's
 * signature on it; 100003 stores _identity and _challenge, which 100004 reads. Failures leave
 * through wrap as IOException.
 */
package org.ralrorio.oncrpc.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;

import org.ralrorio.oncrpc.FragmentTunnel;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrDecodingStream;
import org.ralrorio.oncrpc.XdrEncodingStream;
import org.ralrorio.oncrpc.XdrInt;
import org.ralrorio.oncrpc.server.OncRpcCallInformation;
import org.ralrorio.oncrpc.server.OncRpcDispatchable;

/**
 * Server side of the security handshake; forwards all other calls to the wrapped dispatcher.
 */
public class SecurityBackend extends SecurityModule implements OncRpcDispatchable {

    private final static Logger _logger = Logger.getLogger(SecurityBackend.class.getName());

    private final OncRpcDispatchable _dispatcher;
    private final FragmentTunnel _tunnel;

    /**
     * State variables.
     */
    private Identity _identity;
    /**
     * Set together with _identity on each 100003 call; 100004 checks the client's signature
     * against these bytes.
     */
    private byte[] _challenge;

    public SecurityBackend(OncRpcDispatchable dispatcher, SecurityCallbackServer.SecurityCallbackServerImpl callback, FragmentTunnel tunnel) {
        super(callback);
        this._dispatcher = dispatcher;
        this._tunnel = tunnel;
    }

    private FragmentTunnel getFragmentTunnel() {
        return _tunnel;
    }

    public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure) throws OncRpcException, IOException {
        try {

            final FragmentTunnel tunnel = getFragmentTunnel();
            switch (procedure) {
                case 100001: {
                    final secString args = new secString();
                    call.retrieveCall(args);
                    final secInitReply result = omrpc_init_1(args);
                    call.reply(result);
                }
                break;
                case 100002: {
                    // Decodes the two secBytes in the order the client's encoder writes them,
                    // challenge first and DH key second; the server only reads these arguments, so
                    // encoding does nothing.
                    class ChallengeArgs implements XdrAble {

                        public secBytes challenge, dh_key;

                        public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
                        }

                        public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
                            challenge = new secBytes(xdr);
                            dh_key = new secBytes(xdr);
                        }
                    }
                    ChallengeArgs args = new ChallengeArgs();
                    call.retrieveCall(args);
                    // The tunnel is keyed inside omrpc_challenge_1 but activated only after the
                    // reply, matching the client, which activates only once it has read this
                    // reply.
                    final secChallengeReply result = omrpc_challenge_1(tunnel, args.challenge, args.dh_key);
                    call.reply(result);
                    // the reply above is still sent in clear; from here on the tunnel's cryptor is active
                    tunnel.activateCryptor();
                }
                break;
                case 100003: {
                    final secCertificates args = new secCertificates();
                    call.retrieveCall(args);
                    final secChallenge result = omrpc_auth_init_1(args);
                    call.reply(result);
                }
                break;
                case 100004: {
                    final secBytes args = new secBytes();
                    call.retrieveCall(args);
                    // The verdict goes back as an XDR int, 1 for accepted and 0 for rejected; the
                    // client counts any non-zero value as accepted.
                    XdrInt result = new XdrInt(omrpc_auth_reply_1(args));
                    call.reply(result);
                }
                break;
                default:
                    // an encrypted tunnel must finish the handshake before any other
                    // procedure is served
                    if (tunnel.isEncrypted() && !tunnel.isCryptorActive()) {
                        throw new SecurityException("tunnel not initialized (" + tunnel + ") for " + procedure);
                    }
                    // forward non-security requests to the other dispatchable
                    _dispatcher.dispatchOncRpcCall(call, program, version, procedure);
                    break;
            }
        } catch (GeneralSecurityException e) {
            // wrap always throws an IOException with the original exception as its cause, so
            // control never continues past either catch arm.
            wrap(e);
        } catch (Exception e) {
            // This arm also catches the SecurityException thrown for an uninitialised tunnel and
            // any exception from the forwarded dispatcher.
            wrap(e);
        }
    }

    public secInitReply omrpc_init_1(final secString secVersion) throws GeneralSecurityException {
        // The chain is requested with the root CA included, and each element is cast to byte[], so
        // the callback must return encoded certificates ordered with the root last, as
        // validateCertificateChain on the client expects.
        List certificates = _callback.getCertificateChain(true);
        if (_logger.isLoggable(Level.INFO)) {
            _logger.info("connection from + " + _tunnel.getSocket() + "/" + secVersion.value);
        }
        final secBytes[] encoded = new secBytes[certificates.size()];
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = new secBytes((byte[]) certificates.get(i));
        }
        return new secInitReply(encoded);
    }

    public secChallengeReply omrpc_challenge_1(FragmentTunnel tunnel, final secBytes challenge, final secBytes dh_key) throws GeneralSecurityException {
        // A fresh key pair is made on each call, over the same modulus and base as DHUtils on the
        // client, so both sides derive the same secret.
        final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
        keyGen.initialize(new DHParameterSpec(security.skip1024Modulus, security.skip1024Base), getSecureRandom());
        final KeyPair keyPair = keyGen.generateKeyPair();

        // The client sends its DH value as ASCII decimal digits, so it is parsed with the string
        // form, not with DHUtils's two's-complement form.
        final PublicKey publicKey = getDHKey(dh_key.value, security.skip1024Modulus, security.skip1024Base);
        final KeyAgreement ka = KeyAgreement.getInstance("DH");
        ka.init(keyPair.getPrivate(), getSecureRandom());
        ka.doPhase(publicKey, true);
        final byte[] key = ka.generateSecret();

        final challengeReply reply = new challengeReply();
        reply.dh_key = new secBytes(getDHKey(keyPair.getPublic()));
        // Signing the client's challenge proves that the server holds the key of the chain it sent
        // in 100001; the nonce is signed too, because the client verifies it before using it to
        // key its tunnel.
        reply.challenge_sig = new secBytes(sign(challenge.value));
        reply.nonce = new secBytes(nextBytes(16));
        reply.nonce_sig = new secBytes(sign(reply.nonce.value));

        // Both ends call init with the same agreed key and the same 16-byte nonce.
        tunnel.init(key, reply.nonce.value);

        return new secChallengeReply(reply);
    }

    public secChallenge omrpc_auth_init_1(final secCertificates certificates) throws GeneralSecurityException {

        // validateCertificateChain returns null when no certificate is trusted; the Identity
        // constructor then calls toArray on null, and the resulting exception is wrapped by
        // dispatchOncRpcCall.
        _identity = new Identity(validateCertificateChain(certificates.value));
        _challenge = nextBytes(256);
        return new secChallenge(new secBytes(_challenge));
    }

    public int omrpc_auth_reply_1(final secBytes challengeReply) throws GeneralSecurityException {
        // Because && short-circuits, acceptClient is asked only after the signature over the
        // stored challenge verifies against the public key of the chain's first certificate.
        if ((verify(_challenge, challengeReply.value, _identity.getPublicKey())) && (_callback.acceptClient(_identity))) {
            return 1;
        } else {
            return 0;
        }
    }

    private byte[] sign(byte[] data) throws GeneralSecurityException {
        return _callback.sign(data);
    }
}
