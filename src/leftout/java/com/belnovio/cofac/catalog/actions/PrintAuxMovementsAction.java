/*
 * Action that asks the accounts catalog to print the auxiliary movements report for the selected
 * tree node. It refreshes its enabled flag when the owner notifies its observers and, through a
 * PrintSelectionListener, when the tree selection changes.
 */
package com.belnovio.cofac.catalog.actions;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Reporte de movimientos auxiliares.
 */
final class PrintAuxMovementsAction extends BaseAction implements Observer {

	final AccountingAccountsCatalog owner;

	PrintAuxMovementsAction(final AccountingAccountsCatalog owner) {
		super(owner.getCatalogState().getPermission());
		this.owner = owner;
	}

	@Override
	public void init() {
		// The state is set before registering, so it is correct before any event arrives.
		setEnabled(shouldBeEnabled());
		owner.register(this);
		putValue(NAME, "Movs Auxiliares");
		putValue(SHORT_DESCRIPTION,
				"Imprimir reporte de movimientos auxiliares");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
		owner.tree.addTreeSelectionListener(new PrintSelectionListener(this));
	}

	@Override
	protected boolean shouldBeEnabled() {
		// Unlike the SAT code assignment, it requires exactly one selected node, and stays
		// disabled when that node is the first tree row.
		return owner.getSessionState().isEditable() && owner.tree.getSelectionCount() == 1
				&& ! owner.tree.isRowSelected(0);
	}	

	@Override
	public void doAction(final ActionEvent ev) {
		owner.printAuxMovements();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(shouldBeEnabled());
	}
}
