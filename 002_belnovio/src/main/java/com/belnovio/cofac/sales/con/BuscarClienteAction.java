package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Starts a customer search for the sale selected in the owner panel.
 */
final class BuscarClienteAction extends DefaultAction implements Observer {
	final ImportedSalesInvoicePanel owner;

	BuscarClienteAction(final ImportedSalesInvoicePanel owner) {
		this.owner = owner;
		super();
	}

	public void init() {
		// Sets the initial state. update() and the "actualizar" refresh listener keep it current
		// afterwards.
		setEnabled(checkEnabled());
		owner.registerAction(this);
		putValue(Action.NAME, "Buscar");
		putValue(Action.SHORT_DESCRIPTION, "Buscar cliente");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/find.png"));
		owner.addRefreshListener("actualizar", new BuscarClienteTask(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Needs an active company session, hasCaja() and a selected sale.
		return (owner.getEmpresaSesion().isActive()) && owner.hasCaja()
				&& owner.getVentaSeleccionada() != null;
	}

	protected void doAction(final ActionEvent e) {
		owner.buscarCliente();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}
}
