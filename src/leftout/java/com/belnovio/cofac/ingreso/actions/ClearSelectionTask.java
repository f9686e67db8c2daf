/*
 * Runnable that clears the row selection of the owning NominaPanel's table when run.
 */
package com.belnovio.cofac.ingreso.actions;

class ClearSelectionTask implements Runnable {

	final NominaPanel owner;

	ClearSelectionTask(NominaPanel owner) {
		this.owner = owner;
	}

    @Override
    public void run() {
			owner.tablePanel.getTable().clearSelection();
		}
}
