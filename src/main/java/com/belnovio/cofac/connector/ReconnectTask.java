/*
 * Runs forever, calling connect whenever the target has no container and then sleeping for
 * reconnectDelayMillis.
 */
package com.belnovio.cofac.connector;

class ReconnectTask implements Runnable {
	final RemoteClientEndpoint target;

	ReconnectTask(RemoteClientEndpoint endpoint) {
		target= endpoint;
	}

	@Override public void run() {
		while(true) {
			// The null check and connect run under the target's lock.
			synchronized(target.lock) {
				if(target.container == null) {
					try {
						target.connect();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			try {
				// Clears any pending interrupt so a stale one cannot cut the sleep short.
				Thread.interrupted();
				Thread.sleep(target.reconnectDelayMillis);
			} catch(InterruptedException ex2) {
				System.err.println(Thread.currentThread().getName() + " was abruptly waked up");
			}
		}
	}
}
