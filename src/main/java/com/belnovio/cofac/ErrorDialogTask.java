/*
 * Shows a modal Swing error dialog with the text CatalogConstants.errorMessage builds from the
 * stored exception; StartupLauncher runs it through SwingInvoker.invokeAndWait before exiting.
 */
package com.belnovio.cofac;

import com.belnovio.cofac.util2.CatalogConstants;

import javax.swing.JOptionPane;

class ErrorDialogTask implements Runnable {
    final Exception exception;
	final StartupLauncher owner;

	ErrorDialogTask(StartupLauncher owner, Exception exception) {
        this.owner = owner;
		this.exception = exception;
	}

	@Override
	public void run() {
        JOptionPane.showMessageDialog(null, CatalogConstants.errorMessage(exception), "Error", JOptionPane.ERROR_MESSAGE);
    }
}
