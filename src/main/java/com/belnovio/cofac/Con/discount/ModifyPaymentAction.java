/*
 * Action that calls editMovimiento on its CapturarPagoDialog owner and is enabled only while
 * exactly one row of the movimientos table is selected.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Acción encargada de modificar el importe pagado de la cuenta seleccionada.
 */
public final class ModifyPaymentAction extends DefaultAction{
	
	final CapturarPagoDialog owner;
	protected ModifyPaymentAction(CapturarPagoDialog owner){
		this.owner=owner;
	}
	
	public void init() {
		putValue(NAME, "Modificar Pago");
		putValue(SHORT_DESCRIPTION,"Modificar el importe pagado de la cuenta seleccionada");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		// The starting state is computed here, and the listener created with this action is
		// attached to the table's selection model.
		setEnabled(checkEnabled());
		owner.movimientosTable.getSelectionModel().addListSelectionListener(new ToggleEnabledListener(this));
	}
	
	@Override
	protected boolean checkEnabled() {
		return owner.movimientosTable.getSelectedRowCount()==1;
	}

	protected void doAction(ActionEvent e) {
		owner.editMovimiento();
	}
}
