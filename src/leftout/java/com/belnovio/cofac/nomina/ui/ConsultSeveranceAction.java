/*
 * Action that opens the detail of a settlement calculation. It is enabled only when the view is
 * ready and exactly one table row is selected.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ConsultSeveranceAction extends DefaultAction implements Observer {
    final SettlementCalcView owner;
	
	ConsultSeveranceAction(SettlementCalcView owner) {
		this.owner = owner;
	}
	
	protected void init() {
		// Two triggers refresh the enabled flag: observer notifications from the view through
		// update, and TABLE_ROW_SELECTION events handled by an EnabledStateListener2 on this
		// action.
		this.setEnabled(this.checkEnabled());
		this.owner.registerObserver(this);
		this.putValue(Action.NAME, "Consultar");
		this.putValue(Action.SHORT_DESCRIPTION, "Consultar el c\u00e1lculo de finiquito");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-select-all.png"));
		this.owner.addListener("TABLE_ROW_SELECTION", new EnabledStateListener2(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Zero or two selected rows both disable the action. A null table disables it before the
		// row count is read.
		return this.owner.getState().isReady() && this.owner.getTable()!=null && this.owner.getTable().getSelectedRowCount()==1;
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.showSettlementDetail();
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}

}
