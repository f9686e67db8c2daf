/*
 * Forwards every mouse click, of any button or count, to IndemnizacionDialog's
 * showSalariosCaidosInfo.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickForwarder2 extends MouseAdapter {final IndemnizacionDialog dialog; ClickForwarder2(IndemnizacionDialog dialog){this.dialog = dialog;}public void mouseClicked(MouseEvent event){dialog.showSalariosCaidosInfo();}}
