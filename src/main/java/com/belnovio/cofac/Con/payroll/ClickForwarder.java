/*
 * Forwards every mouse click, of any button or count, to IndemnizacionDialog's
 * showIndemnizacionAnioInfo.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickForwarder extends MouseAdapter {final IndemnizacionDialog dialog; ClickForwarder(IndemnizacionDialog dialog){this.dialog = dialog;}public void mouseClicked(MouseEvent event){dialog.showIndemnizacionAnioInfo();}}
