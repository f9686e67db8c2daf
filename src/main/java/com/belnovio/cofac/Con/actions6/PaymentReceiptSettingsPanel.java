/*
 * Configures payment receipt generation as a taxes-and-folios panel that offers only the folios
 * card. The enable checkbox is read-only: reloadData and updateState both take its state from
 * catalog key __0200__ and enable the folios controls to match.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.CardLayout;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class PaymentReceiptSettingsPanel extends ImpuestosFoliosPanel {
	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	protected String getTaxesTitle() {
		return "Configuraciones para la Generación de Recepción de Pagos";
	}

	@Override
	protected String getTaxesLabel() {
		return "Genero Recepción de Pagos";
	}

	@Override
	protected String getCategory() {
		return null;
	}

	@Override
	protected String getCatalogKey() {
		return "Pago";
	}

	@Override
	protected void reloadData() {
		// The checkbox only mirrors the company setting: payment receipts follow the invoices option.
		enableCheckBox.setSelected(getCatalogoDao().existePorClave("__0200__"));
		updateState();
	}

	@Override
	protected JComponent createComponent() {
		// The finally block disables the checkbox after the superclass builds the component, so
		// users can see the setting but not change it here.
		try {
			return super.createComponent();
		} finally {
			enableCheckBox.setEnabled(false);
		}
	}
	
	@Override
	protected void updateState() {
		boolean enabled = getCatalogoDao().existePorClave("__0200__");
		setFoliosEnabled(enabled);
		// The old value is passed as the negation of the new one, so the two always differ and
		// listeners see a change on each call.
		fireBooleanChange("genera_cfdi", !enabled, enabled);
	}

	@Override
	protected JPanel addToggleButtons(JPanel panel) {
		registerCard(createFoliosTab(), getFoliosPanel(), "folios_panel");
		if (panel == null) {
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		}
		panel.add(getFoliosToggle());
		return panel;
	}

	@Override
	protected void showSelectedCard() {
		((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), "folios_panel");
	}

	@Override
	protected void selectTaxesToggle() {
		// The folios toggle is the only toggle this panel registers.
		setSelectedToggle(foliosToggle);
	}

}
