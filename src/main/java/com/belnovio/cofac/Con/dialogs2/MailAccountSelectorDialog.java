/*
 * Modal dialog that builds one button per mail account plus a Cancelar button. Each account button
 * gets a MailAccountActionListener built with the dialog and its account. confirm clears the
 * previous pick, centers the dialog and shows it, which blocks until the dialog is hidden.
 * doAccept records an account and hides the dialog, which makes confirm return true.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocationUtils;

import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets the user pick the mail account to send with: one button per account. confirm returns false
 * when the dialog is cancelled or closed without a pick.
 */
public class MailAccountSelectorDialog extends JDialog {

	CuentaCorreoDto selectedAccount;

	public MailAccountSelectorDialog(Window owner, List<CuentaCorreoDto> accounts) {
		super(owner);
		setTitle("Cuenta de Correo");
		setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		setResizable(false);
		setLayout(new MigLayout("insets 15", "[fill, 300::]"));
		add(GuiUtils.createBoldLabel("Seleccione la cuenta de correo para el envío"), "wrap 10");
		for (CuentaCorreoDto account : accounts) {
			// The button text is the trimmed name, plus the trimmed account in angle brackets when
			// the account is not blank; for example, name " Ventas " and account " caja " give
			// "Ventas <caja>".
			String text = StringUtils.trimToEmpty(account.getNombre());
			if (StringUtils.isNotBlank(account.getCuenta())) {
				text = text + " <" + account.getCuenta().trim() + ">";
			}
			JButton button = new JButton(text);
			button.addActionListener(new MailAccountActionListener(this, account));
			add(button, "wrap");
		}
		JButton cancelButton = new JButton("Cancelar");
		cancelButton.addActionListener(e -> setVisible(false));
		add(cancelButton, "gaptop 10, growx 0, center");
		pack();
	}

	public boolean confirm() {
		selectedAccount = null;
		LocationUtils.centerToParent(this);
		setVisible(true);
		return selectedAccount != null;
	}

	final void doAccept(CuentaCorreoDto account) {
		selectedAccount = account;
		setVisible(false);
	}

	public CuentaCorreoDto getSelectedAccount() {
		return selectedAccount;
	}
}
