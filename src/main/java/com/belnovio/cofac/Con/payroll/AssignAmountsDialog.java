/*
 * Form dialog for entering an amount and interest against a read-only balance. fillFrom builds the
 * layout, loads the balance, amount and interest from a DTO, shows the dialog and returns the
 * result of showDialog. The caller then reads the entered values through getMontoAmount and
 * getInteresesAmount. When type is "Fondo", two extra read-only fields show the amount split in
 * half and are updated as the user types. onConfirm refuses an amount above the balance.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.nominas.support.SaldoMovimientosNominaDtoSupport;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AssignAmountsDialog extends FormDialog {

	/**
	 * Only the exact value "Fondo" adds the split fields; any other value, including null, leaves
	 * montoEmpleadoField and montoEmpresaField null.
	 */
	String type;
	BigDecimalTextField saldoField;
	BigDecimalTextField montoField;
	BigDecimalTextField montoEmpleadoField;
	BigDecimalTextField montoEmpresaField;
	BigDecimalTextField interesesField;
	
	public AssignAmountsDialog(Window owner, String type) {
		super(owner);
		this.type = type;
		setTitle("Asignar Montos");
		setFormTitle("Asignar Montos");
		setFormDescription("Los campos con asterisco (*) son requeridos");
	}
	
	@Override
	protected JComponent createContent() {
		saldoField = GuiUtils.createBigDecimal();
		montoField = GuiUtils.createBigDecimal();
		if("Fondo".equals(type)) {
			montoEmpleadoField = GuiUtils.createBigDecimal();
			montoEmpresaField = GuiUtils.createBigDecimal();
		}
		interesesField = GuiUtils.createBigDecimal();
		
		// Two columns: labels, a 5-pixel gap, then fields fixed at 100 pixels wide.
		JPanel panel = new JPanel(new MigLayout(
				"insets 10",
				"[]5[100!]"));
		panel.add(GuiUtils.createSimpleLabel("Saldo"), "al r");
		panel.add(GuiUtils.setReadOnly(saldoField), "span, growx");
		
		panel.add(GuiUtils.createBoldLabel("Monto (*)"), "al r");
		panel.add(montoField, "span, growx");
		
		if("Fondo".equals(type)) {
			panel.add(GuiUtils.createBoldLabel("Monto Empleado (*)"), "al r");
			panel.add(GuiUtils.setReadOnly(montoEmpleadoField), "growx, wrap");	
			panel.add(GuiUtils.createBoldLabel("Monto Empresa (*)"), "al r");
			panel.add(GuiUtils.setReadOnly(montoEmpresaField), "growx, wrap");	
		}
		
		panel.add(GuiUtils.createSimpleLabel("Intereses"), "al r");
		panel.add(interesesField, "span, growx, wrap 15");
		
		panel.add(createAcceptCancelPanel(), "span, align center");
		// Enter moves from the amount field to the interest field, and from there to the accept
		// button.
		bindEnterNavigation(montoField, interesesField);
		bindEnterNavigation(interesesField, getAcceptButton());
		
		if("Fondo".equals(type)) {
			// Registered only for "Fondo", so updateEmpresaAmounts never runs while the split
			// fields are null.
			montoField.addUserInputListener(c -> updateEmpresaAmounts());
		}
		
		addCloseListener(montoField);
		return panel;
	}
	
	private void updateEmpresaAmounts() {
		// Both fields get the same half, e.g. an amount of 150 puts 75 in the employee field and
		// 75 in the company field.
		BigDecimal montoEmpresa = NumericUtils.bgDivide(CfdiReportUtils.readFieldAmount(montoField), 2);
		montoEmpleadoField.setValue(montoEmpresa);
		montoEmpresaField.setValue(montoEmpresa);
	}
	
	public boolean fillFrom(SaldoMovimientosNominaDtoSupport dto) {
		buildLayout();
		saldoField.setValue(dto.getSaldoEmpleado());
		montoField.setValue(dto.getEntregaEmpleado());
		interesesField.setValue(dto.getIntereses());
		return showDialog();
	}
	
	public BigDecimal getMontoAmount() {
		return CfdiReportUtils.readFieldAmount(montoField);
	}
	
	public BigDecimal getInteresesAmount() {
		return CfdiReportUtils.readFieldAmount(interesesField);
	}
	
	@Override
	public void onConfirm() {
		BigDecimal saldo = CfdiReportUtils.readFieldAmount(saldoField);
		BigDecimal monto = CfdiReportUtils.readFieldAmount(montoField);
		// Rejects by throwing; an amount equal to the balance passes, e.g. saldo 500 accepts monto
		// 500 but not monto 600.
		if(NumericUtils.gt(monto, saldo)) {
			throw new RuntimeException("El monto no puede ser mayor que el saldo");
		}		
	}
}
