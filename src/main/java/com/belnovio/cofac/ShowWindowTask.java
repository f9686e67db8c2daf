/*
 * Makes the main frame visible when run; StartupLauncher queues it just before StartWindowTask.
 */
package com.belnovio.cofac;

import com.belnovio.cofac.ui2.MainFrame;

final class ShowWindowTask implements Runnable {
	final MainFrame window;

	ShowWindowTask(MainFrame window) {
		this.window = window;
	}

	@Override
	public void run() {
		window.setVisible(true);
	}
}
