/*
 * When the component is clicked, this shows an information dialog listing the rules under which
 * inventory entry and exit movements are created. The listener only builds and displays text; no
 * inventory logic runs here.
 */
package com.belnovio.cofac.config.settings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

class InventoryRulesNotesListener extends MouseAdapter {

	final SalesSettingsPanel owner;
	
	InventoryRulesNotesListener(SalesSettingsPanel owner) {
		this.owner = owner;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		// Lines are joined with the platform's own line separator rather than a fixed newline.
		// Each rule line, including the last, is followed by a separator, so the message ends with
		// a trailing break.
		final String lineSeparator = System.getProperty("line.separator");
		final StringBuilder message = new StringBuilder();
		message.append("Las reglas para que CoFac cree los movimientos de entrada/salida de inventario son:");  
		message.append(lineSeparator);
		message.append(" * Solo se aplican a CFDIs emitidos de tipo ingreso y egreso"); 
		message.append(lineSeparator);
		message.append(" * Si la partida no tiene código de la empresa, se ignora"); 
		message.append(lineSeparator);
		message.append(" * El código capturado debe existir en el catálogo de productos y servicios");
		message.append(lineSeparator);
		message.append(" * Si el registro es de tipo Producto se crea el movimiento");
		message.append(lineSeparator);
		message.append(" * Si el registro es de tipo Servicio se ignora");
		message.append(lineSeparator);
		message.append(" * En CFDIs de ingreso se crea movimiento de salida");
		message.append(lineSeparator);
		message.append(" * En CFDIs de egreso se crea movimiento de entrada");
		message.append(lineSeparator);
		message.append(" * Al cancelar el CFDI se eliminan los movimientos de almacén (solo si se cancela desde CoFac)");
		message.append(lineSeparator);
		message.append(" * NO se crean los movimientos si el CFDI se creó utilizando las ventas de mostrador");
		message.append(lineSeparator);
		// The dialog is parented to the owner's dialog owner and is modal, so the click handler
		// returns only after the user closes the message.
		JOptionPane.showMessageDialog(owner.getDialogOwner(), message.toString(), 
			"Notas...", JOptionPane.INFORMATION_MESSAGE);
	}

	
}
