/*
 * Forwards every action event from its source to the payment dialog's toggleFormaPago, ignoring
 * the event itself.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener {final ModificarPagoDialog dialog; ActionForwarder(ModificarPagoDialog dialog){this.dialog = dialog;}public void actionPerformed(ActionEvent event){this.dialog.toggleFormaPago();}}
