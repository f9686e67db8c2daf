/*
 * Drop-down action that offers two send choices, to employees and to the company, each built from
 * the same panel. Its own enabled flag needs an active context, an existing table and at least one
 * selected row. That flag is recomputed on panel notifications and on TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SendEmailAction extends ShowDropDownMenuAction implements Observer {
	final ExcelReportAction panel;
	protected SendEmailAction(ExcelReportAction parent) {
		panel = parent;
		super(new Action[]{
			new SendToEmployeesAction3(parent),
			new SendToCompanyAction2(parent),
		});
	}

	protected void init() {
		setEnabled(checkEnabled());
		panel.registerObserver(this);
		putValue(Action.NAME, "Enviar");
		putValue(Action.SHORT_DESCRIPTION, "Enviar por correo los CFDI's seleccionados");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
		// Without this listener, changing the row selection alone would not re-enable or disable
		// the menu button.
		panel.registerListener("TABLE_ROW_SELECTION", new EnabledStateListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// The table is null-checked before its selected row count is read, so the action stays
		// disabled until a table exists.
		return panel.getContext().isActive() && panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
