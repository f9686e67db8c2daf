/*
 * Supplies a Swing action whose doAction calls showSummaryWindow on its PdvSalesReportPanel owner.
 * Its enabled flag follows owner.getController().isEditable(), evaluated in init and on every
 * Observer update.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ImprimirAgrupadorAction 
	extends DefaultAction implements Observer {
	final PdvSalesReportPanel owner;
	ImprimirAgrupadorAction(final PdvSalesReportPanel owner) {
		super();
		this.owner = owner;
	}
	
	/**
	 * Call once after construction: it sets the starting enabled state, then registers with the
	 * owner so that its later notifications reach update.
	 */
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Imprimir por Agrupador");
		putValue(Action.SHORT_DESCRIPTION, "Imprimir reporte de ventas por vendedor o forma de pago");
		putValue(Action.SMALL_ICON, 
				ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
	}
	
	protected void doAction(final ActionEvent e) {
		owner.showSummaryWindow();
	}

	@Override
	protected boolean checkEnabled() {
		
		return owner.getController().isEditable();
	}
	
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}		
}
