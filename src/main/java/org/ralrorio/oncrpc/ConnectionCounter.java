package org.ralrorio.oncrpc;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class centralizes connection management. Connections are tracked per serving thread; UDP connections are not tracked.
 * 
 * This class should be used in static way.<br>
 */
public class ConnectionCounter {
	
	/** If false, UDP connections won't be added to the list **/
	private static final boolean notifyAboutUdpConns = false;
	
	// The current list of connections keyed by the thread serving them.
	private static final Hashtable<Object /* _id */, RpcClientInfo/* clientsIpInfo */> _rpcConns = new Hashtable<>( 3000 );
	
	private ConnectionCounter() {
		// prevent from instantiating - use static interface
	}
	
	/**
	 * Returns the RpcClientInfo structs of all current connections.
	 * 
	 * @deprecated Copies all connections on each call.
	 */
	@Deprecated
	public static RpcClientInfo[] getAllConnections() {
		// Return a copy of the current state.
		return _rpcConns.values().toArray( new RpcClientInfo[0] );
	}
	
	/**
	 * Returns number of current connections.
	 */
	public static int getNumConnections() {
		// Each serving thread holds at most one entry, because entries are keyed by thread.
		return _rpcConns.size();
	}
	
	/**
	 * Gets connection associated with executing thread.
	 * 
	 * @see #getConnection(Object)
	 * @see #iterator()
	 * @return Connection associated with thread or null.
	 */
	public static RpcClientInfo getCurrentConnection() {
		// The key is the Thread object, so this finds only a connection registered by this same
		// thread.
		final Object id = Thread.currentThread();
		return _rpcConns.get( id );
	}
	
	/**
	 * Returns connection with given id.
	 * 
	 * @see #getCurrentConnection()
	 * @see #iterator()
	 * @return Connection associated with id or null.
	 */
	public static RpcClientInfo getConnection( final Object id ) {
		return _rpcConns.get( id );
	}
	
	/**
	 * Returns iterator over a snapshot of currently set connections.
	 * 
	 * @see #getCurrentConnection()
	 */
	public static Iterator<RpcClientInfo> iterator() {
		// Hashtable.clone is shallow: the iterator walks a copied table, so later puts and removes
		// neither show up nor disturb it. The RpcClientInfo objects are still shared.
		return new ConnectionCounterIterator( (Hashtable<Object, RpcClientInfo>) _rpcConns.clone() );
	}
	
	/**
	 * Iterator over a copy of current connections.<br>
	 */
	private static class ConnectionCounterIterator implements Iterator<RpcClientInfo> {
		
		private Iterator<RpcClientInfo> _it = null;
		
		protected ConnectionCounterIterator( final Hashtable<Object, RpcClientInfo> rpcConns ) {
			if( rpcConns == null ) {
				throw new IllegalArgumentException();
			}
			_it = rpcConns.values().iterator();
		}
		
		@Override
		public boolean hasNext() {
			return _it.hasNext();
		}
		
		@Override
		public RpcClientInfo next() {
			return _it.next();
		}
		
		@Override
		public void remove() {
			// Removes from the copy only; the live connection table is unchanged.
			_it.remove();
		}
	}
	
	/**
	 * Per-connection record. Serialization keeps the address, sequence number, creation time and
	 * counters. The socket reference and serving thread are transient and come back null.
	 */
	public static class RpcClientInfo implements Serializable {
		public static final long serialVersionUID = 21L;
		/**
		 * Sequence number of this connection.
		 */
		public final long _seqno;
		/**
		 * The client ip address as provided by socket.
		 **/
		public final InetSocketAddress _clientAddress;
		
		/**
		 * Soft reference to the TCP socket of this connection.
		 */
		public transient SoftReference<Socket> _clientSocketRef;
		/**
		 * Stores time of creation of this connection.
		 */
		public final long _connectionCreationTime;
		/**
		 * Thread serving this connection
		 */
		public final transient Object _id;
		
		private long _bytesIn = 0;
		private long _bytesOut = 0;
		
		private long _lastUsed = 0;
		
		/**
		 * For UDP connections
		 */
		private RpcClientInfo( final InetSocketAddress clientAddress, final long seqno, final Object id ) {
			_clientAddress = clientAddress;
			_seqno = seqno;
			_connectionCreationTime = System.currentTimeMillis();
			_id = id;
		}
		
