/*
 * Form dialog for one payroll loan. Its header comes from the loan's folio, dates and employee. A
 * payments tab is loaded from the GenericQuerier, and a planned-amortization tab is parsed from
 * the loan's JSON. createContent builds every widget, so refreshBalances, addPayment and
 * deletePayment need it to have run first. After an add or a delete, the loan is read again from
 * the querier. Its paid capital, paid interest and balance are copied into the held loan and then
 * into the read-only fields. AddPaymentAction and DeleteAdvanceAction are each given this dialog.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.report.GenericQuerier;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.json.PrestamoNominaAmortizacionJsonDto;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog listing the payments recorded against one payroll loan and its planned amortization, with
 * read-only amount and balance fields. The paid figures and balance shown come from the loan held
 * here, which is refreshed from the service after each add or delete.
 */
public class LoanPaymentsDialog extends FormDialog {
    /**
     * Used for every read: the payments list, the new movement after an add and the loan after
     * each change.
     */
    GenericQuerier service;
    /**
     * Passed to AddPaymentDialog and used by deletePayment for the removal.
     */
    RecordService recordService;
    /**
     * Only used to parse the loan's amortizacion JSON into rows.
     */
    ObjectMapper mapper;
    /**
     * The caller's own object. addPayment and deletePayment overwrite its paid capital, paid
     * interest and balance, so the caller's instance changes too.
     */
    PrestamoNominaDto loan;
    /**
     * These six fields stay null until createContent runs. The first three show fixed loan values,
     * and the last three are set by refreshBalances.
     */
    BigDecimalTextField amountField;
    BigDecimalTextField interestField;
    BigDecimalTextField totalField;
    BigDecimalTextField paidCapitalField;
    BigDecimalTextField paidInterestField;
    BigDecimalTextField balanceField;
    PojoTable<MovimientoNominaDto> movementsTable;
    PojoTable<PrestamoNominaAmortizacionJsonDto> amortizationTable;
    JTabbedPane tabbedPane;

    /**
     * maw is the owner window handed to FormDialog. Only the title and header texts are set here;
     * the widgets are built in createContent.
     */
    public LoanPaymentsDialog(final Window maw, final GenericQuerier service, final RecordService recordService, final ObjectMapper mapper, final PrestamoNominaDto loan) {
        super(maw);
        this.service = service;
        this.recordService = recordService;
        this.mapper = mapper;
        this.loan = loan;
        this.setTitle("Abonos del Préstamo");
        this.setFormTitle(String.format("Préstamo %s, entregado el día %s", loan.getFolio(),
                LocalDateUtils.SimpleDateFormat.format(loan.getFechaInicio())));
        this.setFormDescription(String.format("Préstamo para (%s) %s con Ingreso del %s",
                loan.getEmpleadoNumero(), loan.getPersonaNombre(), LocalDateUtils.SimpleDateFormat.format(loan.getEmpleadoFechaIngreso())));
    }

