/*
 * Runnable that refreshes the UMI list of the UmaUmiTables behind a finished DownloadTask.
 */
package com.belnovio.cofac.articulo69;

class CompletionTask implements Runnable {
	final DownloadTask owner;

	CompletionTask(final DownloadTask owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.owner.refreshUmi();
	}
}
