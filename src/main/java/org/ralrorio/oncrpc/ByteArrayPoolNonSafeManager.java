/*
 * Hands out byte arrays, reusing them through per-instance pools for exactly 64k, 128k and 160k
 * lengths. getBlock routes by the requested length and returnBlock routes by the array's length.
 * Any other length is freshly allocated on request and dropped on return.
 */
package org.ralrorio.oncrpc;

/**
 * Not thread-safe manager for set of {@link ByteArrayPoolNonSafe} instances. It is safe to use manager inside
 * single thread.<br>
 */
class ByteArrayPoolNonSafeManager {
	
	private static final int _64k = 65536;
	private static final int _128k = 131072;
	private static final int _160k = 163840;
	
	/**
	 * The pools hold at most 32, 16 and 4 buffers; returns beyond a cap are dropped.
	 */
	private ByteArrayPoolNonSafe _bp64k = new ByteArrayPoolNonSafe( _64k );
	private ByteArrayPoolNonSafe _bp128k = new ByteArrayPoolNonSafe( _128k, 16 );
	private ByteArrayPoolNonSafe _bp160k = new ByteArrayPoolNonSafe( _160k, 4 );
	
	private byte[] get64kBlock() {
		return _bp64k.getBlock();
	}
	
	private byte[] get128kBlock() {
		return _bp128k.getBlock();
	}
	
	private byte[] get160kBlock() {
		return _bp160k.getBlock();
	}
	
	public void returnBlock( final byte[] b ) {
		if( b == null ) {
			return;
		}
		if( b.length == _64k ) {
			_bp64k.returnBlock( b );
		} else if( b.length == _128k ) {
			_bp128k.returnBlock( b );
		} else if( b.length == _160k ) {
			_bp160k.returnBlock( b );
		}
	}
	
	byte[] getBlock( final int length ) {
		if( length < _64k ) {
			return new byte[length];
		}
		if( length == _64k ) {
			return get64kBlock();
		}
		if( length == _128k ) {
			return get128kBlock();
		}
		if( length == _160k ) {
			return get160kBlock();
		}
		// Lengths above 64k other than the three pooled sizes are always new arrays.
		return new byte[length]; // the rest
	}
}
