/*
 * "Editar" action for an IngresoPanel's entities table that calls owner.editarEntidadIne. Two
 * conditions gate it, so init subscribes to both sources: the owner's "ine" bound property through
 * EnableOnChangeListener, and the table's selection model through RowSelectionEnableListener.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class EditEntityAction extends DefaultAction {

	final IngresoPanel owner;

	protected EditEntityAction(IngresoPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Editar");
		putValue(Action.SHORT_DESCRIPTION, "Editar entidad");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		owner.addPropertyChangeListener("ine", new EnableOnChangeListener(this));
		owner.entidadesTable.getSelectionModel().addListSelectionListener(new RowSelectionEnableListener(this));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		owner.editarEntidadIne();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.ineCheck.isSelected() && owner.entidadesTable.getSelectedRowCount() == 1;
	}

}
