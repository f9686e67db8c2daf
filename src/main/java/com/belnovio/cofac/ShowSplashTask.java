/*
 * Shows the splash screen when run; StartupLauncher queues it on the event thread before building
 * the Spring context.
 */
package com.belnovio.cofac;

import com.belnovio.cofac.spring.main.CofacSplashScreen;

final class ShowSplashTask implements Runnable {
	final CofacSplashScreen splash;

	ShowSplashTask(CofacSplashScreen splash) {
		this.splash = splash;
	}

	@Override
	public void run() {
		splash.splash();
	}
}
