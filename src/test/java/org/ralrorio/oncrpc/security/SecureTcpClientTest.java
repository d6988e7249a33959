/*
 * Tests the secure ONC/RPC TCP client and the fragment tunnel beneath it, using RSA key pairs and
 * self-signed certificates made in the class setup. The setup installs a server security callback
 * that trusts certificates issued by the client party and starts a server transport in this JVM.
 * Each client test first replaces the client callback to choose which server certificate it
 * accepts. The other tests pair FragmentTunnel ends directly, over a loopback socket or in-memory
 * streams, to check key agreement, nonce stepping and MAC checking.
 */
package org.ralrorio.oncrpc.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ralrorio.oncrpc.ConnectionCounter;
import org.ralrorio.oncrpc.FragmentTunnel;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.OncRpcSecureTcpClient;
import org.ralrorio.oncrpc.XdrInt;
import org.ralrorio.oncrpc.server.OncRpcTcpServerTransport;
import org.ralrorio.oncrpc.tools.BasicServerConfigurable;
import org.ralrorio.oncrpc.tools.BasicServerDispatcher;

public class SecureTcpClientTest {

    /**
     * Program number shared by the server transport and every client in this class, always with
     * version 1.
     */
    private static final int PROGRAM = 0x20000002;

    /** A key pair with its self-signed certificate, made at test time. */
    private static class Party {
        final KeyPair keys;
        final Certificate certificate;

        /**
         * Builds a 2048-bit RSA pair and a version 1 certificate that is its own issuer, serial 1,
         * valid from one minute (60000 ms) before now to one hour (3600000 ms) after, so a small
         * clock difference does not make it not yet valid.
         */
        Party(String name) throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            X500Name subject = new X500Name("CN=" + name + ",OU=test");
            long now = System.currentTimeMillis();
            certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v1CertificateBuilder(
                    subject, BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000), subject,
                    keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        }

        /**
         * The chain is just the one DER-encoded self-signed certificate.
         */
        List<byte[]> chain() throws GeneralSecurityException {
            return Collections.singletonList(certificate.getEncoded());
        }

        /**
         * Signs data[offset, offset+length) with SHA1withRSA, separate from the SHA256withRSA used
         * on the certificate; a fresh Signature per call keeps calls independent.
         */
        byte[] sign(byte[] data, int offset, int length) throws GeneralSecurityException {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(data, offset, length);
            return signature.sign();
        }

