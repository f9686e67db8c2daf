/*
 * Collects an ISR withholding rate and a generated unique name, then turns them into an
 * ImpuestoDto. createContent builds the fields and wires both the rate field and the checkbox to
 * updateUniqueName, which rewrites the read-only name from the current rate. onConfirm rejects
 * out-of-range rates by throwing, and buildImpuesto copies the field values, plus fixed ISR
 * settings, into a new DTO. The category passed to the constructor is used only as that DTO's
 * categoria.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog that builds a federal ISR withholding at a typed rate. It applies only to personas
 * morales and is not a default in partidas.
 */
public class IsrRetentionDialog extends FormDialog {
	String category;
	BigDecimalTextField percentageField;
	JTextField uniqueNameField;
	JCheckBox includeRateCheckBox;

	public IsrRetentionDialog(Window parent, String category) {
		super(parent);
		this.category = category;
		setTitle("Impuestos");
		setFormTitle("Agregar ISR Retenido por Tasa");
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		percentageField = GuiUtils.createBigDecimal(2, 4, FormatUtils.MillionFormatFourDigits);
		uniqueNameField = GuiUtils.createTextField();
		includeRateCheckBox = GuiUtils.createCheckBox("(incluir tasa)");

		String columnSpecs = "[120!]5[250!]";
		JPanel panel = new JPanel(new MigLayout("insets 10", columnSpecs));

		panel.add(GuiUtils.createBoldLabel("Tasa Porcentual"), "al r");
		panel.add(percentageField, "w 60!, wrap");

		panel.add(GuiUtils.createBoldLabel("Nombre Unico"), "al r");
		// Read-only, so updateUniqueName is the only writer of this text, and buildImpuesto copies
		// whatever it last wrote.
		panel.add(GuiUtils.setReadOnly(uniqueNameField), "split 2, w 100!, growx");
		panel.add(includeRateCheckBox, "al l, wrap");

		panel.add(GuiUtils.createSimpleLabel("Nota: utilize 'incluir tasa' cuando maneje más de 1 tasa de retención"), "span, al l, wrap 15");

		panel.add(createAcceptCancelPanel(), "span, growx 0, al c");

		// --------------------------------------------------------------------
		// ----------------------- Vincula EVENTOS ----------------------------
		// --------------------------------------------------------------------
		bindEnterNavigation(percentageField, getAcceptButton());
		// Each user edit of the rate regenerates the name, so the name never shows a stale rate
		// while the checkbox is ticked.
		percentageField.addUserInputListener(bg -> updateUniqueName());
		// Unlike the IVA dialog, the user can toggle the rate in the name, so the name is
		// refreshed on each toggle.
		includeRateCheckBox.addActionListener(e -> updateUniqueName());
		// Fills the name once before any input, so the dialog never opens with an empty name.
		updateUniqueName();
		return panel;
	}

	private void updateUniqueName() {
		BigDecimal tasa = NumericUtils.safeBg(percentageField.getValue());
		// When the checkbox is unticked, null is passed instead of the rate, so the name leaves
		// the rate out.
		uniqueNameField.setText(CfdiReportUtils.taxDisplayName("Retension", "ISR", //
				includeRateCheckBox.isSelected() ? tasa : null));
	}

	/**
	 * Reads the fields at call time and does no range check of its own; the rate is read from the
	 * field again, not from the generated name.
	 */
	public ImpuestoDto buildImpuesto() {
		BigDecimal tasa = NumericUtils.safeBg(percentageField.getValue());
		ImpuestoDto impuesto = new ImpuestoDto();
		impuesto.setCategoria(category);
		impuesto.setNombreUnico(uniqueNameField.getText());
		impuesto.setSiglas("ISR");
		impuesto.setDescripcion("IMPUESTO SOBRE LA RENTA");
		impuesto.setPosicion(0);
		impuesto.setPorcentaje(tasa);
		impuesto.setTipo("Retension");
		impuesto.setAplicaFisica(false);
		impuesto.setAplicaMoral(true);
		impuesto.setLocal(false);
		impuesto.setDependeDe(null);
		impuesto.setPredeterminadoEnPartidas(false);
		return impuesto;
	}

	@Override
	protected void onConfirm() {
		BigDecimal tasa = NumericUtils.safeBg(percentageField.getValue());
		// Both bounds are inclusive: 0 and 35 are accepted, 35.0001 is rejected.
		if (NumericUtils.ltZero(tasa) || NumericUtils.gt(tasa, NumericUtils.newBg(35))) {
			// Throwing is how this dialog reports an invalid rate.
			throw new RuntimeException("La tasa de retención para ISR debe estar entre 0 y 35 porciento");
		}
	}
}
