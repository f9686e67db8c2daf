/*
 * Swing action that opens the source-account editor of a MultiCfdiPaymentDialog. init sets the
 * tooltip and icon, sets the initial enabled state, and attaches a SourceAccountItemListener to
 * the owner's cuentaEmisoraCombo. doAction delegates to owner.editCuenta.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class EditSourceAccountAction extends DefaultAction {
	final MultiCfdiPaymentDialog owner;

	protected EditSourceAccountAction(MultiCfdiPaymentDialog owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Must run after the owner's combo exists, because it reads cuentaEmisoraCombo directly.
	 */
	public void init() {
		this.putValue(Action.SHORT_DESCRIPTION, "Modificar la cuenta de origen");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
		this.setEnabled(this.checkEnabled());
		owner.cuentaEmisoraCombo.addItemListener(new SourceAccountItemListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Index 0 and -1 both count as no account selected.
		return owner.cuentaEmisoraCombo.getSelectedIndex() > 0;
	}

	protected void doAction(ActionEvent e) {
		owner.editCuenta();
	}
}
