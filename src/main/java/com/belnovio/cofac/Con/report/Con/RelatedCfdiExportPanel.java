/*
 * Builds a form for choosing a date window, CFDI types, a cancelled flag and an optional client,
 * and exports issued CFDIs with their related CFDIs and payments to a temporary Excel workbook,
 * which it then opens. createFormContent creates and lays out the controls. reloadData sets their
 * enabled state from whether the context has a company and reloads the client list.
 * updateDateFields keeps only the selected date mode's controls editable. generateReport turns the
 * control values into a date window, a type list and a client id, and asks the report service for
 * a summary. It then groups the summary's relations and payments by issued-CFDI id and writes one
 * row per issued CFDI, followed by its sub-rows.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.support.ResumenCfdiRelacionadosDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdesktop.swingx.JXDatePicker;

public class RelatedCfdiExportPanel extends AbstractFormPanel {

  /**
   * Keeps exactly one of the three date-mode radios selected; generateReport checks dayRadio, then
   * periodRadio, and treats any other state as range mode.
   */
  ButtonGroup dateModeGroup;

  JRadioButton dayRadio;

  JRadioButton periodRadio;

  JRadioButton rangeRadio;

  JXDatePicker dayPicker;

  /**
   * In period mode, FormUtils.selectedDates reads the year and month combos together and returns
   * the start and end dates as a two-element array.
   */
  JComboBox yearCombo;

  JComboBox monthCombo;

  /**
   * Range-mode bounds; both are converted to LocalDate and passed to the report service as the
   * start and end of the window.
   */
  JXDatePicker rangeStartPicker;

  JXDatePicker rangeEndPicker;

  /**
   * Each of the five type checkboxes adds one lowercase type name to the list sent to the report
   * service. At least one must be ticked, or generateReport throws.
   */
  JCheckBox includeIngresoCheck;

  JCheckBox includeEgresoCheck;

  JCheckBox includeTrasladoCheck;

  JCheckBox includePagoCheck;

  JCheckBox includeNominaCheck;

  /**
   * Read only in generateReport, where its value is the last argument of
   * getCfdiRelacionadosResumen.
   */
  JCheckBox includeCanceladosCheck;

  /**
   * Read only in generateReport: when ticked, an issued CFDI with no related CFDIs and no payments
   * still gets a row instead of being skipped.
   */
  JCheckBox includeUnrelatedCheck;

  /**
   * Optional client filter, filled from the catalogue in reloadData; when no client is selected,
   * generateReport sends client id 0.
   */
  AutoCompletePanel<PersonaDto> clientTable;

  @Override
  public String getTitle() {
    return "Reportes » Exportar CFDI's Relacionados";
  }

  @Override
  public String getDescription() {
    return "Exporta a excel todos los CFDI's emitidos y sus CFDI's relacionados";
  }

  @Override
  protected JComponent createFormContent() {

    dateModeGroup = new ButtonGroup();
    dayRadio = GuiUtils.createRadioButton("Por Día");
    periodRadio = GuiUtils.createRadioButton("Por Periodo");
    rangeRadio = GuiUtils.createRadioButton("Por Rango");

    dayPicker = GuiUtils.createDatePicker();
    yearCombo = GuiUtils.createComboBox();
    monthCombo = GuiUtils.createComboBox();
    rangeStartPicker = GuiUtils.createDatePicker();
    rangeEndPicker = GuiUtils.createDatePicker();

    // dayRadio starts selected, so the form opens in single-day mode.
    dayRadio.setSelected(true);
    dateModeGroup.add(dayRadio);
    dateModeGroup.add(periodRadio);
    dateModeGroup.add(rangeRadio);

    FormUtils.fillYears(yearCombo, false);
    FormUtils.fillMonthPeriods(monthCombo, true);
    monthCombo.setSelectedIndex(PayrollReport.currentMonth + 1);
    dayPicker.setDate(new Date());
    // The default range runs from the same day last month, at start of day in the system time
    // zone, to now. LocalDate.minusMonths clamps to the last valid day, so when today is the 31st
    // the start may fall on the 28th to 30th.
    rangeStartPicker.setDate(
        Date.from(LocalDate.now().minusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
    rangeEndPicker.setDate(new Date());

    includeIngresoCheck = GuiUtils.createCheckBox("Incluir Ingreso");
    includeEgresoCheck = GuiUtils.createCheckBox("Incluir Egreso");
    includeTrasladoCheck = GuiUtils.createCheckBox("Incluir Traslado");
    includePagoCheck = GuiUtils.createCheckBox("Incluir Pago");
    includeNominaCheck = GuiUtils.createCheckBox("Incluir Nomina");
    includeCanceladosCheck = GuiUtils.createCheckBox("Incluir Cancelados");
    includeUnrelatedCheck =
        GuiUtils.createCheckBox("Incluir CFDI's Emitidos sin CFDI's Relacionados");

    // The two columns show each PersonaDto's rfc and nombre properties at widths 100 and 500. The
    // list starts empty and reloadData fills it.
    clientTable =
        new AutoCompletePanel<PersonaDto>(
            PersonaDto.class,
            new ArrayList<PersonaDto>(),
            new PojoColumn[] {
              new DefaultPojoColumn("rfc", "RFC").setSize("100"),
              new DefaultPojoColumn("nombre", "Nombre").setSize("500")
            },
            new PersonaTextFormatter(this));

    // The first layout column holds the right-aligned labels and radios, the next two are fixed at
    // 120 pixels for the paired pickers and combos, and the last is free. The five-checkbox type
    // row runs past these four specified columns.
    JPanel panel = new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));
    panel.add(
        DefaultComponentFactory.getInstance()
            .createSeparator("Indique las opciones para la generación del reporte"),
        "span, width 100%, growx, wrap");
    panel.add(dayRadio, "r");
    panel.add(dayPicker, "growx, wrap");
    panel.add(periodRadio, "r");
    panel.add(yearCombo, "growx");
    panel.add(monthCombo, "growx, wrap");
    panel.add(rangeRadio, "r");
    panel.add(rangeStartPicker, "growx");
    panel.add(rangeEndPicker, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Tipo de Comprobante"), "r");
    panel.add(includeIngresoCheck, "growx");
    panel.add(includeEgresoCheck, "growx");
    panel.add(includeTrasladoCheck, "growx");
    panel.add(includePagoCheck, "growx");
    panel.add(includeNominaCheck, "growx, wrap");
    // skip 1 leaves the label column empty, so these checkboxes line up under the first type
    // checkbox.
    panel.add(includeCanceladosCheck, "skip 1, wrap");
    panel.add(includeUnrelatedCheck, "skip 1, wrap");
    panel.add(GuiUtils.createSimpleLabel("Cliente"), "r");
    panel.add(clientTable, "span, w 400!, wrap 15");
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarExcelAction2(this))), "skip 1, al l");

    // A single listener instance is shared by all three date-mode radios.
    AccumulatedFieldListener afl = new AccumulatedFieldListener(this);
    dayRadio.addActionListener(afl);
    periodRadio.addActionListener(afl);
    rangeRadio.addActionListener(afl);

    // Applies the initial enabled state of the date controls for the default day mode.
    updateDateFields();

    // Ingreso and Egreso are ticked by default, so a first report has a non-empty type list.
    includeIngresoCheck.setSelected(true);
    includeEgresoCheck.setSelected(true);

    return panel;
  }

  /**
   * Enables each date control only when the context has a company and that control's own radio is
   * selected. Because the group keeps one radio on, at most one mode's controls are editable.
   * Example: with a company loaded and periodRadio selected, year and month are enabled and all
   * three pickers are disabled; with no company, every control is off.
   */
  final void updateDateFields() {
    boolean dayEnabled = getContext().hasEmpresa() && dayRadio.isSelected();
    boolean periodEnabled = getContext().hasEmpresa() && periodRadio.isSelected();
    boolean rangeEnabled = getContext().hasEmpresa() && rangeRadio.isSelected();

    dayPicker.setEnabled(dayEnabled);
    yearCombo.setEnabled(periodEnabled);
    monthCombo.setEnabled(periodEnabled);
    rangeStartPicker.setEnabled(rangeEnabled);
    rangeEndPicker.setEnabled(rangeEnabled);
  }

  /**
   * Uses the controls created in createFormContent, so that method must have run first. Every
   * enabled flag follows getContext().hasEmpresa().
   */
  @Override
  protected void reloadData() {
    dayRadio.setEnabled(getContext().hasEmpresa());
    periodRadio.setEnabled(getContext().hasEmpresa());
    rangeRadio.setEnabled(getContext().hasEmpresa());
    updateDateFields();

    includeIngresoCheck.setEnabled(getContext().hasEmpresa());
    includeEgresoCheck.setEnabled(getContext().hasEmpresa());
    includeTrasladoCheck.setEnabled(getContext().hasEmpresa());
    includePagoCheck.setEnabled(getContext().hasEmpresa());
    includeNominaCheck.setEnabled(getContext().hasEmpresa());
    includeCanceladosCheck.setEnabled(getContext().hasEmpresa());

    clientTable.setEnabled(getContext().hasEmpresa());
    // The selection is cleared and the list emptied before reloading. With no company the list
    // stays empty, and no client from before remains chosen.
    clientTable.select((PersonaDto) null);
    clientTable.getItems().clear();

    if (getContext().hasEmpresa()) {
      // Loads only personas with e.cliente true, sorted ascending by e.nombre, and appends them to
      // the emptied list.
      List<PersonaDto> clients =
          getCatalogoDao()
              .findPersonas(
                  Filters.on()
                      .eq("e.cliente", Boolean.TRUE)
                      .get(),
                  Orders.on().asc("e.nombre").get(),
                  -1,
                  -1);
      clientTable.getItems().addAll(clients);
    }
  }

  /**
   * Runs the whole export synchronously: it reads the controls, queries the report service, builds
   * the workbook, writes it to a temporary file and opens it. Failures surface as
   * RuntimeException, thrown directly for an empty type selection or wrapped around any error in
   * the workbook stage.
   */
  final void generateReport() {
    LocalDate fechaInicio = null;
    LocalDate fechaFinal = null;
    String periodoEnunciado = null;

    // Day mode uses the same date as start and end, so the window is a single day.
    if (dayRadio.isSelected()) {
      fechaInicio = LocalDateUtils.toLocalDate(dayPicker.getDate());
      fechaFinal = fechaInicio;
      periodoEnunciado = "Para el " + LocalDateUtils.StringDateFormat.format(fechaInicio);
    } else if (periodRadio.isSelected()) {
      // selectedDates returns the period bounds at index 0 and 1. The label joins the month
      // combo's displayed text, " del " and the year combo's text.
      Date[] periodo = FormUtils.selectedDates(yearCombo, monthCombo);
      fechaInicio = LocalDateUtils.toLocalDate(periodo[0]);
      fechaFinal = LocalDateUtils.toLocalDate(periodo[1]);
      periodoEnunciado =
          monthCombo.getSelectedItem().toString()
              + " del "
              + yearCombo.getSelectedItem().toString();
    } else {
      // Reached whenever neither day nor period is selected; the two range pickers supply the
      // bounds.
      fechaInicio = LocalDateUtils.toLocalDate(rangeStartPicker.getDate());
      fechaFinal = LocalDateUtils.toLocalDate(rangeEndPicker.getDate());
      periodoEnunciado =
          "Desde el "
              + LocalDateUtils.SimpleDateFormat.format(fechaInicio)
              + " hasta "
              + LocalDateUtils.SimpleDateFormat.format(fechaFinal);
    }

    // Type names are added in a fixed order, whatever order the boxes were ticked in. Example:
    // ticking only Egreso and Pago gives [egreso, pago].
    List<String> tiposComprobante = new ArrayList<>();
    if (includeIngresoCheck.isSelected()) {
      tiposComprobante.add("ingreso");
    }
    if (includeEgresoCheck.isSelected()) {
      tiposComprobante.add("egreso");
    }
    if (includeTrasladoCheck.isSelected()) {
      tiposComprobante.add("traslado");
    }
    if (includePagoCheck.isSelected()) {
      tiposComprobante.add("pago");
    }
    if (includeNominaCheck.isSelected()) {
      tiposComprobante.add("nomina");
    }
    // Thrown before any query or file work, so an empty selection creates no temporary file.
    if (tiposComprobante.size() == 0) {
      throw new RuntimeException("Seleccione al menos un tipo de comprobante");
    }

    PersonaDto client = clientTable.getValue();
    // The request carries the client id, the date window, the type list and the cancelled flag. In
    // the result, emitidos drive the main rows while relaciones and pagados fill the sub-rows.
    ResumenCfdiRelacionadosDto resumen =
        getReportService()
            .getCfdiRelacionadosResumen(
                client != null ? client.getId() : 0,
                fechaInicio,
                fechaFinal,
                tiposComprobante,
                includeCanceladosCheck.isSelected());

    // Grouping by origenId lets each issued CFDI find its relations with one lookup by its own id;
    // relations with the same origin keep their stream order. Example: relations with origenId 15,
    // 15 and 20 give {15=[a, b], 20=[c]}.
    Map<Integer, List<CfdiRelacionadoDto>> relacionesPorOrigen = resumen.getRelaciones().stream()
        .collect(Collectors.groupingBy(CfdiRelacionadoDto::getOrigenId));

    // Payments are keyed by getRepIngresoId and looked up with the issued CFDI's id, so a payment
    // appears under the emitido whose id equals that value.
    Map<Integer, List<MovimientoPagoIngresoDto>> pagosPorIngreso = resumen.getPagados().stream()
        .collect(Collectors.groupingBy(MovimientoPagoIngresoDto::getRepIngresoId));

    EmpresaDto empresaActual = getCompanyService().findEmpresa(getContext().getEmpresaId());
    boolean incluirNoRelacionados = includeUnrelatedCheck.isSelected();

    try {
      // The workbook goes to a temp file with a cofac prefix and an .xlsx suffix, which the JVM
      // deletes when it exits.
      File file = File.createTempFile("cofac", ".xlsx");
      file.deleteOnExit();
      Workbook workbook = ExcelHelper.createWorkbookForFile(file);

      // Three fonts and seven cell styles are created once and shared by every cell. The red
      // variants mirror the normal, date and currency styles for rows whose status is Cancelado.
      DataFormat df = workbook.createDataFormat();
      Font fontBold = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
      fontBold.setColor(IndexedColors.BLACK.getIndex());
      Font fontNormal = ExcelHelper.createFont(workbook, "Arial", 10, false, false);
      fontNormal.setColor(IndexedColors.BLACK.getIndex());
      Font fontRed = ExcelHelper.createFont(workbook, "Arial", 10, false, false);
      fontRed.setColor(IndexedColors.RED.getIndex());

      Sheet sheet;
      CellStyle headerCellStyle = workbook.createCellStyle();
      headerCellStyle.setFont(fontBold);
      headerCellStyle.setAlignment(HorizontalAlignment.CENTER);

      CellStyle normalCellStyle = workbook.createCellStyle();
      normalCellStyle.setFont(fontNormal);

      CellStyle dateCellStyle = workbook.createCellStyle();
      dateCellStyle.setFont(fontNormal);
      dateCellStyle.setDataFormat(df.getFormat("yyyy-MM-dd HH:mm"));

      CellStyle currencyCellStyle = workbook.createCellStyle();
      currencyCellStyle.setFont(fontNormal);
      currencyCellStyle.setDataFormat((short) 4);

      CellStyle redNormalCellStyle = workbook.createCellStyle();
      redNormalCellStyle.setFont(fontRed);

      CellStyle redDateCellStyle = workbook.createCellStyle();
      redDateCellStyle.setFont(fontRed);
      redDateCellStyle.setDataFormat(df.getFormat("yyyy-MM-dd HH:mm"));

      CellStyle redCurrencyCellStyle = workbook.createCellStyle();
      redCurrencyCellStyle.setFont(fontRed);
      redCurrencyCellStyle.setDataFormat((short) 4);

      final Sheet sheet1 = ExcelHelper.createSheet(workbook, "Hoja 1");
      sheet = sheet1;

      ExcelHelper.writeReportHeader(workbook, sheet1, empresaActual, "CFDI's Emitidos con CFDI's Relacionados", periodoEnunciado);

      int columna = 0;
      // POI column widths are in units of 1/256 of a character, so 256 * 16 is 16 characters wide.
      // The ten widths match the ten headings below, in the same order.
      sheet.setColumnWidth(columna++, 256 * 16);
      sheet.setColumnWidth(columna++, 256 * 40);
      sheet.setColumnWidth(columna++, 256 * 16);
      sheet.setColumnWidth(columna++, 256 * 12);
      sheet.setColumnWidth(columna++, 256 * 40);
      sheet.setColumnWidth(columna++, 256 * 10);
      sheet.setColumnWidth(columna++, 256 * 10);
      sheet.setColumnWidth(columna++, 256 * 26);
      sheet.setColumnWidth(columna++, 256 * 26);
      sheet.setColumnWidth(columna++, 256 * 15);

      // Rows are zero-based, so the headings go on sheet row 7 and this method leaves rows 0 to 5
      // alone. From here on, fila always points at the next free row.
      int fila = 6;
      columna = 0;
      Row rowHeader = ExcelHelper.getOrCreateRow(sheet, fila++);
      ExcelHelper.setCellStringStyled(rowHeader, columna++, "RFC", headerCellStyle);
      ExcelHelper.setCellStringStyled(rowHeader, columna++, "Cliente", headerCellStyle);
      ExcelHelper.setCellStringStyled(rowHeader, columna++, "Expedicion", headerCellStyle);
      ExcelHelper.setCellStringStyled(rowHeader, columna++, "Serie/Folio", headerCellStyle);
      ExcelHelper.setCellStringStyled(rowHeader, columna++, "UUID", headerCellStyle);
      ExcelHelper.setCellStringStyled(rowHeader, columna++, "Status", headerCellStyle);
      ExcelHelper.setCellStringStyled(rowHeader, columna++, "Tipo", headerCellStyle);
      ExcelHelper.setCellStringStyled(rowHeader, columna++, "Forma Pago", headerCellStyle);
      ExcelHelper.setCellStringStyled(rowHeader, columna++, "Método Pago", headerCellStyle);
      ExcelHelper.setCellStringStyled(rowHeader, columna++, "Total", headerCellStyle);

      // Each issued CFDI is looked up in both maps. getOrDefault with an empty list lets a CFDI
      // with no relations or payments run through the same code.
      for (IngresoDto ingreso : resumen.getEmitidos()) {
        List<CfdiRelacionadoDto> relacioneds =
            relacionesPorOrigen.getOrDefault(ingreso.getId(), Collections.emptyList());
        List<MovimientoPagoIngresoDto> pagos =
            pagosPorIngreso.getOrDefault(ingreso.getId(), Collections.emptyList());

        // A skipped CFDI does not advance fila, so the rows that are kept stay contiguous.
        if (relacioneds.isEmpty() && pagos.isEmpty()&& !incluirNoRelacionados) {
          continue;
        }

        columna = 0;
        Row rowIngreso = ExcelHelper.getOrCreateRow(sheet, fila++);

        CellStyle targetNormal = normalCellStyle;
        CellStyle targetDate = dateCellStyle;
        CellStyle targetMoney = currencyCellStyle;
        // The status must equal "Cancelado" exactly; a value with different case or padding keeps
        // the normal styles.
        if("Cancelado".equals(ingreso.getStatus())){
          targetNormal = redNormalCellStyle;
          targetDate = redDateCellStyle;
          targetMoney = redCurrencyCellStyle;
        }

        ExcelHelper.setCellStringStyled(rowIngreso, columna++, ingreso.getPersonaRfc(), targetNormal);
        ExcelHelper.setCellStringStyled(rowIngreso, columna++, ingreso.getPersonaNombre(), targetNormal);
        ExcelHelper.setCellDateStyled(rowIngreso, columna++, ingreso.getFechaExpedicion(), targetDate);
        // trimToEmpty turns null into an empty string, and serie and folio are joined with no
        // separator. Example: serie " A " and folio "102" give "A102".
        ExcelHelper.setCellStringStyled(rowIngreso, columna++, StringUtils.trimToEmpty(ingreso.getSerie()) + StringUtils.trimToEmpty(ingreso.getFolio()), targetNormal);
        ExcelHelper.setCellStringStyled(rowIngreso, columna++, StringUtils.trimToEmpty(ingreso.getUuid()), targetNormal);
        ExcelHelper.setCellStringStyled(rowIngreso, columna++, StringUtils.trimToEmpty(ingreso.getStatus()), targetNormal);
        ExcelHelper.setCellStringStyled(rowIngreso, columna++, ingreso.getTipoComprobante(), targetNormal);
        ExcelHelper.setCellStringStyled(rowIngreso, columna++, ingreso.getFormaPago(), targetNormal);
        ExcelHelper.setCellStringStyled(rowIngreso, columna++, ingreso.getMetodoPago(), targetNormal);
        ExcelHelper.setCellDecimalStyled(rowIngreso, columna++, ingreso.getTotal(), targetMoney);

        // Related and paid CFDIs are listed below the issued one, starting at the second column
        for (CfdiRelacionadoDto relacionado : relacioneds) {
          columna = 1;
          Row rowRelacioanado = ExcelHelper.getOrCreateRow(sheet, fila++);

          // The text and date styles are reset for each relation, so one cancelled target does not
          // colour the next row. No amount is written on relation rows.
          targetNormal = normalCellStyle;
          targetDate = dateCellStyle;
          if("Cancelado".equals(relacionado.getDestinoStatus())){
            targetNormal = redNormalCellStyle;
            targetDate = redDateCellStyle;
          }

          ExcelHelper.setCellStringStyled(rowRelacioanado, columna++, relacionado.getTipoRelacion(), targetNormal);
          // A missing date or blank serie/folio still advances columna, so the UUID always lands
          // in column 4 under its heading. Example: with neither value, the relation type goes in
          // column 1, columns 2 and 3 stay empty, and the UUID goes in column 4.
          if(relacionado.getDestinoFechaExpedicion() != null) {
            ExcelHelper.setCellDateStyled(rowRelacioanado, columna++, relacionado.getDestinoFechaExpedicion(), targetDate);
          }else{
            ++columna;
          }
          if(StringUtils.isNotBlank(relacionado.getDestinoSerieFolio())) {
            ExcelHelper.setCellStringStyled(rowRelacioanado, columna++, relacionado.getDestinoSerieFolio(), targetNormal);
          }else{
            ++columna;
          }
          ExcelHelper.setCellStringStyled(rowRelacioanado, columna++, relacionado.getDestinoUuid(), targetNormal);
          // The status is written only when present. As the last cell of the row, skipping it
          // needs no column bump.
          if(StringUtils.isNotBlank(relacionado.getDestinoStatus())) {
            ExcelHelper.setCellStringStyled(rowRelacioanado, columna++, relacionado.getDestinoStatus(), targetNormal);
          }
        }

        for (MovimientoPagoIngresoDto pago : pagos) {
          columna = 1;
          Row rowRelacioanado = ExcelHelper.getOrCreateRow(sheet, fila++);

          // Only the text and date styles are reset for each payment. targetMoney still holds the
          // issued CFDI's style, so the paid amount is red when the issued CFDI is cancelled,
          // whatever the payment's own status.
          targetNormal = normalCellStyle;
          targetDate = dateCellStyle;
          if("Cancelado".equals(pago.getIngresoStatus())){
            targetNormal = redNormalCellStyle;
            targetDate = redDateCellStyle;
          }

          // A payment row fills columns 1 to 9. Its date, serie/folio, UUID, status, type, payment
          // form and payment method land under the matching headers, and the amount this payment
          // covered lands under "Total".
          ExcelHelper.setCellStringStyled(rowRelacioanado, columna++, "CFDI Pagado", targetNormal);
          ExcelHelper.setCellDateStyled(rowRelacioanado, columna++, pago.getIngresoFechaExpedicion(), targetDate);
          // Example: serie null and folio "55" give "55". If both are null or blank the result is
          // "", the Serie/Folio cell stays empty, and columna still advances.
          String serieFolio =
              StringUtils.trimToEmpty(pago.getIngresoSerie()) + StringUtils.trimToEmpty(pago.getIngresoFolio());
          if (StringUtils.isNotBlank(serieFolio)) {
            ExcelHelper.setCellStringStyled(rowRelacioanado, columna++, serieFolio, targetNormal);
          }else{
            ++columna;
          }
          ExcelHelper.setCellStringStyled(rowRelacioanado, columna++, pago.getIngresoUuid(), targetNormal);
          ExcelHelper.setCellStringStyled(rowRelacioanado, columna++, pago.getIngresoStatus(), targetNormal);
          ExcelHelper.setCellStringStyled(rowRelacioanado, columna++, pago.getIngresoTipoComprobante(), targetNormal);
          ExcelHelper.setCellStringStyled(rowRelacioanado, columna++, pago.getIngresoFormaPago(), targetNormal);
          ExcelHelper.setCellStringStyled(rowRelacioanado, columna++, pago.getIngresoMetodoPago(), targetNormal);
          ExcelHelper.setCellDecimalStyled(rowRelacioanado, columna++, pago.getImportePagado(), targetMoney);
        }
      }

      // The workbook is written and its stream closed by try-with-resources before closeWorkbook
      // runs and before the file is opened. A write error is rethrown unchecked.
      try (FileOutputStream fileOut = new FileOutputStream(file)) {
        workbook.write(fileOut);
      } catch (IOException e2) {
        throw new RuntimeException(e2);
      }
      ExcelHelper.closeWorkbook(workbook);
      GuiUtils.openFile(file);

    } catch (Exception e) {
      // Every failure in the workbook stage, including the wrapped write error, is printed and
      // wrapped again, so the cause of the thrown exception may itself be a RuntimeException.
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
}
