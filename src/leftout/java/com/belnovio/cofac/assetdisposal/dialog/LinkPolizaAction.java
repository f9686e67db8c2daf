/*
 * Icon-only action for one depreciation row. It is enabled only while the row's depreciation has
 * polizaId 0, rechecks this on every poliza property change, and when triggered hands the row to
 * the owner's selectPoliza.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class LinkPolizaAction extends DefaultAction {
	DepreciationRowPanel entry;
	final DepreciacionActivoDialog owner;

	LinkPolizaAction(DepreciacionActivoDialog owner, DepreciationRowPanel entry) {
		super(false);
		this.owner = owner;
		this.entry = entry;
		// init runs after both fields are set because it reads entry.
		init();
	}

	protected void init() {
		putValue("Name", "");
		putValue("ShortDescription", "Asocia la p\u00f3liza contable con una realizada manualmente");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/application_link.png"));
		setEnabled(checkEnabled());
		entry.addPropertyChangeListener("poliza", e -> setEnabled(checkEnabled()));
	}

	public void doAction(ActionEvent evt) {
		owner.selectPoliza(entry);
	}

	@Override
	protected boolean checkEnabled() {
		return entry.depreciation.getPolizaId() == 0;
	}
}
