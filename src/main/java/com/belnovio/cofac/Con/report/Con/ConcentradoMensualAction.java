/*
 * Supplies a Swing action whose doAction calls exportExcel on its BankMovementsReport owner. Its
 * enabled flag mirrors owner.getController().isEditable(), evaluated in init and again on each
 * Observer update.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ConcentradoMensualAction extends DefaultAction implements Observer {
	final BankMovementsReport owner;		
	ConcentradoMensualAction(final BankMovementsReport owner) {
		super();
		this.owner = owner;
	}
	/**
	 * Call once after construction: it sets the starting enabled state, then registers with the
	 * owner so later notifications reach update.
	 */
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Generar Concentrado");
		putValue(Action.SHORT_DESCRIPTION, "Exportar a excel un concentrado mensual de todo el año seleccionado");
		putValue(Action.SMALL_ICON, 
				ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
	}
	
	protected void doAction(final ActionEvent e) {
		owner.exportExcel();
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
