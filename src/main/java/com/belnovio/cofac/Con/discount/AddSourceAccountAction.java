/*
 * Toolbar action that asks its owning collection dialog to add a source account through
 * agregarCuentaFactor. It is enabled only while that dialog's cuentaFactorCombo is enabled, and it
 * re-checks this every time the dialog fires a "formaPago" property change.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddSourceAccountAction extends DefaultAction {

	final CobroFactorajeDialog owner;

	protected AddSourceAccountAction(CobroFactorajeDialog owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		putValue(Action.SHORT_DESCRIPTION, "Agregar cuenta de origen");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
		// Starts disabled and stays so until the first "formaPago" change runs checkEnabled
		// through the listener below.
		setEnabled(false);

		owner.addPropertyChangeListener("formaPago", datePropertyListener -> {
			setEnabled(checkEnabled());
		});
	}

	@Override
	protected boolean checkEnabled() {
		return owner.cuentaFactorCombo.isEnabled();
	}

	protected void doAction(ActionEvent e) {
		owner.agregarCuentaFactor();
	}
}
