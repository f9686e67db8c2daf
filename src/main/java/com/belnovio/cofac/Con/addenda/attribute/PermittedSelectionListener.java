/*
 * Selection listener that reloads MailAccountAccessDialog's receiving-company users once a
 * selection change finishes, skipping intermediate adjusting events so each change triggers a
 * single reload.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PermittedSelectionListener implements ListSelectionListener {

	final MailAccountAccessDialog dialog;

	PermittedSelectionListener(MailAccountAccessDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void valueChanged(final ListSelectionEvent event) {
		if (!event.getValueIsAdjusting()) {
			dialog.loadReceiveCompanyUsers();
		}
	}
}
