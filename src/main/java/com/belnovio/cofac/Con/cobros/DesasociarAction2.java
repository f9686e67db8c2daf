/*
 * Defines an action that removes the link between a received payment and its CFDI de pago. init()
 * sets its label and icon and registers a listener on the panel's payment table, and checkEnabled
 * allows it only for one associated row. doAction hands the work to the panel.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class DesasociarAction2 extends DefaultAction { 
	final ConciliacionRecibidosPanel panel;
	DesasociarAction2(ConciliacionRecibidosPanel panel) {
		// The panel is set before super() so that it is already in place if the superclass
		// constructor reaches init or checkEnabled.
		this.panel=panel;
		super();
	}
	
	@Override
	protected void init() {
		putValue(NAME,"Desasociar");
    putValue(SHORT_DESCRIPTION,"Eliminar la asociación del pago " +
    		                        "realizado con su CFDI de pago");
    putValue(SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/database_refresh.png"));
    setEnabled(checkEnabled());
    // After this, the listener keeps the enabled state in step with the table selection.
    panel.tablaPagosRealizados.getSelectionModel().
      addListSelectionListener(new CxcSeleccionListener(this));
	}
	
  @Override
	protected boolean checkEnabled() {
  	// The action is enabled only when exactly one row is selected and that row's pojo reports
  	// isAsociado. Zero rows or several rows disable it.
  	if (panel.tablaPagosRealizados.getSelectedRowCount()==1) {
  		CobroPagoConciliador  c = (CobroPagoConciliador) 
  		  panel.tablaPagosRealizados.getSelectedPojo();
  	  return c.isAsociado();
  	}
		return false;
	}
  
	public void doAction(ActionEvent ae) {
		panel.desasociarPago();
	}		
}
