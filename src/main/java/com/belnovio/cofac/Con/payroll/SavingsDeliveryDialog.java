/*
 * Dialog for paying out accumulated savings: the user picks a delivery date, loads employees with
 * balances from the report service, adjusts each employee's delivered amount and interest, then
 * confirms so the amounts go to the record service. The table's rows are the shared working set:
 * loadEmployees replaces them, editing and the Excel import change them in place, and the export
 * and onConfirm read them. Amounts can be adjusted with the row editor or by exporting the table,
 * editing the spreadsheet and importing it again, because the import reads the export's column
 * layout. A savings type of "Fondo" adds employee and company balance columns to the table and the
 * spreadsheet, and it splits the delivered amount in two. Import and confirm both refuse an empty
 * table, so employees must be loaded first.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.nominas.support.SaldoMovimientosNominaDtoSupport;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class SavingsDeliveryDialog extends FormDialog {

    ReportService2 reportService;
    RecordService recordService;
    /**
     * Compared only with "Fondo", which turns on the two-balance layout and the split payment; any
     * other value, including null, takes the single-balance path.
     */
    String savingsType;
    DateField deliveryDate;
    JTextField commentField;
    PojoTable<SaldoMovimientosNominaDtoSupport> employeeTable;

    /**
     * Created on first use by editSelectedEmployee and then reused for every later edit.
     */
    AssignAmountsDialog amountDialog;

    public SavingsDeliveryDialog(Window parent, ReportService2 reportService, RecordService recordService, String savingsType) {
        super(parent);
        this.reportService = reportService;
        this.recordService = recordService;
        this.savingsType = savingsType;

        if ("Fondo".equals(savingsType)) {
            setTitle("Fondo de Ahorro");
            setFormTitle("Realizar Entrega del Fondo de Ahorro");
        } else {
            setTitle("Caja de Ahorro");
            setFormTitle("Realizar Entrega de la Caja de Ahorro");
        }
        setFormDescription("Indique la fecha de la entrega y capture los importes de cada empleado");
    }


    @Override
    protected JComponent createContent() {
        deliveryDate = GuiUtils.createDateField();
        deliveryDate.setLocalDate(LocalDate.now());
        commentField = GuiUtils.createTextField();

        List<PojoColumn> columns = new ArrayList<PojoColumn>();
        columns.add(new DefaultPojoColumn("noEmpleado", "No Empl", "Número de empleado"));
        columns.add(new DefaultPojoColumn("empleado", "Empleado", "Nombre del empleado"));
        columns.add(new DefaultPojoColumn("periodicidad", "Periodicidad", "Periodicidad de pago al empleado"));
        // The two opening-balance columns are added only for "Fondo", so column positions after
        // Periodicidad shift by two, matching the export and import layouts.
        if ("Fondo".equals(savingsType)) {
            columns.add(new DefaultPojoColumn("saldoInicialEmpleado", "Saldo Empleado", "Saldo en el ahorro aportado por el empleado",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            columns.add(new DefaultPojoColumn("saldoInicialEmpresa", "Saldo Empresa", "Saldo en el ahorro aportado por la empresa",
                    CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        }
        columns.add(new DefaultPojoColumn("saldoEmpleado", "Saldo", "Saldo total ahorrado",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("entregaEmpleado", "Entregar", "Monto a entregar",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("intereses", "Intereses",
                "Importe de intereses generados con el ahorro que también se van a entregar",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        employeeTable = new PojoTable<>(SaldoMovimientosNominaDtoSupport.class,
                columns.toArray(new PojoColumn[columns.size()]), false, true);
        employeeTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        employeeTable.setPreferredScrollableViewportSize(new Dimension(50, 10));

        // The table starts with an empty list, so nothing is shown until a search runs
        // loadEmployees.
        employeeTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(Collections.emptyList()));

        JScrollPane scrollPane = new JScrollPane(employeeTable);
        employeeTable.getParent().setBackground(Color.white);

        JPanel innerPanel = new JPanel(new MigLayout("insets 0", "[] 20 []5[]5[]5[] 20 [400!]"));
        innerPanel.add(GuiUtils.createSimpleLabel("Indique la fecha de la entrega y presione 'Buscar' para mostrar los" +
                " empleados con saldo pendiente"), "span, wrap");
        innerPanel.add(GuiUtils.createSimpleLabel("Opcionalmente asigne en cada uno el monto de interés que se le entregará" +
                " aparte del monto ahorrado"), "span, wrap 10");
        innerPanel.add(GuiUtils.createBoldLabel("Fecha de Entrega"));
        innerPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SearchAction(this))), "spany 2");
        innerPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AssignAmountsAction(this))), "spany 2");
        innerPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportExcelAction2(this))), "spany 2");
        innerPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportInterestAction(this))), "spany 2");
        innerPanel.add(GuiUtils.createSimpleLabel("Comentarios"), "al l, wrap");

        innerPanel.add(deliveryDate, "growx");
        innerPanel.add(commentField, "growx, wrap 5");

        JPanel panel = new JPanel(new MigLayout("insets 10", "[800,grow]",
                "[]3[300,grow]3[]"));
        panel.add(innerPanel, "wrap");
        panel.add(scrollPane, "grow, wrap 10");
        panel.add(createAcceptCancelPanel(), "growx 0, al c");

        // The date field is linked to the accept button, and its callback runs loadEmployees
        // through runSafely so a failing search goes through that wrapper.
        bindEnterNavigation(deliveryDate, getAcceptButton(), o -> runSafely(() -> loadEmployees()));

        return panel;
    }


    public boolean open() {
        return showDialog();
    }


    @Override
    protected void onConfirm() {
        // Validation failures are raised as exceptions before anything is sent, so an empty date
        // or an empty table stops the confirmation with no record written.
        LocalDate paymentDate = deliveryDate.getLocalDate();
        if (paymentDate == null)
            throw new RuntimeException("La fecha de entrega es inválida");
        if (employeeTable.getRowCount() == 0)
            throw new RuntimeException("No existen empleados listados");

        // Each row becomes a triple of first amount, second amount and interest, which is passed
        // to calculatePtuReparto keyed by employee id.
        Function<SaldoMovimientosNominaDtoSupport, Triple<BigDecimal, BigDecimal, BigDecimal>> mapperFunction;
        if ("Fondo".equals(savingsType)) {
            // the delivered amount is split into two equal parts
            mapperFunction = row -> {
                // Halves the delivered total whatever the original split between employee and
                // company was, e.g. a delivery of 1000.00 sends 500.00 as each of the first two
                // parts.
                BigDecimal majad = NumericUtils.bgDivide(row.getEntregaEmpleado(), 2);
                return Triple.of(majad, majad, row.getIntereses());
            };
        } else {
            // A single amount is sent, with null in the second slot.
            mapperFunction = row -> Triple.of(row.getEntregaEmpleado(), null, row.getIntereses());
        }
        Map<Integer, Triple<BigDecimal, BigDecimal, BigDecimal>> payments;
        // Collectors.toMap throws IllegalStateException if two rows share an employee id, so
        // duplicate ids stop the confirmation.
        payments = employeeTable.getPojoModel().getPojos().stream()
                .collect(Collectors.toMap(row -> row.getEmpleadoId(), mapperFunction));

        recordService.calculatePtuReparto(savingsType, paymentDate, commentField.getText().trim(), payments);
    }


    /**
     * Rebuilds the table from the report service for the chosen date, discarding any amounts typed
     * or imported earlier.
     */
    final void loadEmployees() {
        LocalDate paymentDate = deliveryDate.getLocalDate();
        if (paymentDate == null)
            throw new RuntimeException("La fecha de entrega es inválida");

        // The fixed arguments "Todas", false and 0 are passed through to the service as they
        // stand.
        List<SaldoMovimientosNominaDtoSupport> employees = reportService.getSaldoMovimientosNomina(savingsType,
                "Todas", paymentDate, false, 0);

        List<SaldoMovimientosNominaDtoSupport> transformedEmployees;
        if ("Fondo".equals(savingsType)) {
            // New row objects are built instead of reusing the service's objects, and delivery
            // defaults to the full balance with zero interest.
            transformedEmployees = employees.stream()
                    .map(src -> {
                        SaldoMovimientosNominaDtoSupport dest = new SaldoMovimientosNominaDtoSupport();
                        dest.setEmpleadoId(src.getEmpleadoId());
                        dest.setNoEmpleado(src.getNoEmpleado());
                        dest.setEmpleado(src.getEmpleado());
                        dest.setFechaIngreso(src.getFechaIngreso());
                        dest.setPeriodicidad(src.getPeriodicidad());
                        // For "Fondo" the source's separate balances are kept as opening balances,
                        // and Saldo becomes their sum, e.g. employee 600 plus company 400 gives
                        // Saldo 1000 and Entregar 1000.
                        dest.setSaldoInicialEmpleado(src.getSaldoEmpleado());
                        dest.setSaldoInicialEmpresa(src.getSaldoEmpresa());
                        dest.setSaldoEmpleado(NumericUtils.bgAdd(src.getSaldoEmpleado(), src.getSaldoEmpresa()));
                        dest.setEntregaEmpleado(NumericUtils.bgAdd(src.getSaldoEmpleado(), src.getSaldoEmpresa()));
                        dest.setIntereses(NumericUtils.ZERO);
                        return dest;
                    })
                    .collect(Collectors.toList());
        } else {
            transformedEmployees = employees.stream()
                    .map(src -> {
                        SaldoMovimientosNominaDtoSupport dest = new SaldoMovimientosNominaDtoSupport();
                        dest.setEmpleadoId(src.getEmpleadoId());
                        dest.setNoEmpleado(src.getNoEmpleado());
                        dest.setEmpleado(src.getEmpleado());
                        dest.setFechaIngreso(src.getFechaIngreso());
                        dest.setPeriodicidad(src.getPeriodicidad());
                        dest.setSaldoEmpleado(src.getSaldoEmpleado());
                        dest.setEntregaEmpleado(src.getSaldoEmpleado());
                        dest.setIntereses(NumericUtils.ZERO);
                        return dest;
                    })
                    .collect(Collectors.toList());
        }
        employeeTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(transformedEmployees));
    }


    /**
     * Edits the one selected row; only when fillFrom returns true are the dialog's amount and
     * interest copied back and the row refreshed in the table.
     */
    final void editSelectedEmployee() {
        SaldoMovimientosNominaDtoSupport selectedEmployee = employeeTable.getSelectedPojo();
        if (amountDialog == null) {
            amountDialog = new AssignAmountsDialog(this, savingsType);
        }
        if (amountDialog.fillFrom(selectedEmployee)) {
            selectedEmployee.setEntregaEmpleado(amountDialog.getMontoAmount());
            selectedEmployee.setIntereses(amountDialog.getInteresesAmount());
            employeeTable.getPojoModel().updatePojo(selectedEmployee);
        }
    }


    /**
     * Writes the current rows to a temporary .xlsx file and opens it; any failure, including I/O,
     * is rethrown wrapped in a RuntimeException.
     */
    final void exportExcel() {
        try {
            File tempFile = File.createTempFile("cofac", ".xlsx");
            // The temporary file is removed when the JVM exits, not when the dialog closes.
            tempFile.deleteOnExit();

            Workbook workbook = ExcelHelper.createWorkbookForFile(tempFile);

            Font regularFont = ExcelHelper.createFont(workbook, null, 10, false, false);
            Font boldFont = ExcelHelper.createFont(workbook, null, 10, true, false);

            CellStyle regularStyle = workbook.createCellStyle();
            regularStyle.setFont(regularFont);

            CellStyle boldStyle = workbook.createCellStyle();
            boldStyle.setFont(boldFont);

            CellStyle integerStyle = workbook.createCellStyle();
            integerStyle.setFont(regularFont);
            // Index of a built-in Excel number format, used for the employee number column; the
            // decimal style uses another built-in index.
            integerStyle.setDataFormat((short) 1);

            CellStyle decimalStyle = workbook.createCellStyle();
            decimalStyle.setFont(regularFont);
            decimalStyle.setDataFormat((short) 4);

            Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");
            // Widths are in POI units of 1/256 of a character, e.g. 8960 / 256 = 35 characters for
            // the name column; the "Fondo" branch adds the same two columns as the header and data
            // rows so widths stay aligned.
            int si = 0;
            sheet.setColumnWidth(si++, 1280);
            sheet.setColumnWidth(si++, 8960);
            sheet.setColumnWidth(si++, 2816);
            if ("Fondo".equals(savingsType)) {
                sheet.setColumnWidth(si++, 3072);
                sheet.setColumnWidth(si++, 3072);
            }
            sheet.setColumnWidth(si++, 3072);
            sheet.setColumnWidth(si++, 3072);
            sheet.setColumnWidth(si++, 3072);

            int ri = 0;
            Row row = ExcelHelper.getOrCreateRow(sheet, ri++);
            int ci = 0;
            ExcelHelper.setCellString(row, ci++, "No Empleado").setCellStyle(boldStyle);
            ExcelHelper.setCellString(row, ci++, "Empleado").setCellStyle(boldStyle);
            ExcelHelper.setCellString(row, ci++, "Periodicidad").setCellStyle(boldStyle);
            if ("Fondo".equals(savingsType)) {
                ExcelHelper.setCellString(row, ci++, "Saldo Empleado").setCellStyle(boldStyle);
                ExcelHelper.setCellString(row, ci++, "Saldo Empresa").setCellStyle(boldStyle);
            }
            ExcelHelper.setCellString(row, ci++, "Saldo").setCellStyle(boldStyle);
            ExcelHelper.setCellString(row, ci++, "Entregar").setCellStyle(boldStyle);
            ExcelHelper.setCellString(row, ci++, "Intereses").setCellStyle(boldStyle);

            // Rows are written in table order starting at sheet row 1, under the header in row 0.
            for (SaldoMovimientosNominaDtoSupport employee : employeeTable.getPojoModel().getPojos()) {
                ci = 0;
                row = ExcelHelper.getOrCreateRow(sheet, ri++);
                ExcelHelper.setCellValue(row, ci++, employee.getNoEmpleado()).setCellStyle(integerStyle);
                ExcelHelper.setCellString(row, ci++, employee.getEmpleado()).setCellStyle(regularStyle);
                ExcelHelper.setCellString(row, ci++, employee.getPeriodicidad()).setCellStyle(regularStyle);
                if ("Fondo".equals(savingsType)) {
                    ExcelHelper.setCellDecimal(row, ci++, employee.getSaldoInicialEmpleado()).setCellStyle(decimalStyle);
                    ExcelHelper.setCellDecimal(row, ci++, employee.getSaldoInicialEmpresa()).setCellStyle(decimalStyle);
                }
                ExcelHelper.setCellDecimal(row, ci++, employee.getSaldoEmpleado()).setCellStyle(decimalStyle);
                ExcelHelper.setCellDecimal(row, ci++, employee.getEntregaEmpleado()).setCellStyle(decimalStyle);
                ExcelHelper.setCellDecimal(row, ci++, employee.getIntereses()).setCellStyle(decimalStyle);
            }
            GuiUtils.openFile(ExcelHelper.writeWorkbookToFile(workbook, tempFile));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads delivered amounts and interest back from the first sheet of a chosen workbook laid out
     * like the export, with a header in row 0 and data from row 1.
     */
    final void importExcel() {
        if (employeeTable.getRowCount() == 0)
            throw new RuntimeException("No existen empleados listados");
        File invoiceFile = FileChooserHelper.chooseExcel(this);
        // A cancelled file chooser returns null and leaves the table unchanged.
        if (invoiceFile == null) return;

        Workbook workbook = ExcelHelper.openWorkbookFile(invoiceFile);
        try {
            Sheet importSheet = ExcelHelper.getSheetByIndex(workbook, 0);

            // getLastRowNum is zero-based, so a value below 1 means the sheet has no data row
            // after the header.
            int rowCount = importSheet.getLastRowNum();
            if (rowCount < 1) {
                throw new RuntimeException("El archivo está vacío");
            }

            ExcelHelper.getOrCreateRow(importSheet, 0);

            // Maps each employee number read from the file to its rounded amount and interest;
            // used as a lookup for the two passes below.
            Map<Integer, Pair<BigDecimal, BigDecimal>> holidayDays = new HashMap<>();

            int ri = 1;
            while (ri <= rowCount) {
                Row row = ExcelHelper.getOrCreateRow(importSheet, ri);
                BigDecimal employeeNumber = ExcelHelper.getCellDecimal(row, 0);
                // The first row whose employee number is zero ends the read, so any rows after it
                // are ignored.
                if (NumericUtils.eqZero(employeeNumber)) break;
                if (holidayDays.containsKey(employeeNumber.intValue()))
                    throw new RuntimeException("El número de nómina está duplicado: " + employeeNumber.intValue());

                // the "Fondo" export has two extra balance columns before the amount to deliver
                int rawAmountCi = 4;
                if ("Fondo".equals(savingsType)) {
                    rawAmountCi = 6;
                }
                BigDecimal amount = ExcelHelper.getCellDecimal(row, rawAmountCi);
                // Amounts are rounded to two decimals before the sign check and before being
                // stored.
                amount = NumericUtils.bgRound(amount, 2);
                if (NumericUtils.ltZero(amount)) {
                    // Reports a one-based spreadsheet row number, e.g. ri = 1 is shown as row 2.
                    throw new RuntimeException("La cantidad a entregar es negativa en la fila: " + (ri + 1));
                }

                BigDecimal interest = ExcelHelper.getCellDecimal(row, rawAmountCi + 1);
                interest = NumericUtils.bgRound(interest, 2);
                if (NumericUtils.ltZero(interest)) {
                    throw new RuntimeException("Los intereses son negativos en la fila: " + (ri + 1));
                }
                holidayDays.put(employeeNumber.intValue(), Pair.of(amount, interest));
                ri++;
            }

            // Every check runs before any row is changed, so a failure leaves all table rows
            // untouched; each listed employee must appear in the file, while file rows for
            // employees not in the table are ignored.
            for (int si = 0; si < employeeTable.getRowCount(); si++) {
                SaldoMovimientosNominaDtoSupport employee = employeeTable.getPojoModel().getPojo(si);
                if (!holidayDays.containsKey(employee.getNoEmpleado())) {
                    throw new RuntimeException("El número de nómina no existe: " + employee.getNoEmpleado());
                }
                // The limit is Saldo, which for "Fondo" is the sum of both balances, so an
                // employee with 600 and 400 may receive up to 1000.
                if (NumericUtils.gt(holidayDays.get(employee.getNoEmpleado()).getLeft(), employee.getSaldoEmpleado())) {
                    throw new RuntimeException("La cantidad a entregar es mayor que el saldo para el empleado: " + employee.getNoEmpleado());
                }
            }

            // Second pass writes the validated amounts into each row and replaces it in the model
            // at the same index.
            for (int si = 0; si < employeeTable.getRowCount(); si++) {
                SaldoMovimientosNominaDtoSupport employee = employeeTable.getPojoModel().getPojo(si);
                BigDecimal amount = NumericUtils.ZERO;
                BigDecimal interest = NumericUtils.ZERO;
                if (holidayDays.containsKey(employee.getNoEmpleado())) {
                    amount = holidayDays.get(employee.getNoEmpleado()).getLeft();
                    interest = holidayDays.get(employee.getNoEmpleado()).getRight();
                }
                employee.setEntregaEmpleado(amount);
                employee.setIntereses(interest);
                employeeTable.getPojoModel().replacePojo(employee, si);
            }

        } finally {
            // The workbook is closed even when a validation exception is thrown.
            ExcelHelper.closeWorkbook(workbook);
        }
    }


}
