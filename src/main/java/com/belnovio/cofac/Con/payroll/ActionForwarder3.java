/*
 * Forwards every action event to the payment dialog's toggleMetodo, ignoring the event's details.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder3 implements ActionListener {final ModificarPagoDialog dialog; ActionForwarder3(ModificarPagoDialog dialog){this.dialog = dialog;}public void actionPerformed(ActionEvent event){this.dialog.toggleMetodo();}}
