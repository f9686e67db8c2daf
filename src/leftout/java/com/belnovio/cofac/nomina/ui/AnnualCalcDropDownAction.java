/*
 * Drop-down action that offers a full-year calculation and a proportional ISR calculation for an
 * AnnualPayrollPanel. It is enabled only while the panel's state reports ready.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class AnnualCalcDropDownAction extends ShowDropDownMenuAction implements Observer {
	final AnnualPayrollPanel owner;
	
	AnnualCalcDropDownAction(AnnualPayrollPanel owner){
		super(new Action[]{new FullYearCalcAction(owner),
				null,
				new ProportionalIsrAction(owner)});
		this.owner = owner;
	}

	@Override
	protected void init() {
		// The enabled flag is set once here. After that, update refreshes it, because the action
		// registers itself as an observer of the panel.
		this.setEnabled(this.checkEnabled());
		this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Realizar C\u00e1lculo");
        this.putValue(Action.SHORT_DESCRIPTION, "Realizar c\u00e1lculo anual de ISR");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
		
	}

	@Override
	protected boolean checkEnabled() {
		return this.owner.getState().isReady();
	}

	@Override
	public void update(Observable o, Object arg) {
		// Runs on each notification from the panel. It ignores both arguments and only re-reads
		// the ready state.
		this.setEnabled(this.checkEnabled());
	}

}
