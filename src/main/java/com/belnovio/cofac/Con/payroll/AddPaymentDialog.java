/*
 * Collects one payment against a payroll loan and records it through the record service. The form
 * is built in createContent from the loan's rate and balances, and onConfirm validates the input
 * before saving. Callers use isConfirmed to show the dialog, then getAbonoId to read the id of the
 * saved payment.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AddPaymentDialog extends FormDialog{
	
	/**
	 * Service that stores the payment; its returned id is kept in abonoId.
	 */
	RecordService abonoService;
	/**
	 * Loan being paid; its folio, start date, rate and balances shape both the form and the
	 * validation.
	 */
	PrestamoNominaDto prestamo;
	
	DateField fechaField;
	BigDecimalTextField capitalField;
	BigDecimalTextField interesField;
	JCheckBox condonadoCheck;
	JTextField comentarioField;
	/**
	 * Holds 0 until onConfirm saves a payment, so it is meaningful only after isConfirmed returns
	 * true.
	 */
	int abonoId;
	
	public AddPaymentDialog(Window owner, RecordService abonoService, PrestamoNominaDto prestamo) {
		super(owner);
		this.abonoService = abonoService;
		this.prestamo = prestamo;
		setTitle("Agregar Abono");
		setFormTitle("Préstamo: "+prestamo.getFolio());
		setFormDescription("Los campos con asterisco (*) son requeridos");
	}

	@Override
	protected JComponent createContent() {
		fechaField = GuiUtils.createDateField();
		capitalField = GuiUtils.createBigDecimal();
		interesField = GuiUtils.createBigDecimal();
		condonadoCheck = GuiUtils.createCheckBox("(el pago a interés fué condonado)");
		comentarioField = GuiUtils.createTextField();
		
		JPanel panel = new JPanel(new MigLayout("insets 10","[]5[100!]5[200!]"));
		panel.add(GuiUtils.createBoldLabel("Fecha (*)"), "al r");
		panel.add(fechaField, "growx, wrap");
		panel.add(GuiUtils.createBoldLabel("Pago a Capital (*)"), "al r");
		panel.add(capitalField, "growx");
		// Informational label built from the loan amount and the capital already paid, as derived
		// by bgDel.
		panel.add(GuiUtils.createSimpleLabel(String.format("(%s de capital pendiente)", 
				FormatUtils.MillionFormat.format(NumericUtils.bgDel(prestamo.getMonto(), prestamo.getPagadoCapital())))),"wrap");
		panel.add(GuiUtils.createBoldLabel("Pago a Interés (*)"), "al r");
		// Interest can only be typed when the loan's rate is above zero; otherwise the field is
		// read-only.
		panel.add(NumericUtils.gtZero(prestamo.getTasaInteres())?interesField:GuiUtils.setReadOnly(interesField), "growx");
		panel.add(GuiUtils.createSimpleLabel(String.format("(%s de interés pendiente)",
				FormatUtils.MillionFormat.format(NumericUtils.bgDel(prestamo.getInteres(), prestamo.getPagadoInteres())))),"wrap");
		panel.add(GuiUtils.createSimpleLabel("Condonado"), "al r");
		// Forgiving interest only applies to loans that carry interest, so the checkbox follows
		// the same rate test.
		condonadoCheck.setEnabled(NumericUtils.gtZero(prestamo.getTasaInteres()));
		panel.add(condonadoCheck,"span, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Comentarios"), "al r");
		panel.add(comentarioField, "span, growx, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, align center");
		
		// Enter moves focus down the form in this order and ends on the accept button.
		bindEnterNavigation(fechaField, capitalField);
		bindEnterNavigation(capitalField, interesField);
		bindEnterNavigation(interesField, condonadoCheck);
		bindEnterNavigation(condonadoCheck, comentarioField);
		bindEnterNavigation(comentarioField, getAcceptButton());
		
		return panel;
	}
	
	public boolean isConfirmed() {
		return showDialog();
	}
	
	public int getAbonoId() {
		return abonoId;
	}

	@Override
	public void onConfirm() {
		LocalDate fecha = fechaField.getLocalDate();
		BigDecimal capital = CfdiReportUtils.readFieldAmount(capitalField);
		BigDecimal interes = CfdiReportUtils.readFieldAmount(interesField);
		
		// Checks run in this order, and the first one that fails stops the save with its message.
		if(fecha==null)
			throw new RuntimeException("La fecha es inválida");
		
		// A date equal to the start date also fails, because lte includes equality.
		if(LocalDateUtils.lte(fecha, prestamo.getFechaInicio()))
			throw new RuntimeException("La fecha debe ser mayor que la fecha de inicio del préstamo");
		
		if(NumericUtils.lteZero(capital))
			throw new RuntimeException("El pago a capital debe ser mayor que cero");
		
		// A loan with interest but no interest payment needs explicit consent; any answer other
		// than OK (0) keeps the dialog open and saves nothing.
		if(NumericUtils.gtZero(prestamo.getTasaInteres()) && NumericUtils.lteZero(interes)) {
			if(0!=JOptionPane.showConfirmDialog(this, "El préstamo tiene interés y no hay pago del mismo, ¿Desea continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
				setKeepOpen(true);
				return;
			}
		}
		
		// Reached only when every check passed; the comment is trimmed before it is stored.
		this.abonoId = abonoService.calculateHoraExtra(prestamo.getId(), fecha, capital, interes, condonadoCheck.isSelected(), comentarioField.getText().trim());
	}
	
}
