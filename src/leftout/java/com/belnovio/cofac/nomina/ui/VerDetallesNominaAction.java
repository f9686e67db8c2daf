/*
 * "Ver Detalles" action on the annual payroll panel. It is enabled with edit permission and
 * exactly one selected row, and clicking opens the panel's detail view. The state is re-evaluated
 * on selection changes and whenever the panel notifies its observers; the action registers itself
 * as one in init.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class VerDetallesNominaAction extends BaseAction implements Observer {
	VerDetallesNominaAction(final AnnualPayrollPanel padre) {
		// set before super() so overridden methods can use it during construction
		this.padre = padre;
		super(padre.getModule().getContext());
	}

	final AnnualPayrollPanel padre;

	@Override
	protected void init() {
		setEnabled(computeEnabled());
		padre.registerObserver(this);
		putValue(NAME, "Ver Detalles");
		putValue(SHORT_DESCRIPTION, "Mostrar detalles de los conceptos de nómina");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"));
		padre.getTable().getSelectionModel().addListSelectionListener(new VerDetallesEnablerListener(this));
	}

	@Override
	protected boolean computeEnabled() {
		// Exactly one row is required: selecting two rows disables it, even with edit permission.
		return padre.getPermissions().canEdit() && padre.getTable().getSelectedRowCount() == 1;
	}

	@Override
	public void doAction(final ActionEvent e) {
		padre.openDetail();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(computeEnabled());
	}
}
