/*
 * The event's details are ignored, so every click event, of any button, calls openUpdatesPage; a
 * double click delivers two events and calls it twice.
 */
package com.belnovio.cofac.jobs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Every mouse click on the version label opens the updates page through StatusBar.openUpdatesPage().
 */
class ReportClickListener extends MouseAdapter {
	 final StatusBar scheduler;
	 ReportClickListener(final StatusBar scheduler) {
		super();
		this.scheduler = scheduler;
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		scheduler.openUpdatesPage();
	}
}
