/*
 * Builds the "Contabilizar" drop-down for receivables, with actions that create, reverse, modify,
 * show, delete and print liability pólizas. Its enabled state is set in init and refreshed both by
 * panel notifications (update) and by AdjustingAwareEnableListenerA on selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class ReceivableAccountingMenuAction extends ShowDropDownMenuAction implements Observer {

	protected void init() {
		putValue(NAME, "Contabilizar");
		putValue(SHORT_DESCRIPTION, "Contabilizar la cuenta por cobrar");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application.png"));
		this.setEnabled(checkEnabled());

		panel.registerObserver(this);
		panel.getTable().getSelectionModel().addListSelectionListener(
				new AdjustingAwareEnableListenerA(this));
	}

	/**
	 * The menu needs edit permission and a non-empty selection. Each child action applies its own
	 * narrower rule.
	 */
	protected boolean checkEnabled() {
		return panel.getPermissions().canEdit()
				&& panel.getTable().getSelectedRowCount() > 0;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

	ReceivableAccountingMenuAction(final ReceivablesPanel panel) {
		// The two PrintPolicyAction instances differ only in their boolean flag. The null entry
		// sits before the show, delete and print group.
		super(new Action[]{new CrearPasivoPorCobrarAction(panel),
				new MassCreateLiabilityEntryAction(panel),
				new CrearPasivoUnicoCobrarAction(panel),
				new InvertirPasivoAction(panel),
				new ModificarPolizaAction2(panel),
				null, new ShowEntryAction(panel), new DeleteAccountingAction(panel),
				new PrintPolicyAction(panel, false), new PrintPolicyAction(panel, true)});
		this.panel = panel;
	}

	final ReceivablesPanel panel;
}
