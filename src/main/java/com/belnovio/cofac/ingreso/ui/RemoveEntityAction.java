/*
 * Removes the selected INE entities from the owning panel. The action is enabled only while the
 * INE check box is checked and at least one entity row is selected.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class RemoveEntityAction extends DefaultAction {
	final IngresoPanel owner;
	protected RemoveEntityAction(IngresoPanel owner) {
		this.owner=owner;
	}
	
	/**
	 * Call this after owner.entidadesTable exists. It sets the initial state and registers
	 * listeners, for the owner's "ine" property and for the table's selection, that keep the
	 * enabled state current.
	 */
	public void init() {
		this.setEnabled(
				checkEnabled());
		putValue(NAME, "Quitar");
		putValue(SHORT_DESCRIPTION, "Quitar entidad");
		putValue(SMALL_ICON, 
				ResourceUtils.getImage(
						"com/famfamfam/silk/table_delete.png"));
		owner.addPropertyChangeListener("ine", 
				new PropertyEnableListener(this));
		owner.entidadesTable.getSelectionModel().addListSelectionListener(
				new ActionSelectionListener(this));
	}

	
	protected void doAction(ActionEvent e) {
		this.owner.eliminarEntidadesIne();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.ineCheck.isSelected()
				&& owner.entidadesTable.getSelectedRowCount()>0;
	}

}
