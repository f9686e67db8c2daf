/*
 * Loads the employee anniversary list into the owning view's shared field, then hands the label
 * update, and optionally a completion dialog, to SwingInvoker.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.util2.SwingInvoker;

import java.awt.Color;

import javax.swing.JOptionPane;

class BirthdayCheckTask implements Runnable {
	final boolean showDialog;
	final EmpresasView owner;
	BirthdayCheckTask(final EmpresasView owner, final boolean showDialog){
		this.owner = owner;
		this.showDialog = showDialog;
	}
	@Override
	public void run() {
		try {
			// The query runs on whatever thread calls run; if it throws, the catch only prints the
			// trace and the label keeps its previous text.
			owner.aniversarios = owner.getCompanyService().listEmpleadoEventos();
			final boolean showDialog = this.showDialog;
			SwingInvoker.invoke(() -> {
				// Three entries give red text "3 empleados con aniversario"; an empty list gives
				// the black message instead.
				if(owner.aniversarios.size()>0) {
					owner.aniversariosLabel.setForeground(Color.red);
					owner.aniversariosLabel.setText(owner.aniversarios.size()+" empleados con aniversario");
				}else {
					owner.aniversariosLabel.setForeground(Color.black);
					owner.aniversariosLabel.setText("No existen aniversarios de empleados");
				}
				if(showDialog) {
					JOptionPane.showMessageDialog(owner.getWindow(), "Proceso de verificación de aniversario de empleados ha terminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}catch(Exception e) {
			e.printStackTrace();
		}		
	} 
	
}
