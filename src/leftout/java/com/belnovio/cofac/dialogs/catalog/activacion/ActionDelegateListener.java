/*
 * Forwards every action event, whatever its source or command, to the form's generarCurp method;
 * the event object is never read.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionDelegateListener implements ActionListener {

	final EmpleadoNominaForm target;

	ActionDelegateListener(EmpleadoNominaForm target) {
		this.target = target;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		target.generarCurp();
	}

} // ActionDelegateListener
