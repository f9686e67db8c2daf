/*
 * Builds a Swing panel for choosing a bank account and a time period, then produces either a
 * detailed movements report through the Jasper report service or an Excel workbook summarizing one
 * year month by month. createPanel creates the widgets, updateEnabledState refills the account
 * list whenever the company context changes, and the two button actions are built with this panel
 * as their owner. openMovementsReport and exportExcel both read the current selections. The Excel
 * export places the computed monthly balances beside balances captured manually and stored as a
 * JSON setting per account, marks mismatches in red and lists the differences.
 */
package com.belnovio.cofac.report.export;

import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SaldoDtoSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.reporting.definitions.MovimientosBancariosReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.util.ReservedNameTokens;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.io.File;
import java.math.BigDecimal;
import java.time.Month;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.hssf.util.HSSFColor.HSSFColorPredefined;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

public class BankMovementsReport extends ReportPanelBase {
  EntityChooserPanel<CuentaBancariaDto> bankAccountSelector;
  /**
   * Holds the year for exportExcel and the start of the date range for openMovementsReport; it is
   * filled by fillYearCombo.
   */
  JComboBox periodStartCombo;
  /**
   * Holds the end of the date range; it is filled by fillPeriodCombo with its flag set, unlike the
   * start combo.
   */
  JComboBox periodEndCombo;

  @Override
  public String getTitle() {
    return "Reportes » Movimientos Bancarios";
  }

  @Override
  public String getDescription() {
    return "Imprimir una lista de todos los depósitos y retiros de una cuenta de banco seleccionada";
  }

  @Override
  protected JComponent createPanel() {
    // The chooser starts with an empty list and is filled by updateEnabledState once a company is
    // present; selection changes go to BankAccountChooserListener.
    this.bankAccountSelector =
        new EntityChooserPanel<>(
            CuentaBancariaDto.class,
            new ArrayList<>(),
            new PojoColumn[] {
              new DefaultPojoColumn("cuenta", "Cuenta").setSize("120"),
              new DefaultPojoColumn("bancoNombre", "Banco").setSize("120")
            },
            new BankAccountChooserListener(this));
    this.periodStartCombo = GuiUtils.createAutocompletionComboBox();
    this.periodEndCombo = GuiUtils.createAutocompletionComboBox();
    CofacUtils.fillYearCombo(periodStartCombo, false);
    CofacUtils.fillPeriodCombo(periodEndCombo, true);

    // The five columns are the labels, an 80-pixel start combo, two 100-pixel cells that the end
    // combo spans, and a free trailing column.
    JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[80!]5[100!]5[100!]5[]"));
    panel.add(GuiUtils.createSimpleLabel("Cuenta Bancaria"), "al r");
    panel.add(this.bankAccountSelector, "span 3, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Periodo de Tiempo"), "al r");
    panel.add(this.periodStartCombo, "growx");
    panel.add(this.periodEndCombo, "span 2, growx, wrap");

