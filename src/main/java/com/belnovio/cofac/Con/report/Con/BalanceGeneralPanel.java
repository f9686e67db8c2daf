/*
 * Form for the balance sheet report: the user picks a fiscal year, either a month or the fiscal
 * year end, and a movement filter, and the generate action turns these into a parameter map for
 * the report service. The year-end check box and the period combo are linked, so the period is
 * disabled while the box is checked, and reloadData keeps that link when access changes.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.facade.reports.DelegatingReportData;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel gráfico para generar reportes.
 */
public class BalanceGeneralPanel extends AbstractFormPanel{
	JComboBox yearCombo,periodCombo;
	JCheckBox fiscalYearEndCheck;
	/**
	 * Two entries: id 1 for all accounts and id 2 for accounts with balance; the id is sent as
	 * tipoMov.
	 */
	JComboBox movementTypeCombo;
	@Override
	public String getTitle() {
		return "Reportes \u00bb Balance General"; 
	}
	@Override
	public String getDescription() {
		return "Generar el reporte del balance general";
	}	
	@Override
	protected JComponent createFormContent() {
		yearCombo=GuiUtils.createAutocompletionComboBox();
		periodCombo=GuiUtils.createAutocompletionComboBox();
		fiscalYearEndCheck=GuiUtils.createCheckBox("Fin del Ejercicio");
		movementTypeCombo=GuiUtils.createComboBox();
		//Inicializar
		final Calendar c = DateUtils.getCalendar();
		c.setTime(new Date());
		// One entry per year from 2014 through the current calendar year, and the last index is
		// preselected. For example, three entries give indices 0 to 2, and index 2, the newest
		// year, is chosen.
		for (int i = 2014, limit = c.get(Calendar.YEAR); i <= limit; i++)
			yearCombo.addItem(i);
		yearCombo.setSelectedIndex(yearCombo.getItemCount()-1);
		CatalogConstants.fillMonthComboFixed(periodCombo);
		periodCombo.setSelectedIndex(0);
		movementTypeCombo.addItem(new NamedObject(1, "Todas"));
		movementTypeCombo.addItem(new NamedObject(2, "Cuentas con Saldo"));
		final JPanel form=new JPanel(new MigLayout("insets 10","[][120!][120!][]"));
		form.add(DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generación del reporte"),"span, width 100%, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Ejercicio"),"align right");
		form.add(yearCombo,"gapleft 10, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Periodo"),"align right");
		form.add(periodCombo,"gapleft 10, growx");
		form.add(fiscalYearEndCheck,"gapleft 10, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Tipo de Movimiento"),"align right");
		form.add(movementTypeCombo,"gapleft 10, span 2, growx, wrap 30px");
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new BalanceGeneralAction(this))),"span 3, align right");
		// The listener is attached after the widgets are built, and updatePeriodEnabled is called
		// directly so the period combo starts in the right state without waiting for a click.
		fiscalYearEndCheck.addActionListener(new ReportModeListener(this));
		updatePeriodEnabled();
		return form;
	}
	/**
	 * The period only matters for a monthly report, so it is disabled whenever the year-end option
	 * is checked.
	 */
	final void updatePeriodEnabled() {
		periodCombo.setEnabled(!fiscalYearEndCheck.isSelected());
	}
	/**
	 * Every input is set to match access availability. When access is available,
	 * updatePeriodEnabled runs afterwards, because the blanket enable would otherwise reopen the
	 * period combo while year-end is checked.
	 */
	@Override
	protected void reloadData() {
		yearCombo.setEnabled(getAccessControl().isAvailable());
		periodCombo.setEnabled(getAccessControl().isAvailable());
		fiscalYearEndCheck.setEnabled(getAccessControl().isAvailable());
		movementTypeCombo.setEnabled(getAccessControl().isAvailable());
		if(getAccessControl().isAvailable()) {
			updatePeriodEnabled();
		}
	}
	void generateReport(final ActionEvent actionEvent) {
		final int ejercicio = ((Number)yearCombo.getSelectedItem()).intValue();;
		int mes =0;
		// tipoPol 1: periodo mensual, 2: fin del ejercicio
		int tipoPol=1;
		if(!fiscalYearEndCheck.isSelected()) {
			mes=((NamedObject)periodCombo.getSelectedItem()).getId();
		}else {
			tipoPol=2;
		}
		// For example, with year-end checked and "Cuentas con Saldo" chosen, the map carries
		// reporte BalanceGeneral, the selected year, mes 0, tipoPol 2 and tipoMov 2.
		final Map<String,Object> parameters=new HashMap<>();
		parameters.put("reporte","BalanceGeneral");
		parameters.put("ejercicio",ejercicio);
		parameters.put("mes",mes);
		parameters.put("tipoPol",tipoPol);
		parameters.put("tipoMov", ((NamedObject)movementTypeCombo.getSelectedItem()).getId());
		getBean(JasperReportService.class).showAwt(DelegatingReportData.class,parameters);
	}
}