        /** Trusts the certificates the given party issued. */
        Certificate trusted(String issuerId, Party issuer) {
            // Returns the issuer's certificate only when the issuer exists and issuerId equals the
            // subject id Identity derives from it; otherwise null, so a null issuer trusts
            // nothing.
            return issuer != null && issuerId.equals(Identity.getSubjectId(issuer.certificate))
                    ? issuer.certificate : null;
        }
    }

    private static Party serverParty;
    private static Party clientParty;
    private static OncRpcTcpServerTransport server;

    /**
     * Installs the server callback before the transport is built and listens, so it is in place
     * for the first connection.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        serverParty = new Party("server");
        clientParty = new Party("client");
        SecurityCallbackServer.initialise(new SecurityCallbackServer.SecurityCallbackServerImpl() {
            @Override
            public Certificate getTrustedCertificate(String issuerId) {
                return serverParty.trusted(issuerId, clientParty);
            }

            @Override
            public List getCertificateChain(boolean rootCa) throws GeneralSecurityException {
                return serverParty.chain();
            }

            @Override
            public byte[] sign(byte[] data) throws GeneralSecurityException {
                return serverParty.sign(data, 0, data.length);
            }

            @Override
            public byte[] sign(byte[] data, int offset, int length) throws GeneralSecurityException {
                return serverParty.sign(data, offset, length);
            }
        });
        // Clients connect to whatever port this transport reports through getPort, not a fixed
        // one.
        server = new OncRpcTcpServerTransport(new BasicServerDispatcher(), 0, PROGRAM, 1, 0);
        server.listen();
    }

    /** Sets the client callback of this thread, trusting the certificates of the given issuer. */
    private static void setClientCallback(final Party trustedIssuer) {
        // Both client tests call this first, so trust chosen by an earlier test does not carry
        // over; a null issuer makes the client refuse every server certificate.
        SecurityCallbackClient.setSecurityCallback(new SecurityCallbackClient() {
            @Override
            public Certificate getTrustedCertificate(String issuerId) {
                return clientParty.trusted(issuerId, trustedIssuer);
            }

            @Override
            public List getCertificateChain(boolean rootCa) throws GeneralSecurityException {
                return clientParty.chain();
            }

            @Override
            public byte[] sign(byte[] data) throws GeneralSecurityException {
                return clientParty.sign(data, 0, data.length);
            }

            @Override
            public byte[] sign(byte[] data, int offset, int length) throws GeneralSecurityException {
                return clientParty.sign(data, offset, length);
            }
        });
    }

    @Test
    public void handshakeThenCallsThroughTheEncryptedTunnel() throws Exception {
        setClientCallback(serverParty);
        OncRpcSecureTcpClient client = new OncRpcSecureTcpClient(InetAddress.getLoopbackAddress(),
                PROGRAM, 1, server.getPort());
        // Three calls over one connection show the tunnel stays in step past the first fragment;
        // the ping must echo 1000, 1001 and 1002.
        for (int i = 0; i < 3; i++) {
            XdrInt reply = new XdrInt();
            client.call(BasicServerConfigurable.PROC_PING_INT, new XdrInt(1000 + i), reply);
            assertEquals(1000 + i, reply.intValue());
        }
        client.close();
    }

    @Test
    public void untrustedServerIsRefusedAndTheConnectionClosed() throws Exception {
        // With no trusted issuer the constructor must fail; any RuntimeException counts.
        setClientCallback(null);
        try {
            new OncRpcSecureTcpClient(InetAddress.getLoopbackAddress(), PROGRAM, 1, server.getPort());
            fail();
        } catch (RuntimeException expected) {
        }
        // The server side may drop its end after the constructor has thrown, so this polls up to
        // 100 times at 50 ms, about 5 s, before requiring zero.
        for (int i = 0; i < 100 && ConnectionCounter.getNumConnections() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, ConnectionCounter.getNumConnections());
    }

    @Test
    public void rsaInitAgreesOnTheTunnelKey() throws Exception {
        // Backlog 1 lets the initiator's connect complete before accept is called on this thread.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final FragmentTunnel initiator = new FragmentTunnel(
                new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()));
        FragmentTunnel acceptor = new FragmentTunnel(listener.accept());
        listener.close();
        ExecutorService thread = Executors.newSingleThreadExecutor();
        // init runs on a second thread while this one waits in awaitInit, so both ends of the
        // exchange are active at once; the initiator holds only the public key, the acceptor the
        // private one.
        Future<Void> init = thread.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                initiator.init(serverParty.keys.getPublic());
                return null;
            }
        });
        acceptor.awaitInit(serverParty.keys.getPrivate());
        // get rethrows any failure of init, wrapped in ExecutionException, so a broken initiator
        // fails the test.
        init.get();
        thread.shutdown();

        // Twelve ASCII bytes, small enough for the single length byte sendFragment writes.
        byte[] data = "twelve bytes".getBytes("US-ASCII");
        assertArrayEquals(data, sendFragment(initiator, acceptor, data));
        assertArrayEquals(data, sendFragment(acceptor, initiator, data));
        initiator.getSocket().close();
        acceptor.getSocket().close();
    }

    @Test
    public void tunnelsWithoutRsaKeepTheirOwnNonce() throws Exception {
        // both ends on one thread start from the same default key and nonce
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        FragmentTunnel initiator = new FragmentTunnel(
                new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()));
        FragmentTunnel acceptor = new FragmentTunnel(listener.accept());
        listener.close();
        // A null key on both ends lets init and awaitInit run one after the other on this thread,
        // unlike the RSA test.
        initiator.init((Key) null);
        acceptor.awaitInit(null);
        byte[] data = "twelve bytes".getBytes("US-ASCII");
        // The second fragment only reads back correctly if both ends moved their nonce on alike
        // after the first.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(data, sendFragment(initiator, acceptor, data));
        }
        initiator.getSocket().close();
        acceptor.getSocket().close();
    }

    /** Writes a fragment (header, data, room for the MAC) through one tunnel and reads it from the other. */
    private static byte[] sendFragment(FragmentTunnel from, FragmentTunnel to, byte[] data) throws Exception {
        // The buffer holds a 4-byte header, the data and 16 spare bytes for the MAC, but
        // writeFragment gets only header plus data: for 12 data bytes, 32 bytes and length 16.
        byte[] fragment = new byte[4 + data.length + 16];
        // Only header byte 3 takes the length, so lengths above 255 keep just their low 8 bits.
        fragment[3] = (byte) data.length;
        System.arraycopy(data, 0, fragment, 4, data.length);
        from.writeFragment(fragment, 4 + data.length);
        byte[] read = new byte[data.length];
        to.readBuffer(new byte[4], 4);
        to.readFragment(read, data.length);
        return read;
    }

    /**
     * Builds a tunnel over an unconnected Socket whose streams are the given in-memory ones; the
     * unused direction may be null.
     */
    private static FragmentTunnel memoryTunnel(final InputStream in, final OutputStream out,
            byte[] key, byte[] nonce) throws Exception {
        FragmentTunnel tunnel = new FragmentTunnel(new Socket() {
            @Override
            public InputStream getInputStream() {
                return in;
            }

            @Override
            public OutputStream getOutputStream() {
                return out;
            }
        });
        // Cloning keeps any change the tunnel makes to the nonce out of the caller's array, which
        // the other end is built from.
        tunnel.init(key, nonce.clone());
        // With key and nonce set directly, encryption starts without a handshake.
        tunnel.activateCryptor();
        return tunnel;
    }

    @Test
    public void fragmentWithAChangedMacIsRefused() throws Exception {
        byte[] key = new byte[32];
        byte[] nonce = new byte[16];
        key[0] = 7;
        nonce[0] = 9;
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        FragmentTunnel sender = memoryTunnel(null, wire, key, nonce);
        byte[] data = "eight by".getBytes("US-ASCII");
        // Two fragments of 8 data bytes: 28-byte buffers, length 12, headers left zero since the
        // reader discards them and is told the length.
        for (int i = 0; i < 2; i++) {
            byte[] fragment = new byte[4 + 8 + 16];
            System.arraycopy(data, 0, fragment, 4, 8);
            sender.writeFragment(fragment, 12);
        }
        byte[] bytes = wire.toByteArray();
        // the last byte of the second fragment's MAC
        bytes[bytes.length - 1] ^= 1;
        FragmentTunnel receiver = memoryTunnel(new ByteArrayInputStream(bytes), null, key, nonce);
        byte[] read = new byte[8];
        receiver.readBuffer(new byte[4], 4);
        receiver.readFragment(read, 8);
        assertArrayEquals(data, read);
        receiver.readBuffer(new byte[4], 4);
        try {
            // The altered MAC must make the second read fail with reason RPC_CANTRECV instead of
            // returning data.
            receiver.readFragment(read, 8);
            fail();
        } catch (OncRpcException e) {
            assertEquals(OncRpcException.RPC_CANTRECV, e.getReason());
        }
    }
}
