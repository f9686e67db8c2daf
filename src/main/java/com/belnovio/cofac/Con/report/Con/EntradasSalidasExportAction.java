/*
 * Supplies a Swing action whose doAction calls generateExcel on its InventoryMovementsReport
 * owner. Enablement tracks owner.getController().isEditable(): it is checked first in init and
 * rechecked whenever the owner notifies this Observer.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EntradasSalidasExportAction extends DefaultAction implements Observer {
	final InventoryMovementsReport owner;		
	EntradasSalidasExportAction(final InventoryMovementsReport owner) {
		super();
		this.owner = owner;
	}
	/**
	 * Needs one call after construction; the constructor only stores the owner, so before init the
	 * action has no name, icon or observer registration.
	 */
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Entradas y Salidas");
		putValue(Action.SHORT_DESCRIPTION, "Exporta a excel un listado de los movimientos de entrada y salida por producto");
		putValue(Action.SMALL_ICON, 
				ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
	}
	
	protected void doAction(final ActionEvent e) {
		owner.generateExcel();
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
