package org.ralrorio.oncrpc;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Simple thread-safe byte buffers pool.<br>
 */
class ByteArrayPool {
	
	private final ArrayBlockingQueue<byte[]> _queue;
	private final int _bytesSize;
	
	/**
	 * Constructs new pool with default max elements pool size set to 32.
	 * 
	 * @see #ByteArrayPool(int, int)
	 */
	ByteArrayPool( final int bytesSize ) {
		this( bytesSize, 32 );
	}
	
	/**
	 * Constructs new pool of buffers of given size.
	 */
	ByteArrayPool( final int bytesSize, final int maxElements ) {
		_bytesSize = bytesSize;
		_queue = new ArrayBlockingQueue<>( maxElements );
	}
	
	/**
	 * Returns new or reused buffer.
	 */
	byte[] getBlock() {
		// poll never blocks; when the pool is empty a fresh buffer is allocated instead.
		byte[] b = _queue.poll();
		if( b == null ) {
			b = new byte[_bytesSize];
		}
		return b;
	}
	
	/**
	 * Accepts used buffer for reuse.
	 */
	void returnBlock( final byte[] b ) {
		if( b == null ) {
			return;
		}
		// Only buffers of this pool's size are kept, so getBlock never hands out an array of
		// another length.
		if( b.length != _bytesSize ) {
			return;
		}
		// If queue is full, ignore.
		_queue.offer( b );
	}
}
