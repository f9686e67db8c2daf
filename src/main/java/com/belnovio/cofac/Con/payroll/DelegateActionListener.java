/*
 * Forwards every action event into the owning bonus dialog's calcularAguinaldo.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class DelegateActionListener implements ActionListener{
	final AguinaldoDialog owner;
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.calcularAguinaldo();
	}
}
