/*
 * Licensed action that has AccountCatalogPanel edit the account picked in its account tree. It is
 * enabled only with a company, exactly one selected tree row, and that row not row 0. The check
 * runs again when the panel notifies its observers and on each tree selection change.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EditAccountAction extends LicensedAction implements Observer  {
	final AccountCatalogPanel panel;
	@Override
	protected void initialize() {
		setEnabled(isEnabledAfterAction());
		panel.registerObserver(this);
		putValue(Action.NAME, "Editar");
		putValue(Action.SHORT_DESCRIPTION, "Modificar la información de la cuenta contable");
		putValue(Action.SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/application_form_edit.png") );
		panel.accountTree.addTreeSelectionListener(new TreeSelectionEnabler3(this));
	}
	@Override
	protected boolean isEnabledAfterAction() {
		// Example: selecting only row 0, or rows 2 and 3 together, disables the action, while
		// selecting only row 2 enables it.
		return panel.getCompanyContext().hasCompany() && panel.accountTree.getSelectionCount()==1 && !panel.accountTree.isRowSelected(0);
	}
	@Override
	protected void perform(ActionEvent e) {
		panel.editAccount();
	}
	EditAccountAction(AccountCatalogPanel panel) {
		// The panel is set before super(), which takes the license from it, so it is in place if
		// the base constructor calls initialize().
		this.panel=panel;
		super(panel.getLicenseManager().getLicense());
	}
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
