/*
 * Forwards each mouse click to toggleLink on the StatusBar given at construction.
 */
package com.belnovio.cofac.jobs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class UpdateClickListener extends MouseAdapter {
	 final StatusBar scheduler;
	 UpdateClickListener(final StatusBar scheduler) {
		super();
		this.scheduler = scheduler;
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		scheduler.toggleLink();
	}
}
