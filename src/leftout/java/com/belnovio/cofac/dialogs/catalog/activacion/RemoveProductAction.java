/*
 * Action labelled "Quitar" that calls removeProducto on its AddAccountAction owner, enabled while
 * at least one row of the owner's product table is selected.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveProductAction extends DefaultAction {
	
	final AddAccountAction target;

	RemoveProductAction(AddAccountAction target) {
		this.target=target;
	}

	public void init() {
		putValue(Action.NAME, "Quitar");
		putValue(Action.SHORT_DESCRIPTION, "Quitar el producto seleccionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		// Starts disabled even if rows are already selected; only a later completed selection
		// change can enable it.
		setEnabled(false);
		target.productosTable.getSelectionModel().addListSelectionListener(ev -> {
					if (!ev.getValueIsAdjusting()) 
						setEnabled(checkEnabled());
				});
	}
	
	@Override
	protected boolean checkEnabled() {
		// Any positive count enables it, so several rows may be selected when removeProducto runs.
		return target.productosTable.getSelectedRowCount()>0;
	}

	@Override
	protected void doAction(ActionEvent ev) {
		target.removeProducto();
	}

} // RemoveProductAction
