package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Action for editing the selected rows of the employee catalog.
 * 
 */
public class TableSelectionAction extends DefaultAction implements Observer {

	final EmployeeCatalog owner;

	/**
	 * Constructor.
	 * 
	 * @param owner The employee catalog.
	 */
	public TableSelectionAction(EmployeeCatalog owner) {
		this.owner = owner;
		super();
	}

	protected void init() {

		// Initial state, computed before any row selection event.
		setEnabled(checkEnabled());
		owner.registerObserver(this);

		// Default property values.
		putValue(Action.NAME, owner.getEditText());
		putValue(Action.SHORT_DESCRIPTION, owner.getEditDescription());
		putValue(Action.SMALL_ICON, owner.getEditIcon());

		// Listener set for enabling/disabling action.
		owner.addListener("TABLE_ROW_SELECTION", new CheckEnabledListener(this));

	}

	@Override
	protected boolean checkEnabled() {
		// Enabled for one or more selected rows, unlike activate and deactivate, which need
		// exactly one.
		return owner.getPermissions().isAllowed() && owner.getTable() != null
				&& owner.getTable().getSelectedRowCount() > 0;
	}

	protected void doAction(ActionEvent e) {
		// Runs the same edit path as double-clicking a row.
		owner.onDoubleClick();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
