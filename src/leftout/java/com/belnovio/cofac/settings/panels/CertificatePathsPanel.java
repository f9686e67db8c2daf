/*
 * Settings panel for certificate-related paths and options. buildPanel() creates five text fields
 * and a retry-count combo box, loads each from its own settings key and lays them out in
 * label/field rows above a CaptchaSolver button. saveSettings() writes the trimmed field texts and
 * the selected retry count back to the same keys and shows a confirmation.
 */
package com.belnovio.cofac.settings.panels;

import com.belnovio.cofac.empresa.ui.BaseEmpresasPanel;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class CertificatePathsPanel extends BaseEmpresasPanel {

	JTextField zipField;
	JTextField csdField;
	JTextField foliosField;
	JTextField certDirField;
	JComboBox retriesCombo;
	JTextField validationUrlField;

	boolean dirty;
	/*
	 * Opciones
	 * __001__		Ubicación de Archivo Certificados Raíz (ZIP)
	 * __002__		Ubicación de Archivo txt para CSD
	 * __003__		Ubicación de Archivo txt para Folios
	 * __004__		Ubicación de Directorio donde se guardarán los certificados
	 * __006__		Página Web para realizar las Validaciones sobre CFDI
	 * __007__		Intentos para descargar los certificados
	*/

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	protected JComponent buildPanel() {
		zipField = GuiUtils.createTextField();
		csdField = GuiUtils.createTextField();
		foliosField = GuiUtils.createTextField();
		certDirField = GuiUtils.createTextField();
		retriesCombo = GuiUtils.createComboBox();
		validationUrlField = GuiUtils.createTextField();
		// The combo holds the Integer items 0 through 10, eleven in all.
		for (int f = 0; f <= 10; f++) {
			retriesCombo.addItem(f);
		}
		// FIRST LOAD
		zipField.setText(getSettings().getString("__001__"));
		csdField.setText(getSettings().getString("__002__"));
		foliosField.setText(getSettings().getString("__003__"));
		certDirField.setText(getSettings().getString("__004__"));
		// setSelectedItem matches by equals() against those Integer items, so the stored value is
		// shown only when it is one of 0 to 10.
		retriesCombo.setSelectedItem(getSettings().getInteger("__007__"));
		validationUrlField.setText(getSettings().getString("__006__"));
		JPanel p = new JPanel(new MigLayout("insets 0"));
		DefaultComponentFactory FACTORY = DefaultComponentFactory.getInstance();
		// The separator spans both columns, above the label column and the field column.
		p.add(FACTORY.createSeparator("Introduzca las Rutas para la Información Solicitada"), "span 2, wrap");
	
		p.add(new JLabel("Archivo ZIP Certificados Raíz"));
		p.add(zipField, "w 550!, wrap");
		p.add(new JLabel("Archivo TXT que contiene los CSD Emitidos"));
		p.add(csdField, "w 550!, wrap");
		p.add(new JLabel("Archivo TXT que contiene los FOLIOS CFD Emitidos"));
		p.add(foliosField, "w 550!, wrap");
		p.add(new JLabel("Directorio Raíz que contiene todos los Certificados"));
		p.add(certDirField, "w 550!, wrap");
		p.add(new JLabel("Número de veces para intentar descargar los certificados"));
		p.add(retriesCombo, "w 70!, wrap");
		p.add(new JLabel("Página Web para realizar las Validaciones sobre CFDI"));
		p.add(validationUrlField, "w 550!, wrap");
		
		// The CaptchaSolver action is given this panel as its owner.
		JButton btnSolveCapta = GuiUtils.createButton(new CaptchaSolver(this));
		JPanel panel = GuiUtils.reporteForm(btnSolveCapta);
		// The button is placed in column 1, row 8: under the field column and after the separator
		// row and the six label/field rows.
		p.add(panel, "cell 1 8");
		
		// The 12 px empty border supplies the margin, because the layout itself uses zero insets.
		p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		return p;
	}

	/**
	 * Text values are trimmed before storing, so surrounding spaces typed by the user are never
	 * saved.
	 */
	final void saveSettings() {
		getSettings().put("__001__", zipField.getText().trim());
		getSettings().put("__002__", csdField.getText().trim());
		getSettings().put("__003__", foliosField.getText().trim());
		getSettings().put("__004__", certDirField.getText().trim());
		// The retry count is stored as the text of the selected Integer, for example 3 becomes
		// "3". buildPanel() reads that same key back with getInteger.
		getSettings().put("__007__", retriesCombo.getSelectedItem().toString());
		getSettings().put("__006__", validationUrlField.getText().trim());
		JOptionPane.showMessageDialog(getParentWindow(), "Las configuraciones se han sido guardadas", "Información",
				JOptionPane.INFORMATION_MESSAGE);
	}

}
