/*
 * Drop-down Import button for the client/supplier catalog whose menu holds a single
 * ImportFromCompanyAction. Its enabled state follows the catalog's write permission, set in init
 * and refreshed on each observer notification.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ImportDropDownAction extends ShowDropDownMenuAction implements Observer {
	final ClientSupplierCatalog owner;

	public ImportDropDownAction(ClientSupplierCatalog owner) {
		// The menu action is built with the same owner, before the owner field here is assigned.
		super(new Action[] {
				new ImportFromCompanyAction(owner) });
		this.owner = owner;
	}

	public void init() {
		setEnabled(checkEnabled());
		this.owner.registerObserver(this);
		putValue(NAME, "Importar");
		putValue(SHORT_DESCRIPTION, "Realizar importación clientes o proveedores");
		putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-up.png"));
	}

	protected boolean checkEnabled() {
		return this.owner.getPermissions().canWrite();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
