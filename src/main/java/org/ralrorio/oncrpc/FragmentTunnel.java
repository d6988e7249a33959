/*
 * Frames RPC data over a socket and can encrypt it. Each length is four big-endian bytes, and once
 * the cryptor is active each fragment is encrypted with a 16-byte MAC after it. Beforehand, one
 * peer calls init(Key) and the other awaitInit(Key) with matching RSA keys. They exchange a random
 * 32-byte key and a nonce whose second half must equal the key's MD5 digest; with a null key both
 * sides use this thread's Settings. After every fragment both ends fold the MAC into the nonce, so
 * writes on one end and reads on the other must stay in step.
 */
package org.ralrorio.oncrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * 
 * Implements access and framing methods of the encrypted RPC fragment tunnel.
 * 
 * 
 */
public class FragmentTunnel {
	
	/**
	 * the preshared helix key source
	 */
	private static final String KEY = "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
	
	/**
	 * the preshared helix nonce source
	 */
	private static final String NONCE = "3a a8 55 a8 72 26 2c 85 0d f8 4c 8f d1 47 5e 8c";
	
	public static final boolean SUPPORT_OLD_MXSFS = false;
	
	private final Socket _socket;
	private final OutputStream _out;
	private final InputStream _in;
	
	private static final int MAC_LENGTH = 16;
	/**
	 * Receives the MAC computed while decrypting a fragment, for comparison with the MAC read from
	 * the stream.
	 */
	private final byte _mac[] = new byte[MAC_LENGTH];
	private Helix _alg;
	private byte[] _nonce;
	/**
	 * Only stored and returned here; the framing depends on _cryptorActive instead.
	 */
	private boolean _encrypted;
	/**
	 * Set by activateCryptor and never cleared here; while true, writeFragment encrypts and
	 * readFragment checks a MAC.
	 */
	private boolean _cryptorActive;
	
	public FragmentTunnel( final Socket socket ) throws IOException {
		_socket = socket;
		_out = socket.getOutputStream();
		_in = socket.getInputStream();
	}
	
	public boolean isEncrypted() {
		return _encrypted;
	}
	
	public void setEncrypted( final boolean encrypted ) {
		_encrypted = encrypted;
	}
	
	/**
	 * Both handshakes end here with the same key and nonce on each side, before activateCryptor.
	 */
	public void init( final byte[] key, final byte[] nonce ) {
		_alg = new Helix();
		_alg.key( key, Math.max( key.length, 32 ) );
		_alg.nonce( nonce );
		// updateNonce changes _nonce in place, so the caller's array (such as the settings' default) is copied
		_nonce = nonce.clone();
	}
	
	/**
	 * XORs 16 MAC bytes into the nonce and reloads it; for example, a nonce byte 0x0f with MAC
	 * byte 0xf0 becomes 0xff.
	 */
	private void updateNonce( final byte[] mac, final int offset ) {
		// Helix uses 16 nonce bytes, as many as the MAC has; the RSA handshake's nonce is longer.
		for( int i = 0; i < MAC_LENGTH; i++ ) {
			_nonce[i] ^= mac[offset + i];
		}
		_alg.nonce( _nonce );
	}
	
	private static char BITSTOCHAR( final int bits ) {
		return "0123456789abcdef".charAt( bits & 0x0f );
	}
	
	@SuppressWarnings( "unused" )
	private static String hexprint( final byte[] b, final int length ) {
		final StringBuffer result = new StringBuffer( b.length * 2 );
		for( int i = 0; i < length; i++ ) {
			if( result.length() > 0 ) {
				result.append( " " );
			}
			result.append( BITSTOCHAR( b[i] >>> 4 ) );
			result.append( BITSTOCHAR( b[i] & 0x0f ) );
		}
		return result.toString();
	}
	
	/**
	 * Parses space separated hex bytes into b.
	 */
	private static byte[] hexread( final byte[] b, final String formatted ) {
		// Each byte takes three characters, two hex digits and a space, so "0f 10" yields 15 and
		// 16. The string needs at least 3*b.length-1 characters, or substring throws.
		int offset = 0;
		for( int i = 0; i < b.length; i++ ) {
			final String part = formatted.substring( offset, offset + 2 );
			b[i] = (byte) ( Integer.parseInt( part, 16 ) & 0xFF );
			offset += 3;
		}
		return b;
	}
	
