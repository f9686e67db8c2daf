/*
 * Provides the Swing panel that lists the payroll calculations of the session's company and starts
 * the operations on them: new regular, aguinaldo and PTU calculations, a detail view, Excel
 * output, stamping, printing, e-mailing and cancelling CFDIs. The year, type and periodicity
 * combos feed createFilters, and the inherited report panel uses those filters with countRows and
 * fetchRows to load rows from the payroll service. Each operation method reads the selected row or
 * rows and collects input through modal dialogs. It then hands the long work to a named background
 * thread running a task object that receives this panel and a progress or report dialog. The
 * report dialog and the three input dialogs are created lazily, shared between methods and dropped
 * in resetState, while the progress dialog is created once and reused.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.nomina.isr.ajuste.PayrollCfdiDialog;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.nomina.isr.ajuste.PayrollCalculoDialog;
import com.belnovio.cofac.nomina.isr.ajuste.CalculoNominaDialog;
import com.belnovio.cofac.nomina.isr.ajuste.AguinaldoDialog;
import com.belnovio.cofac.nomina.isr.ajuste.PtuCalculoDialog;
import com.belnovio.cofac.nomina.isr.ajuste.CancelPermissionCheck;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs.ListSelectionDialog;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.dialogs.EmailDialog;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.reports.nomina.ListaRayaNominaReport;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.core.filter.FilterEntry;
import com.belnovio.cofac.core.periodo.PeriodoItem;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.ui.empresa.comun.ConfirmStampDialog;
import com.belnovio.cofac.ui.empresa.comun.PermissionDialog;
import com.belnovio.payroll.catalog.BajaMotivo;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.Sides;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Rows are CalculoNominaDto; getSelected, getSelectedItems, getSession, the service getters and
 * the split pane all come from the inherited report panel.
 */
public class PayrollCalculationPanel extends BaseReportPanel<CalculoNominaDto> {
    /**
     * Input dialog for regular payroll; it is built on the first calcularNomina call together with
     * a new reportDialog, and resetState clears it.
     */
    PayrollCalculoDialog nominaDialog;
    AguinaldoDialog aguinaldoDialog;
    PtuCalculoDialog ptuDialog;
    /**
     * Result dialog shared by the three calculation methods and verDetalleCalculo; whichever of
     * them runs first after a reset creates it, and later calls reuse that instance after clearing
     * or replacing its data.
     */
    CalculoNominaDialog reportDialog;
    /**
     * Progress dialog shared by every background task and never cleared by resetState; the first
     * method to create it decides its setup, since only enviarExcelEmpresa makes it modal and
     * sizes it 800x500.
     */
    TextDialog progressDialog;

    /**
     * The combos exist only after buildPanel has run; createFilters and resetState dereference
     * them, so both depend on buildPanel running first.
     */
    JComboBox yearCombo;
    JComboBox typeCombo;
    JComboBox periodicityCombo;

    public PayrollCalculationPanel() {
        super(false, true);
    }

    @Override
    public String getMenuPath() {
        return "Nóminas » Cálculos de Nómina";
    }

    @Override
    public String getDescription() {
        return "Calcular la nómina de los empleados por periodicidad";
    }

    /**
     * Automatic refresh is turned off here; changes to the combos reach the table through the
     * ResetActionListener attached in buildPanel.
     */
    @Override
    protected boolean isAutoRefresh() {
        return false;
    }

