/*
 * Builds an Excel sheet of the salaries in force on a chosen date and either opens it or emails
 * it. buildPanel creates the date, periodicity and employer registry inputs, and
 * refreshEmployerRegistries enables them and fills the registry list once the selector is ready.
 * openReport and sendReport both rely on buildReportFile. That method queries the salary events up
 * to the date, groups them by employee, skips employees whose latest event is "Baja", and writes
 * one row for each remaining employee in the chosen registry.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.dialogs.EmailDialog;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

public class SalariosVigentesReport extends ReportPanelBase {

  /**
   * The cut-off date; only salary events dated on or before it are read.
   */
  JXDatePicker dateField;
  /**
   * Holds NamedDescription items; an item with an empty name means that no periodicity filter is
   * applied.
   */
  JComboBox periodicityCombo;
  /**
   * Holds plain String keys read from the company configuration and is refilled by
   * refreshEmployerRegistries.
   */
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
  protected JComponent buildPanel() {
    dateField = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
    periodicityCombo = GuiUtils.createAutocompletionComboBox();
    employerRegistryCombo = GuiUtils.createAutocompletionComboBox();
    // The first item, "Todas", has an empty name, so buildReportFile adds no periodicity filter
    // while it is selected.
    periodicityCombo.addItem(new NamedDescription("", "Todas", false));
    periodicityCombo.addItem(new NamedDescription("Semanal", "Semanal", false));
    periodicityCombo.addItem(new NamedDescription("Decenal", "Decenal", false));
    periodicityCombo.addItem(new NamedDescription("Catorcenal", "Catorcenal", false));
    periodicityCombo.addItem(new NamedDescription("Quincenal", "Quincenal", false));
    periodicityCombo.addItem(new NamedDescription("Mensual", "Mensual", false));
    periodicityCombo.setSelectedIndex(0);
    JPanel presetsForm = new JPanel(new MigLayout("insets 10", "[]5[80!]5[100!]5[100!]5[]"));
    presetsForm.add(GuiUtils.createSimpleLabel("Salarios en la Fecha"), "al r");
    presetsForm.add(dateField, "span 2, w 120!, wrap");
    presetsForm.add(GuiUtils.createSimpleLabel("Periodicidad"), "al r");
    presetsForm.add(periodicityCombo, "span 2, w 120!, wrap");
    presetsForm.add(GuiUtils.createSimpleLabel("Registro Patronal"), "al r");
    presetsForm.add(employerRegistryCombo, "span 2, w 120!, wrap");
    JPanel buttons = new JPanel(new MigLayout("insets 0"));
    buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new PreCalculoHost(this))));
    buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendSalariosAction(this))));
    presetsForm.add(buttons, "span 4, al r");
    return presetsForm;
  }

  @Override
  protected void refreshEmployerRegistries() {
    // The inputs stay disabled until the selector is ready, because the registry list cannot be
    // filled before then.
    dateField.setEnabled(getSelector().isReady());
    periodicityCombo.setEnabled(getSelector().isReady());
    employerRegistryCombo.setEnabled(getSelector().isReady());
    // Cleared on every refresh so that registries from a previously selected company are not left
    // in the list.
    employerRegistryCombo.removeAllItems();
    if (getSelector().isReady()) {
      JSONObject config = getDataService().getConfigJson("__070__");
      List<String> values = new ArrayList<>();
      for (String key : config.keySet())
        values.add(key);
      // Keys are added in sorted order, so the registry that is preselected is the first one
      // alphabetically.
      values.stream().sorted().forEach(r -> employerRegistryCombo.addItem(r));
      // With no keys the selection is -1, and building the report then fails with "Seleccione un
      // registro patronal".
      employerRegistryCombo.setSelectedIndex(values.size() > 0 ? 0 : -1);
    }
  }

  final void openReport() {
    GuiUtils.openFile(buildReportFile());
  }

  final void sendReport() {
    // A return value of -1 means that no sending company was chosen, so the method stops before
    // any file is built.
    int providerId = CurrencyUtils.selectCompanyId(getCompanyService(), getSelector(), getOwnerWindow());
    if (providerId == -1)
      return;
    // The file is built before the dialog opens, so a missing date or registry fails before the
    // user types anything.
    File attachment =  buildReportFile();
    Date d = dateField.getDate();
    String defaultEmail = getDataService().getConfigValue("__018__");
    EmpresaDto company = getCompanyService().getCompany(getSelector().getCompanyId());
    EmailDialog dialog = new EmailDialog(getOwnerWindow(), true, true);
    dialog.setTitle("Envío de Lista de Raya");
    dialog.setHeader("Empresa: " + company.getNombre());
    dialog.setInstructions("Rellene la información requerida");
    dialog.buildForm();
    dialog.setSize(900, 650);
    String subject = company.getNombre() + " - Salarios Vigentes al día " + FormatUtils.SimpleDateFormat.format(d);
    String body = "Se adjunta archivo con salarios vigentes";
    // The dialog starts with the configured default recipients and the suggested subject and body;
    // the values the user edits are read back only when the dialog is confirmed.
    if (dialog.confirm(defaultEmail, subject, body)) {
      // Now send the email
      String recipients = dialog.getRecipients();
      subject = dialog.getSubject();
      body = dialog.getBody();
      // The file bytes are uploaded first to get a token, and sendEmail attaches the file by that
      // token.
      String attachmentToken = getCompanyService().uploadAttachment(attachment.getName(), DocumentFileCache.readBytes(attachment));
      getCompanyService().sendEmail(providerId, recipients, subject, body, Arrays.asList(attachmentToken));
      JOptionPane.showMessageDialog(getOwnerWindow(), "Salarios vigentes enviados", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  private File buildReportFile() {
    Date d = dateField.getDate();
    if (d == null)
      throw new RuntimeException("La fecha es requerida");
    NamedDescription periodicidad = (NamedDescription) periodicityCombo.getSelectedItem();
    String registroPatronal = (String) employerRegistryCombo.getSelectedItem();
    if (registroPatronal == null)
      throw new RuntimeException("Seleccione un registro patronal");
    // Only events on or before the cut-off date are read, so later raises or terminations do not
    // affect the report.
    List<Filter> filters = FilterFactory.toList(FilterFactory.lte("e.fecha", d));
    if (periodicidad.getName().length() > 0)
      filters.add(FilterFactory.eq("e.periodicidad", periodicidad.getName()));
    // Events are sorted by date and then by id, so the last event in each employee's list is the
    // most recent one as of the cut-off date, and ties on the same date are settled by id.
    List<EventoSalarioDto> events = getDataService().findSalaryEvents(filters, Order.toList(Order.asc("e.fecha"), Order.asc("e.id")), -1, -1);

    // groupingBy keeps the encounter order inside each list, so each list stays sorted by date and
    // id.
    Map<Integer, List<EventoSalarioDto>> eventsByEmployeeId = events.stream().collect(Collectors.groupingBy(e -> e.getEmpleadoId()));
    List<Integer> employeeIds = eventsByEmployeeId.keySet().stream().collect(Collectors.toList());
    // Only employees that have at least one event and belong to the selected registry are loaded,
    // sorted by name and then by surnames. Each of them therefore has a non-empty list in
    // eventsByEmployeeId.
    List<EmpleadoNominaDto> employees = getDataService().findEmployees(Arrays.asList(FilterFactory.in("e.id", employeeIds),
            FilterFactory.eq("e.registropatronal", registroPatronal)), Arrays.asList(Order.asc("nombre"), Order.asc("paterno"), Order.asc("materno")), -1, -1);

    Sheet sheet = null;
    File file = null;
    try {
      // The temporary file is scheduled for deletion when the JVM exits; until then it serves both
      // for opening the report and as the email attachment.
      file = File.createTempFile("cofac", ".xlsx");
      file.deleteOnExit();
    } catch (Exception fe) {
      throw new RuntimeException(fe);
    }
    Workbook workbook = ExcelUtils.createWorkbook(file);
    Font titleFont = ExcelUtils.createFont(workbook, null, 10, true, false);
    Font columnFont = ExcelUtils.createFont(workbook, null, 10, false, false);

    CellStyle titleStyle = workbook.createCellStyle();
    titleStyle.setFont(titleFont);

    CellStyle numberStyle = workbook.createCellStyle();
    numberStyle.setFont(columnFont);

    CellStyle wordStyle = workbook.createCellStyle();
    wordStyle.setFont(columnFont);

    CellStyle currencyStyle = workbook.createCellStyle();
    currencyStyle.setFont(columnFont);
    // Built-in Excel data format indices are used here and below rather than custom format
    // strings.
    currencyStyle.setDataFormat((short)4);

    CellStyle dateStyle = workbook.createCellStyle();
    dateStyle.setFont(columnFont);
    dateStyle.setDataFormat((short)15);

    EmpresaDto company = getCompanyService().getCompany(getSelector().getCompanyId());
    sheet = ExcelUtils.createSheet(workbook, "Salarios");
    ExcelUtils.writeTitle(workbook, sheet, company, "Salarios Vigentes" + " (" + FormatUtils.SimpleDateFormat.format(d) + ")", "Periodicidad: " + periodicidad.getDescription() + ", " + "Registro Patronal: " + registroPatronal);

    // The header row goes at index 6, and data rows follow from index 7, one for each employee who
    // is still active.
    int rowNumber = 6;
    int colNumber = 0;
    Row row = ExcelUtils.createRow(sheet, rowNumber++);
    ExcelUtils.writeCell(row, colNumber++, "No.", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "Empleado", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "Periodicidad", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "IMSS", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "Departamento", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "Status", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "Ingreso", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "Antigüedad", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "SD", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "FI", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "SDI", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "SBC", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "Tipo Salario", titleStyle);
    ExcelUtils.writeCell(row, colNumber++, "Tipo Pago", titleStyle);
    LocalDate today = LocalDateUtils.toLocalDate(d);
    for (EmpleadoNominaDto employee : employees) {
      List<EventoSalarioDto> employeeEvents = eventsByEmployeeId.get(employee.getId());
      // The employee's latest event decides whether they are still active; if it is "Baja", the
      // employee left by the cut-off date and is omitted.
      EventoSalarioDto lastEvent = employeeEvents.get(employeeEvents.size() - 1);
      if ("Baja".equals(lastEvent.getTipoEvento()))
        continue;
      EventoSalarioDto currentEvent = null;
      // The loop scans backwards for the most recent "Alta", which gives the hire date used for
      // seniority. If no "Alta" exists, the loop ends on the earliest event, so currentEvent is
      // never null.
      for (int i = employeeEvents.size() - 1; i >= 0; i--) {
        currentEvent = employeeEvents.get(i);
        if ("Alta".equals(currentEvent.getTipoEvento()))
          break;
      }
      LocalDate startDate = LocalDateUtils.toLocalDate(currentEvent.getFecha());
      // Counts whole years only, so a start eleven months before the cut-off date gives 0 years.
      long years = ChronoUnit.YEARS.between(startDate, today);
      row = ExcelUtils.createRow(sheet, rowNumber++);
      colNumber = 0;
      ExcelUtils.writeCell(row, colNumber++, employee.getNumero(), numberStyle);
      ExcelUtils.writeCell(row, colNumber++, employee.getPersonaNombre(), wordStyle);
      ExcelUtils.writeCell(row, colNumber++, employee.getPeriodicidad(), wordStyle);
      ExcelUtils.writeCell(row, colNumber++, employee.getImss(), wordStyle);
      ExcelUtils.writeCell(row, colNumber++, employee.getDepartamento(), wordStyle);
      // Always "Alta", because employees whose latest event is "Baja" were skipped above.
      ExcelUtils.writeCell(row, colNumber++, "Alta", wordStyle);
      ExcelUtils.writeCell(row, colNumber++, currentEvent.getFecha(), dateStyle);
      ExcelUtils.writeCell(row, colNumber++, years, numberStyle);
      // The salary figures come from the latest event, while the salary type and payment type
      // below come from the hiring event.
      ExcelUtils.writeCell(row, colNumber++, lastEvent.getSalarioDiario(), currencyStyle);
      ExcelUtils.writeCell(row, colNumber++, lastEvent.getFactorIntegracion(), currencyStyle);
      ExcelUtils.writeCell(row, colNumber++, lastEvent.getSalarioDiarioIntegrado(), currencyStyle);
      ExcelUtils.writeCell(row, colNumber++, lastEvent.getSalarioBaseCotizacion(), currencyStyle);
      ExcelUtils.writeCell(row, colNumber++, currentEvent.getTipoSalario(), wordStyle);
      ExcelUtils.writeCell(row, colNumber++, currentEvent.getTipoPago(), wordStyle);
    }
    return ExcelUtils.saveWorkbook(workbook, file);
  }

}
