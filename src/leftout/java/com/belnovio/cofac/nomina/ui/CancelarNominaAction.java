/*
 * Toolbar action "Cancelar" for the CFDI duplicates panel. It is enabled only when the user can
 * edit and at least one cfdiTable row is selected, and clicking it delegates to the panel's
 * cancelStamps(). The enabled state is recomputed on selection changes through a listener, and on
 * Observer updates.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("nls")
class CancelarNominaAction extends BaseAction implements Observer {
	CancelarNominaAction(final CfdiDuplicatesPanel padre) {
		// set before super() so overridden methods can use it during construction
		this.padre = padre;
		super(padre.getModule().getContext());
	}

	final CfdiDuplicatesPanel padre;

	@Override
	protected void init() {
		putValue(NAME, "Cancelar");
		putValue(SHORT_DESCRIPTION,
				"Realiza la cancelación de los CFDI's seleccionados que se encuentran en CoFac");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
		// Sets the initial state; the selection listener registered next keeps it current.
		setEnabled(computeEnabled());
		padre.cfdiTable.getSelectionModel().addListSelectionListener(new EnablerOnSelectionListener(this));
	}

	@Override
	protected boolean computeEnabled() {
		// With two rows selected but no edit permission this returns false.
		return padre.getPermissions().canEdit() && padre.cfdiTable.getSelectedRowCount() > 0;
	}

	@Override
	public void doAction(final ActionEvent e) {
		padre.cancelStamps();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(computeEnabled());
	}
}
