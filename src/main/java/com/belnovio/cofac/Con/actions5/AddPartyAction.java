package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Action for adding a new party to the catalog.
 * 
 */
public class AddPartyAction extends DefaultAction implements Observer {

	final ClientSupplierCatalog owner;

	/**
	 * Constructor.
	 * 
	 * @param owner The panel for the party catalog.
	 */
	protected AddPartyAction(ClientSupplierCatalog owner) {
		this.owner = owner;
		super();
	}

	protected void init() {

		// Initial state, before any observer notification arrives.
		setEnabled(checkEnabled());
		owner.registerObserver(this);

		// Default property values.
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Ingresar un nuevo cliente/proveedor");
		putValue(Action.SMALL_ICON, owner.getAddIcon());
	}

	@Override
	protected boolean checkEnabled() {
		// Depends only on permissions, so selection changes need no listener.
		return owner.getPermissions().isAllowed();
	}

	protected void doAction(ActionEvent e) {
		owner.onAdd();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
