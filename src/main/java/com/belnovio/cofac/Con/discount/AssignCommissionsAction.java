/*
 * Action that calls assignCommissions on its CobroFactorajeDialog owner; its enabled state follows
 * the movimientos table's row count and selection.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AssignCommissionsAction  extends DefaultAction{
	
	final CobroFactorajeDialog owner;
	protected AssignCommissionsAction(CobroFactorajeDialog owner){
		this.owner=owner;
	}	

	public void init() {
		putValue(NAME, "Asignar Comisiones");
		putValue(SHORT_DESCRIPTION,"Indica el monto de las comisiones que aplican al pago");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/coins.png"));
		// The starting state is computed here, before any selection event arrives.
		setEnabled(checkEnabled());
		owner.movimientosTable.getSelectionModel().addListSelectionListener(new ListSelectionEnabler(this));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.movimientosTable.getRowCount()>1 && owner.movimientosTable.getSelectedRowCount()==1;
	}

	protected void doAction(ActionEvent e) {
		owner.assignCommissions();
	}
}