	/**
	 * Key-sending side of the handshake: it sends a fresh 32-byte key RSA-encrypted, then expects
	 * an encrypted nonce whose bytes 16 to 31 are that key's MD5.
	 */
	public void init( final Key secretKey ) throws IOException, OncRpcException {
		final String xform = "RSA";
		
		byte[] key = getSettings().getKey();
		byte[] nonce = getSettings().getNonce();
		
		if( secretKey != null ) // rsa ?
		{
			key = SecureRandom.getSeed( 32 );
			
			// encrypt key
			byte[] keyEnc = null;
			try {
				final Cipher cipher = Cipher.getInstance( xform );
				cipher.init( Cipher.ENCRYPT_MODE, secretKey );
				keyEnc = cipher.doFinal( key );
			} catch( final Exception e ) {
				// wrap always throws, so keyEnc is not null past this block.
				wrap( e );
			}
			
			writeLength( keyEnc.length );
			this.writeBuffer( keyEnc, 0, keyEnc.length );
			
			// read nonce
			final byte[] nonceEnc = newReceiveBuffer( this.readLength() );
			
			// The peer supplies this length; newReceiveBuffer has already rejected negative or
			// oversized values.
			this.readBuffer( nonceEnc, nonceEnc.length );
			
			// decrypt nonce
			nonce = null;
			try {
				final Cipher cipher = Cipher.getInstance( xform );
				cipher.init( Cipher.DECRYPT_MODE, secretKey );
				nonce = cipher.doFinal( nonceEnc );
			} catch( final Exception e ) {
				wrap( e );
			}
			
			// check nonce digest
			try {
				// A decrypted nonce shorter than 32 bytes makes arraycopy throw, which wrap turns
				// into an IOException like a digest mismatch.
				final byte received[] = new byte[16];
				System.arraycopy( nonce, 16, received, 0, 16 );
				final byte calculated[] = MessageDigest.getInstance( "MD5" ).digest( key );
				if( !Arrays.equals( calculated, received ) ) {
					throw new IOException( "digest doesn't match" );
				}
			} catch( final Exception e ) {
				wrap( e );
			}
		}
		
		// init
		init( key, nonce );
		activateCryptor();
	}
	
	/**
	 * Key-receiving side: it decrypts the key, builds a random 32-byte nonce whose upper half is
	 * the key's MD5, and returns it RSA-encrypted.
	 */
	public void awaitInit( final Key secretKey ) throws IOException, OncRpcException {
		final String xform = "RSA";
		
		byte[] key = getSettings().getKey();
		byte[] nonce = getSettings().getNonce();
		
		if( secretKey != null ) // rsa ?
		{
			// read enc key
			final byte[] keyEnc = newReceiveBuffer( this.readLength() );
			readBuffer( keyEnc, keyEnc.length );
			key = null;
			
			// decrypt key
			try {
				final Cipher cipher = Cipher.getInstance( xform );
				cipher.init( Cipher.DECRYPT_MODE, secretKey );
				key = cipher.doFinal( keyEnc );
			} catch( final Exception e ) {
				wrap( e );
			}
			
			// nonce
			nonce = SecureRandom.getSeed( 32 );
			try {
				final byte calculated[] = MessageDigest.getInstance( "MD5" ).digest( key );
				System.arraycopy( calculated, 0, nonce, 16, 16 );
			} catch( final Exception e ) {
				wrap( e );
			}
			
			// encrypt nonce
			byte[] nonceEnc = null;
			try {
				final Cipher cipher = Cipher.getInstance( xform );
				cipher.init( Cipher.ENCRYPT_MODE, secretKey );
				nonceEnc = cipher.doFinal( nonce );
			} catch( final Exception e ) {
				wrap( e );
			}
			
			// write nonce
			writeLength( nonceEnc.length );
			writeBuffer( nonceEnc, 0, nonceEnc.length );
		}
		
		init( key, nonce );
		activateCryptor();
	}
	
	public boolean isCryptorActive() {
		return _cryptorActive;
	}
	
	public void activateCryptor() {
		_cryptorActive = true;
	}
	
	/**
	 * Always 16, since _mac is never null; this is the room a fragment buffer needs after its data
	 * when the cryptor is active.
	 */
	public int getReserved() {
		int result = 0;
		if( _mac != null ) {
			result = _mac.length;
		}
		return result;
	}
	
	/**
	 * The buffer must hold length plus getReserved() bytes. The first four bytes stay unencrypted,
	 * the bytes up to length are encrypted in place, and the MAC lands at offset length. For
	 * length 100, 116 bytes are sent when active and 100 otherwise.
	 */
	public void writeFragment( final byte[] buffer, final int length ) throws IOException {
		if( isCryptorActive() ) {
			_alg.encrypt( buffer, 4, length - 4, buffer, 4, buffer, length );
			updateNonce( buffer, length );
		}
		writeBuffer( buffer, 0, length + ( isCryptorActive() ? getReserved() : 0 ) );
	}
	
	/**
	 * A MAC mismatch fails with RPC_CANTRECV before the nonce advances, so that stream cannot
	 * continue in step.
	 */
	public void readFragment( final byte[] buffer, final int length ) throws IOException, OncRpcException {
		readBuffer( buffer, length );
		if( isCryptorActive() ) {
			final byte[] mac = new byte[MAC_LENGTH];
			readBuffer( mac, MAC_LENGTH );
			_alg.decrypt( buffer, length, buffer, _mac );
			if( !Arrays.equals( _mac, mac ) ) {
				throw new OncRpcException( OncRpcException.RPC_CANTRECV );
			}
			updateNonce( mac, 0 );
		}
		// Records the socket of the last fragment read on this thread.
		FragmentTunnel.getPeer().socket = getSocket();
	}
	
