/*
 * Swing action for editing the destination account chosen in PaymentCaptureDialog4's
 * cuentaContribuyenteCombo. init sets the first enabled state and hooks a DestinoItemEnabler to
 * that combo, so the state can follow later selection changes. Firing the action hands the work to
 * the owner's editCuentaContribuyente.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class EditCuentaDestinoAction extends DefaultAction{

	final PaymentCaptureDialog4 owner;

	protected EditCuentaDestinoAction(final PaymentCaptureDialog4 owner){
		super();
		this.owner=owner;
	}

	public void init() {
		putValue(Action.SHORT_DESCRIPTION, "Modificar la cuenta destino");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
		// The enabled state is computed once here from the combo's current selection, before the
		// item listener is added.
		setEnabled(checkEnabled());
		owner.cuentaContribuyenteCombo.addItemListener(new DestinoItemEnabler(this));
	}

	/**
	 * Index 0 and -1 (nothing selected) both leave the action disabled. Only index 1 or higher
	 * enables it.
	 */
	@Override
	protected boolean checkEnabled() {
		// Habilitar este boton si hay una cuenta seleccionada
		return owner.cuentaContribuyenteCombo.getSelectedIndex()>0;
	}

	protected void doAction(final ActionEvent e) {
		owner.editCuentaContribuyente();
	}
}
