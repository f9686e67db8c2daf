/*
 * Modal notice that shows the installed version and offers a link label and a close button. Clicks
 * on the label go through a MouseClickHandler, and the button through a CloseAction, both built
 * with this dialog. openUpdateDetails opens the page in the system browser, and closeDialog hides
 * and disposes the window.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocationUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Window;
import java.math.BigDecimal;
import java.net.URI;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

/**
 * Tells the user, after login, that an update was installed. The link opens the updates page in
 * the browser; "Aceptar" closes the dialog.
 */
public class UpdateInstalledDialog extends JDialog {

	public UpdateInstalledDialog(Window owner, BigDecimal version) {
		super(owner);
		setTitle("Actualización Instalada");
		setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JLabel link = new JLabel("<html><u>Ver los detalles de la actualización</u></html>");
		link.setForeground(Color.blue);
		link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		link.addMouseListener(new MouseClickHandler(this));
		setLayout(new MigLayout("insets 15", "[center]"));
		// toPlainString keeps the version out of exponent form, so a BigDecimal such as 1E+1 reads
		// 10.
		add(GuiUtils.createBoldSizedLabel("CoFac se actualizó a la versión " + version.toPlainString(), 14), "wrap 10");
		add(link, "wrap 15");
		add(GuiUtils.createButton(new CloseAction(this)));
		pack();
	}

	public void showCentered() {
		LocationUtils.centerToParent(this);
		setVisible(true);
	}

	final void closeDialog() {
		setVisible(false);
		dispose();
	}

	final void openUpdateDetails() {
		try {
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				// Thrown here so that an unsupported platform takes the same error-message path as
				// a failed browse.
				throw new RuntimeException("La apertura dinamica de páginas web no es soportada por la plataforma");
			}
			Desktop.getDesktop().browse(new URI("https://docs.product.example/actualizaciones"));
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