		/**
		 * For TCP connections
		 */
		private RpcClientInfo( final Socket socket, final long seqno, final Object id ) {
			// getRemoteSocketAddress gives null for an unconnected socket, which
			// clientsIpAddressAndPort then reports as null.
			_clientAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
			// The socket is held only softly, so this record alone does not keep it reachable;
			// get() may return null.
			_clientSocketRef = new SoftReference<>( socket );
			_seqno = seqno;
			_connectionCreationTime = System.currentTimeMillis();
			_id = id;
		}
		
		/**
		 * @return The client address as text, or null if unknown.
		 */
		public String clientsIpAddressAndPort() {
			return _clientAddress == null ? null : _clientAddress.toString();
		}
		
		@Override
		public String toString() {
			final StringBuffer b = new StringBuffer();
			b.append( "\n[ " + super.toString() );
			b.append( "\n\t clientAddr:" + clientsIpAddressAndPort() );
			
			b.append( "\n\t    created: " + new Date( _connectionCreationTime ) );
			// lastUsed stays 0 until the first read or write, and then prints as the epoch.
			b.append( "\n\t   lastUsed: " + new Date( lastUsed() ) );
			b.append( "\n\t   bytes in: <- " + bytesIn() );
			b.append( "\n\t   bytes out: -> " + bytesOut() );
			
			b.append( "\n]" );
			return b.toString();
		}
		
		/**
		 * Returns bytes read over this connection.
		 */
		public long bytesIn() {
			return _bytesIn;
		}
		
		/**
		 * Returns bytes written over this connection.
		 */
		public long bytesOut() {
			return _bytesOut;
		}
		
		/**
		 * Returns currentTimeMillis() of the last read or write on this connection.
		 */
		public long lastUsed() {
			return _lastUsed;
		}
		
		/**
		 * Zero or negative amounts leave the counts unchanged but still stamp the last-used time.
		 */
		private void updateBytesInOut( final int in, final int out ) {
			if( in > 0 ) {
				_bytesIn += in;
			}
			
			if( out > 0 ) {
				_bytesOut += out;
			}
			_lastUsed = System.currentTimeMillis();
		}
	}
	
	/**
	 * Source of connection sequence numbers.
	 */
	private static final AtomicLong _connId = new AtomicLong();
	
	/**
	 * Sequence numbers start at 0 and rise by one for each TCP connection registered.
	 */
	private static final long nextSeqno() {
		return _connId.getAndIncrement();
	}
	
	/**
	 * UDP sockets are not registered; this method does nothing.
	 */
	public static void notificationFromNewThreadHandlingNewRpcConnection( final DatagramSocket socket ) {
	}
	
	/**
	 * Registers under the calling thread, so it must run on the thread that will serve the socket.
	 * A second call on the same thread replaces the earlier entry. Failures are logged, never
	 * thrown.
	 */
	public static void notificationFromNewThreadHandlingNewRpcConnection( final Socket socket ) {
		try {
			final Object id = Thread.currentThread();
			_rpcConns.put( id, new RpcClientInfo( socket, nextSeqno(), id ) );
		} catch( final Throwable t ) {
			Logger.getLogger( ConnectionCounter.class.getName() ).log( Level.WARNING, "Exception on adding TCP socket: " + socket, t );
		}
	}
	
	/**
	 * Bytes are counted only when the calling thread registered a connection; other threads are
	 * ignored.
	 */
	public static void writingBytesOverRpcConnection( final int bytes ) {
		final Object id = Thread.currentThread();
		final RpcClientInfo inf = _rpcConns.get( id );
		if( inf != null ) {
			inf.updateBytesInOut( 0, bytes );
		}
	}
	
	public static void readingBytesFromRpcConnection( final int bytes ) {
		final Object id = Thread.currentThread();
		final RpcClientInfo inf = _rpcConns.get( id );
		if( inf != null ) {
			inf.updateBytesInOut( bytes, 0 );
		}
	}
	
	/**
	 * Must run on the serving thread: the key is the current thread, so a call from any other
	 * thread leaves the entry in place.
	 */
	public static void closingRpcConnectionAndThread() {
		final Object id = Thread.currentThread();
		_rpcConns.remove( id );
	}
	
}
