/*
 * Shows one employee's vacation premium for a year as read-only figures, next to a table of the
 * premium payments already made, and lets payments be added or cancelled. The constructor only
 * stores its inputs and sets the header texts. buildContent creates the fields and the table,
 * fills the fields from the vacation DTO and then computes paid and remaining days from the table
 * rows. addPayment and removeSelectedPayment go through primaPaymentService, change the table
 * model, and recompute the totals afterwards so the summary matches the rows. The print and cancel
 * buttons appear only when a payment service is supplied.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.PrimaVacacionalDto;
import com.belnovio.cofac.main.dialogs.BaseDialog;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class PrimaVacacionalDialog
    extends BaseDialog
{

    DataService nominaService;

    /**
     * Administrador de las operaciones para pago de primas vacacionales.
     */
    CrudFacade primaPaymentService;

    /**
     * Ano del vacacional
     */
    int year;

    /**
     * Empleado a calcular.
     */
    EmpleadoNominaDto employee;

    /**
     * Datos de la prima vacacional del empleado
     */
    PrimaVacacionalDto vacation;

    /**
     * Lista de pagos de primas vacacionales
     */
    List<PagoPrimaVacacionalDto> payments;

    /**
     * Etiqueta con la prima vacacional
     */
    JLabel primaLabel;

    /**
     * Numero de Dias de vacaciones.
     */
    BigDecimalTextField daysVacation;

    /**
     * Dias de prima
     */
    BigDecimalTextField primaAmount;

    /**
     * Dias Devengados
     */
    JTextField elapsedDays;

    /**
     * Proporcion de dias de vacaciones devengados
     */
    BigDecimalTextField proportionAccrued;

    /**
     * Dias ya pagados.
     */
    BigDecimalTextField daysPaid;

    /**
     * Dias restantes por pagar.
     */
    BigDecimalTextField daysRemaining;

    /**
     * Tabla con los pagos de primas vacacionales.
     */
    PojoTable paymentTable;

    /**
     * Arguments are kept as given. employee must be non-null because its number, name and
     * periodicity are read at once for the detail text. vacation and payments are read only in
     * buildContent.
     */
    public PrimaVacacionalDialog(final Window owner, final DataService nominaService, final CrudFacade primaPaymentService,
            final int year, final EmpleadoNominaDto employee, final PrimaVacacionalDto vacation,
            final List<PagoPrimaVacacionalDto> payments)
    {
        super(owner);
        this.nominaService = nominaService;
        this.primaPaymentService = primaPaymentService;
        this.year = year;
        this.employee = employee;
        this.vacation = vacation;
        this.payments = payments;
        this.setTitle("Prima Vacacional");
        this.setHeaderText("Administración de Prima Vacacional del " + year);
        this.setDetailText("No de empleado: " + employee.getNumero() + ", " + employee.getPersonaNombre() + " (" + employee.getPeriodicidad() + ")");
    }

    /**
     * Construir los componentes.
     */
    @Override
    protected JComponent buildContent()
    {
        // The prima percentage appears only in this label text, formatted with ExcelFormat and
        // followed by "% de Prima".
        this.primaLabel = GuiUtils.createSimpleLabel(FormatUtils.ExcelFormat.format(vacation.getPrima()) + "% de Prima");
        this.daysVacation = GuiUtils.createBigDecimal(2, 0, FormatUtils.TwoDigitsFormat);
        this.primaAmount = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
        this.elapsedDays = GuiUtils.createTextField();
        this.proportionAccrued = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
        this.daysPaid = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
        this.daysRemaining = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);

        // Each column names a PagoPrimaVacacionalDto property with its header and tooltip, plus a
        // format for dates and numbers.
        this.paymentTable = new PojoTable(PagoPrimaVacacionalDto.class, new PojoColumn[] {
                new DefaultPojoColumn("fechaPago", "Fecha de Pago", "La fecha de pago de las vacaciones", FormatUtils.SimpleDateFormat),
                new DefaultPojoColumn("tipoPago", "Tipo", "Tipo de Pago"),
                new DefaultPojoColumn("diasPago", "Días", "Días a Pagar", FormatUtils.TwoDigitsTwoDecimalsFormat),
                new DefaultPojoColumn("importePago", "Importe", "Importe pagado", FormatUtils.MillionFormat),
                new DefaultPojoColumn("calculoPagoPeriodo", "Nómina", "Indica el periodo de nómina que pagó las vacaciones") }, false,
                true);
        this.paymentTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The preferred viewport is small, so the table's height comes from its growing layout row
        // rather than from its row count.
        this.paymentTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        // Rows come from the payments list given to the constructor, so the first totals reflect
        // those payments.
        this.paymentTable.getPojoModel().setDataSource(new LocalListPojoDataSource(payments));

        // Six label/field pairs sit in odd columns 1 to 11 with 5dlu gaps, and column 12 takes the
        // spare width. The rows hold labels (1), fields (3), buttons (5), the growing table (7)
        // and the footer (9).
        final FormLayout layout = new FormLayout("p, 5dlu, p, 5dlu, p, 5dlu, p, 5dlu, p, 5dlu, p, 50dlu:grow",
                "p, 2dlu, p, 5dlu, p, 2dlu, 100dlu:grow, 5dlu, p");
        final PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        final CellConstraints constraints = new CellConstraints();

        builder.add(GuiUtils.createSimpleLabel("Días de Vacaciones"), constraints.xy(1, 1, "c, c"));
        builder.add(this.primaLabel, constraints.xy(3, 1, "c, c"));
        builder.add(GuiUtils.createSimpleLabel("Días Transcurridos"), constraints.xy(5, 1, "c, c"));
        builder.add(GuiUtils.createSimpleLabel("Proporción Devengada"), constraints.xy(7, 1, "c, c"));
        builder.add(GuiUtils.createSimpleLabel("Días Pagados"), constraints.xy(9, 1, "c, c"));
        builder.add(GuiUtils.createSimpleLabel("Días Restantes"), constraints.xy(11, 1, "c, c"));

        // Every summary field is read-only: values are set below from the vacation DTO or computed
        // by updateTotals.
        builder.add(GuiUtils.setReadOnly(this.daysVacation), constraints.xy(1, 3, "f, f"));
        builder.add(GuiUtils.setReadOnly(this.primaAmount), constraints.xy(3, 3, "f, f"));
        builder.add(GuiUtils.setReadOnly(this.elapsedDays), constraints.xy(5, 3, "f, f"));
        builder.add(GuiUtils.setReadOnly(this.proportionAccrued), constraints.xy(7, 3, "f, f"));
        builder.add(GuiUtils.setReadOnly(this.daysPaid), constraints.xy(9, 3, "f, f"));
        builder.add(GuiUtils.setReadOnly(this.daysRemaining), constraints.xy(11, 3, "f, f"));

        // Without a payment service no button row is added, and row 5 stays empty.
        if (this.primaPaymentService != null)
        {
            final JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(GuiUtils.reporteForm(new JButton(new PrintPaymentsAction(this))));
            panel.add(Box.createHorizontalStrut(10));
            panel.add(GuiUtils.reporteForm(new JButton(new CancelAction(this))));
            builder.add(panel, constraints.xyw(1, 5, 12, "l, c"));
        }
        builder.add(new JScrollPane(this.paymentTable), constraints.xyw(1, 7, 12, "f, f"));
        builder.add(buildFooter(), constraints.xyw(1, 9, 12, "c, c"));

        // These fields must be set before updateTotals runs, because it reads proportionAccrued
        // and would otherwise read it before it has a value.
        this.daysVacation.setValue(NumericUtils.newBg(vacation.getDiasVacaciones()));
        // Prima days are NumericUtils.bgAmountOfPercent applied to the vacation days and the prima
        // percentage.
        this.primaAmount.setValue(NumericUtils.bgAmountOfPercent(NumericUtils.newBg(vacation.getDiasVacaciones()), vacation.getPrima()));
        // Accrued days are shown as text out of 365; for example, 120 accrued days displays "120
        // de 365".
        this.elapsedDays.setText(vacation.getDiasDevengados() + " de 365");
        this.proportionAccrued.setValue(vacation.getProporcionDiasDevengados());
        this.updateTotals();

        return builder.getPanel();
    }

    /**
     * Accumulates diasPago over every table row with NumericUtils.bgAdd, starting from ZERO, so an
     * empty table gives ZERO days paid. It then sets days remaining to NumericUtils.bgDel of the
     * accrued proportion and that total. Callers run it after every change to the rows.
     */
    private void updateTotals()
    {
        final BigDecimal accrued = (BigDecimal) this.proportionAccrued.getValue();
        BigDecimal total = NumericUtils.ZERO;
        for (int i = 0; i < this.paymentTable.getRowCount(); i++)
        {
            total = NumericUtils.bgAdd(total, ((PagoPrimaVacacionalDto) this.paymentTable.getPojoModel().getPojo(i)).getDiasPago());
        }
        this.daysPaid.setValue(total);
        this.daysRemaining.setValue(NumericUtils.bgDel(accrued, total));
    }

    /**
     * The limits passed to the input dialog come from the current field values, so updateTotals
     * must already have run. A payment is created only when validateAmount accepts the input, and
     * primaPaymentService must be non-null here. The DTO returned by the service, not the raw
     * dialog input, is inserted into the table.
     */
    final void addPayment()
    {
        // available is NumericUtils.bgDel of the prima days and the days already paid; remaining
        // is taken from the current remaining-days field.
        final BigDecimal available = NumericUtils.bgDel((BigDecimal) this.primaAmount.getValue(), (BigDecimal) this.daysPaid.getValue());
        final BigDecimal remaining = (BigDecimal) this.daysRemaining.getValue();
        final PaymentInputDialog paymentDialog = new PaymentInputDialog(this, year, employee);
        if (paymentDialog.validateAmount(remaining, available))
        {
            final Date date = paymentDialog.getPaymentDate();
            final String tipoPago = paymentDialog.getTipoPago();
            final BigDecimal importe = paymentDialog.getImporte();
            final PagoPrimaVacacionalDto pago = this.primaPaymentService.createPrimaVacacional(this.vacation.getId(), date, tipoPago, importe);
            this.paymentTable.getPojoModel().insertPojo(pago);
            this.updateTotals();
        }
    }

    /**
     * The payment is cancelled in the service first, so the row is removed and totals recomputed
     * only when that call returns without throwing.
     */
    final void removeSelectedPayment()
    {
        // showConfirmDialog returns 0 (OK_OPTION) only for OK; cancelling or closing the prompt
        // returns another value and leaves everything untouched.
        if (JOptionPane.showConfirmDialog(this, "¿Desea eliminar el pago de prima vacional seleccionado?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != 0)
        {
            return;
        }
        final PagoPrimaVacacionalDto pago = (PagoPrimaVacacionalDto) this.paymentTable.getSelectedPojo();
        this.primaPaymentService.cancelPrimaVacacionalById(pago.getId());
        this.paymentTable.getPojoModel().deletePojo(pago);
        this.updateTotals();
    }

}
