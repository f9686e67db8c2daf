/*
 * Swing report panel that lists the annual payroll calculation rows for one selected year in a
 * paged, sortable table with a toggleable detail split pane. The year combo feeds buildFilters,
 * and buildFilters together with the user's text filters drives countRecords and loadRecords
 * through the data service. The year-wide operations confirm with the user, call the CRUD facade
 * with the year and then reset the panel. The per-row operations call the facade for each selected
 * row, re-fetch that row by id and replace it in the table model, so only the affected rows are
 * refreshed.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.components.filter.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.nomina.isr.ajuste.AnnualDetailPanel;
import com.belnovio.cofac.nomina.isr.ajuste.IsrDistributionDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AnnualPayrollPanel extends BaseReportPanel<CalculoAnualNominaDto> {
    /**
     * Holds NamedObject items whose id is the year. It is created in createToolbar and read by
     * buildFilters, startCalculation, startCalculationAtRate and cancelCalculation, so the toolbar
     * must be built before any of them run.
     */
    JComboBox yearCombo;

    public AnnualPayrollPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Nóminas » Cálculo Anual";
    }

    @Override
    public String getDescription() {
        return "Realizar el cálculo anual y su posterior ajuste en caso de ser necesarios";
    }

    @Override
    protected JPanel createToolbar(JPanel jPanel) {
        yearCombo = GuiUtils.createComboBox();
        CofacUtils.fillYearCombo(yearCombo, 2014, false);
        // Selecting the first entry makes sure getSelectedItem is non-null before the first query,
        // because buildFilters casts and dereferences it without a check.
        yearCombo.setSelectedIndex(0);

        final JPanel mainPane = new JPanel(new MigLayout("insets 0"));
        mainPane.add(GuiUtils.createBoldLabel("Año"), "wrap");
        mainPane.add(yearCombo);

        final JPanel container = new JPanel(new MigLayout("insets 0"));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));

        container.add(new JSeparator(JSeparator.VERTICAL), "growy");
        container.add(mainPane);
        container.add(new JSeparator(JSeparator.VERTICAL), "growy");

        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new CalculateYearAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new CalculateProportionalAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelYearAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new EmployeeCalculationAction(this))));

        container.add(new JSeparator(JSeparator.VERTICAL), "growy");
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new IsrDueAdjustmentAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new IsrFavorAdjustmentAction(this))));
        container.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelAdjustmentAction(this))));

        // The empty label takes all the spare width and pushes the split-pane toggle to the far
        // right of the toolbar.
        container.add(new JLabel(), "width 100%");
        // The split, table and detail components must already exist when the toolbar is built, and
        // getSplitComponent must return a JSplitPane or the cast fails.
        container.add(GuiUtils.reporteForm(new JToggleButton(
                new SplitPaneToggleAction(this, (JSplitPane) getSplitComponent(), getTableComponent(),
                        getDetailComponent()))));

        // The listener is added after setSelectedIndex(0), so the initial selection does not fire
        // it and only later year changes do.
        ResetOnSelectListener listener = new ResetOnSelectListener(this);
        yearCombo.addItemListener(listener);
        return container;
    }

    @Override
    protected PojoTable createTable() {
        // Only the first three columns carry keys, and these are the same query paths
        // (empl.numero, p.nombre) that the text filters use.
        PojoTable table = new PojoTable(CalculoAnualNominaDto.class, new PojoColumn[] {
                new KeyedPojoColumn("numero", "No", "Número de empleado").setKeys("empl.numero"),
                new KeyedPojoColumn("empleado", "Empleado", "Nombre del empleado").setKeys("p.nombre"),
                new KeyedPojoColumn("periodicidad", "Tipo", "Periodicidad de pago")
                        .setKeys("empl.periodicidad"),
                new DefaultPojoColumn("contratos", "Contratos", "Número de contratos en el año"),
                new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de ingreso", FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("fechaBaja", "Baja", "Fecha de baja", FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("calcular", "Calcular", "Indica que al empleado se le realizará cálculo anual"),
                new DefaultPojoColumn("motivo", "Motivo", "Motivo por el que no se realiza el cálculo anual"),
                new DefaultPojoColumn("totalPercepciones", "Percepciones", "Total de percepciones", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("percepcionesExentas", "Exentas", "Percepciones Exentas", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("deducciones", "Deducciones", "Deducciones que reducen la base de ISR", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("impuestoLocal", "Impto Local", "Impuesto local a deducir", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("baseGravable", "Base", "Base Gravable", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("isrAnual", "ISR Anual", "ISR Anual determinado (Art. 152)", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("subsidioCorrespondido", "Sub Correspondido", "Subsidio correspondido durante todo el año", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("subsidioEntregado", "Sub Entregado", "Subsidio efectivamente entregado al trabajador (solo como informativo)", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("isrNeto", "ISR Neto", "Total de ISR provisional retenido", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("isrRetenido", "ISR Ret", "Total de ISR retenido por pagos provisionales", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("isrCargo", "A Cargo", "ISR a cargo", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("isrFavor", "A Favor", "ISR a favor", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("ajuste", "Ajuste", "Indica el tipo de ajuste aplicado al cálculo anual en caso de ser necesario"),
                new DefaultPojoColumn("isrCompensado", "Compensado", "ISR que ha sido compensado", FormatUtils.MillionFormatSixDigits)
        }, false, true);
        // The sorts refer to columns by their position in the array above, so adding, removing or
        // reordering columns changes which fields these sorts apply to.
        table.getPojoModel().addSort(2, PojoTableModel.SORT_DIR.ASC);
        table.getPojoModel().addSort(18, PojoTableModel.SORT_DIR.DESC);
        table.getPojoModel().addSort(19, PojoTableModel.SORT_DIR.DESC);
        table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.ASC);
        Color red = new Color(0xFF9999);
        Color green = new Color(0x99FF99);
        // The green colour is passed before the red one, and the colorer receives the panel as
        // well as the colours.
        table.setCellColorer(new PayrollRowColorer(this, green, red));
        return table;
    }

    @Override
    protected void initialize() {
        super.initialize();
    }

    @Override
    protected List<FilterEntry> createFilterProperties() {
        final List<FilterEntry> filters = new ArrayList<FilterEntry>();
        // Each text filter targets the same query path as the keyed column it matches.
        filters.add(new FilterEntry("No Empleado", new TextFilterProperty("empl.numero", this)));
        filters.add(new FilterEntry("Empleado", new TextFilterProperty("p.nombre", this)));
        return filters;
    }

    @Override
    protected List<Filter> buildFilters() {
        // The superclass can return null when no user filter is set, so a fresh list is created
        // and the fixed conditions can always be appended.
        List<Filter> filters = super.buildFilters();
        if (filters == null) {
            filters = new ArrayList<Filter>();
        }
        // These three conditions are always added on top of the user's filters. For example, if
        // 2023 is selected, the query gets e.tipo = "A", e.periodo = "Anual" and e.anio = 2023.
        filters.add(FilterFactory.eq("e.tipo", "A"));
        filters.add(FilterFactory.eq("e.periodo", "Anual"));
        filters.add(FilterFactory.eq("e.anio", ((NamedObject) yearCombo.getSelectedItem()).getId()));
        return filters;
    }

    @Override
    protected int countRecords(List<Filter> filtros) {
        // countRecords receives the same filter list as loadRecords, so the page count matches the
        // rows that are loaded.
        return getDataService().countAnnualCalculations(filtros);
    }

    @Override
    protected List<CalculoAnualNominaDto> loadRecords(List<Filter> filtros, List<Order> orden, int howMany,
                                                      int startingAt) {
        // The service takes the offset before the count, which is the reverse of this method's
        // parameter order.
        return getDataService().findAnnualCalculations(filtros, orden, startingAt, howMany);
    }

    /**
     * Recalculates the whole selected year. showConfirmDialog returns 0 only for OK, so Cancel or
     * closing the dialog returns without any change. Unlike startCalculationAtRate, it passes a
     * null date to the facade.
     */
    public void startCalculation() {
        int anio = ((NamedObject) yearCombo.getSelectedItem()).getId();
        if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Continuar con el cálculo anual del " + anio + "?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) {
            return;
        }
        getCrudFacade().setFechaById(anio, (LocalDate) null);
        reset();
    }

    public void startCalculationAtRate() {
        int anio = ((NamedObject) yearCombo.getSelectedItem()).getId();
        // The results are ordered by e.pago descending, so element 0 holds the latest payment date
        // recorded for the year.
        List<CalculoNominaDto> list = getDataService().findPayrollCalculations(
            FilterFactory.toList(FilterFactory.eq("e.anio", anio)),
            Order.toList(Order.desc("e.pago")),
            1,
            -1
        );
        // With no payroll calculations for the year, the method fails here before any dialog is
        // shown or any data is changed.
        if (list.size() == 0) {
            throw new RuntimeException("No hay cálculos de nómina realizados para el año seleccionado");
        }
        if (JOptionPane.showConfirmDialog(
            getParentWindow(),
            "Se hará el cálculo anual con tarifa proporcional al día "
                + StringUtils.upperCase(FormatUtils.DayMonthFormat.format(list.get(0).getPago()))
                + ", ¿Continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) {
            return;
        }
        // The latest payment date is the one shown in the dialog, converted to LocalDate. For
        // example, if the last payroll for the year was paid on 15 September, that date is what
        // the facade receives.
        getCrudFacade().setFechaById(anio, LocalDateUtils.toLocalDate(list.get(0).getPago()));
        reset();
    }

    /**
     * Every selected row is checked first, so if any row already has calcular set, the method
     * throws before any row is changed. Each row is then processed through cancelNominaByIdAlt,
     * re-fetched by id and swapped into the model. An empty selection changes nothing.
     */
    final void calculateSelected() {
        List<CalculoAnualNominaDto> list = getSelectedItems();
        for (CalculoAnualNominaDto dto : list) {
            if (dto.isCalcular()) {
                throw new RuntimeException("El empleado ya cuenta con el cálculo anual: " + dto.getEmpleado());
            }
        }
        CrudFacade facade = getCrudFacade();
        DataService service = getDataService();
        for (CalculoAnualNominaDto dto : list) {
            facade.cancelNominaByIdAlt(dto.getId());
            CalculoAnualNominaDto newDto = service.findAnnualCalculation(FilterBuilder.filterById(dto.getId()));
            getTable().getPojoModel().updatePojo(newDto);
        }
        SwingTableUtils.normalizeSelection((JTable) getTable());
    }

    /**
     * This mirrors calculateSelected with the opposite precondition: every selected row must have
     * calcular set, and the check for all rows runs before removeAnnualById is called for any of
     * them.
     */
    final void cancelCalculationSelected() {
        List<CalculoAnualNominaDto> list = getSelectedItems();
        for (CalculoAnualNominaDto dto : list) {
            if (!dto.isCalcular()) {
                throw new RuntimeException("El empleado no cuenta con el cálculo anual: " + dto.getEmpleado());
            }
        }
        CrudFacade facade = getCrudFacade();
        DataService service = getDataService();
        for (CalculoAnualNominaDto dto : list) {
            facade.removeAnnualById(dto.getId());
            CalculoAnualNominaDto newDto = service.findAnnualCalculation(FilterBuilder.filterById(dto.getId()));
            getTable().getPojoModel().updatePojo(newDto);
        }
        SwingTableUtils.normalizeSelection((JTable) getTable());
    }

    final void noop() {
    }

    /**
     * Applies to the whole year, not to the selection. The year id is passed to
     * cancelCotizacionById after confirmation, and then the panel is reset.
     */
    final void cancelCalculation() {
        int anio = ((NamedObject) yearCombo.getSelectedItem()).getId();
        if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea cancelar el cálculo anual del " + anio + "?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) {
            return;
        }
        getCrudFacade().cancelCotizacionById(anio);
        reset();
    }

    /**
     * Opens a detail window for the single selected row, using the same data service as the table.
     */
    final void openDetail() {
        final CalculoAnualNominaDto dto = getSelectedItem();
        AnnualDetailPanel panel = new AnnualDetailPanel(getParentWindow(), getDataService(), dto);
        panel.display();
    }

    /**
     * Needs at least one selected row with a non-null periodicidad, because element 0 is read and
     * its value is compared with equals. All rows are checked before the dialog opens, so a mixed
     * selection never reaches it. The mismoEjercicio flag selects both the header and the dialog's
     * own mode.
     */
    private void discountIsrDue(boolean mismoEjercicio) {
        List<CalculoAnualNominaDto> list = getSelectedItems();
        String tipo = list.get(0).getPeriodicidad();

        for (CalculoAnualNominaDto dto : list) {
            if (!tipo.equals(dto.getPeriodicidad())) {
                throw new RuntimeException("Todos los empleados seleccionados deben ser de la misma periodicidad");
            }
        }
        IsrDistributionDialog dialog = new IsrDistributionDialog(getParentWindow(), getSessionContext(),
                getDataService(), getCrudFacade(), list, mismoEjercicio);
        if (mismoEjercicio) {
            dialog.setHeader("Descontar ISR a Cargo en el Mismo Ejercicio");
        } else {
            dialog.setHeader("Descontar ISR a Cargo en el Siguiente Ejercicio");
        }
        // Rows are refreshed only when the dialog returns true, so a cancelled dialog leaves the
        // table as it was.
        if (dialog.showDialog()) {
            // Actualizar los empleados seleccionados para reflejar el cambio
            for (CalculoAnualNominaDto dto : list) {
                CalculoAnualNominaDto newDto = getDataService().findAnnualCalculation(FilterBuilder.filterById(dto.getId()));
                getTable().getPojoModel().updatePojo(newDto);
            }
            SwingTableUtils.normalizeSelection((JTable) getTable());
        }
    }

    /**
     * Follows the same steps and preconditions as discountIsrDue, including the same
     * single-periodicidad rule and the refresh after a confirmed dialog. Only the header texts
     * differ.
     */
    private void refundIsrFavor(boolean mismoEjercicio) {
        List<CalculoAnualNominaDto> list = getSelectedItems();
        String tipo = list.get(0).getPeriodicidad();
        for (CalculoAnualNominaDto dto : list) {
            if (!tipo.equals(dto.getPeriodicidad())) {
                throw new RuntimeException("Todos los empleados seleccionados deben ser de la misma periodicidad");
            }
        }
        IsrDistributionDialog dialog = new IsrDistributionDialog(getParentWindow(), getSessionContext(),
                getDataService(), getCrudFacade(), list, mismoEjercicio);
        if (mismoEjercicio) {
            dialog.setHeader("Reintegrar ISR a Favor en el Mismo Ejercicio (sólo si no ha sido enterado al SAT)");
        } else {
            dialog.setHeader("Reintegrar ISR a Favor en el Siguiente Ejercicio (sólo si no ha sido enterado al SAT)");
        }
        if (dialog.showDialog()) {
            // Actualizar los empleados seleccionados para reflejar el cambio
            for (CalculoAnualNominaDto dto : list) {
                CalculoAnualNominaDto newDto = getDataService().findAnnualCalculation(FilterBuilder.filterById(dto.getId()));
                getTable().getPojoModel().updatePojo(newDto);
            }
            SwingTableUtils.normalizeSelection((JTable) getTable());
        }
    }

    /**
     * The rows are not checked before the facade calls. If restoreCotizacionById throws part-way
     * through, the rows already processed stay changed and refreshed, the rest stay as they were,
     * and the final message is not shown.
     */
    final void compensateIsrFavor() {
        List<CalculoAnualNominaDto> list = getSelectedItems();
        if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea compensar el ISR a Favor?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) {
            return;
        }
        for (CalculoAnualNominaDto dto : list) {
            getCrudFacade().restoreCotizacionById(dto.getId());
            CalculoAnualNominaDto newDto = getDataService().findAnnualCalculation(FilterBuilder.filterById(dto.getId()));
            getTable().getPojoModel().updatePojo(newDto);
        }
        SwingTableUtils.normalizeSelection((JTable) getTable());
        JOptionPane.showMessageDialog(getParentWindow(), "El ISR a favor se compensará en los siguientes periodos de nómina",
                "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Uses one confirmation for the whole selection and then calls cancelCotizacionByIdAlt for
     * each row in turn, re-fetching each row so the table shows its new state.
     */
    final void cancelAdjustment() {
        List<CalculoAnualNominaDto> list = getSelectedItems();

        if (JOptionPane.showConfirmDialog(getParentWindow(),
            "¿Desea cancelar el ajuste aplicado a los empleados seleccionados?",
            "Confirmación",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE) != 0) {
            return;
        }
        for (CalculoAnualNominaDto dto : list) {
            getCrudFacade().cancelCotizacionByIdAlt(dto.getId());
            CalculoAnualNominaDto newDto = getDataService().findAnnualCalculation(FilterBuilder.filterById(dto.getId()));
            getTable().getPojoModel().updatePojo(newDto);
        }
        SwingTableUtils.normalizeSelection((JTable) getTable());
    }
}
