/*
 * Drop-down menu action that offers two sub-actions, ValidateSelectedAction3 and
 * ValidarTodoAction, for validating CFDIs against the SAT page. Only edit permission decides
 * whether it is enabled; the table selection plays no part. The permission is re-checked on each
 * panel notification after init registers the action.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ValidateMenuAction4 extends ShowDropDownMenuAction implements Observer {

	final IngresosEmitidosPanel panel;

	ValidateMenuAction4(IngresosEmitidosPanel panel) {
		// The panel field is assigned before super(...), so it is set while the superclass
		// constructor runs.
		this.panel = panel;
		super(new Action[] { new ValidateSelectedAction3(panel), new ValidarTodoAction(panel) });
	}

	public void init() {
		setEnabled(checkEnabled());
		panel.registerObserver(this);
		putValue(NAME, "Validar");
		putValue(SHORT_DESCRIPTION, "Validar el CFDI ante la página del SAT");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/thumb_up.png"));
	}

	protected boolean checkEnabled() {
		return panel.getAccessControl().canEdit();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
