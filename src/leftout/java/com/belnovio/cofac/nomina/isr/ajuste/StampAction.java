/*
 * Action labelled Timbrar that stamps the selected CFDIs of the vigentes tab, or imports a manual
 * XML when it is invoked with Ctrl and Alt held. It is enabled only while the first tab is showing
 * and at least one row is selected there.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class StampAction extends DefaultAction {
	StampAction(PayrollCfdiDialog owner) {
		super();
		this.owner = owner;
	}

	final PayrollCfdiDialog owner;

	protected void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Timbrar");
		putValue(SHORT_DESCRIPTION, "Timbrar los CFDI's seleccionados");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));
		owner.getTabs().addChangeListener(new StampTabListener(this));
		// No listener is added to the cancelados table, because checkEnabled never reads it.
		owner.getVigentesTable().getSelectionModel().addListSelectionListener(new StampVigentesListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getTabs().getSelectedIndex() == 0
				&& owner.getVigentesTable().getSelectedRowCount() > 0;
	}

	protected void doAction(ActionEvent e) {
		// Each modifier is tested by masking its own bit, so a press with Ctrl, Alt and Shift
		// together still counts as Ctrl+Alt.
		boolean ctrl = (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
		boolean alt = (e.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK;
		// Ctrl+Alt triggers the alternate handling instead of stamping
		if (ctrl && alt) {
			owner.importManualXml();
		} else {
			owner.stampSelected();
		}
	}
}
