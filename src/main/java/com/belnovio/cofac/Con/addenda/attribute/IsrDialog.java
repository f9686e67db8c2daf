/*
 * Captures one row of the ISR table, validates it and stores it through DataAccess. load builds
 * the layout, copies an existing row into the fields or leaves them blank, and returns what
 * showDialog reports. onConfirm, the FormDialog override, reads the fields in order, throws a
 * RuntimeException with a Spanish message at the first invalid one, and otherwise inserts or
 * updates. recordId is the state both share: load sets it from the row, an insert replaces it with
 * the new id, and getRecordId reports it to the caller.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.dto.global.fiscal.IsrProvisionesDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.Con.base.FormDialog;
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

/**
 * Dialog to create or edit one row of the ISR table for provisional and final calculations:
 * regime it applies to, periodicity, year, lower and upper limit, fixed fee and excess percentage.
 */
public class IsrDialog extends FormDialog {

	DataAccess service;
	JComboBox appliesToCombo;
	JComboBox periodicityCombo;
	JTextField yearField;
	BigDecimalTextField lowerLimitField;
	BigDecimalTextField upperLimitField;
	BigDecimalTextField fixedFeeField;
	BigDecimalTextField excessRateField;
	/**
	 * Zero means the row is new. After an insert it holds the returned id, so confirming the same
	 * dialog again updates that row instead of inserting another one.
	 */
	int recordId;

