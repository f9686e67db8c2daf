/*
 * Toolbar action that asks the accounts catalog to assign a SAT grouping code to the selected tree
 * nodes. Its enabled flag is recomputed from two sources: notifications from the owner, which it
 * registers with as an Observer, and selection changes on the owner's tree through a
 * TreeSelectionEnabler.
 */
package com.belnovio.cofac.catalog.actions;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.TreeSelectionListener;

/**
 * Asignar código agrupador mediante una tabla con filtro
 */
final class AssignSatCodeAction extends BaseAction implements Observer {

	final AccountingAccountsCatalog owner;

	AssignSatCodeAction(final AccountingAccountsCatalog owner) {
		super(owner.getCatalogState().getPermission());
		this.owner = owner;
	}

	@Override
	protected void init() {
		// The state is set before any listener is attached, so it is correct even if no
		// notification or selection event ever arrives.
		setEnabled(shouldBeEnabled());
		owner.register(this);
		putValue(NAME, "CA. SAT");
		putValue(SHORT_DESCRIPTION,
				"Asignar código agrupador mediante una tabla con filtro");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table.png"));
		final TreeSelectionListener l = new TreeSelectionEnabler(this);
		owner.tree.addTreeSelectionListener(l);
	}

	@Override
	protected boolean shouldBeEnabled() {
		// Needs an editable session and at least one selected node, and stays disabled whenever
		// the first tree row is in the selection; e.g. selecting rows 0 and 3 disables it.
		return owner.getSessionState().isEditable() && owner.tree.getSelectionCount() > 0
				&& ! owner.tree.isRowSelected(0);
	}	

	@Override
	protected void doAction(final ActionEvent ev) {
		owner.assignSatCode();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(shouldBeEnabled());
	}
}
