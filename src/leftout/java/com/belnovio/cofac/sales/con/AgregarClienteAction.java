/*
 * Swing action that starts new-customer entry on the imported sales invoice panel through
 * nuevoCliente. init must run once after construction: it sets the initial enabled state,
 * registers the action with the panel and attaches a refresh listener for "actualizar". After
 * that, both update and that listener recompute enablement.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AgregarClienteAction extends DefaultAction implements Observer {
	final ImportedSalesInvoicePanel owner;

	AgregarClienteAction(final ImportedSalesInvoicePanel owner) {
		this.owner = owner;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		owner.registerAction(this);
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar cliente");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
		owner.addRefreshListener("actualizar", new AgregarClienteTask(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Enabled only when the session is active, hasCaja is true, a sale is selected and no
		// customer is set yet, so it switches off as soon as a customer exists.
		return (owner.getEmpresaSesion().isActive()) && owner.hasCaja()
				&& owner.getVentaSeleccionada() != null
				&& owner.getCliente() == null;
	}

	protected void doAction(final ActionEvent e) {
		owner.nuevoCliente();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}
}
