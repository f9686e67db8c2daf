/*
 * On any action event, makes the editor pick its series and folio first and then look up frequent
 * concepts, in that order.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReloadActionListener implements ActionListener {
	final IngresoEditorPanel owner;
	ReloadActionListener(IngresoEditorPanel owner) {
		this.owner=owner;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.seleccionarSerieYFolio();
		owner.buscarConceptosFrecuentes();	
	}
}
