/*
 * Edits one ISR withholding bracket: periodicity, year, lower and upper limit, fixed fee and
 * excess percentage. load fills the fields from an IsrRetencionesDto, or leaves them as
 * resetDialog set them for a new row, and returns the result of showDialog. onAccept validates
 * every field and builds a new DTO. It inserts the DTO through ConfigService when id is 0, keeping
 * the returned id, and otherwise updates it.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.ui.dialog.BaseDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class IsrRetentionDialog extends BaseDialog {

	ConfigService parent;

	JComboBox periodicityCombo;

	JTextField yearField;

	BigDecimalTextField lowerLimitField;

	BigDecimalTextField upperLimitField;

	BigDecimalTextField fixedFeeField;

	BigDecimalTextField excessRateField;

	/**
	 * 0 marks a new row; load sets it from the DTO, and onAccept sets it from the result of
	 * insert.
	 */
	int id;

	public IsrRetentionDialog(Window parent, final ConfigService parentService) {
		super(parent);
		this.parent = parentService;

		this.setTitle("ISR para Retenciones");

		this.setHeaderMessage("Los campos con asterico (*) son obligatorios");
	}

	@Override
	protected JComponent buildPanel() {
		this.periodicityCombo = GuiUtils.createAutocompletionComboBox();

		this.yearField = GuiUtils.createTextField();

		this.lowerLimitField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);

		this.upperLimitField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);

		this.fixedFeeField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);

		this.excessRateField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);

		// Only these five strings are offered, and the selected string is stored as the
		// periodicity without change.
		periodicityCombo.addItem("Diaria");
		periodicityCombo.addItem("Semanal");
		periodicityCombo.addItem("Decenal");
		periodicityCombo.addItem("Quincenal");
		periodicityCombo.addItem("Mensual");

		JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[][150!]"));

		mainPanel.add(GuiUtils.createBoldLabel("Periodicidad (*)"), "r");
		mainPanel.add(periodicityCombo, "growx, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("Año (*)"), "r");
		mainPanel.add(yearField, "w 100!, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("Límite Inferior (*)"), "r");
		mainPanel.add(lowerLimitField, "w 100!, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("Límite Superior (*)"), "r");
		mainPanel.add(upperLimitField, "w 100!, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("Cuota Fija (*)"), "r");
		mainPanel.add(fixedFeeField, "w 100!, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("% Excedente (*)"), "r");
		mainPanel.add(excessRateField, "w 100!, wrap 15");

		mainPanel.add(getButtonPanel(), "span, c");

		// The chain starts from the combo's editor component, the text component inside the
		// autocompletion combo that takes the keystrokes, rather than from the combo itself.
		this.chainFocus((JComponent) periodicityCombo.getEditor().getEditorComponent(), this.yearField);
		this.chainFocus(this.yearField, this.lowerLimitField);
		this.chainFocus(this.lowerLimitField, this.upperLimitField);
		this.chainFocus(this.upperLimitField, this.fixedFeeField);
		this.chainFocus(this.fixedFeeField, this.excessRateField);
		this.chainFocus(this.excessRateField, getAcceptButton());

		this.yearField.addKeyListener(new SoloNumerosKeyListener());

		return mainPanel;
	}

	public boolean load(IsrRetencionesDto data) {
		this.resetDialog();
		// The id is reset before the null check so that opening for a new row after editing one
		// does not carry over the old id and turn the insert into an update.
		this.id = 0;
		if (data != null) {
			this.id = data.getId();
			this.periodicityCombo.setSelectedItem(data.getPeriodicidad());
			this.yearField.setText(Integer.toString(data.getAnio()));
			this.lowerLimitField.setValue(data.getLimiteInferior());
			this.upperLimitField.setValue(data.getLimiteSuperior());
			this.fixedFeeField.setValue(data.getCuotaFija());
			this.excessRateField.setValue(data.getPorcentajeExcedente());
		}
		this.periodicityCombo.requestFocus();
		return this.showDialog();
	}

	public int getId() {
		return id;
	}

	/**
	 * Validates in field order and throws a RuntimeException at the first failing rule, so nothing
	 * is persisted unless every check passes.
	 */
	@Override
	protected void onAccept() {
		final String periodicity = (String) periodicityCombo.getSelectedItem();
		if (periodicity == null) {
			throw new RuntimeException("La periodicidad es requerida");
		}

		final int year = CofacUtils.parseIntField(yearField);
		// Accepted years run from 2010 up to three years past AnioConfig.currentYear, both ends
		// included: with currentYear at Y, Y + 3 passes and Y + 4 is rejected.
		if (year < 2010 || year > AnioConfig.currentYear + 3) {
			throw new RuntimeException("El año debe ser mayor o igual que el 2010");
		}

		// Both limits and the excess rate must be above zero, as their messages state.
		final BigDecimal lowerLimit = NumericUtils.safeBg((BigDecimal) this.lowerLimitField.getValue());
		if(NumericUtils.lteZero(lowerLimit)){
			throw new RuntimeException("El límite inferior debe ser mayor que cero");
		}
		
		final BigDecimal upperLimit = NumericUtils.safeBg((BigDecimal) this.upperLimitField.getValue());
		if(NumericUtils.lteZero(upperLimit)){
			throw new RuntimeException("El límite superior debe ser mayor que cero");
		}
		// Only a strictly greater lower limit is rejected, so a bracket with equal limits passes:
		// lower 100 with upper 100 is accepted, and lower 200 with upper 100 is not.
		if(NumericUtils.gt(lowerLimit, upperLimit)){
			throw new RuntimeException("El límite inferior debe ser menor que el límite superior");
		}
		
		final BigDecimal fixedFee = NumericUtils.safeBg((BigDecimal) this.fixedFeeField.getValue());
		// Unlike both limits and the excess rate, the fixed fee may be zero; only negative values
		// are rejected.
		if(fixedFee.signum() < 0){
			throw new RuntimeException("La cuota fija no puede ser negativa");
		}

		final BigDecimal excessRate = NumericUtils.safeBg((BigDecimal) this.excessRateField.getValue());
		if(NumericUtils.lteZero(excessRate)){
			throw new RuntimeException("El % excedente debe ser mayor que cero");
		}

		//all validations ok, so do the properties update
		final IsrRetencionesDto data = new IsrRetencionesDto();

		data.setId(id);
		data.setPeriodicidad(periodicity);
		data.setAnio(year);
		data.setLimiteInferior(lowerLimit);
		data.setLimiteSuperior(upperLimit);
		data.setCuotaFija(fixedFee);
		data.setPorcentajeExcedente(excessRate);

		// The DTO's id equals the id field, so 0 means insert and the generated id is kept for
		// getId; any other id updates the existing row.
		if (data.getId() == 0) {
			id = this.parent.insert(data);
		} else {
			this.parent.update(data);
		}

		return;
	}
}
