/*
 * Builds the "Contabilizar" drop-down for the egresos panel, grouping the actions that create,
 * modify, show, delete and print pólizas for the selected payments. Its enabled state is
 * recomputed in three places: once in init, whenever the panel notifies its observers through
 * update, and after each finished table-selection change through AccountingMenuSelectionListener.
 * All three use the same checkEnabled rule.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class AccountingMenuAction extends ShowDropDownMenuAction implements Observer {

	protected void init() {
		putValue(Action.NAME, "Contabilizar");
		putValue(Action.SHORT_DESCRIPTION, "Contabilizar el egreso");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application.png"));
		this.setEnabled(checkEnabled());
		panel.registerObserver(this);
		panel.getTable().getSelectionModel().addListSelectionListener(new AccountingMenuSelectionListener(this));
	}

	/**
	 * The menu is usable only with edit permission and at least one selected row. Each child
	 * action still applies its own rule.
	 */
	protected boolean checkEnabled() {
		return panel.getPermissions().canEdit() && panel.getTable().getSelectedRowCount() > 0;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

	final EgresosRealizadosPanel panel;

	AccountingMenuAction(EgresosRealizadosPanel panel) {
		// Each child action receives the same panel. The null entry sits between the creation and
		// modification group and the show, delete and print group.
		super(new Action[]{
			new CreateIncomeEntryAction(panel),
			new MassCreateIncomeEntryAction(panel),
			new CreateUnifiedPolicyAction(panel),
			new ModifyPolizaAction2(panel),
			null,
			new ShowPolizaAction2(panel),
			new DeletePolizaAction2(panel), new PrintPolizasAction(panel, false),
			new PrintPolizasAction(panel, true)
		});
		this.panel = panel;
	}

}
