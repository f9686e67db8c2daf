/*
 * Shows one employee's vacation control for a year and edits its two payment lists: vacation
 * payments and vacation premium ("prima") payments. createContent builds read-only summary fields,
 * two PojoTables over the lists given to the constructor, and action buttons. It then calls
 * loadValues, which fills the fields from the VacacionesDto and recomputes paid and remaining days
 * from the table rows. The actions call back into this dialog's package-level methods. Those
 * methods write through the RecordService, change the table models and recompute totals.
 * recalculate and deleteVacationControl also report to the caller through onUpdate or onDelete.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class VacationDialog
    extends FormDialog
{
    /**
     * Passed only to VacationTableDialog when recalculating.
     */
    com.belnovio.cofac.report.DataAccess lookup;
    /**
     * Used only to fetch the vacation control again by id after a recalculation.
     */
    com.belnovio.cofac.report.CatalogoDao queries;

    /**
     * Service that all writes go through: table assignment, reopening, and saving or cancelling
     * payments. It is also handed to the vacation payment entry dialogs.
     */
    com.belnovio.cofac.report.RecordService payments;
    int year;
    EmpleadoNominaDto employee;
    /**
     * Replaced by a fresh query result in recalculate, so every later id-based call reads the
     * current value.
     */
    VacacionesDto vacation;
    /**
     * Backing lists for the two tables, wrapped in LocalListPojoDataSource in createContent.
     */
    List<PagoVacacionesDto> vacationPayments;
    List<PagoPrimaVacacionalDto> primaPayments;

    /**
     * Receives the re-read control after a successful recalculation.
     */
    Consumer<VacacionesDto> onUpdate;
    /**
     * Receives the control after reopenNomina has run and the dialog has closed.
     */
    Consumer<VacacionesDto> onDelete;

    JTabbedPane tabs;
    /**
     * Its text is the table name handed to VacationTableDialog in recalculate.
     */
    JTextField tableNameField;
    JTextField daysElapsedField;
    /**
     * These BigDecimal fields are read back by the totals and add methods, so they hold the
     * dialog's working numbers, not just display values.
     */
    BigDecimalTextField daysVacationField;
    BigDecimalTextField daysAccruedField;
    BigDecimalTextField daysPaidField;
    BigDecimalTextField daysRemainingField;

    BigDecimalTextField primaPercentField;
    BigDecimalTextField primaDaysField;
    BigDecimalTextField primaAccruedField;
    BigDecimalTextField primaPaidField;
    BigDecimalTextField primaRemainingField;

    PojoTable<PagoVacacionesDto> vacationTable;
    PojoTable<PagoPrimaVacacionalDto> primaTable;

    /**
     * Only stores the collaborators and sets the titles. The description shows the employee's
     * number, name, periodicity and status. Components are created in createContent.
     */
    public VacationDialog( Window parent,
                           com.belnovio.cofac.report.DataAccess lookup,
                           com.belnovio.cofac.report.CatalogoDao queries,
                           com.belnovio.cofac.report.RecordService payments,
                           int year,
                           EmpleadoNominaDto employee,
                           VacacionesDto vacation,
                           List<PagoVacacionesDto> vacationPayments,
                           List<PagoPrimaVacacionalDto> primaPayments,
                           Consumer<VacacionesDto> onUpdate,
                           Consumer<VacacionesDto> onDelete )
    {
        super(parent);
        this.lookup = lookup;
        this.queries = queries;
        this.payments = payments;
        this.year = year;
        this.employee = employee;
        this.vacation = vacation;
        this.vacationPayments = vacationPayments;
        this.primaPayments = primaPayments;
        this.onUpdate = onUpdate;
        this.onDelete = onDelete;

        this.setTitle("Vacaciones");
        this.setFormTitle("Administración de Vacaciones del "+year);
        this.setFormDescription(
            String.format(
                "Empleado: %s, %s (%s) (%s)",
                employee.getNumero(),
                employee.getPersonaNombre(),
                employee.getPeriodicidad(),
                employee.getStatus() ) );
    }

    /**
     * Builds every component first and loads values last, because the totals read table rows and
     * field values that must already exist.
     */
    @Override
    protected JComponent createContent()
    {
        this.tableNameField = GuiUtils.createTextField();
        this.daysElapsedField = GuiUtils.createTextField();
        this.daysVacationField = GuiUtils.createBigDecimal(2, 0, FormatUtils.TwoDigitsFormat);
        this.daysAccruedField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
        this.daysPaidField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
        this.daysRemainingField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);

        this.primaPercentField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
        this.primaDaysField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
        this.primaAccruedField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
        this.primaPaidField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
        this.primaRemainingField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);

        this.vacationTable = new PojoTable<>(
            PagoVacacionesDto.class,
            new PojoColumn[]
            {
                new DefaultPojoColumn(
                    "tipoPago",
                    "Tipo",
                    "Tipo de Pago"),
                new DefaultPojoColumn(
                    "fechaInicio",
                    "Fecha Inicio",
                    "Fecha de inicio de las vacaciones o fecha de pago de vacaciones trabajadas",
                    CellRendererFactory.of(LocalDateUtils.SimpleDateFormat) ),
                new DefaultPojoColumn(
                    "fechaTermino",
                    "Fecha Término",
                    "Fecha de término de las vacaciones",
                    CellRendererFactory.of(LocalDateUtils.SimpleDateFormat) ),
                new DefaultPojoColumn(
                    "diasPago",
                    "Días",
                    "Días a Pagar",
                    CellRendererFactory.of(FormatUtils.TwoDigitsTwoDecimalsFormat)),
                new DefaultPojoColumn(
                    "importePago",
                    "Importe",
                    "Importe pagado",
                    CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn(
                    "calculoPagoPeriodo",
                    "Nómina",
                    "Indica el periodo de nómina que pagó las vacaciones")
            },
            false,
            true
        );
        // Multiple selection lets the cancel actions act on several rows, since the delete methods
        // work on getSelectedPojos.
        this.vacationTable.getSelectionModel().setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        // A small preferred viewport lets the table's size come from the growing layout row rather
        // than from its row count.
        this.vacationTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        this.vacationTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(this.vacationPayments));

        JScrollPane spane = new JScrollPane(this.vacationTable);
        // Must run after the JScrollPane is built, because the table's parent is then the scroll
        // pane's viewport, whose empty area below the rows turns white.
        this.vacationTable.getParent().setBackground(Color.white);

        this.primaTable = new PojoTable<>(
            PagoPrimaVacacionalDto.class,
            new PojoColumn[]
            {
                new DefaultPojoColumn(
                    "fechaPago",
                    "Fecha de Pago",
                    "La fecha de pago de las vacaciones",
                    CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),

                new DefaultPojoColumn(
                    "tipoPago",
                    "Tipo",
                    "Tipo de Pago"),
                new DefaultPojoColumn(
                    "diasPago",
                    "Días",
                    "Días a Pagar",
                    CellRendererFactory.of(FormatUtils.TwoDigitsTwoDecimalsFormat)),
                new DefaultPojoColumn(
                    "importePago",
                    "Importe",
                    "Importe pagado",
                    CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn(
                    "calculoPagoPeriodo",
                    "Nómina",
                    "Indica el periodo de nómina que pagó las vacaciones")
            },
            false,
            true
        );
        this.primaTable.getSelectionModel().setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        this.primaTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        this.primaTable.getPojoModel().setDataSource( new LocalListPojoDataSource<>(this.primaPayments) );

        JScrollPane spanePrima = new JScrollPane(this.primaTable);
        this.primaTable.getParent().setBackground(Color.white);

        // Seven columns: a fixed 150 px column, five fixed 100 px columns and a growing filler.
        // Six rows hold labels, fields, labels, fields, the tabs (300 px and growing) and the
        // close panel.
        JPanel layout = new JPanel(
                new MigLayout(
                        "insets 10",
                        "[150!]5[100!]5[100!]5[100!]5[100!]5[100!]5[20,grow]",
                        "[]3[]10[]3[]10[300,grow]15[]"));
        // vacation controls
        layout.add(GuiUtils.createSimpleLabel( "Tabla de Vacaciones" ), "al c");
        layout.add(GuiUtils.createSimpleLabel("Días Transcurridos"), "al c");
        layout.add(GuiUtils.createSimpleLabel("Días de Vacaciones"), "al c");
        layout.add(GuiUtils.createSimpleLabel("Días Devengados"), "al c");
        layout.add(GuiUtils.createSimpleLabel("Días Pagados"), "al c");
        layout.add(GuiUtils.createSimpleLabel("Días Restantes"), "al c, wrap");

        layout.add(GuiUtils.setReadOnly(this.tableNameField),"growx");
        layout.add(GuiUtils.setReadOnly(this.daysElapsedField),"growx");
        layout.add(GuiUtils.setReadOnly(this.daysVacationField),"growx");
        layout.add(GuiUtils.setReadOnly(this.daysAccruedField),"growx");
        layout.add(GuiUtils.setReadOnly(this.daysPaidField),"growx");
        layout.add(GuiUtils.setReadOnly(this.daysRemainingField),"growx, wrap");

        // The recalculate button takes the first cell of the third row, which is why the prima
        // labels after it start in the second column.
        layout.add(GuiUtils.createButton(new RecalcVacationAction(this)),"w 120!");

        layout.add(GuiUtils.createSimpleLabel("Prima (%)"), "al c");
        layout.add(GuiUtils.createSimpleLabel("Días de Prima"), "al c");
        layout.add(GuiUtils.createSimpleLabel("Días Devengados"), "al c");
        layout.add(GuiUtils.createSimpleLabel("Días Pagados"), "al c");
        layout.add(GuiUtils.createSimpleLabel("Días Restantes"), "al c, wrap");

        // The delete button sits under the recalculate button, so the prima fields line up under
        // their labels.
        layout.add(GuiUtils.createButton(new DeleteVacationAction(this)),"w 120!");
        layout.add(GuiUtils.setReadOnly(this.primaPercentField),"growx");
        layout.add(GuiUtils.setReadOnly(this.primaDaysField),"growx");
        layout.add(GuiUtils.setReadOnly(this.primaAccruedField),"growx");
        layout.add(GuiUtils.setReadOnly(this.primaPaidField),"growx");
        layout.add(GuiUtils.setReadOnly(this.primaRemainingField),"growx, wrap");

        // tabbed panels
        JPanel panel1 = new JPanel(
                new MigLayout(
                        "insets 5",
                        "[]5[]5[]5[fill,grow]",
                        "[]3[fill,grow]"));
        // "wrap" after the third button puts the table on its own row, spanning all columns.
        panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new ScheduleVacationPaymentAction(this))));
        panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new VacationWorkedAction(this))));
        panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelVacationPaymentAction(this))), "wrap");
        panel1.add(spane,"spanx, grow");

        JPanel panel2 = new JPanel(
                new MigLayout(
                        "insets 5",
                        "[]5[]5[fill,grow]",
                        "[]3[fill,grow]"));
        panel2.add(GuiUtils.reporteForm(GuiUtils.createButton(new PayPrimaAction(this))));
        panel2.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelVacationPremiumAction(this))), "wrap");
        panel2.add(spanePrima,"spanx,grow");

        this.tabs = new JTabbedPane();
        this.tabs.addTab("Pago de Vacaciones", panel1);
        this.tabs.addTab("Pago de Prima Vacacional", panel2);

        layout.add(this.tabs, "spanx, grow, wrap");
        layout.add(this.createCloseOnlyPanel(),"spanx, growx 0, al c");

        // Runs only after both tables have data sources, since updateVacationTotals and
        // updatePrimaTotals iterate table rows.
        this.loadValues();
        return layout;
    }

    private void loadValues()
    {
        this.tableNameField.setText(this.vacation.getTabla());
        this.daysVacationField.setValue(NumericUtils.newBg(this.vacation.getDiasVacaciones()));
        // Shown as text such as "120 de 365", not as a number.
        this.daysElapsedField.setText(vacation.getDiasTranscurridos() + " de 365");
        this.daysAccruedField.setValue(this.vacation.getDiasDevengados());

        this.primaPercentField.setValue(this.vacation.getPrima());
        // Premium days are derived, not read from the DTO: NumericUtils.bgAmountOfPercent of the
        // vacation days at the prima value, rounded by bgRound to two decimals.
        this.primaDaysField.setValue(
            NumericUtils.bgRound(
                NumericUtils.bgAmountOfPercent(
                    NumericUtils.newBg(this.vacation.getDiasVacaciones()),
                    this.vacation.getPrima()
                ),
                2
            )
        );
        // Paid and remaining fields are not set here; the two update calls below compute them from
        // the tables.
        this.primaAccruedField.setValue(this.vacation.getDiasDevengadosPrima());

        this.updateVacationTotals();
        this.updatePrimaTotals();
    }

    /**
     * Sums diasPago over every row of the vacation table model; an empty table gives ZERO. The
     * remaining field gets bgDel(accrued, total), with accrued read back from the field that
     * loadValues set.
     */
    private void updateVacationTotals()
    {
        BigDecimal accrued = this.daysAccruedField.getValue();
        BigDecimal total = NumericUtils.ZERO;
        for (int i=0; i<this.vacationTable.getRowCount(); i++)
        {
            total = NumericUtils.bgAdd(total, this.vacationTable.getPojoModel().getPojo(i).getDiasPago());
        }
        this.daysPaidField.setValue(total);
        this.daysRemainingField.setValue( NumericUtils.bgDel(accrued, total) );
    }

    /**
     * Same computation for the prima table, with accrued taken from primaAccruedField.
     */
    private void updatePrimaTotals()
    {
        BigDecimal accrued = this.primaAccruedField.getValue();
        BigDecimal total = NumericUtils.ZERO;
        for (int i=0; i<this.primaTable.getRowCount(); i++)
        {
            total = NumericUtils.bgAdd(total, this.primaTable.getPojoModel().getPojo(i).getDiasPago());
        }
        this.primaPaidField.setValue(total);
        this.primaRemainingField.setValue(NumericUtils.bgDel(accrued, total));
    }

    /**
     * Throws a RuntimeException when the employee status is "Baja". Otherwise it opens
     * VacationTableDialog on the current table name. Only if loadVacationTable returns true does
     * it store the selected table, fetch the control again by id, reload the fields and call
     * onUpdate. The two payment tables are left as they are.
     */
    final void recalculate()
    {
        if ("Baja".equals(this.employee.getStatus()))
        {
            throw new RuntimeException("No se puede recalcular por que el empleado ya se encuentra en BAJA");
        }

        VacationTableDialog t = new VacationTableDialog(this, this.lookup);
        t.setFormTitle("Recalcular Control de Vacaciones");
        if (t.loadVacationTable(this.tableNameField.getText()))
        {
            // The table is stored before the control is fetched again by id, and loadValues then
            // shows whatever that fetch returns.
            this.payments.setNominaNota(this.vacation.getId(), t.getSelectedTable());
            this.vacation = this.queries.findVacacion(Filters.on().eq("e.id", this.vacation.getId()).get());
            this.loadValues();
            this.onUpdate.accept(this.vacation);
        }
    }

    /**
     * Same "Baja" guard as recalculate. Any answer but OK returns with nothing changed. Otherwise
     * reopenNomina runs on the control id, the dialog closes and onDelete receives the control
     * held before deletion.
     */
    final void deleteVacationControl()
    {
        if ("Baja".equals(this.employee.getStatus()))
        {
            throw new RuntimeException("No se puede eliminar por que el empleado ya se encuentra en BAJA");
        }

        if ( JOptionPane.showConfirmDialog(
            this,
            "¿Desea eliminar el control de vacaciones para éste año?",
            "Confirmación",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE ) != JOptionPane.OK_OPTION)
        {
            return;
        }

        this.payments.reopenNomina(this.vacation.getId());

        // Reached only if reopenNomina returns normally; if it throws, the dialog stays open and
        // no callback fires.
        this.close();
        this.onDelete.accept(this.vacation);
    }

    /**
     * The limit passed to VacationDialog2 is bgDel of the vacation days and paid days fields. When
     * showDialog returns true, each payment from getPagos is inserted into the table model and the
     * totals are recomputed. This method makes no service call itself; VacationDialog2 receives
     * the service.
     */
    final void addVacationPayments()
    {
        BigDecimal maxDays = NumericUtils.bgDel(this.daysVacationField.getValue(), this.daysPaidField.getValue());
        VacationDialog2 pt = new VacationDialog2(this, this.payments, this.vacation.getId(), this.employee, this.year, maxDays);
        if (pt.showDialog())
        {
            List<PagoVacacionesDto> list = pt.getPagos();
            for (PagoVacacionesDto p : list)
            {
                this.vacationTable.getPojoModel().insertPojo(p);
            }
            this.updateVacationTotals();
        }
    }

    /**
     * Single-payment variant of addVacationPayments, using VacacionesPagoDialog and getPago with
     * the same limit.
     */
    final void addVacationPayment()
    {
        BigDecimal maxDays = NumericUtils.bgDel(this.daysVacationField.getValue(), this.daysPaidField.getValue());
        VacacionesPagoDialog pt = new VacacionesPagoDialog(this, this.payments, this.vacation.getId(), this.employee, this.year, maxDays);
        if (pt.showDialog())
        {
            PagoVacacionesDto p = pt.getPago();
            this.vacationTable.getPojoModel().insertPojo(p);
            this.updateVacationTotals();
        }
    }

    /**
     * Each selected row is cancelled through the service and then removed from the model, one at a
     * time. If a cancel throws, rows handled earlier are already gone and the totals are not
     * recomputed. An empty selection only recomputes the totals.
     */
    final void deleteVacationPayments()
    {
        if ( JOptionPane.showConfirmDialog(
                this,
                "¿Desea eliminar los pagos de vacaciones seleccionados?",
                "Confirmación",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE ) != JOptionPane.OK_OPTION)
        {
            return;
        }

        List<PagoVacacionesDto> list = this.vacationTable.getSelectedPojos();
        for (PagoVacacionesDto p : list)
        {
            this.payments.cancelPagoVacaciones(p.getId());
            this.vacationTable.getPojoModel().deletePojo(p);
        }
        this.updateVacationTotals();
    }

    final void addPrimaPayment()
    {
        // The limit is built from premium days and paid days, while the suggested amount comes
        // from the remaining field, which starts from accrued days; the two values can differ.
        BigDecimal maxDays = NumericUtils.bgDel(this.primaDaysField.getValue(), this.primaPaidField.getValue());
        BigDecimal defaultAmount = this.primaRemainingField.getValue();

        AddPrimaPaymentDialog lpt = new AddPrimaPaymentDialog(this, this.year, this.employee);
        if (lpt.edit(defaultAmount, maxDays) )
        {
            LocalDate fechaPago = lpt.getFechaPago();
            String nota = lpt.getTipoPago();
            BigDecimal diasPago = lpt.getDiasPago();

            // The premium payment is saved here through the service, and the DTO it returns is
            // what enters the table.
            PagoPrimaVacacionalDto p = this.payments.savePagoPrimaVacacional(
                    this.vacation.getId(),
                    fechaPago,
                    nota,
                    diasPago
            );
            this.primaTable.getPojoModel().insertPojo(p);
            this.updatePrimaTotals();
        }

    }

    /**
     * Same confirm-then-cancel loop as deleteVacationPayments, applied to the prima table through
     * cancelPagoVacacion.
     */
    final void deletePrimaPayments()
    {
        if ( JOptionPane.showConfirmDialog(
                this,
                "¿Desea eliminar el pago de prima vacional seleccionado?",
                "Confirmación",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE ) != JOptionPane.OK_OPTION)
        {
            return;
        }

        List<PagoPrimaVacacionalDto> list = this.primaTable.getSelectedPojos();
        for (PagoPrimaVacacionalDto p : list)
        {
            this.payments.cancelPagoVacacion(p.getId());
            this.primaTable.getPojoModel().deletePojo(p);
        }
        this.updatePrimaTotals();
    }

}
