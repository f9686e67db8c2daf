/*
 * Drop-down toolbar action offering XML, Excel, CSV and text imports of the accounting accounts
 * catalog. Its enabled flag depends only on whether the session is editable, and is refreshed
 * whenever the owner notifies its observers.
 */
package com.belnovio.cofac.catalog.actions;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Importar el catálogo de cuentas contables
 */
final class ImportCatalogAction extends ShowDropDownMenuAction implements Observer {

	final AccountingAccountsCatalog owner;

	public ImportCatalogAction(final AccountingAccountsCatalog owner) {
		super(new Action[] { new ImportXmlAction(owner), null,
				new ImportExcelAction(owner), new ImportCsvAction(owner), new ImportTextAction(owner) });
		this.owner = owner;
	}

	public void init() {
		// The state is set before registering with the owner, so it is correct from the start.
		setEnabled(checkEnabled());
		owner.register(this);
		putValue(NAME, "Importar");
		putValue(SHORT_DESCRIPTION,
				"Realizar importación del catálogo de cuentas contables");
		putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-next.png"));
	}
	
	@Override
	protected boolean checkEnabled() {
		return owner.getSessionState().isEditable(); 
	}
 
	@Override
	public void update(final Observable o, final Object arg) {		
		setEnabled(checkEnabled());
	}
}