    JPanel buttons = new JPanel(new MigLayout("insets 0", "[]20[]"));
    // Each button's action receives this panel as its owner.
    buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new DetailedReportAction(this))));
    buttons.add(GuiUtils.reporteForm(GuiUtils.createButton(new MonthlySummaryAction(this))));
    panel.add(buttons, "span 4, al r");
    return panel;
  }

  @Override
  protected void updateEnabledState() {
    // All three inputs follow the company context, so nothing can be chosen while no company is
    // open.
    this.bankAccountSelector.setEnabled(getContext().hasCompany());
    this.periodStartCombo.setEnabled(getContext().hasCompany());
    this.periodEndCombo.setEnabled(getContext().hasCompany());

    if (getContext().hasCompany()) {
      // Only accounts with a null persona_id are offered, sorted by account number.
      List<CuentaBancariaDto> bankAccounts =
          this.getBankAccountService()
              .find(
                  FilterFactory.toList(new Filter[] {FilterFactory.isNul("e.persona_id")}),
                  Order.toList(new Order[] {Order.asc("e.cuenta")}),
                  -1,
                  -1);
      // The list is replaced rather than appended to, so repeated calls do not duplicate accounts.
      this.bankAccountSelector.getItems().clear();
      this.bankAccountSelector.getItems().addAll(bankAccounts);
      // A lone account is preselected; with zero or several accounts the selection is cleared and
      // the user must choose.
      this.bankAccountSelector.select(bankAccounts.size() == 1 ? bankAccounts.get(0) : null);
    } else {
      this.bankAccountSelector.getItems().clear();
    }
  }

  /**
   * Turns the two combos into a start and end date and passes the account id and both dates, as
   * LocalDateTime values named cuentaId, desde and hasta, to the MovimientosBancariosReport
   * template.
   */
  final void openMovementsReport() {
    CuentaBancariaDto bankAccount = bankAccountSelector.getSelected();
    if (bankAccount == null) {
      throw new RuntimeException("Seleccione una cuenta bancaria");
    }
    Date[] range = CofacUtils.getDateRange(periodStartCombo, periodEndCombo);
    Map<String, Object> parameters = new HashMap();
    parameters.put("cuentaId", bankAccount.getId());
    parameters.put("desde", LocalDateUtils.toLocalDateTime(range[0]));
    parameters.put("hasta", LocalDateUtils.toLocalDateTime(range[1]));
    this.getService(JasperReportService.class)
        .showAwt(MovimientosBancariosReport.class, parameters);
  }

  /**
   * Each item returned by getMonthlyBalances becomes one row, and its id is used to look up the
   * manually captured month, so those ids are expected to be month numbers 1 to 12.
   */
  final void exportExcel() {
    CuentaBancariaDto bankAccount = bankAccountSelector.getSelected();
    if (bankAccount == null) {
      throw new RuntimeException("Seleccione una cuenta bancaria");
    }

    // An entry whose id is -1 is rejected because it means no year was chosen.
    NamedObject year = (NamedObject) periodStartCombo.getSelectedItem();
    if (year == null || year.getId() == -1) {
      throw new RuntimeException("El año es inválido");
    }
    List<SaldoDtoSupport> items =
        this.getBalanceService().getMonthlyBalances(bankAccount.getId(), year.getId());
    // Manual amounts are stored per account, keyed by year and then by Month enum name, and each
    // month holds deposits under d and withdrawals under r.
    JSONObject balances =
        this.getBankAccountService()
            .getJsonSetting(ReservedNameTokens.join("__150__", Integer.toString(bankAccount.getId())));

    // Calcular el saldo inicial del ejercicio
    BigDecimal calculatedSaldoInicial = NumericUtils.safeBg(bankAccount.getSaldoInicial());
    // Starts from the account's opening balance and adds d minus r for every month of each stored
    // year before the selected one. Example: an opening balance of 1000 and stored 2022 months
    // totalling d 500 and r 200, with 2023 selected, give 1300. Keys are parsed as integers and
    // sorted, so the loop can stop at the first year that is not earlier than the selected one.
    if (balances.length() > 0) {
      List<Integer> previousYears =
          balances.keySet().stream()
              .map(k -> Integer.parseInt(k))
              .sorted()
              .collect(Collectors.toList());
      for (Integer previousYear : previousYears) {
        if (previousYear < year.getId()) {
          JSONObject balances0 = balances.getJSONObject(Integer.toString(previousYear));
          // Every one of the twelve month names must be present in a stored year, otherwise
          // getJSONObject throws.
          for (Month month : Month.values()) {
            JSONObject amounts = balances0.getJSONObject(month.name());
            calculatedSaldoInicial =
                CurrencyUtils.add(
                    calculatedSaldoInicial, new BigDecimal[] {amounts.getBigDecimal("d")});
            calculatedSaldoInicial =
                CurrencyUtils.subtract(calculatedSaldoInicial, amounts.getBigDecimal("r"));
          }
        } else {
          break;
        }
      }
    }

    Map<Integer, SaldoDtoSupport> saldosEsperados = new HashMap<>();
    // This block runs only when the selected year has stored amounts; otherwise the map stays
    // empty and the manual and difference columns are left blank.
    if (balances.has(Integer.toString(year.getId()))) {
      // This is a running balance, so each month opens with the previous month's closing value and
      // January opens with calculatedSaldoInicial.
      BigDecimal saldo = calculatedSaldoInicial;
      JSONObject balances0 = balances.optJSONObject(Integer.toString(year.getId()));
      for (Month month : Month.values()) {
        JSONObject amounts = balances0.getJSONObject(month.name());
        SaldoDtoSupport item = new SaldoDtoSupport(month.getValue(), month.name(), null);
        item.setSaldoInicial(saldo);
        item.setEntradas(amounts.getBigDecimal("d"));
        item.setSalidas(amounts.getBigDecimal("r"));
        saldo = CurrencyUtils.add(saldo, new BigDecimal[] {item.getEntradas()});
        saldo = CurrencyUtils.subtract(saldo, item.getSalidas());
        item.setSaldoActual(saldo);
        // The map is keyed by month number 1 to 12 so that it matches the item ids.
        saldosEsperados.put(month.getValue(), item);
      }
    }

    // Create the report file
    File file = null;
    try {
      // A temporary file is used, and deleteOnExit removes it when the JVM ends, after it has been
      // opened.
      file = File.createTempFile("cofac", ".xlsx");
      file.deleteOnExit();
    } catch (Exception exception) {
      throw new RuntimeException(exception);
    }

    // Create report worksheet;
    Workbook workbook = ExcelUtils.createWorkbook(file);
    Font highlightFont = ExcelUtils.createFont(workbook, null, 10, true, false);
    Font normalFont = ExcelUtils.createFont(workbook, null, 10, false, false);
    Font greenFont = ExcelUtils.createFont(workbook, null, 10, false, false);
    // Cells styled with this red font are those whose computed value differs from the manual one.
    greenFont.setColor(HSSFColorPredefined.RED.getIndex());
    CellStyle headerStyle = workbook.createCellStyle();
    headerStyle.setFont(highlightFont);
    CellStyle labelNumberStyle = workbook.createCellStyle();
    labelNumberStyle.setFont(normalFont);
    CellStyle currencyStyle = workbook.createCellStyle();
    currencyStyle.setFont(normalFont);
    // All three currency styles share this same built-in data format index.
    currencyStyle.setDataFormat((short) 4);
    CellStyle greenCurrencyStyle = workbook.createCellStyle();
    greenCurrencyStyle.setFont(greenFont);
    greenCurrencyStyle.setDataFormat((short) 4);
    CellStyle totalCurrencyStyle = workbook.createCellStyle();
    totalCurrencyStyle.setFont(highlightFont);
    totalCurrencyStyle.setDataFormat((short) 4);

    EmpresaDto company = this.getCompanyService().getCompany(getContext().getCompanyId());
    Sheet sheet = ExcelUtils.createSheet(workbook, "Hoja 1");
    ExcelUtils.writeHeader(
        workbook,
        sheet,
        company,
        "Concentrado Mensual de Movimientos Bancarios del " + year.getId(),
        "Cuenta: " + bankAccount.getCuenta() + " (" + bankAccount.getBancoNombre() + ")");
    // Widths are in units of 1/256 of a character; columns 6 and 11 keep the default width and act
    // as gaps between the three sections.
    sheet.setColumnWidth(1, 10 * 256);
    sheet.setColumnWidth(2, 15 * 256);
    sheet.setColumnWidth(3, 12 * 256);
    sheet.setColumnWidth(4, 12 * 256);
    sheet.setColumnWidth(5, 15 * 256);
    sheet.setColumnWidth(7, 15 * 256);
    sheet.setColumnWidth(8, 12 * 256);
    sheet.setColumnWidth(9, 12 * 256);
    sheet.setColumnWidth(10, 15 * 256);
    sheet.setColumnWidth(12, 12 * 256);
    sheet.setColumnWidth(13, 12 * 256);

    // Rows 0 to 4 are left for writeHeader and the three heading rows take indexes 5 to 7, so data
    // rows start at index 8.
    int currentRowIndex = 5;
    Row titleRow = ExcelUtils.createRow(sheet, currentRowIndex++);
    ExcelUtils.setTextCell(
        titleRow,
        2,
        "Saldos obtenidos de los ingresos/egresos en CoFac",
        headerStyle); // C6
    ExcelUtils.setTextCell(
        titleRow, 7, "Saldos capturados manualmente en la cuenta", headerStyle); // H6
    ExcelUtils.setTextCell(titleRow, 12, "(fines informativos)", headerStyle); // M6
    Row subtitle1 = ExcelUtils.createRow(sheet, currentRowIndex++);
    // Sección de cálculo
    ExcelUtils.setTextCell(subtitle1, 2, "Saldo Anterior", headerStyle); // C7
    ExcelUtils.setTextCell(subtitle1, 5, "Saldo", headerStyle); // F7
    // Sección de saldos
    ExcelUtils.setTextCell(subtitle1, 7, "Saldo Anterior", headerStyle); // H7
    ExcelUtils.setTextCell(subtitle1, 10, "Saldo", headerStyle); // K7
    // Sección de diferencias
    ExcelUtils.setTextCell(subtitle1, 12, "Diferencias", headerStyle); // M7
    Row subtitle2 = ExcelUtils.createRow(sheet, currentRowIndex++);
    // Sección de cálculo
    ExcelUtils.setTextCell(subtitle2, 1, "Mes", headerStyle); // B8
    ExcelUtils.setTextCell(subtitle2, 3, "Depósitos", headerStyle); // D8
    ExcelUtils.setTextCell(subtitle2, 4, "Retiros", headerStyle); // E8
    // Sección de saldos
    ExcelUtils.setTextCell(subtitle2, 8, "Depósitos", headerStyle); // I8
    ExcelUtils.setTextCell(subtitle2, 9, "Retiros", headerStyle); // J8
    // Sección de diferencias
    ExcelUtils.setTextCell(subtitle2, 12, "Depósitos", headerStyle); // M8
    ExcelUtils.setTextCell(subtitle2, 13, "Retiros", headerStyle); // N8

    // Each selector returns the value from its first argument, or from the second when the first
    // is null.
    BiFunction<SaldoDtoSupport, SaldoDtoSupport, BigDecimal> selectSaldoInicialBi =
        (SaldoDtoSupport i0, SaldoDtoSupport i1) -> i0 != null ? i0.getSaldoInicial() : i1.getSaldoInicial();
    BiFunction<SaldoDtoSupport, SaldoDtoSupport, BigDecimal> selectEntradasBi = (SaldoDtoSupport i0, SaldoDtoSupport i1) -> i0 != null ? i0.getEntradas() : i1.getEntradas();
    BiFunction<SaldoDtoSupport, SaldoDtoSupport, BigDecimal> selectSalidasBi =
        (SaldoDtoSupport i0, SaldoDtoSupport i1) -> i0 != null ? i0.getSalidas() : i1.getSalidas();
    BiFunction<SaldoDtoSupport, SaldoDtoSupport, BigDecimal> selectSaldoActualBi =
        (SaldoDtoSupport i0, SaldoDtoSupport i1) -> i0 != null ? i0.getSaldoActual() : i1.getSaldoActual();
    // Equal values get the normal currency style and unequal ones get the red-font style.
    BiFunction<BigDecimal, BigDecimal, CellStyle> pickCurrencyStyleBi =
        (BigDecimal a, BigDecimal b) -> NumericUtils.eq(a, b) ? currencyStyle : greenCurrencyStyle;
    for(SaldoDtoSupport item : items) {
      Row row = ExcelUtils.createRow(sheet, currentRowIndex++);
      SaldoDtoSupport item0 = saldosEsperados.get(item.getId());
      ExcelUtils.setTextCell(row, 1, item.getNombre(), labelNumberStyle);

      // The computed value is compared with the manual one; when no manual month exists item0 is
      // null, the value is compared with itself, and it keeps the normal style.
      ExcelUtils.setAmountCell(row, 2, item.getSaldoInicial(), pickCurrencyStyleBi.apply(selectSaldoInicialBi.apply(item, null), selectSaldoInicialBi.apply(item0, item)));
      ExcelUtils.setAmountCell(row, 3, item.getEntradas(), pickCurrencyStyleBi.apply(selectEntradasBi.apply(item, null), selectEntradasBi.apply(item0, item)));
      ExcelUtils.setAmountCell(row, 4, item.getSalidas(), pickCurrencyStyleBi.apply(selectSalidasBi.apply(item, null), selectSalidasBi.apply(item0, item)));
      ExcelUtils.setAmountCell(row, 5, item.getSaldoActual(), pickCurrencyStyleBi.apply(selectSaldoActualBi.apply(item, null), selectSaldoActualBi.apply(item0, item)));

      if (item0 != null) {
        ExcelUtils.setAmountCell(row, 7, item0.getSaldoInicial(), currencyStyle);
        ExcelUtils.setAmountCell(row, 8, item0.getEntradas(), currencyStyle);
        ExcelUtils.setAmountCell(row, 9, item0.getSalidas(), currencyStyle);
        ExcelUtils.setAmountCell(row, 10, item0.getSaldoActual(), currencyStyle);

        // Differences are computed minus manual; for example, computed deposits of 500 against
        // manual deposits of 450 give 50.
        BigDecimal entradasINC =
            CurrencyUtils.subtract(selectEntradasBi.apply(item, null), selectEntradasBi.apply(item0, null));
        BigDecimal salidasINC =
            CurrencyUtils.subtract(selectSalidasBi.apply(item, null), selectSalidasBi.apply(item0, null));
        ExcelUtils.setAmountCell(row, 12, entradasINC, currencyStyle);
        ExcelUtils.setAmountCell(row, 13, salidasINC, currencyStyle);
      }
    }

     /* TOTAL ROW */
    currentRowIndex += 2;
    Row totalRow = ExcelUtils.createRow(sheet, currentRowIndex);
    // The sum ranges are fixed to rows 8 through 19, the twelve monthly rows, whatever the number
    // of items written, and only the deposit and withdrawal columns get totals.
    ExcelUtils.setFormulaCell(totalRow, 3, "sum(" + ExcelUtils.rangeAddress(8, 3, 19, 3) + ")", totalCurrencyStyle);
    ExcelUtils.setFormulaCell(totalRow, 4, "sum(" + ExcelUtils.rangeAddress(8, 4, 19, 4) + ")", totalCurrencyStyle);
    ExcelUtils.setFormulaCell(totalRow, 8, "sum(" + ExcelUtils.rangeAddress(8, 8, 19, 8) + ")", totalCurrencyStyle);
    ExcelUtils.setFormulaCell(totalRow, 9, "sum(" + ExcelUtils.rangeAddress(8, 9, 19, 9) + ")", totalCurrencyStyle);

    // The workbook is written to the temporary file before that file is opened.
    ExcelUtils.writeWorkbook(workbook, file);
    GuiUtils.openFile(file);
  }
}
