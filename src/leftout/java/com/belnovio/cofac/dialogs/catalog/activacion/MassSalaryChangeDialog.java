/*
 * Dialog that collects one change date, one increment type and one increment value for a batch of
 * salary changes whose count only appears in the message. createContent must run first because it
 * creates the fields; resetForm then clears them and shows the dialog, and the getters expose what
 * was chosen. save only validates the three inputs and writes nothing.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.cofac.dialogs.base.BaseDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class MassSalaryChangeDialog extends BaseDialog {

	JXDatePicker datePicker;
	JComboBox typeCombo;
	BigDecimalTextField valueField;
	/**
	 * Read-only fields prefilled in createContent with "Mismo que el actual"; no getter exposes
	 * them.
	 */
	JTextField salaryTypeField, paymentTypeField;
	
	/**
	 * totemps only feeds the message text; the dialog does not keep it.
	 */
	public MassSalaryChangeDialog(Window parent, int totemps) {
		super(parent);
		setTitle("Cambios de Salario");
		setSubtitle("Cambios de Salario Masivos");
		setMessage("Programar " + totemps + " cambios de salarios");
	}
	
	@Override
	protected JComponent createContent() {
		
		datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat,null);
		typeCombo = GuiUtils.createComboBox();
		valueField = GuiUtils.createBigDecimal(9,4, FormatUtils.MillionFormatSixDigits);
		salaryTypeField = GuiUtils.createTextField();
		paymentTypeField = GuiUtils.createTextField();
				
		// Index 0, "Ninguno", is the default that resetForm restores; the selected text is
		// returned verbatim by getIncrementType.
		typeCombo.addItem("Ninguno");
		typeCombo.addItem("Fijo");
		typeCombo.addItem("Porcentaje");
		typeCombo.addItem("Suma");
		
		JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2","[]5[150!]"));
		
		panel.add(GuiUtils.createSimpleLabel("Fecha de Cambio"), "r");
		panel.add(datePicker, "growx");
		panel.add(GuiUtils.createSimpleLabel("Tipo de Incremento"), "r");
		panel.add(typeCombo, "growx");
		panel.add(GuiUtils.createSimpleLabel("Valor de Incremento"), "r");
		panel.add(valueField, "growx");
		
		panel.add(GuiUtils.createSimpleLabel("Tipo de Salario"), "r");
		panel.add(GuiUtils.setReadOnly(salaryTypeField), "growx");
		panel.add(GuiUtils.createSimpleLabel("Tipo de Pago"), "r");
		panel.add(GuiUtils.setReadOnly(paymentTypeField), "growx");
		
		panel.add(createButtonPanel(),"span, align center");
		
		// Keyboard focus runs date, type, value, then the confirm button; the read-only fields are
		// left out of the chain.
		chainFocus(datePicker, typeCombo);
		chainFocus(typeCombo, valueField);
		chainFocus(valueField, getConfirmButton());

		salaryTypeField.setText("Mismo que el actual");		
		paymentTypeField.setText("Mismo que el actual");		
				
		return panel;
	}
	
	/**
	 * Requires createContent to have built the fields. Resets the date to empty, the type to
	 * "Ninguno" and the value to zero, puts focus on the date picker and returns whatever
	 * showDialog returns.
	 */
	public boolean resetForm() {
		clearFields();
		
		datePicker.setDate(null);
		typeCombo.setSelectedIndex(0);
		valueField.setValue(NumericUtils.ZERO);
		
		datePicker.requestFocus();
		return showDialog();
	}
	
	public Date getChangeDate() {
		return datePicker.getDate();		
	}
	
	public String getIncrementType() {
		return (String) typeCombo.getSelectedItem();
	}
	
	public BigDecimal getIncrementValue() {
		return (BigDecimal) valueField.getValue();
	}
	
	@Override
	public void save() {
		// Each missing value raises a RuntimeException with a Spanish message; right after
		// resetForm with no date picked, this first check fails. "Ninguno" still passes the type
		// check, and zero passes the value check, because only null is rejected.
		if (getChangeDate()==null)
			throw new RuntimeException("La fecha de aplicaci\u00f3n es inv\u00e1lida");
		if (getIncrementType()==null)
			throw new RuntimeException("El tipo de incremento es inv\u00e1lido");
		if (getIncrementValue()==null)
			throw new RuntimeException("El valor del incremento es inv\u00e1lido");
	}

} // MassSalaryChangeDialog
