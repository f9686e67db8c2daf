/*
 * Toolbar action that clears the payroll import table through the host panel. Only edit permission
 * decides whether it is enabled; the table selection plays no part. Once init has registered it as
 * an observer, each panel notification re-checks that permission.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ClearAction extends DefaultAction implements Observer {
	final PayrollImportPanel host;

	ClearAction(PayrollImportPanel pt) {
		// The field is set before super(...) so it is available while the superclass constructor
		// runs.
		this.host = pt;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		host.registerObserver(this);
		putValue(NAME, "Limpiar");
		putValue(SHORT_DESCRIPTION, "Limpiar la tabla");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/bin_closed.png"));
	}

	protected void doAction(ActionEvent e) {
		host.resetTable();
	}

	protected boolean checkEnabled() {
		return host.getAccessControl().canEdit();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
