/*
 * Shows start-up progress on the splash screen's progress bar and hands each Swing update to
 * SwingInvoker as a Runnable. Cancellation is not supported, so isCanceled always returns false.
 */
package com.belnovio.cofac.spring.main;

import com.belnovio.cofac.util2.SwingInvoker;

class SplashProgressMonitor implements CoFacProgressMonitor {

	final CofacSplashScreen splashScreen;

	SplashProgressMonitor(CofacSplashScreen splashScreen) {
		this.splashScreen = splashScreen;
		currentWork = 0;
	}

	@Override
	public void taskStarted(int totalWork) {
		currentWork = 0;
		// The anonymous Runnable reads a final copy of the total.
		final int x = totalWork;
		SwingInvoker.invoke(new Runnable() {

			@Override
			public void run() {
				splashScreen.progressbar.setValue(0);
				splashScreen.progressbar.setMaximum(x);
			}

		});
	}

	int currentWork;

	@Override
	public void worked(int work) {
		// The bar is set to work plus currentWork, which taskStarted resets to 0, and the update
		// is skipped while the splash frame is null.
		final int mWork = work + currentWork;
		if (splashScreen.frame != null) {
			SwingInvoker.invoke(new Runnable() {

				@Override
				public void run() {
					splashScreen.progressbar.setValue(mWork);
				}
			});
		}

	}

	@Override
	public void done() {

	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void setCanceled(boolean canceled) {

	}

}
