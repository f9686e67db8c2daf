/*
 * Lists one annual payroll calculation row per employee for the year picked in the year combo.
 * Rows load page by page through CatalogoDao, with fixed type, period and year filters appended to
 * the user's own filters. Year-wide operations (full calculation, proportional calculation and
 * cancelling the calculation) call RecordService with the selected year and then call reset.
 * Per-employee operations work on the selected rows, call RecordService for each one, re-read each
 * row by id, put it back into the table model and then restore the selection. The year combo is
 * state shared by getFilters and every year-wide operation.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.payroll.CalculoAnualDetallesDialog;
import com.belnovio.cofac.Con.payroll.IsrAdjustmentDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AnnualPayrollCalculationPanel extends PojoPagedPanel<CalculoAnualNominaDto> {
    /**
     * Its items are NamedObject instances whose id is the year. It is null until createButtonPanel
     * runs, so getFilters and the year operations depend on that method running first.
     */
    JComboBox yearCombo;

    public AnnualPayrollCalculationPanel() {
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
    protected JPanel createButtonPanel(JPanel sp) {
        yearCombo = GuiUtils.createComboBox();
        FormUtils.fillYears(yearCombo, 2014, false);
        // The combo must hold at least one year here, because JComboBox throws
        // IllegalArgumentException when asked to select index 0 of an empty model.
        yearCombo.setSelectedIndex(0);

        JPanel yearPanel = new JPanel(new MigLayout("insets 0"));
        yearPanel.add(GuiUtils.createBoldLabel("Año"), "wrap");
        yearPanel.add(yearCombo);

        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        panel.add(yearPanel);
        panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CalculateIsrMenuAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddEmployeeAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RemoveEmployeeAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelAnnualCalcAction(this))));
        panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new VerDetallesAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AdjustmentAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelAdjustmentAction(this))));
        panel.add(new JLabel(), "width 100%");
        // The content component is cast to JSplitPane, so the panel must use a split pane as its
        // content or building the buttons fails with ClassCastException.
        panel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this,
                (JSplitPane) this.getContentComponent(), this.getTablePanel(), this.getSearchPanel()))));

        // The listener is attached after the first year is selected, so that initial selection
        // fires no item event to it.
        final ResetListener listener = new ResetListener(this);
        yearCombo.addItemListener(listener);

        return panel;
    }

    @Override
    protected PojoTable createTable() {
        // The export paths empl.numero and p.nombre are the same query paths the No Empleado and
        // Empleado search filters use, so exports and searches name the same fields.
        final PojoTable table = new PojoTable(CalculoAnualNominaDto.class, new PojoColumn[]{
                new ColumnBuilder("numero", "No", "Número de empleado").setExportFields("empl.numero"),
                new ColumnBuilder("empleado", "Empleado", "Nombre del empleado").setExportFields("p.nombre"),
                new ColumnBuilder("periodicidad", "Tipo", "Periodicidad de pago").setExportFields("empl.periodicidad"),
                new DefaultPojoColumn("contratos", "Contratos", "Número de contratos en el año"),
                new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de ingreso", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                new DefaultPojoColumn("fechaBaja", "Baja", "Fecha de baja", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                new DefaultPojoColumn("calcular", "Calcular", "Indica que al empleado se le realizará cálculo anual"),
                new DefaultPojoColumn("motivo", "Motivo", "Motivo por el que no se realiza el cálculo anual"),
                new DefaultPojoColumn("totalPercepciones", "Percepciones", "Total de percepciones", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("percepcionesExentas", "Exentas", "Percepciones Exentas", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("deducciones", "Deducciones", "Deducciones que reducen la base de ISR", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("impuestoLocal", "Impto Local", "Impuesto local a deducir", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("baseGravable", "Base", "Base Gravable", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("isrAnual", "ISR Anual", "ISR Anual determinado (Art. 152)", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("subsidioCorrespondido", "Sub Causado", "Subsidio causado durante todo el año", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("subsidioEntregado", "Sub Entregado", "Subsidio efectivamente entregado al trabajador (solo como informativo)", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("isrNeto", "ISR Neto", "Total de ISR provisional retenido", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("isrRetenido", "ISR Ret", "Total de ISR retenido por pagos provisionales", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("isrCargo", "A Cargo", "ISR a cargo", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("isrFavor", "A Favor", "ISR a favor", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("ajuste", "Ajuste", "Indica el tipo de ajuste aplicado al cálculo anual en caso de ser necesario"),
                new DefaultPojoColumn("isrCompensado", "Compensado", "ISR que ha sido compensado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
        }, false, true);

        // Configura el ordenamiento
        table.getPojoModel().addSort(2, PojoTableModel.SORT_DIR.ASC);

        // Counting columns from zero, keys 18 and 19 are A Cargo and A Favor, both descending, and
        // key 1 is Empleado. They are added after key 2, which is Tipo.
        table.getPojoModel().addSort(18, PojoTableModel.SORT_DIR.DESC);
        table.getPojoModel().addSort(19, PojoTableModel.SORT_DIR.DESC);
        table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.ASC);

        final Color highlightColor = new Color(0xff9999);
        final Color disabledColorer = new Color(0x99ff99);
        // Both colors go to CalculatedRowColorer together with this panel, and the table then uses
        // it as its cell colorer.
        table.setCellColorer(new CalculatedRowColorer(this, disabledColorer, highlightColor));
        return table;
    }

    @Override
    protected void reloadData() {
        super.reloadData();
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> fl = new ArrayList<FilterPropertyWrapper>();
        // Employee number is matched as an integer and the name as text.
        fl.add(new FilterPropertyWrapper("No Empleado", new IntegerFilterProperty("empl.numero", this)));
        fl.add(new FilterPropertyWrapper("Empleado", new TextFilterProperty("p.nombre", this)));
        return fl;
    }

    @Override
    protected List<Filter> getFilters() {
        // The superclass may return null when no user filter is set, so a fresh list is created
        // before the fixed filters are appended. The fixed filters are added on every call, so the
        // user cannot search outside annual rows of the selected year.
        List<Filter> l = super.getFilters();
        if (l == null) {
            l = new ArrayList<Filter>();
        }
        l.add(FilterFactory.eq("e.tipo", "A"));
        l.add(FilterFactory.eq("e.periodo", "Anual"));
        // For example, if the selected item has id 2023, only rows with e.anio = 2023 are counted
        // and loaded.
        int year = ((NamedObject) yearCombo.getSelectedItem()).getId();
        l.add(FilterFactory.eq("e.anio", year));
        return l;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCatalogoDao().countCalculosAnuales(filters);
    }

    @Override
    protected List<CalculoAnualNominaDto> loadPojos(List<Filter> filters, List<Order> orders, int firstResult, int maxResults) {
        return getCatalogoDao().findCalculosAnuales(filters, orders, maxResults, firstResult);
    }

    //Hace el cálculo
    public void calculateFull() {
        final int anio = ((NamedObject) yearCombo.getSelectedItem()).getId();
        // JOptionPane.YES_OPTION and OK_OPTION are both 0, so pressing OK passes this check, while
        // Cancel or closing the dialog returns without calling the service.
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Continuar con el cálculo anual del " + anio + "?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // The date is null here. calculateProportional passes the latest payroll pay date instead.
        getRecordService().setFiniquitoFecha(anio, (LocalDate) null);
        // If the service call throws, reset is never reached and the table keeps its previous
        // rows.
        reset();
    }

    //Hace el cálculo con tarifa proporcional
    public void calculateProportional() {
        final int anio = ((NamedObject) yearCombo.getSelectedItem()).getId();
        // The nomina calculations of the year are ordered by pay date, newest first, so element 0
        // holds the latest pay date of that year.
        final List<CalculoNominaDto> list = getCatalogoDao().findCalculosNomina(CollectionUtils.toList(
                FilterFactory.eq("e.anio", anio)),
                CollectionUtils.toList(Order.desc("e.pago")), 1, -1);
        // A year with no payroll calculations fails before any prompt is shown, so nothing is
        // saved.
        if (list.size() == 0) {
            throw new RuntimeException("No hay cálculos de nómina realizados para el año seleccionado");
        }
        // The prompt shows element 0's pay date in day-month format, upper-cased, so the user sees
        // the date that will be stored.
        if (JOptionPane.showConfirmDialog(getWindow(), "Se hará el cálculo anual con tarifa proporcional al día " + StringUtils.upperCase((list.get(0)).getPago().format(LocalDateUtils.DayMonthFormat)) + ", ¿Continuar?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        getRecordService().setFiniquitoFecha(anio, (list.get(0)).getPago());
        reset();
    }

    //Aplica a empleados que aún no cuentan con el cálculo anual
    final void addEmployees() {
        // Every selected row is checked before any service call, so a single row that already has
        // calcular set rejects the whole batch with nothing changed. An empty selection makes both
        // loops no-ops.
        List<CalculoAnualNominaDto> selectedDtos = getSelectedDtos();
        //Toda la lista de seleccionados debe cumplir esta validación
        for (final CalculoAnualNominaDto dto : selectedDtos) {
            if (dto.isCalcular()) {
                throw new RuntimeException("El empleado ya cuenta con el cálculo anual: " + dto.getEmpleado());
            }
        }
        RecordService recordService = getRecordService();
        CatalogoDao catalogoDao = getCatalogoDao();
        // Each row is re-read and replaced right after its own service call. If a later call
        // throws, the rows already processed show their new state and the rest stay untouched.
        for (final CalculoAnualNominaDto dto : selectedDtos) {
            recordService.cancelFiniquito(dto.getId());
            final CalculoAnualNominaDto model = catalogoDao.findCalculoAnual(FilterBuilders.byId(dto.getId()));
            getTable().getPojoModel().updatePojo(model);
        }
        // The selection is restored only after every selected row has been replaced in the model.
        SwingHelper.reselectSelectedRows(getTable());
    }

    //Aplica a empleados que ya cuentan con el cálculo anual
    final void removeEmployees() {
        // This is the opposite precondition to addEmployees: every selected row must have
        // calcular set. One row without it rejects the batch before closeFiniquito runs.
        List<CalculoAnualNominaDto> selectedDtos = getSelectedDtos();
        //Toda la lista de seleccionados debe cumplir esta validación
        for (final CalculoAnualNominaDto dto : selectedDtos) {
            if (!dto.isCalcular()) {
                throw new RuntimeException("El empleado no cuenta con el cálculo anual: " + dto.getEmpleado());
            }
        }

        RecordService recordService = getRecordService();
        CatalogoDao catalogoDao = getCatalogoDao();
        // Same per-row pattern as addEmployees: service call, re-read by id, model update. An
        // exception part-way leaves earlier rows already closed and refreshed.
        for (CalculoAnualNominaDto dto : selectedDtos) {
            recordService.closeFiniquito(dto.getId());
            final CalculoAnualNominaDto model = catalogoDao.findCalculoAnual(FilterBuilders.byId(dto.getId()));
            getTable().getPojoModel().updatePojo(model);
        }
        SwingHelper.reselectSelectedRows(getTable());
    }

    //Captura manual de los importes del empleado seleccionado
    final void captureAmounts() {
        final CalculoAnualNominaDto dto = getSelectedDto();
        // The labels, the current values and the arguments to saveNominaImportes share one order.
        // For example, index 2 is Deducciones, shown from getDeducciones and saved as the third
        // amount.
        final String[] labels = {"Percepciones", "Exentas", "Deducciones", "Impto Local", "Sub Causado", "Sub Entregado", "ISR Ret"};
        final BigDecimal[] values = {dto.getTotalPercepciones(), dto.getPercepcionesExentas(), dto.getDeducciones(),
                dto.getImpuestoLocal(), dto.getSubsidioCorrespondido(), dto.getSubsidioEntregado(), dto.getIsrRetenido()};
        final BigDecimalTextField[] fields = new BigDecimalTextField[labels.length];
        final JPanel panel = new JPanel(new MigLayout("wrap 2", "[][grow,fill]"));
        for (int i = 0; i < labels.length; i++) {
            // Each field starts with the row's current amount in the six-digit million format. A
            // field left unedited therefore saves the value it already had.
            fields[i] = new BigDecimalTextField(FormatUtils.MillionFormatSixDigits, values[i]);
            panel.add(new JLabel(labels[i]));
            // Under wrap 2, each label and its field form one row, and the field is fixed at 120
            // pixels wide.
            panel.add(fields[i], "w 120!");
        }
        // Any answer other than OK leaves the row and the stored amounts unchanged.
        if (JOptionPane.showConfirmDialog(getWindow(), panel, dto.getEmpleado(), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        getRecordService().saveNominaImportes(dto.getId(), fields[0].getValue(), fields[1].getValue(), fields[2].getValue(),
                fields[3].getValue(), fields[4].getValue(), fields[5].getValue(), fields[6].getValue());
        // Only this one row is re-read and replaced, and the rest of the page is not reloaded.
        getTable().getPojoModel().updatePojo(getCatalogoDao().findCalculoAnual(FilterBuilders.byId(dto.getId())));
    }

    //Cancela el cálculo anual
    final void cancelAnnualCalculation() {
        final int anio = ((NamedObject) yearCombo.getSelectedItem()).getId();
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea cancelar el cálculo anual del " + anio + "?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        // The cancellation covers the whole selected year, not the selected rows, which is why
        // reset follows instead of a per-row refresh.
        getRecordService().cancelNominaImportes(anio);
        reset();
    }

    final void showDetails() {

        final CalculoAnualNominaDto dto = getSelectedDto();
        // The dialog receives the DAO and the selected row, and mostrarDetalles is called on it.
        final CalculoAnualDetallesDialog dialog = new CalculoAnualDetallesDialog(getWindow(), getCatalogoDao(), dto);
        dialog.mostrarDetalles();
    }

    void deductIsrCharge(boolean sameYear) {
        List<CalculoAnualNominaDto> dtos = this.getSelectedDtos();

        // The first selected row sets the reference periodicity. An empty selection makes get(0)
        // throw before any dialog opens.
        final String type = dtos.get(0).getPeriodicidad();
        //Toda la lista debe ser de la misma periodicidad
        for (CalculoAnualNominaDto dto : dtos) {
            if (!type.equals(dto.getPeriodicidad())) {
                throw new RuntimeException("Todos los empleados seleccionados deben ser de la misma periodicidad");
            }
        }

        // sameYear is passed on to the dialog together with all selected rows, and here it only
        // chooses the title.
        final IsrAdjustmentDialog dialog = new IsrAdjustmentDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), dtos, sameYear);
        if (sameYear) {
            dialog.setFormTitle("Descontar ISR a Cargo en el Mismo Ejercicio");
        } else {
            dialog.setFormTitle("Descontar ISR a Cargo en el Siguiente Ejercicio");
        }
        // Rows are re-read only when the dialog reports confirmation, and otherwise the table
        // keeps its current rows.
        if (dialog.isConfirmed()) {
            for (CalculoAnualNominaDto dto : dtos) {
                final CalculoAnualNominaDto model = getCatalogoDao().findCalculoAnual(FilterBuilders.byId(dto.getId()));
                getTable().getPojoModel().updatePojo(model);
            }
            SwingHelper.reselectSelectedRows(getTable());
        }

    }

    void refundIsrFavor(boolean sameYear) {
        List<CalculoAnualNominaDto> dtos = getSelectedDtos();

        // Same rule as deductIsrCharge: every selected row must share the first row's periodicity
        // or nothing is opened.
        final String type = dtos.get(0).getPeriodicidad();
        //Toda la lista debe ser de la misma periodicidad
        for (CalculoAnualNominaDto dto : dtos) {
            if (!type.equals(dto.getPeriodicidad())) {
                throw new RuntimeException("Todos los empleados seleccionados deben ser de la misma periodicidad");
            }
        }

        final IsrAdjustmentDialog dialog = new IsrAdjustmentDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), dtos, sameYear);
        if (sameYear) {
            dialog.setFormTitle("Reintegrar ISR a Favor en el Mismo Ejercicio (sólo si no ha sido enterado al SAT)");
        } else {
            dialog.setFormTitle("Reintegrar ISR a Favor en el Siguiente Ejercicio (sólo si no ha sido enterado al SAT)");
        }
        // The same re-read and reselect happens only after confirmation. The two modes differ here
        // only in the dialog title.
        if (dialog.isConfirmed()) {
            for (CalculoAnualNominaDto dto : dtos) {
                final CalculoAnualNominaDto model = getCatalogoDao().findCalculoAnual(FilterBuilders.byId(dto.getId()));
                getTable().getPojoModel().updatePojo(model);
            }
            SwingHelper.reselectSelectedRows(getTable());
        }
    }

    //Compensa el ISR a Favor
    final void compensateIsrFavor() {
        // The selection is captured before the dialog and every selected row is processed. Unlike
        // addEmployees, nothing checks calcular first.
        List<CalculoAnualNominaDto> selectedDtos = getSelectedDtos();
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea compensar el ISR a Favor?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // cancelNominaMontos runs once per selected row, and each row is re-read and replaced
        // after its own call.
        for (final CalculoAnualNominaDto dto : selectedDtos) {
            getRecordService().cancelNominaMontos(dto.getId());
            final CalculoAnualNominaDto model = getCatalogoDao().findCalculoAnual(FilterBuilders.byId(dto.getId()));
            getTable().getPojoModel().updatePojo(model);
        }

        SwingHelper.reselectSelectedRows(getTable());

        // This notice appears only after every row has been processed. A failing call skips it.
        JOptionPane.showMessageDialog(getWindow(), "El ISR a favor se compensará en los siguientes periodos de nómina",
                "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    //Cancela el ajuste aplicado
    final void cancelIsrAdjustment() {
        List<CalculoAnualNominaDto> selectedDtos = getSelectedDtos();
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea cancelar el ajuste aplicado a los empleados seleccionados?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // The selection was taken before the prompt, and each of those rows gets
        // cancelNominaRevision followed by a re-read by id.
        for (final CalculoAnualNominaDto dto : selectedDtos) {
            getRecordService().cancelNominaRevision(dto.getId());
            final CalculoAnualNominaDto model = getCatalogoDao().findCalculoAnual(FilterBuilders.byId(dto.getId()));
            getTable().getPojoModel().updatePojo(model);
        }

        SwingHelper.reselectSelectedRows(getTable());
    }
}
