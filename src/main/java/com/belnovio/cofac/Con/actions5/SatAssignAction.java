/*
 * Asks an AccountCatalogPanel to assign a SAT grouping code to the accounts selected in its
 * account tree. The license is read from the panel's licensing inside the constructor. Enablement
 * is recomputed in initialize, on panel notifications through update, and on tree selection
 * changes through a TreeSelectionEnabler2.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SatAssignAction extends LicensedAction implements Observer {
	
	SatAssignAction(AccountCatalogPanel panel) {
		super(panel.getLicensing().getLicense());
		this.panel= panel;
	}
	
	@Override
	protected void initialize() {
		setEnabled(isEnabledAfterAction());
		panel.registerObserver(this);
		putValue(Action.NAME, "CA. SAT");
		putValue(Action.SHORT_DESCRIPTION, "Asignar código agrupador mediante un árbol de cuentas");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_divide.png"));
		panel.accountTree.addTreeSelectionListener(new TreeSelectionEnabler2(this));
	}
	
	@Override
	protected boolean isEnabledAfterAction() {
		// Needs at least one selected node with row 0 not among them, so selecting the top row,
		// alone or with others, disables the action.
		return panel.getPermissions().isAllowed() && panel.accountTree.getSelectionCount()>0 &&
			!panel.accountTree.isRowSelected(0);
	}
	
	@Override
	protected void perform(ActionEvent e) {
		panel.assignSatCode();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}

	final AccountCatalogPanel panel;
}
