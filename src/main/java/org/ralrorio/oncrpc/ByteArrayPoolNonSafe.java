package org.ralrorio.oncrpc;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Not thread-safe pool of buffers of particular size. Execution is done inside thread where method are invoked.<br>
 */
class ByteArrayPoolNonSafe {
	
	/**
	 * Used as a stack, so the most recently returned buffer is handed out first.
	 */
	private final Deque<byte[]> _pool = new ArrayDeque<>();
	private final int _bytesSize;
	private final int _maxElements;
	
	private int _currSize = 0;
	
	/**
	 * Constructs new pool with default max elements pool size set to 32.
	 * 
	 * @see #ByteArrayPoolNonSafe(int, int)
	 */
	ByteArrayPoolNonSafe( final int bytesSize ) {
		this( bytesSize, 32 );
	}
	
	/**
	 * Constructs new pool of buffers of given size.
	 */
	ByteArrayPoolNonSafe( final int bytesSize, final int maxElements ) {
		_bytesSize = bytesSize;
		_maxElements = maxElements;
	}
	
	/**
	 * Returns new or reused buffer.
	 */
	byte[] getBlock() {
		byte[] b = _pool.poll();
		if( b == null ) {
			b = new byte[_bytesSize];
			// The pool was empty, so its count is reset to zero.
			_currSize = 0;
		} else {
			_currSize--;
		}
		return b;
	}
	
	/**
	 * Accepts used buffer for reuse. If the pool is full, the buffer is dropped.
	 */
	void returnBlock( final byte[] b ) {
		if( b == null ) {
			return;
		}
		// A negative count is resynchronised from the deque before it is compared with the limit.
		if( _currSize < 0 ) {
			_currSize = _pool.size();
		}
		// Buffers beyond _maxElements are dropped, capping how many the pool holds.
		if( _currSize < _maxElements ) {
			_pool.push( b );
			_currSize++;
		}
	}
}
