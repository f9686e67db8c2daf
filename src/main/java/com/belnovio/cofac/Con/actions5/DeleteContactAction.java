/*
 * Toolbar action that asks the client/supplier catalog to delete its selection. It is enabled only
 * while a company is open and at least one row is selected. It checks this again whenever the
 * panel notifies its observers, and on each table selection change through a TreeSelectionEnabler4
 * built on this action.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class DeleteContactAction extends DefaultAction implements Observer{
	final ClientSupplierCatalog panel;

	protected DeleteContactAction(ClientSupplierCatalog panel) {
		// The panel is stored before super(), so it is already set if the superclass constructor
		// calls init() or checkEnabled().
		this.panel=panel;
		super();
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		panel.registerObserver(this);
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Eliminar el cliente/proveedor seleccionado del sistema siempre y cuando no posea CFDI's");
		putValue(Action.SMALL_ICON,panel.getDeleteIcon());
		panel.getTable().getSelectionModel().addListSelectionListener(new TreeSelectionEnabler4(this));
	}

	@Override
	protected boolean checkEnabled() {
		// hasCompany is evaluated before the null test on the table; several selected rows enable
		// the action too.
		return panel.getCompanyContext().hasCompany() && panel.getTable()!=null && panel.getTable().getSelectedRowCount()>0;
	}

	@Override
	protected void doAction(ActionEvent e) {
		panel.deleteSelected();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
