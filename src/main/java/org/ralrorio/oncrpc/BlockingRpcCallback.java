/*
 * Turns an asynchronous RPC callback into a blocking wait. onReply or onFailure stores the outcome
 * and releases a one-shot latch. A waiting thread calls await with a timeout, then reads
 * hasFailed, getReply or getException.
 */
package org.ralrorio.oncrpc;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class BlockingRpcCallback extends RpcCallback<XdrAble> {
	
	private final CountDownLatch _latch = new CountDownLatch( 1 );
	private boolean _done = false;
	private XdrAble _reply;
	private OncRpcException _exception;
	
	@Override
	public void onReply( final XdrAble reply ) {
		_reply = reply;
		_done = true;
		// The result is stored before countDown, so a thread released from await sees the reply or
		// exception.
		_latch.countDown();
	}
	
	@Override
	public void onFailure( final OncRpcException e ) {
		_exception = e;
		_done = true;
		_latch.countDown();
	}
	
	@Override
	public boolean isBatchCallback() {
		return false;
	}
	
	XdrAble getReply() {
		return _reply;
	}
	
	boolean isDone() {
		return _done;
	}
	
	boolean hasFailed() {
		return _exception != null;
	}
	
	OncRpcException getException() {
		return _exception;
	}
	
	/**
	 * Returns true if current thread was unlatched. False in any other case.
	 */
	boolean await( long timeMs ) {
		try {
			return _latch.await( timeMs, TimeUnit.MILLISECONDS );
		} catch( InterruptedException e ) {
			// Restores the interrupt flag so callers can still see the interruption after this
			// returns false.
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
