/*
 * Command on CfdiSalesDialog that calls editDescripcion for the selected line item. It is
 * available only when exactly one row of partidasTable is selected.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class EditDescriptionAction extends DefaultAction {

	final CfdiSalesDialog owner;

	protected EditDescriptionAction(CfdiSalesDialog owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void init() {
		// Initial enablement reflects the selection at init time. An EnabledSelectionListener is
		// then attached to partidasTable's selection model.
		setEnabled(checkEnabled());
		putValue(NAME, "Modificar Descripción");
		putValue(SHORT_DESCRIPTION, "Modificar la descripción de la partida seleccionada");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_edit.png"));
		this.owner.partidasTable.getSelectionModel().addListSelectionListener(new EnabledSelectionListener(this));
	}
	
	@Override
	protected void doAction(ActionEvent e) {
		this.owner.editDescripcion();
	}

	@Override
	protected boolean checkEnabled() {
		return this.owner.partidasTable.getSelectedRowCount() == 1;
	}
	
}
