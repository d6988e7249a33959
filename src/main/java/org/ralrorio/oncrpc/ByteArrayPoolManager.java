package org.ralrorio.oncrpc;

/**
 * Thread safe manager for small set of {@link ByteArrayPool} instances. Some additional function for minimizing memory allocation for widespread
 * buffer lengths.<br>
 */
public class ByteArrayPoolManager {
	
	private static final int _4 = 4;
	private static final int _64k = 65536;
	private static final int _128k = 131072;
	private static final int _160k = 163840;
	private static final int _10m = 10485760;
	
	/**
	 * Largest buffer size allowed to be returned. Any size greater than this will throw {@link IllegalArgumentException}.
	 */
	private static final int BUFFER_SIZE_LIMIT = _10m;
	
	/**
	 * Pool capacities bound the memory kept for reuse: for example 320 buffers of 65536 bytes hold
	 * 20 MiB.
	 */
	private static ByteArrayPool _bp4 = new ByteArrayPool( _4, 1024 );
	private static ByteArrayPool _bp64k = new ByteArrayPool( _64k, 320 );
	private static ByteArrayPool _bp128k = new ByteArrayPool( _128k, 160 );
	private static ByteArrayPool _bp160k = new ByteArrayPool( _160k, 32 );
	
	private ByteArrayPoolManager() {
		// Prevent instantiation.
	}
	
	/**
	 * Arrays of any other length are dropped rather than pooled, so callers may return any array.
	 */
	public static void returnBlock( final byte[] b ) {
		if( b == null ) {
			return;
		}
		if( b.length == _64k ) {
			_bp64k.returnBlock( b );
		} else if( b.length == _128k ) {
			_bp128k.returnBlock( b );
		} else if( b.length == _160k ) {
			_bp160k.returnBlock( b );
		} else if( b.length == _4 ) {
			_bp4.returnBlock( b );
		}
	}
	
	/**
	 * Sizes of exactly 4, 64k, 128k and 160k bytes come from pools; other sizes are allocated on
	 * each call. The 10 MiB limit is checked only for sizes of 64k and above.
	 */
	static byte[] getBlock( final int length ) {
		// first the ones with pooling
		if( length == _4 ) {
			return _bp4.getBlock();
		}
		// small arrays are not pooled
		if( length < _64k ) {
			return new byte[length];
		}
		if( length == _64k ) {
			return _bp64k.getBlock();
		}
		if( length == _128k ) {
			return _bp128k.getBlock();
		}
		if( length == _160k ) {
			return _bp160k.getBlock();
		}
		if( length > BUFFER_SIZE_LIMIT ) {
			throw new IllegalArgumentException( "Requested buffer size too big: " + length + " bytes. Limit is: " + BUFFER_SIZE_LIMIT );
		}
		// the rest
		return new byte[length];
	}
}
