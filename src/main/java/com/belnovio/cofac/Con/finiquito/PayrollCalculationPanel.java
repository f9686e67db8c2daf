/*
 * Lists saved payroll calculations (CalculoNominaDto) one page at a time, filtered by the year,
 * type and periodicity combos, and offers toolbar actions to run new calculations, inspect them,
 * export them to Excel, stamp, print, email and cancel them. createButtonPanel builds the combos
 * and buttons, getFilters turns the combo selections into query filters, and countPojos/loadPojos
 * hand those filters to the payroll service. The calculation methods reuse option dialogs created
 * on first use, copy their values into locals, and pass a supplier to runCalculation, which runs
 * it on a worker thread while the shared report dialog is shown. The stamping, printing, emailing
 * and cancelling methods share operationDialog: each sets its texts, starts a named thread with a
 * task object and then calls resetAndShow. reloadData drops several cached dialogs and the cached
 * company so they are rebuilt with fresh data on next use.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.dialogs2.PermissionDialog;
import com.belnovio.cofac.Con.payroll.AguinaldoDialog;
import com.belnovio.cofac.Con.payroll.CalculoNominaDialog;
import com.belnovio.cofac.Con.payroll.CancelMotiveDialog;
import com.belnovio.cofac.Con.payroll.PayrollCfdiDialog;
import com.belnovio.cofac.Con.payroll.PtuOptionsDialog;
import com.belnovio.cofac.Con.payroll.PtuReportDialog;
import com.belnovio.cofac.Con.payroll.SavingsFundCalculationDialog;
import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.facade.reports.TaxCalculationReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.io.File;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.print.DocFlavor;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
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

/**
 * Panel principal para realizar y consultar cálculos de nómina.
 */
public class PayrollCalculationPanel extends PojoPagedPanel<CalculoNominaDto> {

    /**
     * Company of the current session, loaded on demand by getEmpresa and set back to null by
     * reloadData so the next access queries it again.
     */
    EmpresaDto empresa;

    /**
     * Its selected year is always added as an e.anio filter in getFilters, so the list never spans
     * several years at once.
     */
    JComboBox<Integer> yearCombo;

    /**
     * Index 0 ("Todas") means no type filter; any other item's text is sent unchanged as the
     * e.tipo value.
     */
    JComboBox<String> typeCombo;

    /**
     * Index 0 ("Todas") means no periodicity filter; any other item's text is sent unchanged as
     * the e.periodicidad value.
     */
    JComboBox<String> periodicityCombo;

    /**
     * Options dialog for regular payroll, created by the first calcularNomina call and reused
     * until reloadData discards it.
     */
    CalculoNominaDialog regularCalc;

    /**
     * Options dialog for aguinaldo, created by the first calcularAguinaldo call and discarded by
     * reloadData.
     */
    AguinaldoDialog aguinaldoCalc;

    /**
     * Options dialog for PTU, created by the first calcularPtu call and discarded by reloadData.
     */
    PtuOptionsDialog ptuCalc;

    /**
     * Same dialog class as cajaCalc, built with the label "Fondo"; reloadData does not clear it,
     * so it lives as long as the panel.
     */
    SavingsFundCalculationDialog fondoCalc;

    /**
     * Same dialog class as fondoCalc, built with the label "Caja"; reloadData does not clear it
     * either.
     */
    SavingsFundCalculationDialog cajaCalc;

    /**
     * Single non-modal result dialog shared by every calculation and by showCalculoDetails; each
     * caller overwrites its title, form texts and data before showing it.
     */
    PtuReportDialog reportDialog;

    /**
     * Progress dialog shared by the background operations; whichever method needs it first creates
     * it, and only the creation in sendExcelByEmail also makes it modal, builds its layout and
     * sizes it.
     */
    TextAreaDialog operationDialog;

