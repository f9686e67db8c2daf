/*
 * Any click, whatever its button or count, only requests a collection through System.gc(); the JVM
 * may decline, so no memory is guaranteed to be freed.
 */
package com.belnovio.cofac.jobs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Every mouse click on the memory bar asks the JVM to release unused memory; the bar shows the
 * result on its next refresh.
 */
class MemoryReleaseListener extends MouseAdapter {
	 final StatusBar scheduler;
	 MemoryReleaseListener(final StatusBar scheduler) {
		super();
		this.scheduler = scheduler;
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		System.gc();
	}
}
