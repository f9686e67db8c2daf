/*
 * Fetches the events from listContraseniaEventos on the calling thread and stores them on the
 * EmpresasView. It then hands the UI update to SwingInvoker.invokeLater: the counter label turns
 * red with the count, or reads Contraseñas OK when the list is empty, and a finish message is
 * shown if requested.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.util2.SwingInvoker;

import java.awt.Color;

import javax.swing.JOptionPane;

class PasswordCheckTask implements Runnable {
	final boolean notifyOnFinish;
	final EmpresasView owner;
	PasswordCheckTask(EmpresasView owner, boolean notifyOnFinish) {
		this.owner = owner;
		this.notifyOnFinish = notifyOnFinish;
	}
	@Override
	public void run() {
		try {
			// Cleared first, so if the fetch throws, the list stays null and the label is left
			// unchanged.
			this.owner.contrasenias = null;
			this.owner.contrasenias = this.owner.getCompanyService().listContraseniaEventos();
			
			final boolean notify = this.notifyOnFinish;
			
			SwingInvoker.invokeLater(() -> {
				if (owner.contrasenias.size() > 0) {
					owner.contraseniasLabel.setForeground(Color.red);
					owner.contraseniasLabel.setText("Contraseñas " + owner.contrasenias.size());
				} else {
					owner.contraseniasLabel.setText("Contraseñas OK");
				}
				if (notify) {
					JOptionPane.showMessageDialog(owner.getWindow(), "Proceso de verificación de contraseñas por vencer ha terminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
