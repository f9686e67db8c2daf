/*
 * Form dialog for creating or editing one ISR withholding bracket: periodicity, year, lower and
 * upper limit, fixed fee and excess percentage. loadIsr builds the layout, copies an optional
 * IsrRetencionesDto into the fields and shows the dialog. onConfirm validates every field and then
 * inserts or updates through DataAccess. The id field carries the record's identity across these
 * calls: 0 means new, and after an insert it holds the id returned by saveIsrRetencion, which
 * getId exposes.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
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

public class IsrDialog2 extends FormDialog {

	DataAccess service;
	JComboBox periodicityCombo;
	JTextField yearField;
	BigDecimalTextField lowerLimitField;
	BigDecimalTextField upperLimitField;
	BigDecimalTextField fixedFeeField;
	BigDecimalTextField excessRateField;
	/**
	 * Zero until a DTO is loaded or an insert returns an id, and it decides between insert and
	 * update in onConfirm.
	 */
	int id;

	public IsrDialog2(Window owner, DataAccess service) {
		super(owner);
		this.service = service;
		setTitle("ISR para Retenciones");
		setFormDescription("Los campos con asterico (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		periodicityCombo = GuiUtils.createAutocompletionComboBox();
		yearField = GuiUtils.createTextField();
		lowerLimitField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		upperLimitField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		fixedFeeField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		excessRateField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		// The periodicity choices are fixed strings. The selected string is stored unchanged in
		// the DTO, and loadIsr selects an entry by matching this text.
		periodicityCombo.addItem("Diaria");
		periodicityCombo.addItem("Semanal");
		periodicityCombo.addItem("Decenal");
		periodicityCombo.addItem("Quincenal");
		periodicityCombo.addItem("Mensual");
		JPanel panel = new JPanel(new MigLayout("insets 10", "[][150!]"));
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
		// Enter moves focus through the fields in display order, starting from the combo's editor
		// component and ending on the accept button.
		bindEnterNavigation((JComponent) periodicityCombo.getEditor().getEditorComponent(), yearField);
		bindEnterNavigation(yearField, lowerLimitField);
		bindEnterNavigation(lowerLimitField, upperLimitField);
		bindEnterNavigation(upperLimitField, fixedFeeField);
		bindEnterNavigation(fixedFeeField, excessRateField);
		bindEnterNavigation(excessRateField, getAcceptButton());
		yearField.addKeyListener(new SoloNumerosKeyListener());
		return panel;
	}

	public boolean loadIsr(IsrRetencionesDto info) {
		// The fields are assigned only in createContent, so this method relies on buildLayout
		// having produced them before it writes any values.
		buildLayout();
		// With null the dialog opens empty and id keeps its current value, so a freshly built
		// dialog saves a new record.
		if (info != null) {
			id = info.getId();
			periodicityCombo.setSelectedItem(info.getPeriodicidad());
			yearField.setText(Integer.toString(info.getAnio()));
			lowerLimitField.setValue(info.getLimiteInferior());
			upperLimitField.setValue(info.getLimiteSuperior());
			fixedFeeField.setValue(info.getCuotaFija());
			excessRateField.setValue(info.getPorcentajeExcedente());
		}
		periodicityCombo.requestFocus();
		return showDialog();
	}

	public int getId() {
		return id;
	}

	@Override
	protected void onConfirm() {
		// Each check throws a RuntimeException carrying the message to show and stops before
		// anything is saved, so a failed confirm writes nothing.
		String periodicity = (String) periodicityCombo.getSelectedItem();
		if (periodicity == null) {
			throw new RuntimeException("La periodicidad es requerida");
		}
		int year = FormUtils.parseIntField(yearField);
		// Accepts years from 2010 through PayrollReport.currentYear + 3 inclusive; if currentYear
		// is N, N + 3 passes and N + 4 is rejected.
		if (year < 2010 || year > PayrollReport.currentYear + 3) {
			throw new RuntimeException("El año debe ser mayor o igual que el 2010");
		}
		BigDecimal lowerLimit = NumericUtils.safeBg(lowerLimitField.getValue());
		if (NumericUtils.lteZero(lowerLimit)) {
			throw new RuntimeException("El límite inferior debe ser mayor que cero");
		}
		BigDecimal upperLimit = NumericUtils.safeBg(upperLimitField.getValue());
		if (NumericUtils.lteZero(upperLimit)) {
			throw new RuntimeException("El límite superior debe ser mayor que cero");
		}
		// Equal limits pass, and only a lower limit above the upper one is rejected: 100 and 100
		// is accepted, 150 and 100 is not.
		if (NumericUtils.gt(lowerLimit, upperLimit)) {
			throw new RuntimeException("El límite inferior debe ser menor que el límite superior");
		}
		BigDecimal fixedFee = NumericUtils.safeBg(fixedFeeField.getValue());
		// A fixed fee of zero is allowed here, whereas both limits and the excess percentage must
		// be above zero.
		if (NumericUtils.ltZero(fixedFee)) {
			throw new RuntimeException("La cuota fija no debe ser negativa");
		}
		BigDecimal exceedance = NumericUtils.safeBg(excessRateField.getValue());
		if (NumericUtils.lteZero(exceedance)) {
			throw new RuntimeException("El % excedente debe ser mayor que cero");
		}
		IsrRetencionesDto info = new IsrRetencionesDto();
		info.setId(id);
		info.setPeriodicidad(periodicity);
		info.setAnio(year);
		info.setLimiteInferior(lowerLimit);
		info.setLimiteSuperior(upperLimit);
		info.setCuotaFija(fixedFee);
		info.setPorcentajeExcedente(exceedance);
		// Inserts when no id is known and stores the returned id, so confirming again on the same
		// dialog updates that record instead of inserting a second one.
		if (info.getId() == 0) {
			id = service.saveIsrRetencion(info);
		} else {
			service.updateIsrRetencion(info);
		}
	}
}
