/*
 * Forwards every action event to the period range dialog's reloadPeriodos, ignoring the event's
 * details.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder2 implements ActionListener {final PeriodRangeDialog dialog; ActionForwarder2(PeriodRangeDialog dialog){this.dialog = dialog;}public void actionPerformed(ActionEvent event){this.dialog.reloadPeriodos();}}
