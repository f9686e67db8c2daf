/*
 * Dialog for viewing and changing a stored token. createContent reads the current value from
 * DataAccess.findNameToken under a fixed key, and onConfirm writes the trimmed text back with
 * setText under the same key, so both keys must stay equal. A link label, wired through
 * ClickAdapter, calls openBanxicoPage to open a web page in the system browser. Callers show the
 * dialog with isConfirmed and read the result with getToken.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.GuiUtils;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Window;
import java.net.URI;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class BanxicoTokenDialog extends FormDialog {

	DataAccess service;
	JTextField tokenField;

	public BanxicoTokenDialog(Window owner, DataAccess service) {
		super(owner);
		this.service = service;
		setTitle("Token Banxico");
		setFormTitle("Token Banxico");
		setFormDescription("Indique el token banxico");

	}

	@Override
	protected JComponent createContent() {
		String token = service.findNameToken("__321__");
		tokenField = GuiUtils.createTextField();
		tokenField.setText(token);
		LinkLabel urlLabel = new LinkLabel(Color.blue, Color.blue, Color.red);
		urlLabel.setBold(true);
		urlLabel.setUnderline(true);
		urlLabel.setText("Ir a la página de Banxico para generar un TOKEN");
		urlLabel.setToolTipText("Clic para abrir la página de BANXICO para tramitar un token");
		JPanel panel = new JPanel(new MigLayout("insets 10", "[450!]"));
		panel.add(urlLabel, "wrap");
		panel.add(tokenField, "growx, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, c");
		bindEnterNavigation(tokenField, getAcceptButton());
		urlLabel.addMouseListener(new ClickAdapter(this));
		return panel;
	}

	/**
	 * Throws a RuntimeException when the platform lacks Desktop or browse support. Any failure
	 * while building the URI or launching the browser is also wrapped in one.
	 */
	final void openBanxicoPage() {
		if (!Desktop.isDesktopSupported()) {
			throw new RuntimeException("La clase Desktop no es soportada");
		}
		Desktop dt = Desktop.getDesktop();
		if (!dt.isSupported(Desktop.Action.BROWSE)) {
			throw new RuntimeException("La apertura dinamica de páginas web no es soportada por la plataforma");
		}
		try {
			dt.browse(new URI("https://www.banxico.org.mx/SieAPIRest/service/v1/token"));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public boolean isConfirmed() {
		return showDialog();
	}

	public String getToken() {
		// tokenField exists only after createContent has run.
		return tokenField.getText().trim();
	}

	@Override
	protected void onConfirm() {
		// An empty or whitespace-only token stops the confirm before anything is written.
		if (getToken().length() == 0) {
			throw new RuntimeException("El token es requerido");
		}
		service.setText("__321__", this.getToken());
	}
}
