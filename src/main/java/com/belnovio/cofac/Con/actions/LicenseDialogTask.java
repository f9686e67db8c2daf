/*
 * Asks whether to close the program after a license install, recording a yes answer in the shared
 * result map.
 */
package com.belnovio.cofac.Con.actions;

import java.util.Map;

import javax.swing.JOptionPane;

class LicenseDialogTask implements Runnable {
	final Map result;
	final RegisterLicenceTask owner;
	LicenseDialogTask(final RegisterLicenceTask owner, final Map result){
		this.owner = owner;
		this.result = result;
	}
	@Override
	public void run() {
		final int op = JOptionPane.showConfirmDialog(owner.owner.getWindow(),
				"Su licencia ha sido instalda. ¿Desea cerrar CoFac para que se aplique?",
				"Licencia", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
		// OK returns 0, the same value as YES_OPTION; Cancel or closing the dialog leaves the map
		// without a result key.
		if(op==JOptionPane.YES_OPTION){
			result.put("result", Boolean.TRUE);
		}
	}
}
