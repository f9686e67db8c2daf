/*
 * Action that opens the auxiliary-movements report for the selected account through the
 * AccountCatalogPanel's showMovements method. Its enabled state is computed by
 * isEnabledAfterAction and recomputed at three points: in initialize, on each Observer update, and
 * on each tree selection change through TreeSelectionEnabler.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Action for printing report for the auxiliary movements.
 * 
 * 
 */
final class PrintAuxMovementsAction extends LicensedAction implements Observer {

	final AccountCatalogPanel owner;

	/**
	 * Constructor.
	 * 
	 * @param owner Account catalog panel.
	 */
	PrintAuxMovementsAction(AccountCatalogPanel owner) {
		this.owner = owner;
		super(owner.getLicenseManager().getLicense());
	}

	@Override
	public void initialize() {
		// The state is evaluated once before the listeners exist, so the button starts out
		// matching the current selection.
		setEnabled(isEnabledAfterAction());
		owner.registerObserver(this);

		putValue(NAME, "Movs Auxiliares");
		putValue(SHORT_DESCRIPTION, "Imprimir reporte de movimientos auxiliares");
		putValue(SMALL_ICON, ResourceUtils
				.getImage("com/famfamfam/silk/printer.png"));

		// Enables/disables the action on tree selection changes.
		owner.accountTree.addTreeSelectionListener(new TreeSelectionEnabler(
				this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Requires permission, exactly one selected node, and that the tree's first visible row
		// (row 0) is not the one selected. Example: selecting only row 0 disables the action,
		// while selecting only row 3 enables it.
		return owner.getPermissions().isAllowed()
				&& owner.accountTree.getSelectionCount() == 1
				&& !owner.accountTree.isRowSelected(0);
	}

	@Override
	public void perform(ActionEvent arg0) {
		owner.showMovements();
	}

	@Override
	public void update(Observable o, Object arg) {
		// An observer notification from the panel, for example after a permission change, reruns
		// the same check.
		setEnabled(isEnabledAfterAction());
	}
}
