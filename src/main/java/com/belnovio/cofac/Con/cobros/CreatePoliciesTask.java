/*
 * Background runnable that drives a progress dialog while policies are created for a list of
 * items, one step per item. Each pass updates the subtitle and bar, then runs a CobroRowTask on
 * the Swing thread with invokeAndWait, passing it the shared AtomicInteger counter. A false result
 * from that task ends the loop early, and the finally block hides the progress in every case.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.ComputeTask;
import com.belnovio.cofac.util2.PolizaTemplates;
import com.belnovio.cofac.util2.SwingInvoker;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class CreatePoliciesTask implements Runnable {

	final ProgressDialog view;
	final List items;
	final String title;
	final boolean flagA;
	final boolean flagB;
	final PolizaTemplates callback;
	final CobroRealizadoEditor owner;

	CreatePoliciesTask(CobroRealizadoEditor owner, final ProgressDialog view, final List items, final String title, final boolean flagA, final boolean flagB,
			final PolizaTemplates template) {
		this.owner = owner;
		this.view = view;
		this.items = items;
		this.title = title;
		this.flagA = flagA;
		this.flagB = flagB;
		this.callback = template;
	}

	@Override
	public void run() {
		try {
			// Short pause before the dialog is first updated; an interruption is ignored and the
			// work goes on.
			Thread.sleep(500L);

		} catch (InterruptedException e) {
		}
		try {
			view.setSubtitle("Creando póliza 0/" + items.size());
			view.setProgressIndeterminate(false);
			view.setProgressMaximum(items.size());

			final AtomicInteger counter = new AtomicInteger();
			while (counter.get() < items.size()) {
				// The counter is zero-based, so with 3 items the subtitles read 1/3, 2/3 and 3/3
				// and the bar reaches 3.
				view.setSubtitle(String.format("Creando póliza %s/%s", (counter.get() + 1), items.size()));
				view.setProgressValue(counter.get() + 1);
				final ComputeTask couter_increment = new CobroRowTask(this, counter);
				SwingInvoker.invokeAndWait(couter_increment);
				if (!(Boolean) couter_increment.getResult()) return;
				counter.getAndIncrement();
			}
		} finally {
			view.hideProgress();
		}
	}
}
