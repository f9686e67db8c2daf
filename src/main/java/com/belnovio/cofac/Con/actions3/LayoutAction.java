/*
 * Action that has the payroll import panel export a full layout, with every concept, for importing
 * CFDIs. Only edit permission decides whether it is enabled. Once init has registered it as an
 * observer, every panel notification re-checks that permission.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class LayoutAction extends DefaultAction implements Observer {
	final PayrollImportPanel host;

	LayoutAction(PayrollImportPanel pt) {
		// Set before super(...) so the host is available while the superclass constructor runs.
		this.host = pt;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		host.registerObserver(this);
		putValue(NAME, "Layout");
		putValue(SHORT_DESCRIPTION, "Genera un layout completo (todos los conceptos) para la importación de CFDI's");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
	}

	protected void doAction(ActionEvent e) {
		host.exportTemplate();
	}

	protected boolean checkEnabled() {
		return host.getAccessControl().canEdit();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
