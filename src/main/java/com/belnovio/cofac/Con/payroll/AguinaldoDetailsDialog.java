/*
 * Shows a read-only breakdown of the year-end bonus calculation that the owning termination dialog
 * keeps in vacationCalc. The header comes from the owner's employee, and every field is filled
 * once when the content is built, so later changes to vacationCalc are not reflected. The dialog
 * has only a close button and saves nothing.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

final class AguinaldoDetailsDialog extends FormDialog{
	
	final TerminationPayrollDialog owner;
		
	/**
	 * The employee's fechaIngreso must be non-null, since it is formatted directly into the
	 * description.
	 */
	AguinaldoDetailsDialog(TerminationPayrollDialog owner, Window parent) {
		super(parent);
		this.owner = owner;
		setTitle("Detalles para Pago de Aguinaldo");
		setFormTitle(owner.employee.getNumero()+" : "+owner.employee.getPersonaNombre());
		setFormDescription("Fecha de Ingreso: "+owner.employee.getFechaIngreso().format(LocalDateUtils.SimpleDateFormat));
		
	}

	@Override
	protected JComponent createContent() {
		DateField startDate = GuiUtils.createDateField();
		JTextField diasAnio = GuiUtils.createTextField();
		JTextField diasTranscurridos = GuiUtils.createTextField();
		JTextField faltas = GuiUtils.createTextField();
		JTextField incapacidades = GuiUtils.createTextField();
		JTextField dias = GuiUtils.createTextField();
		BigDecimalTextField proporcion = GuiUtils.createBigDecimal();
		BigDecimalTextField pagadosSustitucion = GuiUtils.createBigDecimal();
		// Shows SI or NO depending on vacationCalc.calculado.
		JLabel calculado = GuiUtils.createBoldLabel(owner.vacationCalc.calculado?"SI":"NO");
		BigDecimalTextField aguinaldo = GuiUtils.createBigDecimal();
		// The values map to the labels as follows: anios goes to days in the year, meses to
		// elapsed days, dias to absences, diasLaborados to sick leave, salario to the bonus
		// proportion, salarioDiario to the amount paid through employer substitution, and monto to
		// the bonus to pay.
		startDate.setLocalDate(owner.vacationCalc.fecha);
		diasAnio.setText(Integer.toString(owner.vacationCalc.anios));
		diasTranscurridos.setText(Integer.toString(owner.vacationCalc.meses));
		faltas.setText(Integer.toString(owner.vacationCalc.dias));
		incapacidades.setText(Integer.toString(owner.vacationCalc.diasLaborados));
		// Net days are elapsed days minus absences minus sick leave; for example, 200 - 3 - 2
		// gives 195.
		dias.setText(Integer.toString(owner.vacationCalc.meses - owner.vacationCalc.dias - owner.vacationCalc.diasLaborados));
		proporcion.setValue(owner.vacationCalc.salario);
		pagadosSustitucion.setValue(owner.vacationCalc.salarioDiario);
		aguinaldo.setValue(owner.vacationCalc.monto);
		
		JPanel panel = new JPanel(new MigLayout("insets 10","[]5[100!]"));
		panel.add(GuiUtils.createSimpleLabel("Fecha de Inicio"), "al r");
		panel.add(GuiUtils.setReadOnly(startDate), "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Dias en el Año"), "al r");
		panel.add(GuiUtils.setReadOnly(diasAnio), "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Dias Transcurridos"), "al r");
		panel.add(GuiUtils.setReadOnly(diasTranscurridos), "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Faltas"), "al r");
		panel.add(GuiUtils.setReadOnly(faltas), "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Incapacidades por Enfermedad"), "al r");
		panel.add(GuiUtils.setReadOnly(incapacidades), "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Neto Dias"), "al r");
		panel.add(GuiUtils.setReadOnly(dias), "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Proporción de Aguinaldo"), "al r");
		panel.add(GuiUtils.setReadOnly(proporcion), "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Pagados por Sustitución Patronal"), "al r");
		panel.add(GuiUtils.setReadOnly(pagadosSustitucion), "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Cálculo de Aguinaldo Realizado"), "al r");
		panel.add(calculado, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Aguinaldo a Pagar"), "al r");
		panel.add(GuiUtils.setReadOnly(aguinaldo), "growx, wrap 15");
		// Close only: the dialog just displays the calculation.
		panel.add(createCloseOnlyPanel(),"span, al c");
		return panel;
	}
	
	
	
}