    public PayrollCalculationPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Nóminas » Cálculos de Nómina";
    }

    @Override
    public String getDescription() {
        return "Calcular la nómina de los empleados por periodicidad";
    }

    @Override
    protected boolean hasDoubleClickAction() {
        return false;
    }

    @Override
    protected JPanel createButtonPanel(JPanel panel) {
        // A null argument means a fresh panel is built with zero insets; otherwise the controls
        // are appended to the panel handed in.
        if (panel == null) {
            panel = new JPanel(new MigLayout("insets 0"));
        }

        final var calendar = DateUtils.getCalendar();
        calendar.setTime(new Date());

        yearCombo = GuiUtils.createAutocompletionComboBox();
        // Years run downward from the year after PayrollReport.currentYear to 2014, so if
        // currentYear is Y the items are Y+1, Y, Y-1, ... 2014, with next year listed first.
        for (int y = PayrollReport.currentYear + 1; y >= 2014; y--) {
            yearCombo.addItem(y);
        }
        // Selects the current year rather than the first item, which is the following year.
        yearCombo.setSelectedItem(PayrollReport.currentYear);

        typeCombo = GuiUtils.createAutocompletionComboBox();
        // "Todas" has to stay at index 0 because getFilters tests getSelectedIndex() > 0 to decide
        // whether to filter; the remaining labels must match the stored tipo values, since they
        // are used as filter values.
        typeCombo.addItem("Todas");
        typeCombo.addItem("Regular");
        typeCombo.addItem("Aguinaldo");
        typeCombo.addItem("PTU");
        typeCombo.addItem("Fondo");
        typeCombo.addItem("Caja");

        periodicityCombo = GuiUtils.createAutocompletionComboBox();
        // Same index-0 rule as typeCombo: "Todas" turns the periodicity filter off, and the other
        // labels are compared with e.periodicidad as written.
        periodicityCombo.addItem("Todas");
        periodicityCombo.addItem("Semanal");
        periodicityCombo.addItem("Decenal");
        periodicityCombo.addItem("Catorcenal");
        periodicityCombo.addItem("Quincenal");
        periodicityCombo.addItem("Mensual");
        // Starts with no periodicity filter.
        periodicityCombo.setSelectedIndex(0);

        final var subpanel1 = new JPanel(new MigLayout("insets 0, wrap 1"));
        subpanel1.add(GuiUtils.createSimpleLabel("Mostrar año:"));
        subpanel1.add(yearCombo, "growx");

        final var subpanel2 = new JPanel(new MigLayout("insets 0, wrap 2"));
        subpanel2.add(GuiUtils.createSimpleLabel("Mostrar cálculos de:"));
        subpanel2.add(GuiUtils.createSimpleLabel("Periodicidad:"));
        subpanel2.add(typeCombo, "growx");
        subpanel2.add(periodicityCombo, "growx");

        // Buttons are grouped by the separators below: reset and the combos, then the five
        // calculation launchers, then consult/report/export, then stamp/print/send, then cancel,
        // then the CFDI viewer.
        final var resetButton = GuiUtils.createButton(new ResetAction(this));
        panel.add(GuiUtils.reporteForm(resetButton));
        panel.add(subpanel1);
        panel.add(subpanel2);

        // Every action receives this panel, which lets it reach the package-private methods
        // declared further down.
        final var calcularButton = GuiUtils.createButton(new CalcularNominaAction(this));
        panel.add(GuiUtils.reporteForm(calcularButton));

        final var aguinaldoButton = GuiUtils.createButton(new AguinaldoAction(this));
        panel.add(GuiUtils.reporteForm(aguinaldoButton));

        final var ptuButton = GuiUtils.createButton(new PtuAction(this));
        panel.add(GuiUtils.reporteForm(ptuButton));

        final var fondoButton = GuiUtils.createButton(new FondoAction(this));
        panel.add(GuiUtils.reporteForm(fondoButton));

        final var cajaButton = GuiUtils.createButton(new CajaAction(this));
        panel.add(GuiUtils.reporteForm(cajaButton));

        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 3, gapright 3");

        final var consultarButton = GuiUtils.createButton(new ConsultarCalculoAction(this));
        panel.add(GuiUtils.reporteForm(consultarButton));

        final var rayaButton = GuiUtils.createButton(new RayaAction(this));
        panel.add(GuiUtils.reporteForm(rayaButton));

        final var excelButton = GuiUtils.createButton(new ExportarMenuAction(this));
        panel.add(GuiUtils.reporteForm(excelButton));

        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 3, gapright 3");

        final var timbrarButton = GuiUtils.createButton(new TimbrarCalculoAction(this));
        panel.add(GuiUtils.reporteForm(timbrarButton));

        final var imprimirButton = GuiUtils.createButton(new ImprimirAction(this));
        panel.add(GuiUtils.reporteForm(imprimirButton));

        final var enviarButton = GuiUtils.createButton(new EnviarMenuAction(this));
        panel.add(GuiUtils.reporteForm(enviarButton));

        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 3, gapright 3");

        final var cancelarButton = GuiUtils.createButton(new CancelarCalculoAction(this));
        panel.add(GuiUtils.reporteForm(cancelarButton));

        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 3, gapright 3");

        final var mostrarButton = GuiUtils.createButton(new MostrarCfdisAction(this));
        panel.add(GuiUtils.reporteForm(mostrarButton));
        // An empty label taking 100% width pushes the filter toggle that follows to the right edge
        // of the toolbar.
        panel.add(new JLabel(), "width 100%");

        // The cast requires getContentComponent() to return a JSplitPane; any other component type
        // causes a ClassCastException while the toolbar is built.
        final var filterButton = new JToggleButton(new NavigatorFilterAction(this,
                (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()));
        panel.add(GuiUtils.reporteForm(filterButton));

        // Listeners are attached only after all items are added and the initial selections are
        // set, so filling the combos does not fire ResetListener2 during construction.
        final var rl = new ResetListener2(this);
        yearCombo.addActionListener(rl);
        typeCombo.addActionListener(rl);
        periodicityCombo.addActionListener(rl);

        return panel;
    }

    /**
     * Columns are added in a fixed order, and the sort indices at the end depend on that order, so
     * inserting or moving a column means the addSort calls must be updated.
     */
    @Override
    protected PojoTable createTable() {
        final var columns = new ArrayList<PojoColumn>();
        // The optional id column takes index 0 and shifts every later column one place to the
        // right.
        if (isShowIds()) {
            columns.add(new DefaultPojoColumn("id", "Id", "Identificador de sistema"));
        }
        columns.add(new DefaultPojoColumn("creacion", "Creación", "Fecha de creación de la incidencia",
                CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn("creador", "Creador", "Persona que realizó el cálculo de nómina"));
        columns.add(new DefaultPojoColumn("tipo", "Tipo", "Tipo de cálculo"));
        columns.add(new DefaultPojoColumn("anio", "Año", "Año del cálculo"));
        columns.add(new DefaultPojoColumn("periodo", "Periodo", "Periodo del cálculo"));
        columns.add(new DefaultPojoColumn("periodicidad", "Periodicidad", "Periodicidad del cálculo"));
        columns.add(new DefaultPojoColumn("inicio", "Inicio", "Fecha de inicio del periodo",
                CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn("termino", "Término", "Fecha de término del periodo",
                CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn("pago", "Pago", "Fecha de pago del periodo",
                CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn("total", "Total", "Monto total final a pagar por la nómina",
                CellRendererFactory.of(FormatUtils.MillionFormat)));
        columns.add(new DefaultPojoColumn("ajusteSubsidio", "Ajuste Sub",
                "Cálculo que realizó ajuste mensual de subsidio"));
        columns.add(new DefaultPojoColumn("ajusteIsr", "Ajuste ISR", "Cálculo que realizó ajuste mensual de ISR"));
        columns.add(new DefaultPojoColumn("empleados", "Empleados",
                "Número de empleados que participaron en la nómina"));
        columns.add(new ColumnBuilder("timbrado", "% Timbrado", "Porcentaje de la nómina que ha sido timbrado",
                CellRendererFactory.of(FormatUtils.MillionFormat)));

        // The column list is copied into an array because PojoTable takes its columns as an array.
        final var table  = new PojoTable(CalculoNominaDto.class, columns.stream().toArray(PojoColumn[]::new), false, true);
        // The indices follow the id shift. Without ids the columns are 0 creacion, 1 creador, 2
        // tipo, 3 anio, 4 periodo, 5 periodicidad, so the sorts are periodicidad, anio, periodo;
        // with ids they become 6, 4, 5 for the same three columns.
        table.getPojoModel().addSort(isShowIds() ? 6 : 5, PojoTableModel.SORT_DIR.ASC);
        table.getPojoModel().addSort(isShowIds() ? 4 : 3, PojoTableModel.SORT_DIR.ASC);
        table.getPojoModel().addSort(isShowIds() ? 5 : 4, PojoTableModel.SORT_DIR.ASC);
        return table;
    }

    /**
     * Adds free-entry Año and Periodo filters to the search panel, bound to the same e.anio and
     * e.periodo paths the query uses.
     */
    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        final var filters = new ArrayList<FilterPropertyWrapper>();
        filters.add(new FilterPropertyWrapper("Año", new IntegerFilterProperty("e.anio", this)));
        filters.add(new FilterPropertyWrapper("Periodo", new IntegerFilterProperty("e.periodo", this)));
        return filters;
    }

    /**
     * Adds the combo selections to the base filters. Example: year Y, type "Aguinaldo" and
     * periodicity "Todas" add e.anio = Y and e.tipo = "Aguinaldo", with no periodicity filter.
     */
    @Override
    protected List<Filter> getFilters() {
        // The base class may return null, in which case a new list is started so the combo filters
        // can still be added.
        var filters = super.getFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        // yearCombo is created only in createButtonPanel, so that method must run before any
        // reload reaches this line.
        filters.add(FilterFactory.eq("e.anio", yearCombo.getSelectedItem()));
        if (typeCombo.getSelectedIndex() > 0) {
            filters.add(FilterFactory.eq("e.tipo", typeCombo.getSelectedItem()));
        }
        if (periodicityCombo.getSelectedIndex() > 0) {
            filters.add(FilterFactory.eq("e.periodicidad", periodicityCombo.getSelectedItem()));
        }
        return filters;
    }

    /**
     * The combos are enabled only when the session can edit, which locks the filter selection for
     * read-only sessions.
     */
    @Override
    public void reloadData() {
        // The base reload runs first, so the page is loaded before the cached dialogs are dropped.
        super.reloadData();
        yearCombo.setEnabled(getSession().canEdit());
        typeCombo.setEnabled(getSession().canEdit());
        periodicityCombo.setEnabled(getSession().canEdit());
        // Clearing these makes the next use rebuild the report dialog and the regular, aguinaldo
        // and PTU dialogs with a freshly loaded company; fondoCalc, cajaCalc and operationDialog
        // are kept.
        reportDialog = null;
        empresa = null;
        regularCalc = null;
        aguinaldoCalc = null;
        ptuCalc = null;
    }

    /**
     * Row count for the pager, computed with the same filter list that loadPojos receives.
     */
    @Override
    protected int countPojos(List<Filter> filters) {
        return getNominaService().countCalculosNomina(filters);
    }

    @Override
    protected List<CalculoNominaDto> loadPojos(List<Filter> filters, List<Order> sorters, int page, int pageSize) {
        // The service takes pageSize before page, the reverse of this method's parameter order.
        return getNominaService().findCalculosNomina(filters, sorters, pageSize, page);
    }

    /**
     * Clears the results of the previous run from the shared dialog, then hands the supplier to
     * CalculoNominaTask on a new thread. The supplier is evaluated only inside that task, so the
     * service call does not run on the thread that opened the dialog.
     */
    private void runCalculation(final PtuReportDialog dialog, final Supplier<ResultadoCalculoNominaDto> calculoSupplier) {
        // The casts fix which setter signature receives the null; clearing all five fields keeps
        // data from an earlier calculation or detail view from showing during the new run.
        dialog.setCalculo((CalculoNominaDto) null);
        dialog.setCfdis((List) null);
        dialog.setRegistros(null);
        dialog.setMetadatos((List) null);
        dialog.setIdentificaciones((List) null);
        // The thread is started before showText, so the task can begin writing into the dialog
        // that is being opened.
        final var thread = new Thread(new CalculoNominaTask(this, dialog, calculoSupplier));
        thread.setName("CalculoNominaThread");
        thread.start();
        // Passing null text with true marks the dialog as waiting for a running calculation, in
        // contrast to the finished text and false used by showCalculoDetails.
        dialog.showText(null, true);
    }

    /**
     * Created once and reused. It is made non-modal, and the company is set before buildLayout so
     * the layout is built with it.
     */
    private PtuReportDialog getReportDialog() {
        if (reportDialog == null) {
            reportDialog = new PtuReportDialog(getWindow(), getNominaService());
            reportDialog.setEmpresa(getEmpresa());
            reportDialog.setModal(false);
            reportDialog.buildLayout();
        }
        return reportDialog;
    }

    /**
     * Caches the company for the session's empresa id until reloadData resets the field.
     */
    private EmpresaDto getEmpresa() {
        if (empresa == null) {
            empresa = getCompanyService().findEmpresa(getSession().getEmpresaId());
        }
        return empresa;
    }

    /**
     * Runs a regular payroll calculation with the options the user confirms in
     * CalculoNominaDialog.
     */
    final void calcularNomina() {
        // The default value from PayrollReport.resolveDefaultDayOffset is computed only when the
        // dialog is first built, not on later calls.
        if (regularCalc == null) {
            final var defaultName = PayrollReport.resolveDefaultDayOffset(getNominaService(), getCompanyService());
            regularCalc =
                    new CalculoNominaDialog(getWindow(), getCompanyService(), getNominaService(), getCalculoService(),
                            getEmpresa(), defaultName);
        }
        // A false result from reloadOptions ends the method without touching the report dialog.
        if (!regularCalc.reloadOptions()) {
            return;
        }

        // Every option is copied into a final local before the lambda, so the background
        // calculation uses the values confirmed here even if the reused dialog changes later.
        final var periodicidad = regularCalc.getPeriodicidad();
        final var anio = regularCalc.getAnio();
        final var periodo = regularCalc.getPeriodo();
        final var fechaPago = regularCalc.getFechaPago();
        final var ajusteSubsidio = regularCalc.isAjusteSubsidio();
        final var ajusteIsr = regularCalc.isAjusteIsr();
        final var identificaciones = regularCalc.getEmpleadoIds();
        getReportDialog().setTitle("Cálculo de Nómina");
        getReportDialog().setFormTitle("Cálculo: " + periodicidad + ", Año: " + anio + ", Periodo: "
                + FormatUtils.TwoDigitsFormat.format(periodo.getNamedPeriod().getId()));
        getReportDialog().setFormDescription("Del " + periodo.getStart().format(LocalDateUtils.DayMonthFormat) + " al "
                + periodo.getEnd().format(LocalDateUtils.DayMonthFormat) + ", con fecha de pago el día: "
                + fechaPago.format(LocalDateUtils.DayMonthFormat));

        // The period is sent by its NamedPeriod id, the same number shown two-digit formatted in
        // the form title.
        runCalculation(getReportDialog(),
                () -> getCalculoService().calculateNomina(anio, periodo.getNamedPeriod().getId(),
                        periodicidad, fechaPago, ajusteSubsidio, ajusteIsr, identificaciones, true));
    }

    /**
     * Runs an aguinaldo calculation for the employees and payment date chosen in AguinaldoDialog.
     */
    final void calcularAguinaldo() {
        if (aguinaldoCalc == null) {
            aguinaldoCalc = new AguinaldoDialog(getWindow(), getNominaService(), getCalculoService(), getEmpresa());
        }
        // reset() returning false aborts before the report dialog is changed.
        if (!aguinaldoCalc.reset()) {
            return;
        }

        final var periodo = aguinaldoCalc.getPeriodo();
        final var anio = aguinaldoCalc.getAnio();
        final var fechaPago = aguinaldoCalc.getFechaPago();
        final var identificaciones = aguinaldoCalc.getEmpleadoNumeros();
        final var descontarCreditos = aguinaldoCalc.isDescontarPrestamos();
        // January 1 and December 31 of the payment date's year are used only to build the
        // description text; the service gets anio and fechaPago, not these dates.
        final var inicio = LocalDate.of(fechaPago.getYear(), Month.JANUARY, 1);
        final var termino = LocalDate.of(fechaPago.getYear(), Month.DECEMBER, 31);
        getReportDialog().setTitle("Cálculo de Aguinaldo");
        getReportDialog().setFormTitle("Cálculo: " + periodo + ", Año: " + anio);
        getReportDialog().setFormDescription("Del " + inicio.format(LocalDateUtils.DayMonthFormat) + " al "
                + termino.format(LocalDateUtils.DayMonthFormat) + ", con fecha de pago el día: "
                + fechaPago.format(LocalDateUtils.DayMonthFormat));

        // Employees are passed by the numbers from getEmpleadoNumeros, together with the flag that
        // controls whether loans are discounted.
        runCalculation(getReportDialog(),
                () -> getCalculoService().calculateNominaPorEmpleados(anio, periodo, fechaPago,
                        identificaciones, descontarCreditos, true));
    }

    /**
     * Runs a PTU calculation using the factors and ISR mode from PtuOptionsDialog.
     */
    final void calcularPtu() {
        if (ptuCalc == null) {
            ptuCalc = new PtuOptionsDialog(getWindow(), getNominaService(), getCalculoService(), getEmpresa());
        }
        if (!ptuCalc.refreshAndCheck()) {
            return;
        }

        final var anio = ptuCalc.getAnio();
        // With no payment date chosen, today's date is used for both the description and the
        // calculation.
        final var fechaPago = ptuCalc.getFechaPago() != null ? ptuCalc.getFechaPago() : LocalDate.now();
        final var factorDias = ptuCalc.getFactorDias();
        final var factorSalarios = ptuCalc.getFactorSalarios();
        final var isrMode = ptuCalc.getIsrMode();
        getReportDialog().setTitle("Cálculo de PTU");
        // The title shows the year after the selected one: a selected anio of N is displayed as
        // "para el N+1", while N itself goes to the service.
        getReportDialog().setFormTitle("Cálculo de PTU para el " + (anio + 1));
        getReportDialog().setFormDescription(
                "Con fecha de pago el día: " + fechaPago.format(LocalDateUtils.DayMonthFormat));

        runCalculation(getReportDialog(),
                () -> getCalculoService().calculateNominaMonto(anio, fechaPago, factorDias, factorSalarios,
                        isrMode, true));
    }

    /**
     * Runs a savings-fund (Fondo) delivery calculation for the chosen delivery date and employees.
     */
    final void calcularFondo() {
        if (fondoCalc == null) {
            // Built with the label "Fondo"; cajaCalc uses the same class with "Caja".
            fondoCalc = new SavingsFundCalculationDialog(getWindow(), getNominaService(), getCalculoService(), getEmpresa(), "Fondo");
        }
        // runCalculation() on the options dialog returning false aborts before the report dialog
        // is touched.
        if (!fondoCalc.runCalculation()) {
            return;
        }

        // The delivery date and the three inclusion flags are copied into locals so the worker
        // thread uses the confirmed values.
        final var entrega = fondoCalc.getDeliveryDate();
        final var ptuIncluded = fondoCalc.isCompanyIncluded();
        final var cajaIncluded = fondoCalc.isSavingsFundIncluded();
        final var liquidacionIncluded = fondoCalc.isSavingsBoxIncluded();
        final var identificaciones = fondoCalc.getEmployeeNumbers();
        getReportDialog().setTitle("Cálculo de Fondo de Ahorro");
        getReportDialog().setFormTitle("Cálculo de Fondo de Ahorro");
        getReportDialog().setFormDescription(String.format("Para la fecha de entrega: %s", LocalDateUtils.SimpleDateFormat.format(entrega)));

        // The flags are passed by position in the order they were read: company, savings fund,
        // savings box.
        runCalculation(getReportDialog(),
                () -> getCalculoService().calculateNominaGeneral(entrega, identificaciones, ptuIncluded, cajaIncluded, liquidacionIncluded, true));
    }

    /**
     * Same flow as calcularFondo but driven by cajaCalc, with its own titles.
     */
    final void calcularCaja() {
        if (cajaCalc == null) {
            // Kept separate from fondoCalc so each keeps its own selections between uses.
            cajaCalc = new SavingsFundCalculationDialog(getWindow(), getNominaService(), getCalculoService(), getEmpresa(), "Caja");
        }
        if (!cajaCalc.runCalculation()) {
            return;
        }

        final var entrega = cajaCalc.getDeliveryDate();
        final var ptuIncluded = cajaCalc.isCompanyIncluded();
        final var cajaIncluded = cajaCalc.isSavingsFundIncluded();
        final var liquidacionIncluded = cajaCalc.isSavingsBoxIncluded();
        final var identificaciones = cajaCalc.getEmployeeNumbers();
        getReportDialog().setTitle("Cálculo de Caja de Ahorro");
        getReportDialog().setFormTitle("Cálculo de Caja de Ahorro");
        getReportDialog().setFormDescription(String.format("Para la fecha de entrega: %s", LocalDateUtils.SimpleDateFormat.format(entrega)));

        // Unlike calcularFondo, this path calls recalculateNominaGeneral.
        runCalculation(getReportDialog(), () -> getCalculoService().recalculateNominaGeneral(entrega,
                identificaciones, ptuIncluded, cajaIncluded, liquidacionIncluded, true));
    }

    /**
     * Fills the shared report dialog with a saved calculation and its finished report text.
     * Everything runs on the calling thread, unlike runCalculation.
     */
    final void showCalculoDetails() {
        // Uses the selected table row, so a row has to be selected before this runs.
        final var calculo = getSelectedDto();
        getReportDialog().setTitle("Cálculo de Nómina");
        getReportDialog().setFormTitle("Cálculo: " + calculo.getPeriodicidad() + ", Año: " + calculo.getAnio()
                + ", Periodo: " + FormatUtils.TwoDigitsFormat.format(calculo.getPeriodo()));
        getReportDialog().setFormDescription("Del " + calculo.getInicio().format(LocalDateUtils.DayMonthFormat) + " al "
                + calculo.getTermino().format(LocalDateUtils.DayMonthFormat)
                + ", con fecha de pago el día " + calculo.getPago().format(LocalDateUtils.DayMonthFormat));
        // Queries the company directly instead of using the getEmpresa cache, and later replaces
        // the company the report dialog was built with.
        final var empresa = getCompanyService().findEmpresa(getSession().getEmpresaId());
        // CFDIs, payroll records and calculation metadata are all looked up by this calculation's
        // id.
        final var cfdis = getNominaService().listCfdisNominaPorIndice(calculo.getId());
        final var registros = getNominaService().findRegistrosNominaPorClaves(calculo.getId(), null, null);
        final var previousCfdis = getNominaService().findMetadatosCalculoNomina(
                CollectionUtils.toList(new Integer[]{calculo.getId()}), null);
        // Stays an empty list for anything other than PTU, so the dialog always receives a list
        // and never null.
        List previousRegistros = Collections.emptyList();
        // Para PTU se consultan los detalles del año anterior
        if (calculo.getPeriodo() == 70) {
            // Period 70 is treated as PTU here and looks up identifications filtered on the
            // previous year, sorted by employee number.
            final var previousYear = calculo.getAnio() - 1;
            previousRegistros = getNominaService().findIdentificacionesPtu(
                    CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.anio", previousYear)}),
                    CollectionUtils.toList(new Order[]{Order.asc("empl.numero")}), -1, -1);
        }
        // All five data setters are called before showText, so the dialog has every list it may
        // need when it displays.
        getReportDialog().setEmpresa(empresa);
        getReportDialog().setCalculo(calculo);
        getReportDialog().setCfdis(cfdis);
        getReportDialog().setRegistros(registros);
        getReportDialog().setMetadatos(previousCfdis);
        getReportDialog().setIdentificaciones(previousRegistros);
        // The report text is built from the records and metadata with the flag set to false; the
        // second false tells showText the data is final, not a running calculation.
        getReportDialog().showText(PayrollReport.buildPayrollReportText(registros, previousCfdis, false), false);
    }

    /**
     * Opens the tax-calculation report for the selected calculation, optionally restricted to one
     * employer registration.
     */
    final void printByRegistroPatronal() {
        // The keys of the JSON object stored under this key are used as the employer registration
        // choices.
        final var parametros = getNominaService().jsonObjetoPorClave("__070__");
        final List<String> employerRegister = new ArrayList<>();
        for (final var rp : parametros.keySet()) {
            employerRegister.add(rp);
        }
        // Options are listed in alphabetical order of the keys.
        Collections.sort(employerRegister);
        String employerRegistration = null;
        if (employerRegister.size() > 0) {
            final List<NamedDescription> options = employerRegister.stream()
                    .map(it -> new NamedDescription(it, it, false))
                    .collect(Collectors.toList());
            options.add(0, new NamedDescription(null, "Todos (Incluyendo Asimilables)", false));
            final var selector = new ListSelectorDialog<NamedDescription>(getWindow(), options);
            selector.setTitle("Registro Patronal");
            selector.setFormTitle("Selector de Registro Patronal");
            selector.setFormDescription("Seleccione una opción");
            // Closing the selector without choosing ends the method before the report is
            // requested.
            if (!selector.showSelector()) {
                return;
            }
            employerRegistration = selector.getSelected().getName();
        }
        final var calculo = getSelectedDto();
        final Map map = new HashMap<String, Object>();
        map.put("calculoId", calculo.getId());
        // The report receives the calculation id and the registration; a null rp stands for all
        // registrations.
        map.put("rp", employerRegistration);
        // The report class and parameter map are handed to JasperReportService, which shows it in
        // an AWT view.
        getBean(JasperReportService.class).showAwt(TaxCalculationReport.class, map);
    }

    /**
     * Builds the workbook on the calling thread and then opens the resulting file.
     */
    void openReport(boolean showDismissals) {
        GuiUtils.openFile(buildExcelFile(showDismissals));
    }

    /**
     * Emails the Excel report of the selected calculation to an address the user enters, on a
     * background thread.
     */
    void sendExcelByEmail(final boolean showDismissals) {
        // A returned account id of -1 means no mail account was chosen, which ends the method.
        final var cuentaCorreoId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSession(), getWindow());
        if (cuentaCorreoId == -1) {
            return;
        }

        // Two stored values are read by key: the first labels the company in the dialog, the
        // second is the mail template given to ContactDialog.load.
        final String empresaEmail = getNominaService().nombrePorClave("__003__");
        final String plantillaCorreo = getNominaService().nombrePorClave("__018__");

        // The contact dialog gathers address, subject and body; if load returns false, the method
        // returns before any thread starts.
        final var contactDialog = new ContactDialog(getWindow(), true, true);
        contactDialog.setTitle("Envío de Cálculo en Excel");
        contactDialog.setFormTitle("Enviar Cálculo a la Empresa");
        contactDialog.setFormDescription("Empresa: " + empresaEmail);
        contactDialog.buildLayout();
        contactDialog.setSize(900, 650);
        // "Enviar Cálculo a la Empresa" is the default subject given to the contact dialog.
        if (!contactDialog.load(plantillaCorreo, "Enviar Cálculo a la Empresa", null)) {
            return;
        }
        final var email = contactDialog.getEmail();
        final var titulo = contactDialog.getSubject();
        final var mensaje = contactDialog.getContactData();

        // When this method creates the shared dialog it also makes it modal, builds its layout and
        // sets it to 800 by 500.
        if (operationDialog == null) {
            operationDialog = new TextAreaDialog(getWindow());
            operationDialog.setModal(true);
            operationDialog.buildLayout();
            operationDialog.setSize(800, 500);
        }
        operationDialog.setTitle("Envio de Correo");
        operationDialog.setFormTitle("Envio de Correo");
        operationDialog.setFormDescription("Envio de cálculo en excel a la empresa");
        final var finalOpDialog = operationDialog;

        // The sender gets this panel and the showDismissals flag instead of a finished file.
        final var thread = new Thread(new EmailFileSender(this, finalOpDialog, showDismissals,
                cuentaCorreoId, email, titulo, mensaje));
        thread.setName("EnviarCalculoExcelThread");
        thread.start();
        // resetAndShow runs after start, so the task may already be writing to the dialog when it
        // appears.
        finalOpDialog.resetAndShow();
    }

    /**
     * Builds the payroll workbook for the selected calculation. For regular periods it can merge
     * in settlements (finiquitos) of employees whose leave date falls inside the period.
     */
    File buildExcelFile(final boolean showDismissals) {
        final var calculo = getSelectedDto();
        // peek puts "<Sin Timbrar>" on CFDIs with no UUID, changing the returned DTOs so unstamped
        // receipts show that text in the workbook.
        final var cfdis = getNominaService().listCfdisNominaPorIndice(calculo.getId()).stream().peek(it -> {
            if (it.getIngresoUuid() == null) {
                it.setIngresoUuid("<Sin Timbrar>");
            }
        }).collect(Collectors.toList());

        // This list is appended to below, so the service has to return a modifiable list.
        final var registros = getNominaService().findRegistrosNominaPorClaves(calculo.getId(), null, null);
        // Also appended to below, with the settlement metadata.
        final var cfdis3 = getNominaService().findMetadatosCalculoNomina(
                CollectionUtils.toList(new Integer[]{calculo.getId()}), null);
        // Stays empty except for PTU (period 70), where it receives the previous year's
        // identifications.
        List registros2 = Collections.emptyList();
        // En nóminas regulares se agregan los finiquitos de empleados dados de baja dentro del periodo
        if (60 != calculo.getPeriodo() && 70 != calculo.getPeriodo() && showDismissals) {
            // Only settlements whose e.fechabaja lies between the calculation's start and end
            // dates are included.
            final var finiquitos = getNominaService().findCalculosFiniquito(CollectionUtils.toList(new Filter[]{
                    FilterFactory.bw("e.fechabaja", calculo.getInicio(), calculo.getTermino())}), null, -1, -1);
            // With no matching settlements the maps are not built and cfdis, registros and cfdis3
            // stay as loaded.
            if (finiquitos.size() > 0) {
                // Maps employee id to that employee's regular CFDI; Collectors.toMap throws
                // IllegalStateException if two CFDIs share an employee id.
                final Map<Integer, CfdiNominaDto> xx = cfdis.stream().collect(Collectors.toMap(it1 -> it1.getEmpleadoId(), it2 -> it2));
                // Maps settlement id to settlement, used below to find the settlement behind each
                // settlement record.
                final Map<Integer, CalculoFiniquitoDto> yy = finiquitos.stream().collect(Collectors.toMap(it1 -> it1.getId(), it2 -> it2));
                // Settlement ids are used to load both the settlement records and their metadata.
                final var finiquitoIds = finiquitos.stream().map(it -> it.getId()).collect(Collectors.toList());
                for (CalculoFiniquitoDto finiquito : finiquitos) {
                    // An employee with a settlement but no regular CFDI gets a CFDI row built from
                    // the settlement data.
                    if (!xx.containsKey(finiquito.getEmpleadoId())) {
                        final var cfdi = new CfdiNominaDto();
                        // The row takes the settlement's id, and calculoAnio is set to -1 to mark
                        // it as coming from a settlement.
                        cfdi.setId(finiquito.getId());
                        cfdi.setEmpleadoId(finiquito.getEmpleadoId());
                        cfdi.setEmpleadoNumero(finiquito.getEmpleadoNumero());
                        cfdi.setPersonaNombre(finiquito.getPersonaNombre());
                        cfdi.setEmpleadoDepartamento(finiquito.getEmpleadoDepartamento());
                        cfdi.setEmpleadoRegistroPatronal(finiquito.getEmpleadoRegistroPatronal());
                        cfdi.setIngresoSerie(finiquito.getIngresoSerie());
                        cfdi.setIngresoFolio(finiquito.getIngresoFolio());
                        cfdi.setIngresoUuid(finiquito.getIngresoUuid());
                        cfdi.setCalculoAnio(-1);
                        cfdis.add(cfdi);
                        // Registering the new row means a second settlement for the same employee
                        // goes to the merge branch instead of adding another row.
                        xx.put(finiquito.getEmpleadoId(), cfdi);
                    } else {
                        // An employee already in the payroll keeps one row, marked with
                        // calculoAnio -1.
                        final var cfdi = xx.get(finiquito.getEmpleadoId());
                        cfdi.setCalculoAnio(-1);
                        // A non-blank settlement UUID is appended after a comma. Example: "A" plus
                        // "B" gives "A, B"; an unstamped receipt already changed by the peek gives
                        // "<Sin Timbrar>, B".
                        if (StringUtils.trimToNull(finiquito.getIngresoUuid()) != null) {
                            cfdi.setIngresoUuid(cfdi.getIngresoUuid() + ", " + finiquito.getIngresoUuid());
                        }
                    }
                }
                // Each settlement record becomes a payroll record, so the workbook shows
                // settlement concepts next to the regular ones.
                for (final var r : getNominaService().findRegistrosFiniquito(finiquitoIds)) {
                    // r.getCalculoId() holds the settlement id, which is the key of yy; employee
                    // and person data come from that settlement.
                    final var finiquito = yy.get(r.getCalculoId());
                    final var nominaReg = new RegistroNominaDto();
                    nominaReg.setId(r.getId());
                    // The record is assigned to the payroll calculation's id, not the
                    // settlement's, so it is grouped with this calculation's records.
                    nominaReg.setCalculoId(calculo.getId());
                    nominaReg.setEmpleadoId(finiquito.getEmpleadoId());
                    nominaReg.setEmpleadoNumero(finiquito.getEmpleadoNumero());
                    nominaReg.setPersonaId(finiquito.getPersonaId());
                    nominaReg.setPersonaNombre(finiquito.getPersonaNombre());
                    nominaReg.setConcepto(r.getConcepto());
                    nominaReg.setConceptoTipo(r.getConceptoTipo());
                    nominaReg.setConceptoDescripcion(r.getConceptoDescripcion());
                    nominaReg.setConceptoVirtual(r.isConceptoVirtual());
                    nominaReg.setConceptoSatClave(r.getConceptoSatClave());
                    nominaReg.setImporteExento(r.getImporteExento());
                    nominaReg.setImporteGravado(r.getImporteGravado());
                    registros.add(nominaReg);
                }
                // Settlement metadata is added to the calculation metadata.
                cfdis3.addAll(getNominaService().findMetadatosCalculoNominaPorIds(finiquitoIds));
            }
        }
        // Para PTU se consultan los detalles del año anterior
        if (calculo.getPeriodo() == 70) {
            final var previousYear = calculo.getAnio() - 1;
            registros2 = getNominaService().findIdentificacionesPtu(
                    CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.anio", previousYear)}),
                    CollectionUtils.toList(new Order[]{Order.asc("empl.numero")}), -1, -1);
        }
        // Distinct, sorted employee ids from all records, settlement ones included, so employee
        // data is loaded once per employee.
        final var identificaciones = registros.stream().map(RegistroNominaDto::getEmpleadoId).distinct().sorted()
                .collect(Collectors.toList());
        // The employee query uses e.id matched against that id list.
        final var prevEmployeeRecords =
                getNominaService().findEmpleadosNomina(FilterBuilders.eq("e.id", identificaciones), null, -1, -1);
        // The company is queried again instead of taken from the getEmpresa cache.
        return PayrollReport.buildPayrollWorkbook(getCompanyService().findEmpresa(getSession().getEmpresaId()), calculo,
                prevEmployeeRecords, cfdis, registros, cfdis3, registros2);
    }

    /**
     * Stamps the CFDI receipts of every selected calculation on a background thread, after
     * gathering the cancelled receipts that may need to be related.
     */
    final void timbrarCalculo() {
        final var calculos = getSelectedDtos();
        final var ids = calculos.stream().map(it1 -> it1.getId()).collect(Collectors.toList());
        // Rows are sorted by calculation and then employee number, and all of them, stamped or
        // not, go to the task.
        final var registros = getNominaService().findCfdisNomina(FilterBuilders.eq("e.calculo_id", ids),
                CollectionUtils.toList(new Order[]{Order.asc("e.calculo_id"), Order.asc("empl.numero")}), -1, -1);
        // Rows with ingresoId 0 count as not yet stamped.
        final var pendientesTimbrar = registros.stream().filter(it2 -> it2.getIngresoId() == 0).count();
        // Rows with ingresoXmlId 0 count as having no XML yet.
        final var pendientesGenerarXml = registros.stream().filter(it3 -> it3.getIngresoXmlId() == 0).count();
        // Raises an exception when no row lacks its XML; an empty selection also gives a count of
        // 0 and ends here.
        if (pendientesGenerarXml == 0) {
            throw new RuntimeException("No existen recibos pendientes de timbrar");
        }
        // Keyed by calculation id; each value maps employee id to that employee's cancelled CFDIs.
        final Map tfds = new HashMap<Integer, Map<Integer, List<CfdiCanceladoNominaDto>>>();
        // Cancelled CFDIs are looked up only when at least one row is still unstamped; otherwise
        // the map stays empty.
        if (pendientesTimbrar > 0) {
            for (final var calculo : calculos) {
                // Matches cancellations with the same year, period and periodicity as the
                // calculation and the motive ISSUED_WITH_ERRORS_RELATED, grouped by employee.
                final var canceled = getNominaService().findCfdisCancelados(
                                CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.anio", calculo.getAnio()),
                                        FilterFactory.eq("e.periodo", calculo.getPeriodo()),
                                        FilterFactory.eq("e.periodicidad", calculo.getPeriodicidad()),
                                        FilterFactory.eq("e.motivo", CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED.getName())}),
                                null, -1, -1).stream()
                        .collect(Collectors.groupingBy(cf -> cf.getEmpleadoId()));
                tfds.put(calculo.getId(), canceled);
            }
        }
        // Short label per calculation: period 60 gives "Agui-" plus the year, 70 gives "PTU-" plus
        // the year, anything else gives the periodicity's first letter, the formatted period, a
        // dash and the year. For example, "Semanal" period 12 gives "S12-" plus the year; labels
        // are joined with ", ".
        final var nombres = calculos.stream().map(c -> {
            String calculoDescripcion;
            if (c.getPeriodo() == 60) {
                calculoDescripcion = "Agui-" + Integer.toString(c.getAnio());
            } else if (c.getPeriodo() == 70) {
                calculoDescripcion = "PTU-" + Integer.toString(c.getAnio());
            } else {
                calculoDescripcion = c.getPeriodicidad().charAt(0) + FormatUtils.TwoDigitsFormat.format(c.getPeriodo()) + "-" + c.getAnio();
            }
            return calculoDescripcion;
        }).collect(Collectors.joining(", "));

        // If created here, the shared dialog gets no layout, modality or size settings in this
        // method.
        if (operationDialog == null) {
            operationDialog = new TextAreaDialog(getWindow());
        }
        operationDialog.setTitle("Timbrado de Nómina");
        operationDialog.setFormTitle("Timbrando Cálculos de Nómina");
        operationDialog.setFormDescription("Cálculos: " + nombres);

        final var finalOpDialog = operationDialog;

        // The task gets the rows, the cancelled-CFDI map and the calculations; resetAndShow
        // follows the start, as in the other background operations.
        final var thread = new Thread(new TimbradoTask(this, finalOpDialog, registros, tfds, calculos));
        thread.setName("TimbrarCalculoNominaThread");
        thread.start();
        finalOpDialog.resetAndShow();
    }

    /**
     * Prints the chosen stamped receipts of the selected calculations on a printer the user picks.
     */
    final void imprimirCfdis() {
        final var calculeIdentitities = getSelectedDtos().stream().map(it -> it.getId()).collect(Collectors.toList());
        // Only rows with ingresoXmlId > 0 are offered, so receipts without XML are never printed.
        final var pojos = getNominaService().findCfdisNomina(FilterBuilders.eq("e.calculo_id", calculeIdentitities),
                CollectionUtils.toList(new Order[]{Order.asc("e.calculo_id"), Order.asc("empl.numero")}), -1, -1).stream()
                .filter(it1 -> it1.getIngresoXmlId() > 0).collect(Collectors.toList());
        // With no such rows the method raises an exception before any dialog opens.
        if (pojos.size() == 0) {
            throw new RuntimeException("El cálculo no tiene CFDI's timbrados");
        }

        // The user chooses from a filterable table of those rows; the same column set is used by
        // both send methods.
        final var selector = new FilterableTableDialog<CfdiNominaDto>(getWindow(), pojos, CfdiNominaDto.class,
                new PojoColumn[]{new DefaultPojoColumn("calculoPeriodicidad", "Periodicidad",
                        "Indica la periodicidad de cálculo del CFDI"), new DefaultPojoColumn("calculoPeriodo",
                        "Periodo", "Número de periodo del CFDI"),
                        new DefaultPojoColumn("empleadoNumero", "No Empleado", "Número de empleado"),
                        new DefaultPojoColumn("personaNombre", "Empleado", "Nombre del empleado"),
                        new DefaultPojoColumn("diasPagados", "Días", "Días pagados"),
                        new DefaultPojoColumn("antiguedad", "Antigüedad", "Antiguedad en semanas"),
                        new DefaultPojoColumn("importe", "Importe", "Monto total pagado al empleado",
                                CellRendererFactory.of(FormatUtils.MillionFormat)),
                        new DefaultPojoColumn("ingresoUuid", "UUID", "Folio Fiscal")},
                true);
        selector.setTitle("Selector de CFDI");
        selector.setFormTitle("Selector de CFDI");
        selector.setFormDescription("Indique cuales CFDI's se imprimirán");
        selector.buildLayout();
        selector.setSize(700, 500);
        // Closing the selector without confirming ends the method.
        if (!selector.showWithoutData()) {
            return;
        }

        final var selectedCfdis = selector.getSelectedPojos();

        if (operationDialog == null) {
            operationDialog = new TextAreaDialog(getWindow());
        }
        operationDialog.setTitle("Impresión de Nómina");
        operationDialog.setFormTitle("Impresión de Nómina");
        operationDialog.setFormDescription("Realizar la impresión de los CFDIs de Nómina");

        final var finalOpDialog = operationDialog;

        // Defaults shown in the print dialog: A4, one copy, single-sided, stapled.
        final var attributes = new HashPrintRequestAttributeSet();
        attributes.add(MediaSizeName.ISO_A4);
        attributes.add(new Copies(1));
        attributes.add(Sides.ONE_SIDED);
        attributes.add(Finishings.STAPLE);
        final var flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
        // Lists the print services that accept AUTOSENSE input streams and preselects the system
        // default.
        final var services = PrintServiceLookup.lookupPrintServices(flavor, null);
        final var service = PrintServiceLookup.lookupDefaultPrintService();
        // ServiceUI.printDialog throws IllegalArgumentException when the service list is empty or
        // the default service is not in it, and throws HeadlessException in a headless
        // environment.
        final var chosenService =
                ServiceUI.printDialog(null, 200, 200, services, service, flavor, attributes);
        // A null result means the print dialog was cancelled; the progress dialog texts are
        // already set but no thread is started.
        if (chosenService == null) {
            return;
        }

        // The task gets the selected CFDIs and the chosen service.
        final var thread = new Thread(new ImprimirCfdiTask(this, selectedCfdis, finalOpDialog, chosenService));
        thread.setName("ImprimirCalculoNominaThread");
        thread.start();
        finalOpDialog.resetAndShow();
    }

    /**
     * Emails each selected stamped receipt to its employee from a chosen mail account, on a
     * background thread.
     */
    final void enviarCfdisPorCorreo() {
        final var calculos = getSelectedDtos();
        final var calculoIds = calculos.stream().map(it -> it.getId()).collect(Collectors.toList());
        // As in imprimirCfdis, only rows with an XML id are offered, and an empty result raises an
        // exception.
        final var registros = getNominaService().findCfdisNomina(FilterBuilders.eq("e.calculo_id", calculoIds),
                CollectionUtils.toList(new Order[]{Order.asc("e.calculo_id"), Order.asc("empl.numero")}), -1, -1).stream()
                .filter(it1 -> it1.getIngresoXmlId() > 0).collect(Collectors.toList());
        if (registros.size() == 0) {
            throw new RuntimeException("El cálculo no tiene CFDI's timbrados");
        }

        final var selector = new FilterableTableDialog<CfdiNominaDto>(getWindow(), registros, CfdiNominaDto.class,
                new PojoColumn[]{new DefaultPojoColumn("calculoPeriodicidad", "Periodicidad",
                        "Indica la periodicidad de cálculo del CFDI"), new DefaultPojoColumn("calculoPeriodo",
                        "Periodo", "Número de periodo del CFDI"),
                        new DefaultPojoColumn("empleadoNumero", "No Empleado", "Número de empleado"),
                        new DefaultPojoColumn("personaNombre", "Empleado", "Nombre del empleado"),
                        new DefaultPojoColumn("diasPagados", "Días", "Días pagados"),
                        new DefaultPojoColumn("antiguedad", "Antigüedad", "Antiguedad en semanas"),
                        new DefaultPojoColumn("importe", "Importe", "Monto total pagado al empleado",
                                CellRendererFactory.of(FormatUtils.MillionFormat)),
                        new DefaultPojoColumn("ingresoUuid", "UUID", "Folio Fiscal")},
                true);
        selector.setTitle("Selector de CFDI");
        selector.setFormTitle("Selector de CFDI");
        selector.setFormDescription("Indique cuales CFDI's se enviarán por correo");
        selector.buildLayout();
        selector.setSize(700, 500);
        if (!selector.showWithoutData()) {
            return;
        }
        final var selectedRegistros = selector.getSelectedPojos();

        // The account is chosen after the receipts, and -1 ends the method.
        final var cuentaCorreoId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSession(), getWindow());
        if (cuentaCorreoId == -1) {
            return;
        }

        if (operationDialog == null) {
            operationDialog = new TextAreaDialog(getWindow());
        }
        operationDialog.setTitle("Envío por Correo");
        operationDialog.setFormTitle("Enviar a Empleados los CFDIs de Nómina");
        operationDialog.setFormDescription("Realizar envio individual de los CFDI's a cada empleado");

        final var finalOpDialog = operationDialog;

        // CfdiSendTask gets the selected rows and the account id, with no address or subject,
        // since each receipt goes to its own employee.
        final var thread = new Thread(new CfdiSendTask(this, selectedRegistros, finalOpDialog, cuentaCorreoId));
        thread.setName("EnviarCalculoNominaThread");
        thread.start();
        finalOpDialog.resetAndShow();
    }

    /**
     * Sends the selected stamped receipts as one package to a company address the user enters.
     */
    final void enviarCfdisEmpaquetados() {
        final var calculos = getSelectedDtos();
        final var ids = calculos.stream().map(it -> it.getId()).collect(Collectors.toList());
        final var registros = getNominaService().findCfdisNomina(FilterBuilders.eq("e.calculo_id", ids),
                CollectionUtils.toList(new Order[]{Order.asc("e.calculo_id"), Order.asc("empl.numero")}), -1, -1).stream()
                .filter(it1 -> it1.getIngresoXmlId() > 0).collect(Collectors.toList());
        if (registros.size() == 0) {
            throw new RuntimeException("El cálculo no tiene CFDI's timbrados");
        }

        final var selector = new FilterableTableDialog<CfdiNominaDto>(getWindow(), registros, CfdiNominaDto.class,
                new PojoColumn[]{new DefaultPojoColumn("calculoPeriodicidad", "Periodicidad",
                        "Indica la periodicidad de cálculo del CFDI"), new DefaultPojoColumn("calculoPeriodo",
                        "Periodo", "Número de periodo del CFDI"),
                        new DefaultPojoColumn("empleadoNumero", "No Empleado", "Número de empleado"),
                        new DefaultPojoColumn("personaNombre", "Empleado", "Nombre del empleado"),
                        new DefaultPojoColumn("diasPagados", "Días", "Días pagados"),
                        new DefaultPojoColumn("antiguedad", "Antigüedad", "Antiguedad en semanas"),
                        new DefaultPojoColumn("importe", "Importe", "Monto total pagado al empleado",
                                CellRendererFactory.of(FormatUtils.MillionFormat)),
                        new DefaultPojoColumn("ingresoUuid", "UUID", "Folio Fiscal")},
                true);
        selector.setTitle("Selector de CFDI");
        selector.setFormTitle("Selector de CFDI");
        selector.setFormDescription("Indique cuales CFDI's se enviarán por correo");
        selector.buildLayout();
        selector.setSize(700, 500);
        if (!selector.showWithoutData()) {
            return;
        }
        final var selectedRegistros = selector.getSelectedPojos();

        final var cuentaCorreoId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSession(), getWindow());
        if (cuentaCorreoId == -1) {
            return;
        }

        final String empresaEmail = getNominaService().nombrePorClave("__003__");
        final String plantillaCorreo = getNominaService().nombrePorClave("__018__");

        // Filled while the subject labels are built, mapping each calculation id to its label for
        // the task.
        final var periodoNombres = new HashMap<Integer, String>();
        // Uses the same labeling rules as timbrarCalculo; the map.put side effect runs on a
        // sequential stream, so each calculation is recorded once.
        final var titulo = calculos.stream().map(c -> {
            String calculoDescripcion;
            if (c.getPeriodo() == 60) {
                calculoDescripcion = "Agui-" + Integer.toString(c.getAnio());
            } else if (c.getPeriodo() == 70) {
                calculoDescripcion = "PTU-" + Integer.toString(c.getAnio());
            } else {
                calculoDescripcion = c.getPeriodicidad().charAt(0) + FormatUtils.TwoDigitsFormat.format(c.getPeriodo()) + "-" + c.getAnio();
            }
            periodoNombres.put(c.getId(), calculoDescripcion);
            return calculoDescripcion;
        }).collect(Collectors.joining(", "));

        final var contactDialog = new ContactDialog(getWindow(), true, true);
        contactDialog.setTitle("Envío de CFDIs por Correo Electrónico");
        contactDialog.setFormTitle("Enviar CFDIs de Nómina");
        contactDialog.setFormDescription("Empresa: " + empresaEmail);
        contactDialog.buildLayout();
        contactDialog.setSize(900, 650);
        // The default subject is "CFDIs de Nómina - " followed by the joined labels, and can be
        // edited in the dialog.
        if (!contactDialog.load(plantillaCorreo, "CFDIs de Nómina - " + titulo, null)) {
            return;
        }
        final var email = contactDialog.getEmail();
        final var asunto = contactDialog.getSubject();
        final var mensaje = contactDialog.getContactData();

        if (operationDialog == null) {
            operationDialog = new TextAreaDialog(getWindow());
        }
        operationDialog.setTitle("Envío por Correo");
        operationDialog.setFormTitle("Enviar a Empresa los CFDIs de Nómina");
        operationDialog.setFormDescription("Realizar envio empaquetado de CFDI's de nómina a la empresa");

        final var finalOpDialog = operationDialog;

        // The task gets the chosen rows, the label map, the account and the message the user
        // typed.
        final var thread = new Thread(new EnvioCfdiTask(this, selectedRegistros, finalOpDialog,
                periodoNombres, cuentaCorreoId, email, asunto, mensaje));
        thread.setName("EnviarCalculoNominaThread");
        thread.start();
        finalOpDialog.resetAndShow();
    }

    /**
     * Cancels the selected calculation on a background thread. Cancelling already issued CFDIs
     * needs an extra permission and a cancellation motive.
     */
    final void cancelarCalculo() {

        // Uses the single selected row, even if more than one row is selected.
        final var calculo = getSelectedDto();
        final var registros = getNominaService().listCfdisNominaPorIndice(calculo.getId());
        // Receipts with an XML id count as issued, and that count decides which confirmation path
        // is taken.
        final var issuedInvoiceCount = registros.stream().filter(it1 -> it1.getIngresoXmlId() > 0).count();
        String motivoCancelacion = null;
        // With issued receipts the user needs the named role and must pick a motive; without them
        // a plain OK/Cancel confirmation is enough and the motive stays null.
        if (issuedInvoiceCount > 0) {
            // Failing the role check returns before anything is cancelled.
            var permisoDialog = new PermissionDialog(getWindow(), getCompanyService(), "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
            permisoDialog.setFormTitle("Permiso para Cancelar CFDIs Emitidos");
            if (!permisoDialog.checkLicense()) {
                return;
            }
            // The motive dialog is built for this calculation; if it is not confirmed, the method
            // returns.
            final var motivoDialog = new CancelMotiveDialog(getWindow(), getNominaService(), calculo);
            if (!motivoDialog.isConfirmed()) {
                return;
            }
            motivoCancelacion = motivoDialog.getSelectedMotive();
        } else {
            // Any answer other than OK, including closing the dialog, stops the cancellation.
            final var response = JOptionPane.showConfirmDialog(getWindow(),
                    "¿Desea cancelar el cálculo seleccionado?",
                    "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (response != JOptionPane.OK_OPTION) {
                return;
            }
        }

        // The motive is copied into a final local so it can be passed to the task; it is null when
        // no receipt was issued.
        final var motiveId = motivoCancelacion;

        if (operationDialog == null) {
            operationDialog = new TextAreaDialog(getWindow());
        }
        // Titles depend on the period code: 60 aguinaldo, 70 PTU, 100 savings fund delivery, 110
        // savings box delivery, any other value regular payroll.
        if (calculo.getPeriodo() == 60) {
            operationDialog.setTitle("Cancelación de Aguinaldo");
        } else if (calculo.getPeriodo() == 70) {
            operationDialog.setTitle("Cancelación de PTU");
        } else if (calculo.getPeriodo() == 100) {
            operationDialog.setTitle("Cancelación de Entrega de Fondo de Ahorro");
        } else if (calculo.getPeriodo() == 110) {
            operationDialog.setTitle("Cancelación de Entrega de Caja de Ahorro");
        } else {
            operationDialog.setTitle("Cancelación de Nómina");
        }
        operationDialog.setFormTitle("Cálculo: " + calculo.getPeriodicidad() + ", Año: " + calculo.getAnio() +
                ", Periodo: " + FormatUtils.TwoDigitsFormat.format(calculo.getPeriodo()));
        operationDialog.setFormDescription("Del " + calculo.getInicio().format(LocalDateUtils.DayMonthFormat) + " al " +
                calculo.getTermino().format(LocalDateUtils.DayMonthFormat) + ", con fecha de pago el día: " +
                calculo.getPago().format(LocalDateUtils.DayMonthFormat));

        final var finalOpDialog = operationDialog;

        // The task gets every receipt of the calculation, issued or not, together with the motive
        // and the calculation.
        final var thread = new Thread(new CancelCalculoNominaTask(this, registros, finalOpDialog, motiveId, calculo));
        thread.setName("CancelarTimbradoNominaThread");
        thread.start();

        // As in the other operations, the progress dialog is shown after the worker starts.
        finalOpDialog.resetAndShow();
    }

    /**
     * Opens a dialog with the CFDIs of the selected calculation, built from the session and the
     * three services.
     */
    final void showPayrollDetails() {
        var dialog = new PayrollCfdiDialog(getWindow(), getSession(), getCompanyService(), getNominaService(), getCalculoService(), getSelectedDto());
        dialog.showDialog();
    }

}