	public IsrDialog(Window owner, DataAccess service) {
		super(owner);
		this.service = service;
		setTitle("ISR para Provisiones y Cálculos");
		setFormDescription("Los campos con asterico (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		appliesToCombo = GuiUtils.createAutocompletionComboBox();
		periodicityCombo = GuiUtils.createAutocompletionComboBox();
		yearField = GuiUtils.createTextField();
		// The four amount fields are built with identical arguments, so they all show and accept
		// values the same way.
		lowerLimitField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		upperLimitField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		fixedFeeField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		excessRateField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		// The same values the IsrTablePage filters offer, which filter on the stored text.
		for (String item : new String[]{"Actividad Empresarial y Profesional", "Incorporacion Fiscal", "Arrendamiento",
				"Enajenacion de Inmuebles", "Actividades Agricolas, Ganaderas, Silvicolas y Pesqueras"}) {
			appliesToCombo.addItem(item);
		}
		// Month names and period names share one list; onConfirm stores whichever text is selected
		// as it is.
		for (String item : new String[]{"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto",
				"Septiembre", "Octubre", "Noviembre", "Diciembre", "Mensual", "Bimestral", "Trimestral", "Semestre 1",
				"Semestre 2", "Por Operacion"}) {
			periodicityCombo.addItem(item);
		}
		// Labels go in the first column, right-aligned; the second column is fixed at 150 pixels,
		// and each field's own w constraint sets its width.
		JPanel panel = new JPanel(new MigLayout("insets 10", "[][150!]"));
		panel.add(GuiUtils.createBoldLabel("Aplica Para (*)"), "r");
		panel.add(appliesToCombo, "w 300!, wrap");
		panel.add(GuiUtils.createBoldLabel("Periodicidad (*)"), "r");
		panel.add(periodicityCombo, "growx, wrap");
		panel.add(GuiUtils.createBoldLabel("Año (*)"), "r");
		panel.add(yearField, "w 100!, wrap");
		panel.add(GuiUtils.createBoldLabel("Límite Inferior (*)"), "r");
		panel.add(lowerLimitField, "w 100!, wrap");
		panel.add(GuiUtils.createBoldLabel("Límite Superior (*)"), "r");
		panel.add(upperLimitField, "w 100!, wrap");
		panel.add(GuiUtils.createBoldLabel("Cuota Fija (*)"), "r");
		panel.add(fixedFeeField, "w 100!, wrap");
		panel.add(GuiUtils.createBoldLabel("% Excedente (*)"), "r");
		panel.add(excessRateField, "w 100!, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, c");
		// Enter moves focus down the form in display order and ends on the accept button. The
		// combos are bound through their editor components, which is where the typing happens.
		bindEnterNavigation((JComponent) appliesToCombo.getEditor().getEditorComponent(),
				(JComponent) periodicityCombo.getEditor().getEditorComponent());
		bindEnterNavigation((JComponent) periodicityCombo.getEditor().getEditorComponent(), yearField);
		bindEnterNavigation(yearField, lowerLimitField);
		bindEnterNavigation(lowerLimitField, upperLimitField);
		bindEnterNavigation(upperLimitField, fixedFeeField);
		bindEnterNavigation(fixedFeeField, excessRateField);
		bindEnterNavigation(excessRateField, getAcceptButton());
		// Only the year gets a digit filter; the amount fields are BigDecimalTextFields.
		yearField.addKeyListener(new SoloNumerosKeyListener());
		return panel;
	}

	/**
	 * A null dto leaves the form blank and the id at zero, so confirming inserts a new row.
	 */
	public boolean load(IsrProvisionesDto dto) {
		// buildLayout has to run before the fields are touched, since they are filled right below.
		buildLayout();
		if (dto != null) {
			recordId = dto.getId();
			appliesToCombo.setSelectedItem(dto.getAplicaPara());
			periodicityCombo.setSelectedItem(dto.getPeriodicidad());
			// The year is an int in the DTO and plain text in the field, so it is converted here
			// and parsed back in onConfirm.
			yearField.setText(Integer.toString(dto.getAnio()));
			lowerLimitField.setValue(dto.getLimiteInferior());
			upperLimitField.setValue(dto.getLimiteSuperior());
			fixedFeeField.setValue(dto.getCuotaFija());
			excessRateField.setValue(dto.getPorcentajeExcedente());
		}
		appliesToCombo.requestFocus();
		return showDialog();
	}

	public int getRecordId() {
		return recordId;
	}

	@Override
	protected void onConfirm() {
		String appliesTo = (String) appliesToCombo.getSelectedItem();
		if (appliesTo == null) {
			throw new RuntimeException("El régimen al que aplica es requerido");
		}
		String periodicity = (String) periodicityCombo.getSelectedItem();
		if (periodicity == null) {
			throw new RuntimeException("La periodicidad es requerida");
		}
		int year = FormUtils.parseIntField(yearField);
		// Accepts 2010 up to three years after PayrollReport.currentYear, both ends included.
		if (year < 2010 || year > PayrollReport.currentYear + 3) {
			throw new RuntimeException("El año debe ser mayor o igual que el 2010");
		}
		BigDecimal lowerLimit = NumericUtils.safeBg(lowerLimitField.getValue());
		// Both limits must be above zero; equal limits pass, because only a lower limit greater
		// than the upper one is rejected.
		if (NumericUtils.lteZero(lowerLimit)) {
			throw new RuntimeException("El límite inferior debe ser mayor que cero");
		}
		BigDecimal upperLimit = NumericUtils.safeBg(upperLimitField.getValue());
		if (NumericUtils.lteZero(upperLimit)) {
			throw new RuntimeException("El límite superior debe ser mayor que cero");
		}
		if (NumericUtils.gt(lowerLimit, upperLimit)) {
			throw new RuntimeException("El límite inferior debe ser menor que el límite superior");
		}
		BigDecimal fixedFee = NumericUtils.safeBg(fixedFeeField.getValue());
		// The fixed fee may be zero, unlike the limits and the rate.
		if (NumericUtils.ltZero(fixedFee)) {
			throw new RuntimeException("La cuota fija no debe ser negativa");
		}
		BigDecimal excessRate = NumericUtils.safeBg(excessRateField.getValue());
		if (NumericUtils.lteZero(excessRate)) {
			throw new RuntimeException("El % excedente debe ser mayor que cero");
		}
		// The DTO is built only after every check has passed, so a rejected form never reaches the
		// service.
		IsrProvisionesDto dto = new IsrProvisionesDto();
		dto.setId(recordId);
		dto.setAplicaPara(appliesTo);
		dto.setPeriodicidad(periodicity);
		dto.setAnio(year);
		dto.setLimiteInferior(lowerLimit);
		dto.setLimiteSuperior(upperLimit);
		dto.setCuotaFija(fixedFee);
		dto.setPorcentajeExcedente(excessRate);
		if (dto.getId() == 0) {
			recordId = service.saveIsrProvision(dto);
		} else {
			service.updateIsrProvision(dto);
		}
	}
}