    @Override
    protected JComponent createContent() {
        // Payments are the payroll movements linked to this loan id, oldest first by applied date.
        final var abonos = service.findOrdered(MovimientoNominaDto.class,
                Filters.on().eq("prestamoId", loan.getId()).get(), Orders.on().asc("fecha").get());
        // Created before the layout adds them and before the values are set at the end of this
        // method.
        this.amountField = GuiUtils.createBigDecimal();
        this.interestField = GuiUtils.createBigDecimal();
        this.totalField = GuiUtils.createBigDecimal();
        this.paidCapitalField = GuiUtils.createBigDecimal();
        this.paidInterestField = GuiUtils.createBigDecimal();
        this.balanceField = GuiUtils.createBigDecimal();
        // montoUno is shown as Capital. Capital and interest use the six-decimal million format,
        // unlike the amortization tab's MillionFormat.
        this.movementsTable = new PojoTable<MovimientoNominaDto>(MovimientoNominaDto.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("creacion", "Creación", "Fecha del movimiento", CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)),
                    new DefaultPojoColumn("tipo", "Tipo", "Tipo de movimiento"),
                    new DefaultPojoColumn("fecha", "Fecha", "Fecha en que fué aplicado el movimiento", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                    new DefaultPojoColumn("montoUno", "Capital", "Pago a capital", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("interes", "Interés", "Pago a interés", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("condonado", "Condonado", "Indica si el interés pagado fué condonado"),
                    new DefaultPojoColumn("anio", "Año", "Año de nómina donde fué generado"),
                    new DefaultPojoColumn("periodo", "Periodo", "Periodo de nómina donde fué generado"),
                    new DefaultPojoColumn("comentarios", "Comentarios")
                }, false, true);
        // Several rows can be selected, but deletePayment acts only on getSelectedPojo.
        this.movementsTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A small preferred viewport lets the MigLayout sizes, such as the 800 column and 300 row
        // below, set the real size.
        this.movementsTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        // The list fetched above backs the table. insertPojo and deletePojo later change this
        // model without fetching the list again.
        movementsTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(abonos));
        var abonosScroll = new JScrollPane(movementsTable);
        // The table has a parent only once the scroll pane wraps it. Here that parent is the
        // viewport, so the empty area below the last row paints white. Placed before the scroll
        // pane is built, this call would fail on a null parent.
        movementsTable.getParent().setBackground(Color.white);
        this.amortizationTable = new PojoTable<PrestamoNominaAmortizacionJsonDto>(PrestamoNominaAmortizacionJsonDto.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("numero", "No."),
                    new DefaultPojoColumn("saldoInicial", "S. Inicial", "Saldo inicial", CellRendererFactory.of(FormatUtils.MillionFormat)),
                    new DefaultPojoColumn("capital", "Capital", "Pago a capital", CellRendererFactory.of(FormatUtils.MillionFormat)),
                    new DefaultPojoColumn("interes", "Interés", "Pago a interés", CellRendererFactory.of(FormatUtils.MillionFormat)),
                    new DefaultPojoColumn("saldoActual", "Saldo", "Saldo actual", CellRendererFactory.of(FormatUtils.MillionFormat))
                }, false, true);
        this.amortizationTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.amortizationTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        // A loan with no stored amortization plan leaves the plan tab without a data source.
        // Otherwise the JSON text is read as a list of amortization rows.
        if (loan.getAmortizacion() != null) {
            // The target is List with element type PrestamoNominaAmortizacionJsonDto, so each
            // element of the JSON array becomes one row.
            final var table = VentaJsonUtils.readJsonParametric(mapper, loan.getAmortizacion(), List.class, PrestamoNominaAmortizacionJsonDto.class);
            amortizationTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(table));
        }
        var amortizationScroll = new JScrollPane(amortizationTable);
        // Must follow the creation of the scroll pane, for the same reason as the payments table.
        amortizationTable.getParent().setBackground(Color.white);

        // Each tab wraps its scroll pane in a panel with 5-pixel insets, so the table fills and
        // grows with the tab.
        var abonosPanel = new JPanel(new MigLayout("insets 5", "[fill,grow]", "[fill,grow]"));
        abonosPanel.add(abonosScroll, "grow");
        var planPanel = new JPanel(new MigLayout("insets 5", "[fill,grow]", "[fill,grow]"));
        planPanel.add(amortizationScroll, "grow");

        this.tabbedPane = new JTabbedPane();
        // Payments are added first, so they are the tab shown when the form opens.
        tabbedPane.addTab("Abonos", abonosPanel);
        tabbedPane.addTab("Amortización Planeada", planPanel);

        // Two button columns, then two label and field pairs. Each field column is fixed at 90
        // pixels.
        var buttonPanel = new JPanel(new MigLayout("insets 0", "[]5[] 20 []5[90!] 10 []5[90!]"));
        // Both buttons span the first two rows, so the third row starts with skip 2 to keep Total
        // under Interés.
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddPaymentAction(this))), "spany 2");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAdvanceAction(this))), "spany 2");

        // Row one holds Monto and Capital Pagado, row two Interés and Interés Pagado, and row
        // three Total and Saldo. Every label is right-aligned.
        buttonPanel.add(GuiUtils.createSimpleLabel("Monto"), "al r");
        buttonPanel.add(GuiUtils.setReadOnly(this.amountField), "growx");
        buttonPanel.add(GuiUtils.createSimpleLabel("Capital Pagado"), "al r");
        buttonPanel.add(GuiUtils.setReadOnly(this.paidCapitalField), "growx, wrap");
        buttonPanel.add(GuiUtils.createSimpleLabel("Interés"), "al r");
        buttonPanel.add(GuiUtils.setReadOnly(this.interestField), "growx");
        buttonPanel.add(GuiUtils.createSimpleLabel("Interés Pagado"), "al r");
        buttonPanel.add(GuiUtils.setReadOnly(this.paidInterestField), "growx, wrap");
        buttonPanel.add(GuiUtils.createBoldLabel("Total"), "skip 2, al r");
        buttonPanel.add(GuiUtils.setReadOnly(this.totalField), "growx");
        buttonPanel.add(GuiUtils.createBoldLabel("Saldo"), "al r");
        buttonPanel.add(GuiUtils.setReadOnly(this.balanceField), "growx, wrap");

        // Outer layout: buttons and totals on top, the tabs in a growing 300-pixel row, and the
        // close-only panel at the bottom.
        var panel = new JPanel(new MigLayout("insets 10", "[800,grow]", "[]3[300,grow]3[]"));
        panel.add(buttonPanel, "wrap");
        panel.add(tabbedPane, "grow, wrap");
        // growx 0 keeps the close panel at its own width, so al c can center it.
        panel.add(this.createCloseOnlyPanel(), "growx 0, al c");

        // Amount, interest and total are set once here. Only the paid figures and balance change
        // while the dialog is open.
        amountField.setValue(loan.getMonto());
        interestField.setValue(loan.getInteres());
        totalField.setValue(loan.getTotal());
        // The same path as after an add or delete, so the first figures shown are the loan's
        // values as passed in.
        this.refreshBalances();

        return panel;
    }

    /**
     * Copies values from the cached loan, so callers must update its paid capital, paid interest
     * and balance first.
     */
    private void refreshBalances() {
        paidCapitalField.setValue(loan.getPagadoCapital());
        paidInterestField.setValue(loan.getPagadoInteres());
        balanceField.setValue(loan.getSaldo());
    }

    /**
     * Nothing in this method refetches data; it only calls showDialog.
     */
    public void reload() {
        this.showDialog();
    }

    /**
     * Adds a payment through its own dialog. Only on confirmation is the new movement loaded by
     * the returned id and inserted into the table.
     */
    final void addPayment() {
        // AddPaymentDialog gets this dialog as owner, plus the RecordService and the same loan.
        // Its isConfirmed and getAbonoId are read right after construction.
        var dialog = new AddPaymentDialog(this, recordService, loan);
        if (dialog.isConfirmed()) {
            // The movement is read back by the id the dialog reports, so the row shows stored
            // values rather than the form's input.
            var movement = service.findById(MovimientoNominaDto.class, dialog.getAbonoId());
            this.movementsTable.getPojoModel().insertPojo(movement);
            // The service holds the recalculated paid figures and balance, so the loan is fetched
            // again and only those three values are copied. Amount, interest and total are left as
            // they were.
            var doc = service.findById(PrestamoNominaDto.class, loan.getId());
            loan.setPagadoCapital(doc.getPagadoCapital());
            loan.setPagadoInteres(doc.getPagadoInteres());
            loan.setSaldo(doc.getSaldo());
            this.refreshBalances();
        }
    }

    /**
     * Removes the selected payment after the user confirms.
     */
    final void deletePayment() {
        var movement = movementsTable.getSelectedPojo();
        // valida que sea un movimiento manual
        if (!StringUtils.equals(movement.getTipo(), "Abono Manual")) {
            throw new RuntimeException("El abono fué realizado mediante un cálculo, no se puede eliminar en ésta opción");
        }
        // solicita confirmación para borrar el movimiento
        if (JOptionPane.showConfirmDialog(this, "¿Desea eliminar el abono seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // The service call comes first. If it throws, the row stays in the table and the balances
        // keep their previous values.
        recordService.cancelHoraExtra(movement.getId());
        movementsTable.getPojoModel().deletePojo(movement);
        // The service recomputes the balances, so the loan is fetched again rather than adjusted
        // locally.
        var doc = service.findById(PrestamoNominaDto.class, loan.getId());
        // Same three-field copy as in addPayment; amount, interest and total are not read again.
        loan.setPagadoCapital(doc.getPagadoCapital());
        loan.setPagadoInteres(doc.getPagadoInteres());
        loan.setSaldo(doc.getSaldo());
        this.refreshBalances();
    }
}
