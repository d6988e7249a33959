package org.ralrorio.oncrpc.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.List;

import javax.crypto.KeyAgreement;

import org.ralrorio.oncrpc.FragmentTunnel;
import org.ralrorio.oncrpc.OncRpcClient;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrDecodingStream;
import org.ralrorio.oncrpc.XdrEncodingStream;
import org.ralrorio.oncrpc.XdrInt;

/**
 * A class which manages the security handshake of ONC-RPC communication at the client side.
 * <p/>
 * The server is verified and a DH key is agreed to encrypt the tunnel; afterwards the client
 * authenticates itself if it has a certificate chain.
 */
public class SecurityFrontend extends SecurityModule {

    /**
     * The delegate for the client that handles the RPC network connections.
     */
    private final OncRpcClient _client;

    /**
     * The tunnel to exchange messages with the server.
     */
    private final FragmentTunnel _tunnel;

    /**
     * Creates a new <code>SecurityFrontend</code> instance.
     *
     * @param client   the RPC client used for the handshake calls.
     * @param callback
     * @param tunnel   the tunnel to be encrypted.
     */
    public SecurityFrontend(final OncRpcClient client, SecurityCallbackClient callback, final FragmentTunnel tunnel) {
        super(callback);
        this._client = client;
        this._tunnel = tunnel;
    }

    /**
     * Starts the session establishment.
     */
    public void start() throws OncRpcException, IOException {
        try {
            // The server only logs this version string.
            final secInitReply initReply = omrpc_init_1(new secString("internal rpc client 1.0.0"));
            // The server's chain is checked first; the key of its first certificate is used for
            // all signature checks below.
            final Identity identity = new Identity(validateCertificateChain(initReply.value));

            // The DH key is sent as decimal text, the form SecurityModule.getDHKey parses on the
            // server.
            final KeyPair keyPair = DHUtils.newKeyPair(getSecureRandom());
            // 256 random bytes the server must sign to prove it holds the private key of its
            // certificate.
            final byte[] challenge = nextBytes(256);
            final secChallengeReply challengeReply = omrpc_challenge_1(new secBytes(challenge), new secBytes(getDHKey(keyPair.getPublic())));

            if (!verify(challenge, challengeReply.value.challenge_sig.value, identity.getPublicKey())) {
                throw new SecurityException("challenge not met for " + identity.getId());
            }
            if (!verify(challengeReply.value.nonce.value, challengeReply.value.nonce_sig.value, identity.getPublicKey())) {
                throw new SecurityException("nonce not met for " + identity.getId());
            }
            // The callback is asked only after both signatures verified.
            if (!_callback.acceptServer(identity)) {
                throw new SecurityException("identity not acceptable for " + identity.getId());
            }

            // Both sides use the same modulus and base, so the agreed secret matches the server's.
            final PublicKey publicKey = getDHKey(challengeReply.value.dh_key.value, security.skip1024Modulus, security.skip1024Base);
            final KeyAgreement ka = KeyAgreement.getInstance("DH");
            ka.init(keyPair.getPrivate());
            ka.doPhase(publicKey, true);
            final byte[] key = ka.generateSecret();

            // The server called init with the same secret and nonce; both ends must use identical
            // values.
            _tunnel.init(key, challengeReply.value.nonce.value);

            // from here on all communication through the tunnel is encrypted
            _tunnel.activateCryptor();

            // Client authentication runs over the encrypted tunnel; a null chain skips it, and the
            // server then never checks this client.
            final List certificates = _callback.getCertificateChain(true);
            if ((certificates != null) && !authenticate(certificates)) {
                throw new SecurityException("couldn't authenticate");
            }
        } catch (final GeneralSecurityException e) {
            wrap(e);
        }
    }

    /**
     *
     * @param certificates encoded client certificate chain
     * @return true if connection is accepted by server
     */
    private boolean authenticate(List certificates) throws OncRpcException, IOException, GeneralSecurityException {
        final secBytes[] asBytes = new secBytes[certificates.size()];
        for (int i = 0; i < asBytes.length; i++) {
            asBytes[i] = new secBytes((byte[]) certificates.get(i));
        }
        final secChallenge challenge = omrpc_auth_init_1(new secCertificates(asBytes));
        // Signs the whole 256-byte challenge from the server, which verifies it against the first
        // certificate sent in 100003.
        final secBytes challengeReply = new secBytes(_callback.sign(challenge.value.value,
                0,
                challenge.value.value.length));

        return (omrpc_auth_reply_1(challengeReply) != 0);
    }

    private secInitReply omrpc_init_1(final secString secVersion) throws OncRpcException {
        final secInitReply result = new secInitReply();
        // All handshake calls use version 1 and the procedure numbers SecurityBackend dispatches
        // on.
        _client.call(100001,
                1,
                secVersion,
                result);
        return result;
    }

    private secChallengeReply omrpc_challenge_1(final secBytes challenge, final secBytes dh_key) throws OncRpcException {
        class ChallengeArgs implements XdrAble {

            public secBytes challenge, dh_key;

            public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
                // Encodes challenge then dh_key, the order the server decodes them in.
                challenge.xdrEncode(xdr);
                dh_key.xdrEncode(xdr);
            }

            public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
            }
        }
        final ChallengeArgs args = new ChallengeArgs();
        args.challenge = challenge;
        args.dh_key = dh_key;
        final secChallengeReply result = new secChallengeReply();
        _client.call(100002,
                1,
                args,
                result);
        return result;
    }

    private secChallenge omrpc_auth_init_1(final secCertificates certificates) throws OncRpcException, IOException {
        final secChallenge result = new secChallenge();
        _client.call(100003,
                1,
                certificates,
                result);
        return result;
    }

    private int omrpc_auth_reply_1(final secBytes challengeReply) throws OncRpcException, IOException {
        final XdrInt result = new XdrInt();
        _client.call(100004,
                1,
                challengeReply,
                result);
        return result.intValue();
    }
}
