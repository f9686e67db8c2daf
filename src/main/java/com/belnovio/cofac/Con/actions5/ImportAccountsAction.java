package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Action for importing accounts from other files or external companies.
 *
 */
final class ImportAccountsAction extends ShowDropDownMenuAction implements
		Observer {

	final AccountCatalogPanel owner;

	/**
	 * Constructor.
	 * 
	 * @param owner The account catalog panel.
	 */
	public ImportAccountsAction(AccountCatalogPanel owner) {
		this.owner = owner;
		// The menu lists SAT catalog, a null entry, then the Excel, other-company and text
		// imports, in that order, all bound to the same owner panel.
		super(new Action[] { new SatCatalogAction(owner), null,
				new ExcelImportAction(owner),
				new OtherCompanyImportAction(owner),
				new ImportContpaqTextAction(owner) });
	}

	/**
	 * Initializes the action.
	 */
	public void init() {

		// Set the initial state before registering, so the button is correct even before the owner
		// sends its first notification.
		setEnabled(checkEnabled());
		owner.registerObserver(this);

		//		The default property values...
		putValue(NAME, "Importar");
		putValue(SHORT_DESCRIPTION,
				"Realizar importación del catálogo de cuentas contables");
		putValue(SMALL_ICON,
				ResourceUtils
						.getImage("org/freedesktop/tango/16x16/actions/go-next.png"));
	}

	/**
	 * Check if the action can be performed.
	 * 
	 * @return <code>true</code> is enabled, <code>false</code> otherwise.
	 */
	protected boolean checkEnabled() {
		// Only permissions decide; the selection plays no part, unlike the per-account actions.
		return owner.getPermissions().isAllowed();
	}

	@Override
	public void update(Observable o, Object arg) {
		// Recomputed on every owner notification; the argument is ignored.
		setEnabled(checkEnabled());
	}
}