    @Override
    protected JPanel buildPanel(JPanel panel) {
        // A caller may pass an existing panel to fill; otherwise a zero-inset MigLayout panel is
        // created and returned.
        if (panel == null) {
            panel = new JPanel(new MigLayout("insets 0"));
        }

        Calendar cal = DateUtils.getCalendar();
        cal.setTime(new Date());

        yearCombo = GuiUtils.createAutocompletionComboBox();
        // Years run from the configured current year plus one down to 2014, newest first, so the
        // current year is the second entry and is then selected as the default.
        for (int i = AnioConfig.anioActual + 1; i >= 2014; i--) {
            yearCombo.addItem(i);
        }
        yearCombo.setSelectedItem(AnioConfig.anioActual);

        // Each NamedObject id is the code that createFilters turns into a periodo filter: 0 adds
        // none, 60 and 70 select those exact periods, and 1 selects every period below 60.
        typeCombo = GuiUtils.createAutocompletionComboBox();
        typeCombo.addItem(new NamedObject(0, "Todos"));
        typeCombo.addItem(new NamedObject(1, "Nómina"));
        typeCombo.addItem(new NamedObject(60, "Aguinaldo"));
        typeCombo.addItem(new NamedObject(70, "PTU"));

        // Index 0, Todas, means no periodicity filter; the other labels are compared verbatim with
        // e.periodicidad, so they must match the stored values exactly.
        periodicityCombo = GuiUtils.createAutocompletionComboBox();
        periodicityCombo.addItem("Todas");
        periodicityCombo.addItem("Semanal");
        periodicityCombo.addItem("Decenal");
        periodicityCombo.addItem("Catorcenal");
        periodicityCombo.addItem("Quincenal");
        periodicityCombo.addItem("Mensual");
        periodicityCombo.setSelectedIndex(0);

        JPanel filterForm = new JPanel(new MigLayout("insets 0, wrap 1"));
        filterForm.add(GuiUtils.createSimpleLabel("Mostrar año:"));
        filterForm.add(yearCombo, "growx");

        JPanel filterForm2 = new JPanel(new MigLayout("insets 0, wrap 2"));
        filterForm2.add(GuiUtils.createSimpleLabel("Mostrar cálculos de:"));
        filterForm2.add(GuiUtils.createSimpleLabel("Periodicidad:"));
        filterForm2.add(typeCombo, "growx");
        filterForm2.add(periodicityCombo, "growx");

        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
        panel.add(filterForm);
        panel.add(filterForm2);

        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerateNominaAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AguinaldoAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PtuAction(this))));

        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 3, gapright 3");

        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConsultPayrollAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PayrollListAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AbrirExcelAction(this))));

        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 3, gapright 3");

        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerarExcelAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintAction3(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendEmailAction(this))));

        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 3, gapright 3");

        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelPayrollAction(this))));

        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 3, gapright 3");

        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EnviarCfdiEmpresaAction(this))));

        // An empty label stretched to full width pushes the split-pane toggle to the right end of
        // the MigLayout row.
        panel.add(new JLabel(), "width 100%");
        panel.add(GuiUtils.reporteForm(new JToggleButton(
                new SplitPaneToggleAction(this,
                        (JSplitPane) getSplitPane(), getTableComponent(), getDetailComponent()))));

        // One listener instance serves all three combos; it is attached after the initial
        // setSelectedItem and setSelectedIndex calls, so building the panel does not fire it.
        ResetActionListener resetListener = new ResetActionListener(this);
        yearCombo.addActionListener(resetListener);
        typeCombo.addActionListener(resetListener);
        periodicityCombo.addActionListener(resetListener);

        return panel;
    }

    @Override
    protected PojoTable createTable() {
        PojoTable table = new PojoTable(CalculoNominaDto.class, new PojoColumn[]{
                new DefaultPojoColumn("creacion", "Creación", "Fecha de creación de la incidencia", FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("creador", "Creador", "Persona que realizó el cálculo de nómina"),
                new DefaultPojoColumn("anio", "Año", "Año del cálculo"),
                new DefaultPojoColumn("periodo", "Periodo", "Periodo del cálculo"),
                new DefaultPojoColumn("periodicidad", "Periodicidad", "Periodicidad del cálculo"),
                new DefaultPojoColumn("inicio", "Inicio", "Fecha de inicio del periodo", FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("termino", "Término", "Fecha de término del periodo", FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("pago", "Pago", "Fecha de pago del periodo", FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("total", "Total", "Monto total final a pagar por la nómina", FormatUtils.MillionFormat),
                new DefaultPojoColumn("ajusteSubsidio", "Ajuste Sub", "Cálculo que realizó ajuste mensual de subsidio"),
                new DefaultPojoColumn("ajusteIsr", "Ajuste ISR", "Cálculo que realizó ajuste mensual de ISR"),
                new DefaultPojoColumn("empleados", "Empleados", "Número de empleados que participaron en la nómina"),
                new KeyedPojoColumn("timbrado", "% Timbrado", "Porcentaje de la nómina que ha sido timbrado", FormatUtils.MillionFormat)
        }, false, true);
        // Rows are sorted ascending by the column at index 2 and then, for ties, by the column at
        // index 3.
        table.getPojoModel().addSort(2, PojoTableModel.SORT_DIR.ASC);
        table.getPojoModel().addSort(3, PojoTableModel.SORT_DIR.ASC);
        return table;
    }

    @Override
    protected List<FilterEntry> createFilterEntries() {
        // User-editable filter entries use the same e.* column names as createFilters; the
        // periodicity choice lists the five periodicities without Todas.
        List filters = new ArrayList();
        filters.add(new FilterEntry("Año", new IntegerFilterProperty("e.anio", this)));
        filters.add(new FilterEntry("Periodo", new IntegerFilterProperty("e.periodo", this)));
        filters.add(new FilterEntry("Periodicidad", new ComboFilterProperty("e.periodicidad", this, new Object[]{"Semanal", "Decenal", "Catorcenal", "Quincenal", "Mensual"})));

        return filters;
    }

    @Override
    protected List<Filter> createFilters() {
        // Starts from whatever filters the base class builds, which may be null, and appends the
        // combo filters to that list.
        List filters = super.createFilters();
        if (filters == null) {
            filters = new ArrayList();
        }

        // The year filter is always added, so rows from other years never show whatever the other
        // combos say.
        filters.add(FilterFactory.eq("e.anio", yearCombo.getSelectedItem()));

        // Type codes map to periods: Aguinaldo gives periodo = 60, PTU gives periodo = 70, and
        // Nómina gives periodo < 60, which leaves both special periods out; index 0 adds nothing.
        if (typeCombo.getSelectedIndex() > 0) {
            NamedObject no = (NamedObject) typeCombo.getSelectedItem();
            if (no.getId() == 60) {
                filters.add(FilterFactory.eq("e.periodo", 60));
            } else if (no.getId() == 70) {
                filters.add(FilterFactory.eq("e.periodo", 70));
            } else {
                filters.add(FilterFactory.lt("e.periodo", 60));
            }
        }

        // Only a real periodicity adds a filter; the selected label is used as the compared value.
        if (periodicityCombo.getSelectedIndex() > 0) {
            filters.add(FilterFactory.eq("e.periodicidad", periodicityCombo.getSelectedItem()));
        }

        return filters;
    }

    @Override
    public void resetState() {
        // The combos follow the session's edit permission, and the cached dialogs are dropped so
        // the next calculation builds them again with the current company and configuration.
        super.resetState();
        yearCombo.setEnabled(getSession().canEdit());
        typeCombo.setEnabled(getSession().canEdit());
        periodicityCombo.setEnabled(getSession().canEdit());
        reportDialog = null;
        nominaDialog = null;
        aguinaldoDialog = null;
        ptuDialog = null;
    }

    @Override
    protected int countRows(List<Filter> filters) {
        // The count and the page fetch both go to the payroll service with the same filter list,
        // so the total matches the rows that can be paged.
        return getNominaService().countCalculos(filters);
    }

    @Override
    protected List<CalculoNominaDto> fetchRows(List<Filter> filters, List<Order> orders, int i, int i1) {
        return getNominaService().findCalculos(filters, orders, i1, i);
    }

    /**
     * The regular payroll input dialog and a new report dialog are built only when nominaDialog is
     * null, that is once per reset; valorConfig is read from a numeric configuration entry and
     * handed to the input dialog.
     */
    final void calcularNomina() {
        if (nominaDialog == null) {
            EmpresaDto empresa = getGlobalService().getEmpresa(getSession().getEmpresaId());
            int valorConfig = getGlobalService().getConfigInt("__047__");

            nominaDialog = new PayrollCalculoDialog(getParentFrame(), getGlobalService(), getNominaService(), getCatalogService(), empresa, valorConfig);
            reportDialog = new CalculoNominaDialog(getParentFrame(), getNominaService());
            reportDialog.setEmpresa(empresa);
            reportDialog.setModal(false);
            reportDialog.initialize();

        }

        // Nothing happens if the input dialog is dismissed; otherwise its values are read into
        // locals and passed to the task constructor.
        if (nominaDialog.showDialog()) {
            String periodicidad = nominaDialog.getPeriodicidad();
            int anio = nominaDialog.getAnio();
            PeriodoItem periodo = nominaDialog.getPeriodo();
            Date fechaPago = nominaDialog.getFechaPago();
            boolean ajusteSubsidio = nominaDialog.isAjusteSubsidio();
            boolean ajusteIsr = nominaDialog.isAjusteIsr();
            List empleados = nominaDialog.getEmpleados();

            reportDialog.setTitle("Cálculo de Nómina");
            reportDialog.setHeaderTitle("Cálculo: " + periodicidad + ", Año: " + anio + ", Periodo: " + FormatUtils.TwoDigitsFormat.format(periodo.getPeriodo().getId()));
            reportDialog.setHeaderDescription("Del " + FormatUtils.DayMonthFormat.format(periodo.getInicio()) + " al " + FormatUtils.DayMonthFormat.format(periodo.getTermino())
                    + ", con fecha de pago el día: " + FormatUtils.DayMonthFormat.format(fechaPago));
            // All result data are set to null before the task starts, so the shared dialog does
            // not show a previous calculation while the new one runs.
            reportDialog.setCalculo((CalculoNominaDto) null);
            reportDialog.setCfdis((List) null);
            reportDialog.setRegistros(null);
            reportDialog.setCantidades((List) null);
            reportDialog.setCfdisAnteriores((List) null);

            // The calculation runs off the Swing thread; CalculoNominaTask receives the report
            // dialog together with year, period, periodicity, payment date, both adjustment flags
            // and the employee list.
            Thread t = new Thread(new CalculoNominaTask(this, reportDialog, anio, periodo, periodicidad, fechaPago, ajusteSubsidio, ajusteIsr, empleados));
            t.setName("CalculoNominaThread");
            t.start();

            // showResult is called with no summary right after the thread starts and with true as
            // the flag, whereas verDetalleCalculo passes a built summary and false.
            reportDialog.showResult(null, true);
        }
    }

    /**
     * Same lazy setup as calcularNomina, but for aguinaldo; creating the aguinaldo dialog also
     * replaces any existing reportDialog with a new one.
     */
    final void calcularAguinaldo() {
        if (aguinaldoDialog == null) {
            EmpresaDto empresa = getGlobalService().getEmpresa(getSession().getEmpresaId());

            aguinaldoDialog = new AguinaldoDialog(getParentFrame(), getNominaService(), getCatalogService(), empresa);
            reportDialog = new CalculoNominaDialog(getParentFrame(), getNominaService());
            reportDialog.setEmpresa(empresa);
            reportDialog.setModal(false);
            reportDialog.initialize();
        }

        if (aguinaldoDialog.showDialog()) {
            String periodicidad = aguinaldoDialog.getPeriodicidad();
            int anio = aguinaldoDialog.getAnio();
            // A missing payment date falls back to the current time, so the date range and header
            // below always have a value.
            Date fechaPago = aguinaldoDialog.getFechaPago() != null ? aguinaldoDialog.getFechaPago() : new Date();
            List empleadosIds = aguinaldoDialog.getEmpleados();

            // The displayed range covers the whole calendar year of the payment date, not of anio:
            // day 1 at 00:00:00.000, then one year later minus one millisecond, which is
            // 23:59:59.999 on the last day of that same year.
            Calendar cal = DateUtils.getCalendar();
            cal.setTime(fechaPago);
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date fechaInicio = cal.getTime();

            cal.add(Calendar.YEAR, 1);
            cal.add(Calendar.MILLISECOND, -1);
            Date fechaTermino = cal.getTime();

            reportDialog.setTitle("Cálculo de Aguinaldo");
            reportDialog.setHeaderTitle("Cálculo: " + periodicidad + ", Año: " + anio);
            reportDialog.setHeaderDescription("Del " + FormatUtils.DayMonthFormat.format(fechaInicio) + " al " + FormatUtils.DayMonthFormat.format(fechaTermino)
                    + ", con fecha de pago el día: " + FormatUtils.DayMonthFormat.format(fechaPago));
            reportDialog.setCalculo((CalculoNominaDto) null);
            reportDialog.setCfdis((List) null);
            reportDialog.setRegistros(null);
            reportDialog.setCantidades((List) null);
            reportDialog.setCfdisAnteriores((List) null);

            // CalculoNominaTask2 gets no period and no date range; the computed range is used only
            // for the header text.
            Thread t = new Thread(new CalculoNominaTask2(this, reportDialog, anio, periodicidad, fechaPago, empleadosIds));
            t.setName("CalculoAguinaldoThread");
            t.start();

            reportDialog.showResult(null, true);
        }
    }

    /**
     * Same lazy setup as the other calculations, for PTU; creating the PTU dialog also replaces
     * any existing reportDialog.
     */
    final void calcularPtu() {
        if (ptuDialog == null) {
            EmpresaDto empresa = getGlobalService().getEmpresa(getSession().getEmpresaId());

            ptuDialog = new PtuCalculoDialog(getParentFrame(), getNominaService(), getCatalogService(), empresa);
            reportDialog = new CalculoNominaDialog(getParentFrame(), getNominaService());
            reportDialog.setEmpresa(empresa);
            reportDialog.setModal(false);
            reportDialog.initialize();
        }

        if (ptuDialog.showDialog()) {
            int anio = ptuDialog.getAnio();
            // As with aguinaldo, a missing payment date falls back to the current time.
            Date fechaPago = ptuDialog.getFechaPago() != null ? ptuDialog.getFechaPago() : new Date();
            BigDecimal porcentajeDias = ptuDialog.getPorcentajeDias();
            BigDecimal porcentajeSalarios = ptuDialog.getPorcentajeSalarios();
            Boolean ajusteISR = ptuDialog.getAjusteIsr();

            reportDialog.setTitle("Cálculo de PTU");
            // The header names the year after the chosen one, anio + 1, while the task receives
            // anio itself.
            reportDialog.setHeaderTitle("Cálculo de PTU para el " + (anio + 1));
            reportDialog.setHeaderDescription("Con fecha de pago el día: " + FormatUtils.DayMonthFormat.format(fechaPago));
            reportDialog.setCalculo((CalculoNominaDto) null);
            reportDialog.setCfdis((List) null);
            reportDialog.setRegistros(null);
            reportDialog.setCantidades((List) null);
            reportDialog.setCfdisAnteriores((List) null);

            // CalcularNominaTask receives the year, payment date, both percentages and the ISR
            // flag, but no periodicity or employee list, unlike the other two calculations.
            Thread t = new Thread(new CalcularNominaTask(this, reportDialog, anio, fechaPago, porcentajeDias, porcentajeSalarios, ajusteISR));
            t.setName("CalculoPtuThread");
            t.start();

            reportDialog.showResult(null, true);
        }
    }

    /**
     * Shows a saved calculation; if no reportDialog exists yet, one is created here without a
     * company, which is set further down before it is shown.
     */
    final void verDetalleCalculo() {
        if (reportDialog == null) {
            reportDialog = new CalculoNominaDialog(getParentFrame(), getNominaService());
            reportDialog.setModal(false);
            reportDialog.initialize();
            reportDialog.setTitle("Cálculo de Nómina");
        }

        // Works on the single selected row and uses its own periodicity, year, period and dates
        // for the header.
        CalculoNominaDto calculo = (CalculoNominaDto) getSelected();
        reportDialog.setHeaderTitle("Cálculo: " + calculo.getPeriodicidad() + ", Año: " + calculo.getAnio() + ", Periodo: " + FormatUtils.TwoDigitsFormat.format(calculo.getPeriodo()));
        reportDialog.setHeaderDescription("Del " + FormatUtils.DayMonthFormat.format(calculo.getInicio()) + " al " + FormatUtils.DayMonthFormat.format(calculo.getTermino())
                + ", con fecha de pago el día " + FormatUtils.DayMonthFormat.format(calculo.getPago()));

        EmpresaDto empresa = getGlobalService().getEmpresa(getSession().getEmpresaId());
        // Loads the stored CFDIs, detail records and quantities of this calculation by its id; no
        // finiquito data are merged here, unlike generarArchivoExcel.
        List cfdis = getNominaService().findCfdis(calculo.getId());
        List detalles = getNominaService().findRegistros(calculo.getId(), (List) null, (List) null);
        List cantidades = getNominaService().findCantidades(Arrays.asList(new Integer[]{calculo.getId()}), (List) null);
        List cfdisAnterior = Collections.emptyList();

        // For PTU (periodo 70) the previous year's annual summary is loaded as well, ordered by
        // employee number, with -1 for both paging arguments as in the other unpaged lookups of
        // this class.
        if (calculo.getPeriodo() == 70) {
            int anioAnterior = calculo.getAnio() - 1;
            cfdisAnterior = getNominaService().findResumenAnual(FilterFactory.toList(FilterFactory.eq("e.anio", anioAnterior)), Order.toList(Order.asc("empl.numero")), -1, -1);
        }

        reportDialog.setEmpresa(empresa);
        reportDialog.setCalculo(calculo);
        reportDialog.setCfdis(cfdis);
        reportDialog.setRegistros(detalles);
        reportDialog.setCantidades(cantidades);
        reportDialog.setCfdisAnteriores(cfdisAnterior);
        // The summary is built from the same detail and quantity lists set on the dialog, with
        // false as the last flag, and shown with false where the calculation methods pass true.
        reportDialog.showResult(AnioConfig.buildResumen(detalles, cantidades, false), false);
    }

    /**
     * Opens the report for the selected calculation, optionally limited to one employer
     * registration chosen from the keys of a JSON configuration entry.
     */
    final void generarReporteRegistroPatronal() {
        JSONObject obj = getNominaService().getConfigJson("__070__");
        List registroNames = new ArrayList();
        for (String s : obj.keySet()) {
            registroNames.add(s);
        }
        // Keys are sorted alphabetically so the selector lists them in a stable order.
        Collections.sort(registroNames);
        String registroPatronal = null;

        if (registroNames.size() > 0) {
            List names = (List) registroNames.stream()
                    .map((t) -> new NamedDescription(t, t, false))
                    .collect(Collectors.toList());

            names.add(0, new NamedDescription(null, "Todos (Incluyendo Asimilables)", false));

            ListSelectionDialog dialog = new ListSelectionDialog(getParentFrame(), names);
            dialog.setTitle("Registro Patronal");
            dialog.setHeaderTitle("Selector de Registro Patronal");
            dialog.setHeaderDescription("Seleccione una opción");

            // A false result from reset ends the method without opening the report.
            if (!dialog.reset()) {
                return;
            }

            NamedDescription sel = (NamedDescription) dialog.getSelectedItem();
            registroPatronal = sel.getName();
        }

        CalculoNominaDto calculo = (CalculoNominaDto) getSelected();
        // calculoId and rp are the report parameters; rp is put as null when all registrations are
        // wanted.
        Map params = new HashMap<>();
        params.put("calculoId", calculo.getId());
        params.put("rp", registroPatronal);
        getBean(JasperReportService.class).showAwt(ListaRayaNominaReport.class, params);
    }

    /**
     * The Excel file is built synchronously on the calling thread and then opened.
     */
    final void abrirExcel() {
        GuiUtils.openFile(generarArchivoExcel());
    }

    /**
     * Sends the Excel of the selected calculation by e-mail; the id chosen through
     * CurrencyUtils.seleccionarId is passed to the task, and -1 ends the method before anything is
     * shown.
     */
    final void enviarExcelEmpresa() {
        int anio = CurrencyUtils.seleccionarId(getGlobalService(), getSession(), getParentFrame());
        if (anio == -1) {
            return;
        }

        // Company name and default recipients come from two configuration strings; the name goes
        // into the header and the recipients prefill the editor.
        String empresaNombre = getNominaService().getConfigString("__003__");
        String destinatarios = getNominaService().getConfigString("__018__");
        EmailDialog dialog = new EmailDialog(getParentFrame(), true, true);
        dialog.setTitle("Envío de Cálculo en Excel");
        dialog.setHeaderTitle("Enviar Cálculo a la Empresa");
        dialog.setHeaderDescription("Empresa: " + empresaNombre);
        dialog.initialize();
        dialog.setSize(900, 650);

        String subject = "Enviar Cálculo a la Empresa";
        // The editor starts with the configured recipients and a fixed subject; cancelling it
        // sends nothing.
        if (!dialog.showEditor(destinatarios, subject, null)) {
            return;
        }

        String destino = dialog.getDestino();
        String asunto = dialog.getAsunto();
        String cuerpo = dialog.getCuerpo();

        // Only here is the shared progress dialog made modal and sized; if another method created
        // it first, these settings are never applied.
        if (progressDialog == null) {
            progressDialog = new TextDialog(getParentFrame());
            progressDialog.setModal(true);
            progressDialog.initialize();
            progressDialog.setSize(800, 500);
        }
        progressDialog.setTitle("Envio de Correo");
        progressDialog.setHeaderTitle("Envio de Correo");
        progressDialog.setHeaderDescription("Envio de cálculo en excel a la empresa");

        // The task receives the recipient, subject and body as edited by the user, not the
        // configured defaults.
        Thread t = new Thread(new EmailSendTask(this, progressDialog, anio, destino, asunto, cuerpo));
        t.setName("EnviarCalculoExcelThread");
        t.start();
        progressDialog.clear();
    }

    /**
     * Gathers all data for the selected calculation and returns the generated file; regular
     * periods also fold in the finiquitos of employees whose baja date falls inside the period.
     */
    final File generarArchivoExcel() {
        CalculoNominaDto calculo = (CalculoNominaDto) getSelected();
        List cfdis = getNominaService().findCfdis(calculo.getId());
        List detalles = getNominaService().findRegistros(calculo.getId(), (List) null, (List) null);
        List cantidades = getNominaService().findCantidades(Arrays.asList(calculo.getId()), (List) null);
        List cfdisAnterior = Collections.emptyList();

        // Empleados con baja durante el periodo de cálculo
        if (60 != calculo.getPeriodo() && 70 != calculo.getPeriodo()) {
            // Finiquitos are searched by e.fechabaja between the period's start and end dates;
            // aguinaldo (60) and PTU (70) calculations skip this whole merge.
            List finiquitos = getNominaService().findFiniquitos(FilterFactory.toList(
                    FilterFactory.between("e.fechabaja", calculo.getInicio(), calculo.getTermino())), null, -1, -1);

            if (finiquitos.size() > 0) {
                // Collectors.toMap throws IllegalStateException on a duplicate key, so this path
                // expects at most one CFDI per employee and unique finiquito ids.
                Map cfdisEmpleados = (Map) cfdis.stream()
                        .collect(Collectors.toMap(t -> ((CfdiNominaDto)t).getEmpleadoId(), t -> t));
                Map idFiniquitos = (Map) finiquitos.stream()
                        .collect(Collectors.toMap(t -> ((CalculoFiniquitoDto)t).getId(), t -> t));
                // The finiquito ids drive both the record lookup and the quantity lookup below.
                List ids = (List)finiquitos.stream()
                        .map(t -> ((CalculoFiniquitoDto)t).getId())
                        .collect(Collectors.toList());

                // Corregir cfdis de finiquito y agregar a la lista de nomina que se ingresa como parametro al reporte
                for (Object obj : finiquitos) {
                    CalculoFiniquitoDto finiquito = (CalculoFiniquitoDto) obj;
                    // An employee with a finiquito but no payroll CFDI gets a synthetic CFDI
                    // copied from the finiquito, with the finiquito id as its id; it is also put
                    // into the map, so a second finiquito for the same employee takes the else
                    // branch.
                    if (!cfdisEmpleados.containsKey(finiquito.getEmpleadoId())) {
                        CfdiNominaDto cfdi = new CfdiNominaDto();
                        cfdi.setId(finiquito.getId());
                        cfdi.setEmpleadoId(finiquito.getEmpleadoId());
                        cfdi.setEmpleadoNumero(finiquito.getEmpleadoNumero());
                        cfdi.setPersonaNombre(finiquito.getPersonaNombre());
                        cfdi.setEmpleadoDepartamento(finiquito.getEmpleadoDepartamento());
                        cfdi.setEmpleadoRegistroPatronal(finiquito.getEmpleadoRegistroPatronal());
                        cfdi.setIngresoSerie(finiquito.getIngresoSerie());
                        cfdi.setIngresoFolio(finiquito.getIngresoFolio());
                        cfdi.setIngresoUuid(finiquito.getIngresoUuid());
                        // calculoAnio is set to -1 on every CFDI touched by a finiquito, both
                        // synthetic and existing ones.
                        cfdi.setCalculoAnio(-1);
                        cfdis.add(cfdi);
                        cfdisEmpleados.put(cfdi.getEmpleadoId(), cfdi);
                    } else {
                        CfdiNominaDto cfdi = (CfdiNominaDto)cfdisEmpleados.get(finiquito.getEmpleadoId());
                        cfdi.setCalculoAnio(-1);
                        // A non-blank finiquito UUID is appended to the existing one, so UUID A
                        // plus finiquito UUID B becomes A, B.
                        if (StringUtils.trimToNull(finiquito.getIngresoUuid()) != null) {
                            cfdi.setIngresoUuid(cfdi.getIngresoUuid() + ", " + finiquito.getIngresoUuid());
                        }
                    }
                }

                // Convertir registros de finiquito a registros de nómina
                for (Object obj : getNominaService().findRegistrosFiniquito(ids)) {
                    RegistroFiniquitoDto registro = (RegistroFiniquitoDto) obj;
                    // Each record's calculoId is a finiquito id, so the finiquito is found in
                    // idFiniquitos; the converted record gets the current calculation's id so it
                    // joins the regular details.
                    CalculoFiniquitoDto finiquito = (CalculoFiniquitoDto) idFiniquitos.get(registro.getCalculoId());

                    RegistroNominaDto registroNomina = new RegistroNominaDto();
                    registroNomina.setId(registro.getId());
                    registroNomina.setCalculoId(calculo.getId());
                    registroNomina.setEmpleadoId(finiquito.getEmpleadoId());
                    registroNomina.setEmpleadoNumero(finiquito.getEmpleadoNumero());
                    registroNomina.setPersonaId(finiquito.getPersonaId());
                    registroNomina.setPersonaNombre(finiquito.getPersonaNombre());
                    registroNomina.setConcepto(registro.getConcepto());
                    registroNomina.setConceptoTipo(registro.getConceptoTipo());
                    registroNomina.setConceptoDescripcion(registro.getConceptoDescripcion());
                    registroNomina.setConceptoVirtual(registro.isConceptoVirtual());
                    registroNomina.setConceptoSatClave(registro.getConceptoSatClave());
                    registroNomina.setImporteExento(registro.getImporteExento());
                    registroNomina.setImporteGravado(registro.getImporteGravado());
                    detalles.add(registroNomina);
                }

                // Actualizar lista de cantidades
                cantidades.addAll(getNominaService().findCantidadesFiniquito(ids));
            }
        }

        // For PTU (periodo 70) the previous year's annual summary is added, as in
        // verDetalleCalculo.
        if (calculo.getPeriodo() == 70) {
            int anioAnterior = calculo.getAnio() - 1;
            cfdisAnterior = getNominaService().findResumenAnual(FilterFactory.toList(FilterFactory.eq("e.anio", anioAnterior)), Order.toList(Order.asc("empl.numero")), -1, -1);
        }

        // Employee ids come from the detail list after the finiquito merge, so employees added by
        // finiquitos are fetched too; duplicates are removed and the ids sorted.
        List empleadosIds = (List) detalles.stream()
                .map(RegistroNominaDto::getEmpleadoId)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
        List empleadosDb = getNominaService().findEmpleados(FilterBuilder.filterIn("e.id", empleadosIds), null, -1, -1);
        EmpresaDto empresa = getGlobalService().getEmpresa(getSession().getEmpresaId());
        // The company is fetched again here and passed with all lists to AnioConfig.generarExcel,
        // which returns the file.
        return AnioConfig.generarExcel(empresa, calculo, empleadosDb, cfdis, detalles, cantidades, cfdisAnterior);
    }

    /**
     * Stamps the receipts of all selected calculations in a single background task.
     */
    final void timbrarCalculos() {
        final List<CalculoNominaDto> calculos = (List<CalculoNominaDto>)getSelectedItems();
        List ids = (List) calculos.stream().map(d -> ((CalculoNominaDto) d).getId()).collect(Collectors.toList());
        // CFDIs of every selected calculation, ordered by calculation id and then by employee
        // number.
        List cfdis = getNominaService().findCfdisNomina(FilterBuilder.filterIn("e.calculo_id", ids), Order.toList(Order.asc("e.calculo_id"), Order.asc("empl.numero")), -1, -1);

        // pendientes counts CFDIs with ingresoId 0 and timbrar those with ingresoXmlId 0; only
        // timbrar decides whether to go on, so three CFDIs with ingresoXmlId 0 give timbrar 3 and
        // continue.
        long pendientes = cfdis.stream().filter(d -> ((CfdiNominaDto) d).getIngresoId() == 0).count();
        long timbrar = cfdis.stream().filter(d -> ((CfdiNominaDto) d).getIngresoXmlId() == 0).count();
        if (timbrar == 0) {
            throw new RuntimeException("No existen recibos pendientes de timbrar");
        }

        ConfirmStampDialog confirmDialog = new ConfirmStampDialog(getParentFrame());
        if (!confirmDialog.showDialog()) {
            return;
        }
        // The confirm dialog's check box becomes useCfdi40, which is passed to the task.
        boolean useCfdi40 = confirmDialog.isChecked();

        // Unlike the e-mail actions, this id is picked through AnioConfig.seleccionarId; -1 ends
        // the method before any lookup or thread.
        int anio = AnioConfig.seleccionarId(getNominaService(), getParentFrame());
        if (anio == -1) {
            return;
        }

        // bajas maps calculation id to a map from employee id to that employee's cancelled CFDIs
        // with the BajaMotivo.ImpuestoCodes motive for the same year, period and periodicity; it
        // is filled only when pendientes is above zero, otherwise the task gets an empty map.
        final Map bajas = new HashMap();
        if (pendientes > 0) {
            for (CalculoNominaDto calculo : calculos) {
                List cfdisBajas = getNominaService().findCfdisCancelados(Arrays.asList(new Filter[]{
                        FilterFactory.eq("e.anio", calculo.getAnio()),
                        FilterFactory.eq("e.periodo", calculo.getPeriodo()),
                        FilterFactory.eq("e.periodicidad", calculo.getPeriodicidad()),
                        FilterFactory.eq("e.motivo", BajaMotivo.ImpuestoCodes.getName())
                }), null, -1, -1);
                // groupingBy keeps every cancelled CFDI of an employee in a list, so repeated
                // employee ids do not fail here as toMap would.
                Map cfdisBajasHash = (Map) cfdisBajas.stream().collect(Collectors.groupingBy(t -> ((CfdiCanceladoNominaDto)t).getEmpleadoId()));
                bajas.put(calculo.getId(), cfdisBajasHash);
            }
        }

        // Each calculation gets a label: Agui- and the year for period 60, PTU- and the year for
        // 70, otherwise the first letter of the periodicity, the period through TwoDigitsFormat, a
        // dash and the year; labels are joined with a comma and a space.
        String calculosStr = (String) calculos.stream()
                .map((t) -> {
                    StringBuilder sb = new StringBuilder();
                    if (((CalculoNominaDto)t).getPeriodo() == 60) {
                        sb.append("Agui-").append(Integer.toString(((CalculoNominaDto)t).getAnio()));
                    } else if (((CalculoNominaDto)t).getPeriodo() == 70) {
                        sb.append("PTU-").append(Integer.toString(((CalculoNominaDto)t).getAnio()));
                    } else {
                        sb.append(((CalculoNominaDto)t).getPeriodicidad().charAt(0));
                        sb.append(FormatUtils.TwoDigitsFormat.format(((CalculoNominaDto)t).getPeriodo()));
                        sb.append("-").append(((CalculoNominaDto)t).getAnio());
                    }
                    return sb.toString();
                })
                .collect(Collectors.joining(", "));

        if (progressDialog == null) {
            progressDialog = new TextDialog(getParentFrame());
        }
        progressDialog.setTitle("Timbrado de Nómina");
        progressDialog.setHeaderTitle("Timbrando Cálculos de Nómina");
        progressDialog.setHeaderDescription("Cálculos: " + calculosStr);

        // The task gets the full CFDI list including ones already stamped, plus the bajas map, the
        // CFDI 4.0 flag, the chosen id and the selected calculations.
        Thread t = new Thread(new StampPayrollTask(this, progressDialog, cfdis, bajas, useCfdi40, anio, calculos));
        t.setName("TimbrarCalculoNominaThread");
        t.start();
        progressDialog.clear();
    }

    /**
     * Prints stamped CFDIs, those with ingresoXmlId above zero, picked by the user from the
     * selected calculations.
     */
    final void imprimirCfdis() {
        List calculosIds = ((List<CalculoNominaDto>)getSelectedItems()).stream()
                .map(CalculoNominaDto::getId).collect(Collectors.toList());
        List cfdis = (List) getNominaService().findCfdisNomina(FilterBuilder.filterIn("e.calculo_id", calculosIds), Order.toList(Order.asc("e.calculo_id"), Order.asc("empl.numero")), -1, -1)
                .stream().filter((d) -> ((CfdiNominaDto)d).getIngresoXmlId() > 0).collect(Collectors.toList());

        // Throws when none of the selected calculations has a stamped CFDI.
        if (cfdis.size() == 0) {
            throw new RuntimeException("El cálculo no tiene CFDI's timbrados");
        }

        AccountSelectorDialog2<CfdiNominaDto> dialog = new AccountSelectorDialog2<>(getParentFrame(), cfdis, CfdiNominaDto.class, new PojoColumn[]{
            new DefaultPojoColumn("calculoPeriodicidad", "Periodicidad", "Indica la periodicidad de cálculo del CFDI"),
            new DefaultPojoColumn("calculoPeriodo", "Periodo", "Número de periodo del CFDI"),
            new DefaultPojoColumn("empleadoNumero", "No Empleado", "Número de empleado"),
            new DefaultPojoColumn("personaNombre", "Empleado", "Nombre del empleado"),
            new DefaultPojoColumn("diasPagados", "Días", "Días pagados"),
            new DefaultPojoColumn("antiguedad", "Antigüedad", "Antiguedad en semanas"),
            new DefaultPojoColumn("importe", "Importe", "Monto total pagado al empleado", FormatUtils.MillionFormat),
            new DefaultPojoColumn("ingresoUuid", "UUID", "Folio Fiscal"),
        }, true);
        dialog.setTitle("Selector de CFDI");
        dialog.setHeaderTitle("Selector de CFDI");
        dialog.setHeaderDescription("Indique cuales CFDI's se imprimirán");
        dialog.initialize();
        dialog.setSize(700, 500);
        if (!dialog.showDialog()) {
            return;
        }

        // getSeleccionados gives the subset that is passed to the print task.
        List selectedCfdis = dialog.getSeleccionados();

        if (progressDialog == null) {
            progressDialog = new TextDialog(getParentFrame());
        }
        progressDialog.setTitle("Impresión de Nómina");
        progressDialog.setHeaderTitle("Impresión de Nómina");
        progressDialog.setHeaderDescription("Realizar la impresión de los CFDIs de Nómina");

        // The attribute set only presets the print dialog: A4, one copy, one-sided, stapled; it is
        // not passed to the task.
        PrintRequestAttributeSet printRequestSet = new HashPrintRequestAttributeSet();
        printRequestSet.add(MediaSizeName.ISO_A4);
        printRequestSet.add(new Copies(1));
        printRequestSet.add(Sides.ONE_SIDED);
        printRequestSet.add(Finishings.STAPLE);

        // ServiceUI.printDialog lists services that accept an autosensed input stream, preselects
        // the default service, and returns null when the user cancels, which ends the method.
        PrintService printService = ServiceUI.printDialog(null, 200, 200,
                PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
                PrintServiceLookup.lookupDefaultPrintService(),
                DocFlavor.INPUT_STREAM.AUTOSENSE, printRequestSet);
        if (printService == null) {
            return;
        }

        // The task receives the chosen CFDIs, the progress dialog and the selected print service.
        Thread t = new Thread(new PrintNominaTask(this, selectedCfdis, progressDialog, printService));
        t.setName("ImprimirCalculoNominaThread");
        t.start();
        progressDialog.clear();
    }

    /**
     * CFDIs are found and chosen exactly as in imprimirCfdis; the chosen ones then go to
     * EnviarCfdiNominaTask.
     */
    final void enviarCfdisCorreo() {
        List calculosIds = ((List<CalculoNominaDto>)getSelectedItems()).stream()
                .map(CalculoNominaDto::getId).collect(Collectors.toList());
        List cfdis = (List) getNominaService().findCfdisNomina(FilterBuilder.filterIn("e.calculo_id", calculosIds), Order.toList(Order.asc("e.calculo_id"), Order.asc("empl.numero")), -1, -1)
                .stream().filter((d) -> ((CfdiNominaDto)d).getIngresoXmlId() > 0).collect(Collectors.toList());

        if (cfdis.size() == 0) {
            throw new RuntimeException("El cálculo no tiene CFDI's timbrados");
        }

        AccountSelectorDialog2<CfdiNominaDto> dialog = new AccountSelectorDialog2<>(getParentFrame(), cfdis, CfdiNominaDto.class, new PojoColumn[]{
            new DefaultPojoColumn("calculoPeriodicidad", "Periodicidad", "Indica la periodicidad de cálculo del CFDI"),
            new DefaultPojoColumn("calculoPeriodo", "Periodo", "Número de periodo del CFDI"),
            new DefaultPojoColumn("empleadoNumero", "No Empleado", "Número de empleado"),
            new DefaultPojoColumn("personaNombre", "Empleado", "Nombre del empleado"),
            new DefaultPojoColumn("diasPagados", "Días", "Días pagados"),
            new DefaultPojoColumn("antiguedad", "Antigüedad", "Antiguedad en semanas"),
            new DefaultPojoColumn("importe", "Importe", "Monto total pagado al empleado", FormatUtils.MillionFormat),
            new DefaultPojoColumn("ingresoUuid", "UUID", "Folio Fiscal"),
        }, true);
        dialog.setTitle("Selector de CFDI");
        dialog.setHeaderTitle("Selector de CFDI");
        dialog.setHeaderDescription("Indique cuales CFDI's se enviarán por correo");
        dialog.initialize();
        dialog.setSize(700, 500);
        if (!dialog.showDialog()) {
            return;
        }

        List selectedCfdis = dialog.getSeleccionados();
        // The id is asked only after the CFDI selection, so cancelling either step sends nothing.
        int anio = CurrencyUtils.seleccionarId(getGlobalService(), getSession(), getParentFrame());
        if (anio == -1) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = new TextDialog(getParentFrame());
        }
        progressDialog.setTitle("Envío por Correo");
        progressDialog.setHeaderTitle("Enviar a Empleados los CFDIs de Nómina");
        progressDialog.setHeaderDescription("Realizar envio individual de los CFDI's a cada empleado");

        Thread t = new Thread(new EnviarCfdiNominaTask(this, selectedCfdis, progressDialog, anio));
        t.setName("EnviarCalculoNominaThread");
        t.start();
        progressDialog.clear();
    }

    /**
     * Sends the chosen stamped CFDIs of the selected calculations in one task to recipients edited
     * by the user.
     */
    final void enviarCfdisEmpresa() {
        final List<CalculoNominaDto> items = (List<CalculoNominaDto>)getSelectedItems();
        List calculosIds = items.stream().map(CalculoNominaDto::getId).collect(Collectors.toList());
        List cfdis = (List) getNominaService().findCfdisNomina(FilterBuilder.filterIn("e.calculo_id", calculosIds), Order.toList(Order.asc("e.calculo_id"), Order.asc("empl.numero")), -1, -1)
                .stream().filter((d) -> ((CfdiNominaDto)d).getIngresoXmlId() > 0).collect(Collectors.toList());

        if (cfdis.size() == 0) {
            throw new RuntimeException("El cálculo no tiene CFDI's timbrados");
        }

        AccountSelectorDialog2<CfdiNominaDto> dialog = new AccountSelectorDialog2<>(getParentFrame(), cfdis, CfdiNominaDto.class, new PojoColumn[]{
            new DefaultPojoColumn("calculoPeriodicidad", "Periodicidad", "Indica la periodicidad de cálculo del CFDI"),
            new DefaultPojoColumn("calculoPeriodo", "Periodo", "Número de periodo del CFDI"),
            new DefaultPojoColumn("empleadoNumero", "No Empleado", "Número de empleado"),
            new DefaultPojoColumn("personaNombre", "Empleado", "Nombre del empleado"),
            new DefaultPojoColumn("diasPagados", "Días", "Días pagados"),
            new DefaultPojoColumn("antiguedad", "Antigüedad", "Antiguedad en semanas"),
            new DefaultPojoColumn("importe", "Importe", "Monto total pagado al empleado", FormatUtils.MillionFormat),
            new DefaultPojoColumn("ingresoUuid", "UUID", "Folio Fiscal"),
        }, true);
        dialog.setTitle("Selector de CFDI");
        dialog.setHeaderTitle("Selector de CFDI");
        dialog.setHeaderDescription("Indique cuales CFDI's se enviarán por correo");
        dialog.initialize();
        dialog.setSize(700, 500);
        if (!dialog.showDialog()) {
            return;
        }

        List selectedCfdis = dialog.getSeleccionados();
        int anio = CurrencyUtils.seleccionarId(getGlobalService(), getSession(), getParentFrame());
        if (anio == -1) {
            return;
        }

        String empresaNombre = getNominaService().getConfigString("__003__");
        String destinatarios = getNominaService().getConfigString("__018__");
        // tagsMap is filled inside the map step as a side effect, so it holds one label per
        // calculation id only after the joining collector has consumed the stream; labels follow
        // the same rules as in timbrarCalculos.
        Map tagsMap = new HashMap<>();

        String calculosStr = (String) items.stream()
                .map((t) -> {
                    StringBuilder sb = new StringBuilder();
                    if (((CalculoNominaDto)t).getPeriodo() == 60) {
                        sb.append("Agui-").append(Integer.toString(((CalculoNominaDto)t).getAnio()));
                    } else if (((CalculoNominaDto)t).getPeriodo() == 70) {
                        sb.append("PTU-").append(Integer.toString(((CalculoNominaDto)t).getAnio()));
                    } else {
                        sb.append(((CalculoNominaDto)t).getPeriodicidad().charAt(0));
                        sb.append(FormatUtils.TwoDigitsFormat.format(((CalculoNominaDto)t).getPeriodo()));
                        sb.append("-").append(((CalculoNominaDto)t).getAnio());
                    }
                    tagsMap.put(((CalculoNominaDto)t).getId(), sb.toString());
                    return sb.toString();
                })
                .collect(Collectors.joining(", "));

        EmailDialog emailDialog = new EmailDialog(getParentFrame(), true, true);
        emailDialog.setTitle("Envío de CFDIs por Correo Electrónico");
        emailDialog.setHeaderTitle("Enviar CFDIs de Nómina");
        emailDialog.setHeaderDescription("Empresa: " + empresaNombre);
        emailDialog.initialize();
        emailDialog.setSize(900, 650);
        // The default subject appends the joined labels, so two selected calculations give both
        // labels separated by a comma.
        if (!emailDialog.showEditor(destinatarios, "CFDIs de Nómina - " + calculosStr, null)) {
            return;
        }
        String email = emailDialog.getDestino();
        String subject = emailDialog.getAsunto();
        String body = emailDialog.getCuerpo();

        if (progressDialog == null) {
            progressDialog = new TextDialog(getParentFrame());
        }
        progressDialog.setTitle("Envío por Correo");
        progressDialog.setHeaderTitle("Enviar a Empresa los CFDIs de Nómina");
        progressDialog.setHeaderDescription("Realizar envio empaquetado de CFDI's de nómina a la empresa");

        // The task receives the label map, the chosen id and the e-mail fields as edited by the
        // user.
        Thread t = new Thread(new SendPayrollEmailTask(this, selectedCfdis, progressDialog, tagsMap, anio, email, subject, body));
        t.setName("EnviarCalculoNominaThread");
        t.start();
        progressDialog.clear();
    }

    /**
     * Cancels the single selected calculation; the checks it requires depend on whether any of its
     * CFDIs is stamped.
     */
    final void cancelarCalculo() {
        final CalculoNominaDto calculo = (CalculoNominaDto)getSelected();
        List cfdis = getNominaService().findCfdis(calculo.getId());
        // A CFDI counts as stamped when its ingresoXmlId is above zero, the same test used by the
        // print and e-mail actions.
        long timbrados = cfdis.stream().filter(d -> ((CfdiNominaDto)d).getIngresoXmlId() > 0).count();

        String passwd = null;
        int anio = 0;
        // With stamped CFDIs the user needs the special cancel role, then must pass
        // CancelPermissionCheck, whose value becomes passwd, then picks an id; cancelling any step
        // ends the method.
        if (timbrados > 0) {
            PermissionDialog checkPermisos = new PermissionDialog(getParentFrame(), getGlobalService(), "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
            checkPermisos.setHeaderTitle("Permiso para Cancelar CFDIs Emitidos");
            if (!checkPermisos.showDialog()) {
                return;
            }

            CancelPermissionCheck dialog = new CancelPermissionCheck(getParentFrame(), getNominaService(), calculo);
            if (!dialog.showDialog()) {
                return;
            }
            passwd = dialog.getValor();
            anio = AnioConfig.seleccionarId(getNominaService(), getParentFrame());
            if (anio == -1) {
                return;
            }
        } else {
            // Without stamped CFDIs a plain OK/Cancel confirmation is enough, and passwd stays
            // null and anio stays 0.
            if (JOptionPane.showConfirmDialog(getParentFrame(), "¿Desea cancelar el cálculo seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
        }

        final String passwd2 = passwd;
        final int anio2 = anio;

        if (progressDialog == null) {
            progressDialog = new TextDialog(getParentFrame());
        }

        // The title depends on the period: 60 for aguinaldo, 70 for PTU, any other value for
        // regular payroll.
        if (calculo.getPeriodo() == 60) {
            progressDialog.setTitle("Cancelación de Aguinaldo");
        } else if (calculo.getPeriodo() == 70) {
            progressDialog.setTitle("Cancelación de PTU");
        } else {
            progressDialog.setTitle("Cancelación de Nómina");
        }
        progressDialog.setHeaderTitle("Cálculo: " + calculo.getPeriodicidad() + ", Año: " + calculo.getAnio() + ", Periodo: " + FormatUtils.TwoDigitsFormat.format(calculo.getPeriodo()));
        progressDialog.setHeaderDescription("Del " + FormatUtils.DayMonthFormat.format(calculo.getInicio()) + " al " + FormatUtils.DayMonthFormat.format(calculo.getTermino())
                    + ", con fecha de pago el día " + FormatUtils.DayMonthFormat.format(calculo.getPago()));

        // The task receives every CFDI of the calculation, stamped or not, with the chosen id, the
        // permission value and the calculation.
        Thread t = new Thread(new CancelarCalculoNominaTask(this, cfdis, progressDialog, anio2, passwd2, calculo));
        t.setName("CancelarTimbradoNominaThread");
        t.start();
        progressDialog.clear();
    }

    final void abrirReporteCalculos() {
        // A new dialog is built on each call with the session, the three services and the selected
        // calculation.
        PayrollCfdiDialog dialog = new PayrollCfdiDialog(getParentFrame(), getSession(), getGlobalService(), getNominaService(), getCatalogService(), (CalculoNominaDto) getSelected());
        dialog.open();
    }
}
