/*
 * Disposes the splash screen when run; StartupLauncher queues it in a finally block, so it runs
 * even when window creation fails.
 */
package com.belnovio.cofac;

import com.belnovio.cofac.spring.main.CofacSplashScreen;

final class HideSplashTask implements Runnable {
	final CofacSplashScreen splash;

	HideSplashTask(CofacSplashScreen splash) {
		this.splash = splash;
	}

	@Override
	public void run() {
		splash.dispose();
	}
}
