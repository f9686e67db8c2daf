/*
 * An action labelled Agregar that hands each trigger to RelatedCfdiPanel.addInvoices, and holds no
 * state other than the panel reference.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddCfdiRelacionadoAction extends DefaultAction {

	final RelatedCfdiPanel panel;

	protected AddCfdiRelacionadoAction(RelatedCfdiPanel panel) {
		this.panel = panel;
	}

	@Override
	public void init() {
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar CFDI relacionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/transmit_add.png"));
	}

	/**
	 * The event is not read, so every trigger makes the same addInvoices call.
	 */
	@Override
	protected void doAction(ActionEvent evt) {
		this.panel.addInvoices();
	}

}
