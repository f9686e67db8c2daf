/*
 * Edits the daily, monthly and annual UMA amounts for one year, and that year serves as the
 * record's id. load fills the fields from a UmaDto and locks the year for an existing record, or
 * leaves the year editable for a new one. onAccept builds a UmaDto with getUma, checks the year
 * and passes the DTO to ConfigService.save, the single call used for new and existing years alike.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.ui.dialog.BaseDialog;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class UmaDialog extends BaseDialog {

	ConfigService parent;

	JTextField yearField;

	BigDecimalTextField dailyField;

	BigDecimalTextField monthlyField;

	BigDecimalTextField annualField;

	public UmaDialog(Window parent, final ConfigService parentService) {
		super(parent);
		this.parent = parentService;

		this.setTitle("UMA");

		this.setHeaderMessage("Los campos con asterico (*) son obligatorios");
	}

	@Override
	protected JComponent buildPanel() {
		this.yearField = GuiUtils.createTextField();

		this.dailyField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);

		this.monthlyField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);

		this.annualField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);

		JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[][150!]"));

		mainPanel.add(GuiUtils.createBoldLabel("Año (*)"), "r");
		mainPanel.add(yearField, "growx, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("Diario (*)"), "r");
		mainPanel.add(dailyField, "growx, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("Mensual (*)"), "r");
		mainPanel.add(monthlyField, "growx, wrap");

		mainPanel.add(GuiUtils.createBoldLabel("Anual (*)"), "r");
		mainPanel.add(annualField, "growx, wrap 15");

		mainPanel.add(getButtonPanel(), "span, c");

		this.chainFocus(yearField, this.dailyField);
		this.chainFocus(this.dailyField, this.monthlyField);
		this.chainFocus(this.monthlyField, this.annualField);
		this.chainFocus(this.annualField, getAcceptButton());

		this.yearField.addKeyListener(new SoloNumerosKeyListener());

		return mainPanel;
	}

	public boolean load(UmaDto data) {
		this.resetDialog();
		if (data != null) {
			this.yearField.setText(Integer.toString(data.getId()));
			this.dailyField.setValue(data.getDiario());
			this.monthlyField.setValue(data.getMensual());
			this.annualField.setValue(data.getAnual());

			// The year is the key, so it cannot be changed once a record is loaded. Focus goes to
			// the year when it is locked and to the daily field when it is editable.
			this.yearField.setEditable(false);
			this.yearField.requestFocus();
		} else {
			this.yearField.setEditable(true);
			this.dailyField.requestFocus();
		}
		return this.showDialog();
	}

	/**
	 * Integer.parseInt throws NumberFormatException for an empty or non-numeric year, so in that
	 * case that exception, not the 2016 message, comes out of onAccept. The amounts are cast
	 * straight from the fields.
	 */
	public UmaDto getUma() {
		final UmaDto dto = new UmaDto();

		dto.setId(Integer.parseInt(this.yearField.getText().trim()));
		dto.setDiario((BigDecimal) this.dailyField.getValue());
		dto.setMensual((BigDecimal) this.monthlyField.getValue());
		dto.setAnual((BigDecimal) this.annualField.getValue());

		return dto;
	}

	/**
	 * Only the year is checked here, and 2016 itself is accepted; the daily, monthly and annual
	 * amounts go to save as read.
	 */
	@Override
	protected void onAccept() {
		final UmaDto uma = getUma();
		if (uma.getId() < 2016) {
			throw new RuntimeException("El año debe ser igual o mayor al 2016");
		}

		this.parent.save(uma);
	}
}
