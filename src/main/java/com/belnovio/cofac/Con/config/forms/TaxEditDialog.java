/*
 * Modal form that edits an existing ImpuestoDto as a local tax and saves it through RecordService.
 * loadImpuesto builds the layout, copies the DTO into the controls and shows the dialog. On
 * accept, onConfirm validates the fields in order, writes them back into that same DTO and calls
 * saveImpuesto. While editing, a change of type or a user edit of the rate regenerates the unique
 * name through CfdiReportUtils.taxDisplayName, but the field stays editable, so the user can type
 * over it.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.action.SoloMayusculasKeyListener;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TaxEditDialog extends FormDialog {
	RecordService service;
	JComboBox typeCombo;
	JTextField siglasField;
	JTextField descripcionField;
	BigDecimalTextField percentageField;
	JTextField uniqueNameField;
	JTextField positionField;
	JCheckBox physicalCheck;
	JCheckBox moralCheck;
	JCheckBox predeterminadoCheck;

	/**
	 * The DTO given to loadImpuesto. onConfirm changes it in place instead of creating a new one,
	 * so the caller's reference holds the edits.
	 */
	ImpuestoDto impuesto;

	public TaxEditDialog(Window parent, RecordService service) {
		super(parent);
		this.service = service;
		setTitle("Impuesto");
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		typeCombo = GuiUtils.createComboBox(CollectionUtils.toList("Traslado", "Retension"));
		siglasField = GuiUtils.createTextField();
		descripcionField = GuiUtils.createTextField();
		percentageField = GuiUtils.createBigDecimal(10, //
				6, //
				FormatUtils.MillionFormatSixDigits);
		uniqueNameField = GuiUtils.createTextField();
		positionField = GuiUtils.createTextField();
		physicalCheck = GuiUtils.createCheckBox("Aplica en Personas Físicas");
		moralCheck = GuiUtils.createCheckBox("Aplica en Personas Morales");
		predeterminadoCheck = GuiUtils.createCheckBox("Es predeterminado en las partidas");

		String columnSpecs = "[][100!][100!][200!]";
		JPanel panel = new JPanel(new MigLayout("insets 10", columnSpecs));

		panel.add(GuiUtils.createBoldLabel("Tipo (*)"), "r");
		panel.add(typeCombo, "growx, wrap");

		panel.add(GuiUtils.createBoldLabel("Siglas (*)"), "r");
		panel.add(siglasField, "span 2, growx, wrap");

		panel.add(GuiUtils.createBoldLabel("Descripción (*)"), "r");
		panel.add(descripcionField, "span, growx, wrap");

		panel.add(GuiUtils.createBoldLabel("Tasa Porcentual (*)"), "r");
		panel.add(percentageField, "growx, wrap");

		panel.add(GuiUtils.createBoldLabel("Nombre Único (*)"), "r");
		panel.add(uniqueNameField, "growx, wrap");

		panel.add(GuiUtils.createBoldLabel("Posición (*)"), "r");
		panel.add(positionField, "growx, wrap");

		panel.add(physicalCheck, "skip 1, wrap");
		panel.add(moralCheck, "skip 1, wrap");

		panel.add(predeterminadoCheck, "skip 1, wrap");
		panel.add(createAcceptCancelPanel(), "span, align center");

		// --------------------------------------------------------------------
		// ----------------------- Vincula EVENTOS ----------------------------
		// --------------------------------------------------------------------
		bindEnterNavigation(typeCombo, siglasField);
		bindEnterNavigation(siglasField, descripcionField);
		bindEnterNavigation(descripcionField, percentageField);
		bindEnterNavigation(percentageField, uniqueNameField);
		bindEnterNavigation(uniqueNameField, positionField);
		bindEnterNavigation(positionField, physicalCheck);
		bindEnterNavigation(physicalCheck, moralCheck);
		bindEnterNavigation(moralCheck, predeterminadoCheck);
		bindEnterNavigation(predeterminadoCheck, getAcceptButton());

		SoloMayusculasKeyListener cl = new SoloMayusculasKeyListener();
		siglasField.addKeyListener(cl);
		typeCombo.addKeyListener(cl);
		descripcionField.addKeyListener(cl);
		positionField.addKeyListener(new SoloNumerosKeyListener());

		// Selecting a type and editing the rate both regenerate the unique name.
		typeCombo.addActionListener(e -> updateUniqueName());
		siglasField.addKeyListener(new KeyReleaseRefresher(this));
		percentageField.addUserInputListener(bg -> updateUniqueName());

		return panel;
	}

	/**
	 * Overwrites the name only when type and abbreviation are non-empty and the rate is above
	 * zero; otherwise the field keeps its current text. Example: type Traslado, siglas ISH and
	 * rate 3 give taxDisplayName("Traslado", "ISH", 3).
	 */
	final void updateUniqueName() {
		String t = StringUtils.trimToNull((String) typeCombo.getSelectedItem());
		String s = siglasField.getText().trim();
		BigDecimal tasa = NumericUtils.safeBg(percentageField.getValue());
		if (t.length() > 0 && s.length() > 0 && NumericUtils.gtZero(tasa)) {
			String uniqueName = CfdiReportUtils.taxDisplayName(t, s, tasa);
			uniqueNameField.setText(uniqueName);
		}
	}

	public boolean loadImpuesto(ImpuestoDto impuesto) {
		buildLayout();
		this.impuesto = impuesto;

		typeCombo.setSelectedItem(impuesto.getTipo());
		siglasField.setText(impuesto.getSiglas());
		descripcionField.setText(impuesto.getDescripcion());
		// The int position is shown as text and parsed back in onConfirm.
		positionField.setText(Integer.toString(impuesto.getPosicion()));
		percentageField.setValue(impuesto.getPorcentaje());
		// Set after the type and rate so the stored name replaces anything the type combo's action
		// listener generated while the selection was being set.
		uniqueNameField.setText(impuesto.getNombreUnico());
		physicalCheck.setSelected(impuesto.isAplicaFisica());
		moralCheck.setSelected(impuesto.isAplicaMoral());
		predeterminadoCheck.setSelected(impuesto.isPredeterminadoEnPartidas());

		return showDialog();
	}

	@Override
	protected void onConfirm() {
		// Checks run in order and the first failure throws before any field is written, so the DTO
		// changes only when every check passes.
		String t = StringUtils.trimToNull((String) typeCombo.getSelectedItem());
		if (t == null) {
			throw new RuntimeException("El tipo es inválido");
		}

		String s = StringUtils.trimToEmpty(siglasField.getText());
		if (s.length() == 0) {
			throw new RuntimeException("Las siglas son requeridas");
		}
		// Example: "I.S.H" and "IMP LOCAL" pass, while "ISH2" fails on the digit.
		for (char ch : s.toCharArray()) {
			if (Character.isLetter(ch)) {
				continue;
			}
			if (ch == '.') {
				continue;
			}
			if (ch == ' ') {
				continue;
			}
			throw new RuntimeException("Las siglas solo deben contener caracteres alfabéticos, el espacio y el punto");
		}
		if (!FormUtils.checkTaxName(s, t)) {
			throw new RuntimeException("No se permite agregar ISR, IVA o IEPS como impuesto local");
		}
		String desc = StringUtils.trimToNull(descripcionField.getText());
		if (desc == null) {
			throw new RuntimeException("La descripción es inválida");
		}
		BigDecimal percentage = NumericUtils.safeBg(percentageField.getValue());
		// Zero passes here even though updateUniqueName needs a rate above zero; only negative
		// values are rejected.
		if (NumericUtils.ltZero(percentage)) {
			throw new RuntimeException("El porcentaje es inválido");
		}
		String uniqueName = StringUtils.trimToNull(uniqueNameField.getText());
		if (uniqueName == null) {
			throw new RuntimeException("El nombre único es requerido");
		}
		// Empty or non-numeric text makes parseInt throw NumberFormatException instead of one of
		// the messages above.
		int posicion = Integer.parseInt(positionField.getText());
		if (posicion <= 0) {
			throw new RuntimeException("La posición debe ser mayor que 0");
		}
		if (!physicalCheck.isSelected() && !moralCheck.isSelected()) {
			throw new RuntimeException("El impuesto debe aplicar a personas físicas, morales o ambas");
		}

		impuesto.setSiglas(s);
		impuesto.setTipo(t);
		impuesto.setDescripcion(desc);
		impuesto.setNombreUnico(uniqueName);
		impuesto.setPosicion(posicion);
		impuesto.setPorcentaje(percentage);
		impuesto.setAplicaFisica(physicalCheck.isSelected());
		impuesto.setAplicaMoral(moralCheck.isSelected());
		// Every tax saved from this dialog is marked local and depends on no other tax, whatever
		// the loaded DTO held.
		impuesto.setLocal(true);
		impuesto.setDependeDe(null);
		impuesto.setPredeterminadoEnPartidas(predeterminadoCheck.isSelected());

		// Saving happens only after all the checks above have passed.
		service.saveImpuesto(impuesto);
	}
}
