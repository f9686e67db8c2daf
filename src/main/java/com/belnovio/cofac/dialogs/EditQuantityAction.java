/*
 * A Swing action labelled "Modificar" that edits the quantities dialog's selected row. It listens
 * to the owner's table selection and is enabled only while exactly one row is selected, and then
 * it calls editDistribution on the owner.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class EditQuantityAction extends DefaultAction {
	final CartaPorteQuantitiesDialog owner;

	EditQuantityAction(CartaPorteQuantitiesDialog owner) {
		this.owner = owner;
	}

			public void init() {
				putValue(Action.NAME, "Modificar");
				putValue(Action.SHORT_DESCRIPTION, "Modificar la cantidad seleccionada");
				putValue(Action.SMALL_ICON, ResourceUtils
						.getImage("com/famfamfam/silk/table_edit.png"));
				// Disabled at first because no row is selected yet. The selection listener is the
				// only thing that re-enables it.
				setEnabled(false);
				owner.table.getSelectionModel().addListSelectionListener(ev -> {
					// Intermediate events raised while a selection is still being dragged are
					// skipped, so the state is recomputed once the selection settles.
					if (! ev.getValueIsAdjusting()) {
						setEnabled(checkEnabled());
					}
				});
			}

			@Override
			protected boolean checkEnabled() {
				// Editing works on a single row, so both no selection and a multi-row selection
				// disable the action.
				return (owner.table.getSelectedRowCount() == 1);
			}

			protected void doAction(ActionEvent ev) {
				owner.editDistribution();
			}
		}
