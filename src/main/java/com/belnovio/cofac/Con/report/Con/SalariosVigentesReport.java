/*
 * Builds a Swing form that writes the salaries in force on a chosen date to an Excel workbook,
 * which is then either opened locally or attached to a mail record. createFormContent creates the
 * date, periodicity and employer-registry inputs, and reloadData fills the registry list for the
 * selected company. openReportFile and sendReport both call generateSalariesFile. That method
 * loads salary events up to the date, groups them by employee, keeps only employees of the chosen
 * registry whose latest event is not a Baja, and writes one row per employee.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

public class SalariosVigentesReport extends AbstractFormPanel {
    /**
     * Set by createFormContent; reloadData and generateSalariesFile dereference these fields, so
     * the form content must be built before either of them runs.
     */
    DatePickerField datePicker;
    JComboBox periodicityCombo;
    JComboBox employerRegistryCombo;

    @Override
    public String getTitle() {
        return "Reportes » Salarios Vigentes";
    }

    @Override
    public String getDescription() {
        return "Exportar a excel un listado de salarios de los empleados a una fecha determinada";
    }

    @Override
    protected JComponent createFormContent() {
        datePicker =  new DatePickerField(LocalDate.now());
        periodicityCombo = GuiUtils.createAutocompletionComboBox();
        employerRegistryCombo = GuiUtils.createAutocompletionComboBox();
        // Each item's name is the value used to filter events, and its description goes into the
        // report subtitle. The first item has an empty name, so choosing it adds no periodicity
        // filter.
        periodicityCombo.addItem(new NamedDescription("", "Todas", false));
        periodicityCombo.addItem(new NamedDescription("Semanal", "Semanal", false));
        periodicityCombo.addItem(new NamedDescription("Decenal", "Decenal", false));
        periodicityCombo.addItem(new NamedDescription("Catorcenal", "Catorcenal", false));
        periodicityCombo.addItem(new NamedDescription("Quincenal", "Quincenal", false));
        periodicityCombo.addItem(new NamedDescription("Mensual", "Mensual", false));
        periodicityCombo.setSelectedIndex(0);

        JPanel inner = new JPanel(new MigLayout("insets 10", "[]5[80!]5[100!]5[100!]5[]"));
        // Labels sit right-aligned in the first column; each input spans the next two columns at a
        // fixed 120 px width, then wraps to a new row.
        inner.add(GuiUtils.createSimpleLabel("Salarios en la Fecha"), "al r");
        inner.add(datePicker, "span 2, w 120!, wrap");
        inner.add(GuiUtils.createSimpleLabel("Periodicidad"), "al r");
        inner.add(periodicityCombo, "span 2, w 120!, wrap");
        inner.add(GuiUtils.createSimpleLabel("Registro Patronal"), "al r");
        inner.add(employerRegistryCombo, "span 2, w 120!, wrap");
        JPanel buttons = new JPanel(new MigLayout("insets 0"));
        buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportDetailedExcelAction(this))));
        buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new EnviarCorreoListAction(this))));
        inner.add(buttons, "span 4, al r");
        return inner;
    }

    @Override
    protected void reloadData() {
        // Inputs are usable only while a company is selected. The registry list is cleared on
        // every reload, so items from a previously selected company never remain.
        datePicker.setEnabled(getSessionContext().isEmpresaSelected());
        periodicityCombo.setEnabled(getSessionContext().isEmpresaSelected());
        employerRegistryCombo.setEnabled(getSessionContext().isEmpresaSelected());
        employerRegistryCombo.removeAllItems();
        if (getSessionContext().isEmpresaSelected()) {
            // The registry choices are the keys of the JSON object that the company service
            // returns for this key, added in sorted order.
            JSONObject registryCategories = getEmpresaService().jsonObjetoPorClave("__070__");
            List<String> items = new ArrayList<>();
            for (String k : registryCategories.keySet()) {
                items.add(k);
            }
            items.stream().sorted().forEach(item -> employerRegistryCombo.addItem(item));
            // With no keys the selection is -1, which leaves getSelectedItem null;
            // generateSalariesFile rejects that.
            employerRegistryCombo.setSelectedIndex(items.size() > 0 ? 0 : -1);
        }
    }

    final void openReportFile() {
        // Any RuntimeException from generateSalariesFile propagates, and in that case nothing is
        // opened.
        File file = generateSalariesFile();
        GuiUtils.openFile(file);
    }

    final void sendReport() {
        int correoAccountId = CfdiReportUtils.selectCorreoAccountId(
                getGlobalService(), getSessionContext(), getParentWindow());
        // -1 means no mail account was chosen, so the method returns before any workbook is
        // generated.
        if (correoAccountId == -1) {
            return;
        }
        File file = generateSalariesFile();
        LocalDate date = this.datePicker.getLocalDate();
        // The value stored under this key is passed to dialog.load as the first argument. It goes
        // alongside a default subject built from the company name and the formatted date, and a
        // default message.
        String lastRecipient = getEmpresaService().nombrePorClave("__018__");
        EmpresaDto empresa = getGlobalService().findEmpresa(getSessionContext().getEmpresaId());
        ContactDialog dialog = new ContactDialog(getParentWindow(), true, true);
        dialog.setTitle("Envío de Lista de Raya");
        dialog.setFormTitle("Empresa: " + empresa.getNombre());
        dialog.setFormDescription("Rellene la información requerida");
        dialog.buildLayout();
        dialog.setSize(900, 650);
        // The mail record is saved only when load returns true; otherwise the generated file goes
        // unused.
        if (dialog.load(lastRecipient,
                empresa.getNombre() + " - Salarios Vigentes al día " + date.format(LocalDateUtils.SimpleDateFormat),
                "Se adjunta archivo con salarios vigentes")) {
            String to = dialog.getEmail();
            String subject = dialog.getSubject();
            String message = dialog.getContactData();
            try {

                // The global service turns the file bytes into a token, which is the only
                // attachment passed with the recipient, subject and message. A read failure is
                // rethrown unchecked.
                String attachmentId = getGlobalService().buildFileToken(file.getName(), FileUtils.readFileToByteArray(file));
                getGlobalService().saveRecordWithList(correoAccountId, to, subject, message,
                        CollectionUtils.toList(attachmentId));
                JOptionPane.showMessageDialog(getParentWindow(), "Salarios vigentes enviados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Throws a RuntimeException with a user-facing message when the date or the employer registry
     * is missing, before any query runs.
     */
    private File generateSalariesFile() {
        LocalDate date = this.datePicker.getLocalDate();
        if (date == null) {
            throw new RuntimeException("La fecha es requerida");
        }
        NamedDescription periodicity = (NamedDescription) periodicityCombo.getSelectedItem();
        String employerRegistry = (String) employerRegistryCombo.getSelectedItem();
        if (employerRegistry == null) {
            throw new RuntimeException("Seleccione un registro patronal");
        }
        // Only events dated on or before the report date are loaded, so later changes or
        // terminations do not affect the result.
        List<Filter> filters = CollectionUtils.toList(
                FilterFactory.lte("e.fecha", date)
        );
        if (periodicity.getName().length() > 0) {
            filters.add(
                    FilterFactory.eq("e.periodicidad", periodicity.getName())
            );
        }
        // Events are ordered by date and then by id, and groupingBy keeps that order inside each
        // employee's list. The last element is therefore the employee's most recent event, and
        // events on the same date are ordered by id.
        Map<Integer, List<EventoSalarioDto>> eventosPorEmpleado = getEmpresaService().findEventosSalario(
                filters,
                CollectionUtils.toList(
                        Order.asc("e.fecha"),
                        Order.asc("e.id")
                ),
                -1,
                -1).stream().collect(Collectors.groupingBy(e -> e.getEmpleadoId()));
        List<Integer> empleadoIds = eventosPorEmpleado.keySet().stream().collect(Collectors.toList());
        // Only employees that have a matching event and belong to the selected registry come back,
        // sorted by e.nombre, e.paterno and e.materno. Every returned id is therefore a key of
        // eventosPorEmpleado.
        List<EmpleadoNominaDto> empleados = getEmpresaService().findEmpleadosNomina(
                CollectionUtils.toList(
                        FilterFactory.in("e.id", empleadoIds),
                        FilterFactory.eq("e.registropatronal", employerRegistry)
                ),
                CollectionUtils.toList(
                        Order.asc("e.nombre"),
                        Order.asc("e.paterno"),
                        Order.asc("e.materno")
                ),
                -1,
                -1);
        File file = null;
        try {
            // deleteOnExit removes the temporary file when the JVM exits, so repeated exports do
            // not pile up files. A failure to create the file is wrapped in a RuntimeException.
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        Workbook workbook = ExcelHelper.createWorkbookForFile(file);
        Font fHeader = ExcelHelper.createFont(workbook, null, 10, true, false);
        Font fText = ExcelHelper.createFont(workbook, null, 10, false, false);
        CellStyle sHeader = workbook.createCellStyle();
        sHeader.setFont(fHeader);
        CellStyle sText = workbook.createCellStyle();
        sText.setFont(fText);
        CellStyle sInteger = workbook.createCellStyle();
        sInteger.setFont(fText);
        CellStyle sAmount = workbook.createCellStyle();
        sAmount.setFont(fText);
        // Built-in data format indices are set for amounts and dates; sInteger carries only the
        // text font.
        sAmount.setDataFormat((short) 4);
        CellStyle sDate = workbook.createCellStyle();
        sDate.setFont(fText);
        sDate.setDataFormat((short) 15);
        EmpresaDto empresa = getGlobalService().findEmpresa(getSessionContext().getEmpresaId());
        Sheet sheet = ExcelHelper.createSheet(workbook, "Salarios");
        ExcelHelper.writeReportHeader(workbook, sheet,
                empresa,
                "Salarios Vigentes (" + date.format(LocalDateUtils.SimpleDateFormat) + ")",
                "Periodicidad: " + periodicity.getDescription() + ", Registro Patronal: " + employerRegistry);
        // Column headers go on row index 6 and data rows start at index 7. columnNumber is reset
        // for each row, so every row fills columns 0 to 13 in header order.
        int rowNumber = 6;
        int columnNumber = 0;
        Row topRow = ExcelHelper.getOrCreateRow(sheet, rowNumber++);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "No.", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "Empleado", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "Periodicidad", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "IMSS", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "Departamento", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "Status", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "Ingreso", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "Antigüedad", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "SD", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "FI", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "SDI", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "SBC", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "Tipo Salario", sHeader);
        ExcelHelper.setCellValueStyled(topRow, columnNumber++, "Tipo Pago", sHeader);
        for (EmpleadoNominaDto empleado : empleados) {
            List<EventoSalarioDto> eventos = eventosPorEmpleado.get(empleado.getId());
            EventoSalarioDto ultimoEvento = eventos.get(eventos.size() - 1);
            // An employee whose latest event up to the date is a Baja is left out. Every written
            // row is therefore active, and the Status column is always Alta.
            if ("Baja".equals(ultimoEvento.getTipoEvento())) {
                continue;
            }
            // latest "Alta" event, searching backwards from the most recent one
            EventoSalarioDto primerEvento = null;
            // If there is no Alta event, the loop ends on index 0, so primerEvento falls back to
            // the oldest event. The list is never empty, because every employee id came from the
            // grouped events.
            for (int i = eventos.size() - 1; i >= 0; i--) {
                primerEvento = eventos.get(i);
                if ("Alta".equals(primerEvento.getTipoEvento())) {
                    break;
                }
            }
            LocalDate fechaAlta = primerEvento.getFecha();
            // Counts whole years only: an Alta four years and 300 days before the report date
            // gives 4.
            long antiguedad = ChronoUnit.YEARS.between(fechaAlta, date);
            columnNumber = 0;
            Row row = ExcelHelper.getOrCreateRow(sheet, rowNumber++);
            ExcelHelper.setCellValueStyled(row, columnNumber++, empleado.getNumero(), sInteger);
            ExcelHelper.setCellValueStyled(row, columnNumber++, empleado.getPersonaNombre(), sText);
            ExcelHelper.setCellValueStyled(row, columnNumber++, empleado.getPeriodicidad(), sText);
            ExcelHelper.setCellValueStyled(row, columnNumber++, empleado.getImss(), sText);
            ExcelHelper.setCellValueStyled(row, columnNumber++, empleado.getDepartamento(), sText);
            ExcelHelper.setCellValueStyled(row, columnNumber++, "Alta", sText);
            ExcelHelper.setCellValueStyled(row, columnNumber++, primerEvento.getFecha(), sDate);
            ExcelHelper.setCellValueStyled(row, columnNumber++, antiguedad, sInteger);
            // Salary amounts come from the latest event, while the hiring date, Tipo Salario and
            // Tipo Pago come from the Alta event found above.
            ExcelHelper.setCellValueStyled(row, columnNumber++, ultimoEvento.getSalarioDiario(), sAmount);
            ExcelHelper.setCellValueStyled(row, columnNumber++, ultimoEvento.getFactorIntegracion(), sAmount);
            ExcelHelper.setCellValueStyled(row, columnNumber++, ultimoEvento.getSalarioDiarioIntegrado(), sAmount);
            ExcelHelper.setCellValueStyled(row, columnNumber++, ultimoEvento.getSalarioBaseCotizacion(), sAmount);
            ExcelHelper.setCellValueStyled(row, columnNumber++, primerEvento.getTipoSalario(), sText);
            ExcelHelper.setCellValueStyled(row, columnNumber++, primerEvento.getTipoPago(), sText);
        }
        return ExcelHelper.writeWorkbookToFile(workbook, file);
    }
}
