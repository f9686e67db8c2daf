/*
 * Action for editing the selected material line of a service order form. It is enabled only while
 * exactly one row of the owner's products table is selected, and when triggered it calls the
 * owner's editarLinea.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class EditMaterialAction extends DefaultAction {

	final OrdenServicioForm owner;
	
	EditMaterialAction(OrdenServicioForm owner) {
		// owner must be set before super() because the parent constructor calls init()
		this.owner	= owner;
		super();
	}
	
	@Override
	public void init() {
		setEnabled( checkEnabled() );
		putValue(NAME, "F3 - Editar");
		putValue(SHORT_DESCRIPTION, "Editar el material seleccionado");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		// Each run of init registers another ListSelectionEnabler, passing this action, on the
		// table's selection model.
		owner.productosTable.getSelectionModel().addListSelectionListener( new ListSelectionEnabler(this) );
	}

	@Override
	protected void doAction( ActionEvent e ) {
		owner.editarLinea();
	}
	
	@Override
	protected boolean checkEnabled() {
		return owner.productosTable.getSelectedRowCount() == 1;
	}
}
