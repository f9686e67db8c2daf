/*
 * Action that asks a TaxSettingsPanel to recalculate the selected coefficient. It is enabled only
 * when three conditions hold together: the context is editable, the personaMoral check box is
 * selected and exactly one table row is selected. In init it observes the owner, adds a
 * RowSelectionListener to the coefficient table's selection model and adds a PropertyEnabler for
 * the owner's "PersonaMoralEnGeneral" property, alongside the update hook that recomputes the
 * state.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EditAction extends DefaultAction implements Observer {

	final TaxSettingsPanel owner;
	
	EditAction(final TaxSettingsPanel owner) {
		// The owner must be set before the superclass constructor runs init()
		this.owner = owner;
		super();
	}
	
	@Override
	protected void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		
		putValue(Action.NAME, "Editar");
		putValue(Action.SHORT_DESCRIPTION, "Modificar el valor del coeficiente de utilidad seleccionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		owner.coefficientTable.getSelectionModel().addListSelectionListener(
				new RowSelectionListener(this));
		owner.addListener("PersonaMoralEnGeneral", new PropertyEnabler(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Exactly one row is required, so the action is disabled with no rows selected and also
		// with two or more.
		return owner.getContext().isEditable() && owner.personaMoralCheck.isSelected() &&
				owner.coefficientTable.getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(ActionEvent evt) {
		owner.recalculateSelectedCoefficient();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
