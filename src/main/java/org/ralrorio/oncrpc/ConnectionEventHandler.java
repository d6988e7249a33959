/*
 * Callback receiving an OncRpcClient and a connection event, currently only CLOSED_BY_REMOTE.
 */
package org.ralrorio.oncrpc;

public interface ConnectionEventHandler {
	
	enum ConnectionEvent {
		CLOSED_BY_REMOTE
	}
	
	void handle( OncRpcClient client, ConnectionEvent connEvent );
}
