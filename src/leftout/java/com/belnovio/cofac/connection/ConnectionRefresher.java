/*
 * Runs forever, reconnecting the endpoint whenever its container is null, then sleeping
 * reconnectDelay; connect failures are printed and retried next round.
 */
package com.belnovio.cofac.connection;

class ConnectionRefresher implements Runnable {
	
	final RemoteClientEndpoint manager;
	
	ConnectionRefresher(RemoteClientEndpoint m){ manager = m; }

	@Override public void run() {
		while(true){
			synchronized (manager.lock) {
				if(manager.container == null){
					try { manager.connect(); } catch(Exception ex){ ex.printStackTrace(); }
				}
			}
			try {
				// Clears a pending interrupt so the sleep actually waits instead of throwing at
				// once.
				Thread.interrupted();
				Thread.sleep(manager.reconnectDelay);
			} catch (InterruptedException e) {
				System.err.println(Thread.currentThread().getName() + " was abruptly waked up" );
			}
		}
	}
	
}
