package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Enabled while at least one related CFDI row is selected.
 */
public final class RemoveCfdiAction extends DefaultAction {

	final RelatedCfdiPanel owner;

	protected RemoveCfdiAction(RelatedCfdiPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Quitar");
		putValue(Action.SHORT_DESCRIPTION, "Quitar CFDI relacionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/transmit_delete.png"));
		// The enabled state is recomputed on every selection change in the CFDI table.
		owner.cfdiTable.getSelectionModel().addListSelectionListener(new SelectionEnableListener5(this));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		owner.removeSelected();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.cfdiTable.getSelectedRowCount() > 0;
	}

}
