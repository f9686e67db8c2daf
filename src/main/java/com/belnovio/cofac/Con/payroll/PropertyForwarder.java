/*
 * Calls PayrollIncidentDialog's onEmpleadoChanged on every property change it receives, whatever
 * the property name or values.
 */
package com.belnovio.cofac.Con.payroll;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyForwarder implements PropertyChangeListener {final PayrollIncidentDialog dialog; PropertyForwarder(PayrollIncidentDialog dialog){this.dialog = dialog;}public void propertyChange(PropertyChangeEvent event){this.dialog.onEmpleadoChanged();}}
