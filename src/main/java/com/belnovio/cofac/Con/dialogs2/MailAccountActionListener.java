/*
 * Action listener tied to one mail account. When it fires, it passes that account to the selector
 * dialog's doAccept, so each listener accepts only its own entry.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.dto.global.CuentaCorreoDto;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MailAccountActionListener implements ActionListener {

	CuentaCorreoDto account;
	final MailAccountSelectorDialog dialog;

	MailAccountActionListener(MailAccountSelectorDialog dialog, CuentaCorreoDto account) {
		this.dialog = dialog;
		this.account = account;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.doAccept(account);
	}
}
