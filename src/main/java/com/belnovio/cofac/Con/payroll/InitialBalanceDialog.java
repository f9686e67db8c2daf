/*
 * Captures an opening savings balance for one payroll employee and stores it through
 * balanceService. The fund kind comes from the caller, and only the strings "Fondo" and "Caja"
 * change behaviour. For "Fondo", two extra read-only fields are created, and they follow the typed
 * balance as it is halved. Picking an employee fills the hire date and warns if the employee's
 * extra JSON lacks the key for this fund. onConfirm repeats that check as a hard error and then
 * saves. Callers open the form with isAccepted and then read the new id with getSavedId.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class InitialBalanceDialog extends FormDialog {

	RecordService balanceService;
	List<EmpleadoNominaDto> employees;
	/**
	 * Compared by exact string against "Fondo" and "Caja". Any other value builds the basic form
	 * and saves zero amounts.
	 */
	String fundType;

	AutoCompletePanel<EmpleadoNominaDto> employeeTable;
	JTextField hireDateField;
	BigDecimalTextField balanceField;
	/**
	 * This field and companyBalanceField stay null unless fundType is "Fondo". Every use of them
	 * is guarded by that same check.
	 */
	BigDecimalTextField employeeBalanceField;
	BigDecimalTextField companyBalanceField;
	JTextField commentsField;

	/**
	 * Stays 0 until onConfirm gets an id back from the service.
	 */
	int balanceId;

	public InitialBalanceDialog(Window parent, RecordService balanceService, List<EmpleadoNominaDto> employees, String fundType) {
		super(parent);
		this.balanceService = balanceService;
		this.employees = employees;
		this.fundType = fundType;

		setTitle("Saldo Inicial");
		setFormTitle("Capturar Saldo Inicial del: " + fundType);
		setFormDescription("Los campos con asterisco (*) son requeridos");
	}

	@Override
	protected JComponent createContent() {
		employeeTable = new AutoCompletePanel<>(EmpleadoNominaDto.class, employees,
				new PojoColumn[]{
						new DefaultPojoColumn("numero", "No.").setSize("30"),
						new DefaultPojoColumn("personaNombre", "Nombre").setSize("250"),
						new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de ingreso", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)).setSize("100"),
						new DefaultPojoColumn("periodicidad", "Periodicidad").setSize("120")
				},
				new EmpleadoLabelFormatter(this));

		hireDateField = GuiUtils.createTextField();
		balanceField = GuiUtils.createBigDecimal();

		// Created only for "Fondo". They are added to the panel and given a listener below under
		// the same condition, so the null case is never reached.
		if ("Fondo".equals(fundType)) {
			employeeBalanceField = GuiUtils.createBigDecimal();
			companyBalanceField = GuiUtils.createBigDecimal();
		}

		commentsField = GuiUtils.createTextField();

		JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[100!]5[300!]"));

		panel.add(GuiUtils.createBoldLabel("Empleado (*)"), "al r");
		panel.add(employeeTable, "span, growx");

		panel.add(GuiUtils.createSimpleLabel("Fecha de Ingreso"), "al r");
		panel.add(GuiUtils.setReadOnly(hireDateField), "growx, wrap");
		panel.add(GuiUtils.createBoldLabel("Saldo (*)"), "al r");
		panel.add(balanceField, "growx, wrap");

		if ("Fondo".equals(fundType)) {
			panel.add(GuiUtils.createBoldLabel("Saldo Inicial Empleado (*)"), "al r");
			panel.add(GuiUtils.setReadOnly(employeeBalanceField), "growx, wrap");
			panel.add(GuiUtils.createBoldLabel("Saldo Inicial Empresa (*)"), "al r");
			panel.add(GuiUtils.setReadOnly(companyBalanceField), "growx, wrap");
		}

		panel.add(GuiUtils.createSimpleLabel("Comentarios"), "al r");
		panel.add(commentsField, "span, growx, wrap 15");

		panel.add(createAcceptCancelPanel(), "span, align center");

		// Enter moves through the editable fields only and skips the read-only hire date.
		bindEnterNavigation(employeeTable.getSearchField(), balanceField);
		bindEnterNavigation(balanceField, commentsField);
		bindEnterNavigation(commentsField, getAcceptButton());
		//////// listeners  /////////////////////////////////////////////////////
		employeeTable.addPropertyChangeListener("elemento", evt -> updateHireDate());

		if ("Fondo".equals(fundType)) {
			// Fires on user input and splits the typed balance. With no listener the two read-only
			// fields would stay empty, and onConfirm would then reject the save.
			balanceField.addUserInputListener(field -> updateEmployeeBalances());
		}

		// Prefills a default comment that the user can overwrite.
		commentsField.setText("Saldo Inicial");

		return panel;
	}

	private void updateHireDate() {
		if (employeeTable.getValue() != null) {
			hireDateField.setText(LocalDateUtils.SimpleDateFormat.format(employeeTable.getValue().getFechaIngreso()));
			JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(employeeTable.getValue().getExtra());
			// Shows a warning only and does not block the save. onConfirm enforces the same rule
			// by throwing.
			if ("Fondo".equals(fundType) && (!extra.has("fondo_ahorro"))) {
				JOptionPane.showMessageDialog(this, "El empleado no pertenece al fondo de ahorro, asígnele un porcentaje " +
						"en el editor de empleados primero", "Error", JOptionPane.ERROR_MESSAGE);
			}
			if ("Caja".equals(fundType) && (!extra.has("caja_ahorro"))) {
				JOptionPane.showMessageDialog(this, "El empleado no pertenece a la caja de ahorro, asígnele un porcentaje " +
						"en el editor de empleados primero", "Error", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			// Clears the hire date when the selection is removed.
			hireDateField.setText(null);
		}
	}

	private void updateEmployeeBalances() {
		// Both halves get the same value. For example, a balance of 1000.00 puts 500 in the
		// employee field and 500 in the company field.
		BigDecimal balance = NumericUtils.bgDivide(CfdiReportUtils.readFieldAmount(balanceField), 2);
		employeeBalanceField.setValue(balance);
		companyBalanceField.setValue(balance);
	}

	public boolean isAccepted() {
		return showDialog();
	}

	public int getSavedId() {
		return balanceId;
	}

	@Override
	public void onConfirm() {
		EmpleadoNominaDto employee = employeeTable.getValue();

		// Each rule is enforced by throwing a RuntimeException that carries the user-facing
		// message.
		if (employee == null) {
			throw new RuntimeException("El empleado es requerido");
		}

		JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(employeeTable.getValue().getExtra());
		if ("Fondo".equals(fundType) && (!extra.has("fondo_ahorro"))) {
			throw new RuntimeException("El empleado no pertenece al fondo de ahorro, asígnele un porcentaje " +
					"en el editor de empleados primero");
		}
		if ("Caja".equals(fundType) && (!extra.has("caja_ahorro"))) {
			throw new RuntimeException("El empleado no pertenece a la caja de ahorro, asígnele un porcentaje " +
					"en el editor de empleados primero");
		}

		// These stay zero when fundType is neither "Fondo" nor "Caja".
		BigDecimal balance = NumericUtils.ZERO;
		BigDecimal employeeBalance = NumericUtils.ZERO;

		if ("Fondo".equals(fundType)) {
			// For "Fondo", the employee half is sent both as the balance and as the employee
			// balance. With 1000.00 typed, both arguments are 500.
			balance = CfdiReportUtils.readFieldAmount(employeeBalanceField);
			employeeBalance = balance;
			if (NumericUtils.lteZero(employeeBalance)) {
				throw new RuntimeException("El saldo inicial empleado debe ser mayor que 0");
			}
		}

		if ("Caja".equals(fundType)) {
			// For "Caja", the full typed balance is sent and employeeBalance stays zero. No
			// positivity check is made here.
			balance = CfdiReportUtils.readFieldAmount(balanceField);
		}

		// The returned id is kept for getSavedId. A blank comment becomes null after trimming.
		balanceId = balanceService.calculateIncapacidad(employee.getId(), fundType, balance,
				employeeBalance, StringUtils.trimToNull(commentsField.getText().trim()));
	}
}