	/**
	 * Counts bytes against the current thread's connection and flushes on every call, so each
	 * length prefix and fragment goes out at once.
	 */
	public void writeBuffer( final byte[] bytes, final int offset, final int length ) throws IOException {
		ConnectionCounter.writingBytesOverRpcConnection( length );
		_out.write( bytes, offset, length );
		_out.flush();
	}
	
	public void readBuffer( final byte[] bytes, int length ) throws IOException, OncRpcException {
		int byteOffset = 0;
		int bytesRead;
		
		// A single read may return fewer bytes, hence the loop; a return of 0 or -1 fails. Bytes
		// are counted only after a full read.
		while( length > 0 ) {
			bytesRead = _in.read( bytes, byteOffset, length );
			if( bytesRead <= 0 ) {
				throw new OncRpcException( OncRpcException.RPC_CANTRECV );
			}
			length -= bytesRead;
			byteOffset += bytesRead;
		}
		ConnectionCounter.readingBytesFromRpcConnection( byteOffset );
	}
	
	public int readLength() throws IOException, OncRpcException {
		final byte[] bytes = new byte[4];
		readBuffer( bytes, bytes.length );
		
		// Big-endian: bytes 00 00 01 02 give 258, and a first byte of 0x80 or more gives a
		// negative value.
		int length = bytes[0] & 0xff;
		length = ( length << 8 ) + ( bytes[1] & 0xff );
		length = ( length << 8 ) + ( bytes[2] & 0xff );
		length = ( length << 8 ) + ( bytes[3] & 0xff );
		
		return length;
	}
	
	/**
	 * Negative lengths, and lengths over ByteArrayPoolManager's 10 MiB limit, both become
	 * RPC_CANTRECV.
	 */
	private static byte[] newReceiveBuffer( final int length ) throws OncRpcException {
		if( length < 0 ) {
			throw new OncRpcException( OncRpcException.RPC_CANTRECV );
		}
		try {
			return ByteArrayPoolManager.getBlock( length );
		} catch( final IllegalArgumentException e ) {
			throw new OncRpcException( OncRpcException.RPC_CANTRECV );
		}
	}
	
	public void writeLength( final int length ) throws IOException {
		final byte[] bytes = new byte[4];
		
		// Inverse of readLength: 258 is written as 00 00 01 02.
		bytes[0] = (byte) ( length >>> 24 );
		bytes[1] = (byte) ( length >>> 16 );
		bytes[2] = (byte) ( length >>> 8 );
		bytes[3] = (byte) length;
		
		writeBuffer( bytes, 0, bytes.length );
	}
	
	public Socket getSocket() {
		return _socket;
	}
	
	private static void wrap( final Exception e ) throws IOException {
		final IOException wrapped = new IOException();
		wrapped.initCause( e );
		throw wrapped;
	}
	
	/**
	 * Each thread gets its own Settings, filled on first use from the hex constants, so keys set
	 * on one thread are not seen by another.
	 */
	private static ThreadLocal<Settings> _context = new ThreadLocal<Settings>() {
		@Override
		protected synchronized Settings initialValue() {
			final Settings settings = new Settings();
			
			settings.setKey( FragmentTunnel.hexread( new byte[32], KEY ) );
			settings.setNonce( FragmentTunnel.hexread( new byte[16], NONCE ) );
			
			return settings;
		}
	};
	
	public static class Settings {
		private Key _privateKey;
		private Key _publicKey;
		
		private byte[] _key;
		private byte[] _nonce;
		
		public Key getPublicKey() {
			return _publicKey;
		}
		
		public void setPublicKey( final Key publicKey ) {
			_publicKey = publicKey;
		}
		
		public Key getPrivateKey() {
			return _privateKey;
		}
		
		public void setPrivateKey( final Key privateKey ) {
			_privateKey = privateKey;
		}
		
		public byte[] getKey() {
			return _key;
		}
		
		public void setKey( final byte[] key ) {
			_key = key;
		}
		
		public byte[] getNonce() {
			return _nonce;
		}
		
		public void setNonce( final byte[] nonce ) {
			_nonce = nonce;
		}
		
	}
	
	public static Settings getSettings() {
		return _context.get();
	} // getSettings()
	
	private static ThreadLocal<Peer> _peer = new ThreadLocal<Peer>() {
		@Override
		protected synchronized Peer initialValue() {
			return new Peer();
		}
	};
	
	public static Peer getPeer() {
		return _peer.get();
	} // getPeer()
	
	public static class Peer {
		public Socket socket;
	}
	
} // end of encrypted rpc fragment tunnel
