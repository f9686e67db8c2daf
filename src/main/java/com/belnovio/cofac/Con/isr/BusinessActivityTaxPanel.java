/*
 * Shows and maintains a twelve-month grid of provisional ISR figures for one business activity and
 * one year. The figures come from a direct income and expense calculation plus manual entries, are
 * stored as JSON records and can be exported to a spreadsheet. createFormContent builds the year
 * selector and an empty content area. A change of year or reloadData fills that area through
 * buildIsrPanel and buildMonthlyPanel, which load the year's stored records and create one
 * IsrMonthPanelAction per month in monthFields. recalculateMonth, saveTaxPaid, openDetail and
 * exportExcel all work on those month panels, so monthFields is the state every operation shares.
 * A month can be recalculated only once the month before it has a calculation, because its
 * accumulated columns are built from that month's accumulated fields.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.facade.reports.MonthlyTaxReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.hssf.util.HSSFColor.HSSFColorPredefined;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

/**
 * The protected hooks isCalculationEnabled, getDisabledMessage, getSettingKey, getActivityName,
 * getDirectCalculation and getActivityLabel supply the activity-specific values. A subclass that
 * overrides them reuses the grid layout, the arithmetic, the export and the storage as they are
 * here.
 */
public class BusinessActivityTaxPanel extends AbstractFormPanel {
   /**
    * Holds boxed Integer years. Every reader casts the selected item to Number and calls intValue,
    * so each build, export, recalculation, report and save of tax paid works on the year selected
    * at that moment. A null selection fails with NullPointerException at that unboxing.
    */
   JComboBox yearCombo;
   /**
    * Holds whatever buildIsrPanel returns. reloadData and the year listener empty it, reset it to
    * BorderLayout and add the new panel at the centre, so it holds at most one grid at a time.
    */
   JPanel contentPanel;
   /**
    * The three scroll panes are reassigned by every monthly build and stay null until the first
    * one. mainScroll wraps the button and status header, labelScroll the row labels and dataScroll
    * the amounts.
    */
   JScrollPane mainScroll;
   JScrollPane labelScroll;
   JScrollPane dataScroll;
   /**
    * Month panels for the year on screen, keyed by Month. The previous-month lookups in
    * recalculateMonth and saveTaxPaid, and every row of exportExcel, read from this map.
    * reloadData does not clear it, so when no grid is built the panels of the last grid stay here.
    * A build that fails part way can leave it empty or holding only some months.
    */
   Map<Month, IsrMonthPanelAction> monthFields = new HashMap<>();

   @Override
   public String getTitle() {
      // The title and description use Unicode escapes for the non-ASCII characters, so the source
      // file itself stays ASCII.
      return "Impuestos \u00bb Actividad Empresarial";
   }

   @Override
   public String getDescription() {
      return "C\u00e1lculo directo de ingresos/egresos para actividades empresariales";
   }

   /**
    * This turns the whole monthly grid on or off. When it is off, buildIsrPanel shows
    * getDisabledMessage instead.
    */
   protected boolean isCalculationEnabled() {
      // The catalogue is queried on every call, so each rebuild of the grid picks up a change of
      // this setting without the panel being reopened.
      return getCatalogoDao().existePorClave("__331__");
   }

   protected String getDisabledMessage() {
      return "El c\u00e1lculo provisional para actividad empresarial desde ingresos/egresos no est\u00e1 habilitado";
   }

   /**
    * This key decides whether IVA paid is added to expenses and shown as a row, both in the grid
    * and in the export.
    */
   protected String getSettingKey() {
      // The IEPS and ISH keys are written inline in buildMonthlyPanel and exportExcel, while this
      // one goes through a hook, so only the IVA setting can be swapped by a subclass.
      return "__347__";
   }

   /**
    * Stored calculations are filtered, saved and reported under this name. A subclass that returns
    * another name works on a separate set of records.
    */
   protected String getActivityName() {
      return "Actividad Empresarial";
   }

   protected CalculoDirectoDto getDirectCalculation(YearMonth month) {
      // The flag is passed as false for every month requested through this hook. recalculateMonth
      // rounds most of the returned amounts to whole units but takes the payroll figures exactly
      // as they come back.
      return getCatalogoDao().calcularDirectoMes(month, false);
   }

   protected String getActivityLabel() {
      // Only the spreadsheet header uses this text. The stored records and the report parameters
      // use getActivityName instead, so the two can differ without affecting storage.
      return "Actividad Empresarial";
   }

   @Override
   protected JComponent createFormContent() {
      // Items are added as boxed Integers, which is why every reader goes through Number to get
      // the year back.
      yearCombo = GuiUtils.createAutocompletionComboBox();
      // The clock is read once, so the range of years and the preselected year both come from the
      // moment the panel content is created.
      YearMonth yearMonth = YearMonth.now();
      // The list covers every year from 2014 up to the current year, with the newest first. Index
      // 0 is therefore the current year and index 1 the year before.
      IntStream.range(2014, yearMonth.getYear() + 1).boxed().sorted(Comparator.reverseOrder()).forEach(year -> {
         yearCombo.addItem(year);
      });
      // In January the previous year is preselected, since the current year has no closed month
      // yet.
      yearCombo.setSelectedIndex(yearMonth.getMonth() == Month.JANUARY ? 1 : 0);
      // Row one holds the year combo, the export button and the note in three columns 15 px apart,
      // with the third column growing. Row two, 10 px below, holds contentPanel, which spans all
      // columns and takes the remaining height.
      JPanel headerCard = new JPanel(new MigLayout("insets 0", "[]15[]15[fill,grow]", "[]10[fill,grow]"));
      headerCard.add(yearCombo);
      // The export action is handed this panel, and its button goes through GuiUtils.reporteForm
      // before it is added to the header.
      headerCard.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarExcelAction2(this))));
      // The wrap on the note closes the first row, so contentPanel, added next, starts the second
      // row.
      headerCard.add(GuiUtils.createBoldLabel("NOTA*: para guardar el impuesto efectivamente pagado, capture la cantidad y presione ENTER"), "wrap");
      contentPanel = new JPanel(new BorderLayout());
      headerCard.add(contentPanel, "span, grow");
      // Changing the year rebuilds the whole grid. Only the SELECTED event (1) is handled, so the
      // DESELECTED event for the old year does not trigger a second rebuild.
      yearCombo.addItemListener((event) -> {
         // This listener is attached only after setSelectedIndex, so the preselection never
         // reaches it. A build happens here only for a year chosen later by the user.
         if (event.getStateChange() == ItemEvent.SELECTED) {
            try {
               // The old grid is removed before the build. If the build fails, the panel stays
               // empty and only the error dialog is shown.
               monthFields.clear();
               contentPanel.removeAll();
               contentPanel.setLayout(new BorderLayout());
               contentPanel.add(buildIsrPanel(), "Center");
               // updateUI resets the panel's UI delegate, which revalidates and repaints it, so
               // the new grid is laid out and drawn at once.
               contentPanel.updateUI();
            } catch (Exception e) {
               // The error is printed and shown in a dialog but not rethrown. The listener
               // therefore returns normally, and the combo keeps the newly chosen year above an
               // empty content area.
               e.printStackTrace();
               JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
            }
         }

      });
      // Only the header card is returned. The grid itself is added into contentPanel later, by
      // reloadData or the year listener.
      return headerCard;
   }

   @Override
   protected void reloadData() {
      // Without a company the year cannot be changed and no grid is built.
      yearCombo.setEnabled(getSession().hasEmpresa());
      // The content is emptied even without a company, so a session with no company shows an empty
      // area under a disabled combo.
      contentPanel.removeAll();
      contentPanel.setLayout(new BorderLayout());
      if (getSession().hasEmpresa()) {
         // Unlike the year listener, reloadData catches nothing, so a failure while building the
         // grid propagates to its caller.
         contentPanel.add(buildIsrPanel(), "Center");
      }

      contentPanel.updateUI();
   }

   private JPanel buildIsrPanel() {
      // When the calculation is disabled only the message panel is returned. monthFields and the
      // three scroll panes keep whatever they held before.
      if (isCalculationEnabled()) {
         return buildMonthlyPanel();
      } else {
         JPanel panel = new JPanel(new MigLayout());
         // The message is a 20-point bold label placed 50 px from the left and top edges of its
         // panel.
         panel.add(GuiUtils.createBoldSizedLabel(getDisabledMessage(), 20), "gapleft 50, gaptop 50");
         return panel;
      }
   }

   /**
    * Builds the twelve-month grid for the selected year. It is three panels laid out with
    * MigLayout: a header with buttons and status, the row labels, and the data. Cells fill
    * strictly in add order. Each data row therefore holds 24 cells, a monthly and an accumulated
    * value for each month, and DECEMBER's "wrap" ends the row.
    */
   private JPanel buildMonthlyPanel() {
      // The year is taken from the combo at each build, so the grid always matches the current
      // selection.
      int isrYear = ((Number) yearCombo.getSelectedItem()).intValue();
      // This expects at least one status entry for the year. An empty list throws at get(0).
      StatusEjercicioDto exerciseStatus = getRecordService().listStatusEjercicio(isrYear, 1).get(0);
      // Each month maps to whether the exercise status marks it with "Cerrado". The map is handed
      // to every month panel. exportExcel later reads the panel's lockedByMonth to colour a closed
      // month's header green.
      Map<Month, Boolean> isrMonthStatus = CfdiReportUtils.monthStatusByMonth(exerciseStatus, "Cerrado");
      // The three catalogue flags are read once per build and passed into every month panel. A
      // setting changed later therefore reaches the grid and the recalculation only after the grid
      // is rebuilt.
      boolean isrHasIva = getCatalogoDao().existePorClave(getSettingKey());
      boolean isrHasIeps = getCatalogoDao().existePorClave("__323__");
      boolean isrHasIsh = getCatalogoDao().existePorClave("__324__");
      // The licence is read once and handed to each month's calculate action.
      LicenciaDto license = getLicenseService().getLicencia();
      // The year may have changed since the last build. Clearing drops the previous year's month
      // panels before the new ones are registered.
      monthFields.clear();
      // Only stored calculations of type "P" for this activity name and year are loaded, keyed by
      // period. Two stored records with the same period make Collectors.toMap throw
      // IllegalStateException.
      Map<String, CalculoImpuestosDto> isrByPeriod = getCatalogoDao().calcularImpuestos(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.tipo", "P"), FilterFactory.eq("e.aplicapara", this.getActivityName()), FilterFactory.eq("e.anio", isrYear)})).stream().collect(Collectors.toMap((x) -> {
         // The period text is the map key. Each month is looked up below under the name
         // CatalogConstants.monthNameByMonth gives for it.
         return x.getPeriodicidad();
      }, Function.identity()));
      // The header uses the same 24 columns of 85 px as fieldsPanel, with 2 px inside a month and
      // 15 px between months. Its left inset of 5 matches fieldsPanel's inset of 5, so the buttons
      // sit over their columns. The trailing [30!] column never receives a cell and only widens
      // the header.
      JPanel buttonsPanel = new JPanel(new MigLayout("insets 0 5 0 0", "[85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!][30!]"));
      // There are two columns, 140 + 20 = 160 px, which is the fixed width of the first column in
      // isrPanel. "wrap 2" makes every label and operator pair one row, matching one 24-cell row
      // in fieldsPanel.
      JPanel labelsPanel = new JPanel(new MigLayout("insets 5, wrap 2", "[140!]0[20!]"));
      // The data grid uses the same 24 fixed columns as the header. No wrap count is set, so a row
      // ends only where a cell carries wrap. A row that adds fewer than 24 cells before DECEMBER's
      // wrap would put its values under the wrong month headers.
      JPanel fieldsPanel = new JPanel(new MigLayout("insets 5", "[85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!] 15 [85!]2[85!]"));
      // months, monthCount and index are reused by every loop below. Each loop reloads
      // Month.values() first, so every loop runs from JANUARY to DECEMBER.
      Month[] months = Month.values();
      int monthCount = months.length;
      int index;

      // The first loop creates and registers the twelve month panels and fills the first header
      // row with a calculate button and a print button per month.
      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         // A month with no stored record gives null here, which is the not-calculated case handled
         // just below.
         CalculoImpuestosDto isrCalc = isrByPeriod.get(CatalogConstants.monthNameByMonth(month));
         // A month with no stored calculation gets id 0 and an empty JSON object. The rest of the
         // class reads 0 as "not calculated".
         int calcId = isrCalc != null ? isrCalc.getId() : 0;
         JSONObject values = VentaJsonUtils.parseJsonOrEmpty(isrCalc != null ? isrCalc.getValores() : null);
         // The IEPS and ISH flags are passed negated. This matches the !isrHasIeps and !isrHasIsh
         // tests that decide below whether those rows are shown.
         IsrMonthPanelAction actionPanel = new IsrMonthPanelAction(this, month, isrMonthStatus, calcId, values, isrHasIva, !isrHasIeps, !isrHasIsh);
         // The calculate button's action receives this panel, the month panel and the licence. The
         // print button below receives this panel and the month panel. "al c" centres each button
         // in its 85 px cell.
         buttonsPanel.add(GuiUtils.createButton(new CalcularPeriodoAction(this, actionPanel, license)), "al c");
         // The button and status rows have to stay in the same month order as the data columns.
         // Month.values() runs from JANUARY to DECEMBER, so the wrap lands after the 24th cell.
         buttonsPanel.add(GuiUtils.createButton(new ImprimirPeriodoAction(this, actionPanel)), "al c" + (month == Month.DECEMBER ? ", wrap" : ""));
         // Later loops look panels up in this map, and they only run once all twelve months are
         // registered.
         this.monthFields.put(month, actionPanel);
      }

      months = Month.values();
      monthCount = months.length;

      // The second header row places each month's status label over its monthly column and its
      // accumulated label over the accumulated column.
      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         // This loop reads the panels registered in the first loop, so it has to run after it.
         buttonsPanel.add(actionPanel.statusLabel, "align c");
         buttonsPanel.add(actionPanel.accumulatedLabel, "align c" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // From here each block adds one label and operator pair to labelsPanel and then 24 cells to
      // fieldsPanel, two per month. The operator shows how a row combines: + and - rows feed the
      // result row that follows, x multiplies, and = marks a total or, in the lower block, a
      // figure shown as it comes.
      labelsPanel.add(GuiUtils.createSimpleLabel("Ingresos Clientes"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         // Client income and its accumulation are read-only. recalculateMonth fills the monthly
         // cell from the direct calculation, and accumulateMonth fills the accumulated one.
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrIngresosClientes), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrIngresosClientesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      labelsPanel.add(GuiUtils.createSimpleLabel("Ingresos P\u00fablico"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         // Public income is filled the same way, from the public amount of the direct calculation
         // rounded to whole units.
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrIngresosPublico), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrIngresosPublicoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      labelsPanel.add(GuiUtils.createSimpleLabel("Otros Ingresos"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         // Fields added without setReadOnly are the manual inputs. Here those are other income,
         // exempt income, manual investments, deductible stimuli, tax losses, other deductions,
         // creditable stimuli, provisional payments, compensations, withheld ISR, employment
         // subsidy and tax paid. Every other field is written by the calculation.
         fieldsPanel.add(actionPanel.isrOtrosIngresos, "growx");
         // The monthly cell is typed by the user and is set to zero if it is empty when the month
         // is recalculated. Its accumulation stays read-only.
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrOtrosIngresosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      labelsPanel.add(GuiUtils.createSimpleLabel("Ingresos Exentos"));
      labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         // Exempt income is also typed in. It is the only income row that is subtracted when total
         // income is computed.
         fieldsPanel.add(actionPanel.isrIngresosExentos, "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrIngresosExentosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      labelsPanel.add(GuiUtils.createBoldLabel("Total Ingresos"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         // Total income is written by recalculateMonth. Its accumulated cell is the previous
         // month's accumulated total plus this month's total, not a fresh sum of the four
         // accumulated income rows.
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrTotalIngresos), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrTotalIngresosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      labelsPanel.add(GuiUtils.createSimpleLabel("Gastos y Compras"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         // Purchases and expenses come from the direct calculation's expense amount, rounded to
         // whole units.
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrEgresos), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrEgresosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Each optional row is added to labelsPanel and fieldsPanel under the same condition. Adding
      // a row to only one of them shifts every later label off its data.
      if (isrHasIva) {
         // The IVA row is added only when the setting key exists. The same flag, stored in each
         // month panel, decides whether IVA paid is added to total expenses.
         labelsPanel.add(GuiUtils.createSimpleLabel("IVA Pagado"));
         labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            IsrMonthPanelAction actionPanel = this.monthFields.get(month);
            fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrEgresosIvaPagado), "growx");
            fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrEgresosIvaPagadoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
         }
      }

      if (!isrHasIeps) {
         // The IEPS row appears when the "__323__" key is absent, which is the negated value
         // handed to each month panel above.
         labelsPanel.add(GuiUtils.createSimpleLabel("IEPS Pagado"));
         labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            IsrMonthPanelAction actionPanel = this.monthFields.get(month);
            fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrEgresosIepsPagado), "growx");
            fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrEgresosIepsPagadoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
         }
      }

      if (!isrHasIsh) {
         // The ISH row follows the same rule with the "__324__" key.
         labelsPanel.add(GuiUtils.createSimpleLabel("ISH Pagado"));
         labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            IsrMonthPanelAction actionPanel = this.monthFields.get(month);
            fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrEgresosIshPagado), "growx");
            fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrEgresosIshPagadoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
         }
      }

      // Other taxes paid are always part of total expenses, whatever the IVA, IEPS and ISH
      // settings.
      labelsPanel.add(GuiUtils.createSimpleLabel("Otros Impuestos Pagado"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrEgresosOtrosImpuestosPagado), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrEgresosOtrosImpuestosPagadoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Payroll expenses come from the direct calculation, rounded, and are always part of total
      // expenses.
      labelsPanel.add(GuiUtils.createSimpleLabel("Gastos de N\u00f3mina"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrGastosNomina), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrGastosNominaAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Total expenses are purchases plus payroll plus other taxes, plus IVA, IEPS and ISH when
      // their flags are on. For example, 50000 + 8000 + 2000 = 60000 with none of the optional
      // taxes.
      labelsPanel.add(GuiUtils.createBoldLabel("Total Gastos y Compras"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrTotalEgresos), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrTotalEgresosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Investment deductions come from the direct calculation, rounded to whole units. The manual
      // row below is added to them in the grand total.
      labelsPanel.add(GuiUtils.createSimpleLabel("Ded Inversiones (CoFac)"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrInversiones), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrInversionesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Manual investment deductions are typed in and added to the grand total as entered, without
      // rounding.
      labelsPanel.add(GuiUtils.createSimpleLabel("Ded Inversiones (Manual)"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(actionPanel.isrInversionesManual, "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrInversionesManualAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Deductible stimuli are typed in and added to the grand total.
      labelsPanel.add(GuiUtils.createSimpleLabel("Est\u00edmulos Deducibles"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(actionPanel.isrEstimulosPorDisminuir, "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrEstimulosPorDisminuirAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // PTU comes from the direct calculation, rounded to whole units, and is added to the grand
      // total.
      labelsPanel.add(GuiUtils.createSimpleLabel("PTU"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrPtu), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrPtuAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Tax losses are typed in and added to the grand total like the other deductions.
      labelsPanel.add(GuiUtils.createSimpleLabel("P\u00e9rdidas Fiscales"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(actionPanel.isrPerdidasFiscales, "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrPerdidasFiscalesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Other deductions are typed in and are the last term of the grand total.
      labelsPanel.add(GuiUtils.createSimpleLabel("Otras Deducciones"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(actionPanel.isrOtrasDeducciones, "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrOtrasDeduccionesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // The grand total of deductions is total expenses plus the six deduction rows above it.
      labelsPanel.add(GuiUtils.createBoldLabel("Total de Egresos"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrGranTotalEgresos), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrGranTotalEgresosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // The monthly base is total income minus the grand total. The accumulated base is recomputed
      // from the accumulated income and deduction totals, and it is the value the tariff uses.
      labelsPanel.add(GuiUtils.createBoldLabel("Base Gravable"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrUtilidad), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrUtilidadAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // the tariff rows only exist for the accumulated column, so the monthly column is skipped
      labelsPanel.add(GuiUtils.createSimpleLabel("L\u00edmite Inferior"));
      // The tariff rows are filled from the array returned by TaxUtils.computeIsrMonthly: this row
      // from index 1, and the following five rows from indices 2 to 6 in order.
      labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         // The "skip 1" empties the monthly cell, so DECEMBER's wrap still closes a full 24-column
         // row.
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrLimiteInferior), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Base Excedente shows index 2 of the tariff result.
      labelsPanel.add(GuiUtils.createSimpleLabel("Base Excedente"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrBaseExcedente), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // % Excedente shows index 3 of the tariff result.
      labelsPanel.add(GuiUtils.createSimpleLabel("% Excedente"));
      labelsPanel.add(this.createOperatorLabel("x"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrPorcentajeExcedente), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Excedente shows index 4 of the tariff result.
      labelsPanel.add(GuiUtils.createSimpleLabel("Excedente"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrExcedente), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Cuota Fija shows index 5 of the tariff result.
      labelsPanel.add(GuiUtils.createSimpleLabel("Cuota Fija"));
      labelsPanel.add(this.createOperatorLabel("+"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrCuotaFija), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // ISR Causado shows index 6, the tax before any credit is subtracted.
      labelsPanel.add(GuiUtils.createBoldLabel("ISR Causado"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrDeterminado), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Creditable stimuli are typed in. Only their accumulated value is used, as the first credit
      // subtracted from the determined tax.
      labelsPanel.add(GuiUtils.createSimpleLabel("Est\u00edmulos Acreditables"));
      labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(actionPanel.isrOtrosAcreditamientos, "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrOtrosAcreditamientosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Provisional payments are typed in and subtracted through their accumulated value.
      labelsPanel.add(GuiUtils.createSimpleLabel("Pagos Provisionales"));
      labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(actionPanel.isrPagoProvisional, "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrPagoProvisionalAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Compensations are typed in and subtracted through their accumulated value.
      labelsPanel.add(GuiUtils.createSimpleLabel("Compensaciones de ISR"));
      labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(actionPanel.isrCompensaciones, "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrCompensacionesAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Withheld ISR is typed in and subtracted through its accumulated value.
      labelsPanel.add(GuiUtils.createSimpleLabel("ISR Retenido"));
      labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(actionPanel.isrRetenido, "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrRetenidoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // This employment subsidy is a typed credit, the last one subtracted from the determined
      // tax. It is a separate field from the payroll subsidy row further down.
      labelsPanel.add(GuiUtils.createSimpleLabel("Sub. al Empleo"));
      labelsPanel.add(this.createOperatorLabel("-"), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(actionPanel.isrSubsidioEmpleo, "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrSubsidioEmpleoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // ISR por Pagar has only the accumulated cell: the determined tax minus the accumulated
      // credits, floored at zero.
      labelsPanel.add(GuiUtils.createBoldLabel("ISR por Pagar"));
      // The 15 px gap after this row is repeated by "wrap 15" on DECEMBER's cell in fieldsPanel.
      // The two panels have to change together to stay aligned.
      labelsPanel.add(this.createOperatorLabel("="), "w 15!, wrap 15");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrPorPagar), "skip 1, growx" + (month == Month.DECEMBER ? ", wrap 15" : ""));
      }

      // The rows from here on hold payroll figures from the direct calculation, unrounded, and
      // none of them enters the ISR computation above.
      labelsPanel.add(GuiUtils.createSimpleLabel("ISR que me Retuvieron"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrQueMeRetuvieron), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrQueMeRetuvieronAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Payroll ISR withheld. The net row below subtracts the refund and compensation rows from
      // it.
      labelsPanel.add(GuiUtils.createSimpleLabel("Ret de ISR por Sueldos"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrSueldos), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrSueldosAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Refunded ISR, the first amount subtracted in the net row.
      labelsPanel.add(GuiUtils.createSimpleLabel("Reintegro de ISR"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrReintegrado), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrReintegradoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Compensated ISR, the second amount subtracted in the net row.
      labelsPanel.add(GuiUtils.createSimpleLabel("Compensaci\u00f3n de ISR"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrCompensado), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrCompensadoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Net payroll ISR is computed in recalculateMonth. Its accumulated cell sums the monthly
      // nets rather than recomputing them from the accumulated rows above.
      labelsPanel.add(GuiUtils.createBoldLabel("ISR por Sueldos Neto"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrSueldosNeto), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.isrSueldosNetoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Payroll employment subsidy, a different field from the typed Sub. al Empleo credit above.
      labelsPanel.add(GuiUtils.createSimpleLabel("Subsidio al Empleo"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.subsidioEmpleo), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.subsidioEmpleoAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // The IMSS, Infonavit and Fonacot rows show payroll withholdings from the direct calculation
      // and are accumulated month by month.
      labelsPanel.add(GuiUtils.createSimpleLabel("Retenci\u00f3n de IMSS"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.imss), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.imssAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      labelsPanel.add(GuiUtils.createSimpleLabel("Retenci\u00f3n de Infonavit"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.infonavit), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.infonavitAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      labelsPanel.add(GuiUtils.createSimpleLabel("Retenci\u00f3n de Fonacot"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.fonacot), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.fonacotAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // The three exempt-perception rows come from the exempt payroll amounts of the direct
      // calculation. The spreadsheet spells these labels out in full.
      labelsPanel.add(GuiUtils.createSimpleLabel("Per. Exentas"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.perExentasTrabajador), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.perExentasTrabajadorAcum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      labelsPanel.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 47%"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.perExentasTrabajadorDedAl47), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.perExentasTrabajadorDedAl47Acum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      labelsPanel.add(GuiUtils.createSimpleLabel("Per. Exentas Ded. al 53%"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.perExentasTrabajadorDedAl53), "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.perExentasTrabajadorDedAl53Acum), "growx" + (month == Month.DECEMBER ? ", wrap" : ""));
      }

      // Tax actually paid is the last manual field. accumulateMonth does not touch its accumulated
      // cell; only saveTaxPaid sets it.
      labelsPanel.add(GuiUtils.createSimpleLabel("ISR Efectivamente Pagado"));
      labelsPanel.add(this.createOperatorLabel("="), "w 15!, wrap 47");
      months = Month.values();
      monthCount = months.length;

      for(index = 0; index < monthCount; ++index) {
         Month month = months[index];
         IsrMonthPanelAction actionPanel = this.monthFields.get(month);
         fieldsPanel.add(actionPanel.impuestoPagado, "growx");
         fieldsPanel.add(GuiUtils.setReadOnly(actionPanel.impuestoPagadoAcum), "growx" + (month == Month.DECEMBER ? ", wrap 10" : ""));
      }

      // The header and data panels get empty borders, so neither adds frame space around its grid.
      buttonsPanel.setBorder(BorderFactory.createEmptyBorder());
      fieldsPanel.setBorder(BorderFactory.createEmptyBorder());
      this.mainScroll = GuiUtils.createNoBorderScroll(buttonsPanel);
      // 31 and 21 are JScrollPane's HORIZONTAL_SCROLLBAR_NEVER and VERTICAL_SCROLLBAR_NEVER. The
      // header and label panes show no bars of their own and only move when their view position is
      // set, as syncHeaderScroll and syncLabelScroll do.
      this.mainScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      this.mainScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
      this.labelScroll = GuiUtils.createNoBorderScroll(labelsPanel);
      this.labelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      this.labelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
      this.dataScroll = GuiUtils.createNoBorderScroll(fieldsPanel);
      // One wheel or arrow step moves the data 16 px instead of Swing's default of 1 px.
      this.dataScroll.getVerticalScrollBar().setUnitIncrement(16);
      // The outer panel has two columns: 160 px fixed for the title and the row labels, and the
      // rest, filled and growing, for the header and the data.
      JPanel isrPanel = new JPanel(new MigLayout("insets 0", "[160!][fill,grow]"));
      // The ISR title takes the top-left cell, beside the header scroll pane.
      isrPanel.add(GuiUtils.createBoldSizedLabel("ISR", 24));
      // The fixed 45 px height holds the two header rows of buttons and status labels.
      isrPanel.add(this.mainScroll, "h 45!, wrap");
      // Both lower panes are top-aligned, so their first rows start at the same height.
      isrPanel.add(this.labelScroll, "top");
      isrPanel.add(this.dataScroll, "top, grow");
      // Both scroll bars of the data pane get listeners, so that both the header and the label
      // panes can follow it.
      this.dataScroll.getHorizontalScrollBar().addAdjustmentListener(new RecalculoAdjustmentListener(this));
      this.dataScroll.getVerticalScrollBar().addAdjustmentListener(new ScrollRecalcListener2(this));
      return isrPanel;
   }

   /**
    * This is a read-only, non-focusable one-column field. Tab skips the operator and it lines up
    * with the data fields.
    */
   private JComponent createOperatorLabel(String text) {
      JTextField field = GuiUtils.createTextField();
      field.setText(text);
      field.setColumns(1);
      GuiUtils.setNotFocusable(field);
      return GuiUtils.setReadOnly(field);
   }

   // keeps the month header aligned with the horizontally scrolled data
   final void syncHeaderScroll() {
      // Only x is copied. The header has no rows to scroll vertically, so y stays 0.
      Point point = this.dataScroll.getViewport().getViewPosition();
      Point viewPoint = new Point(point.x, 0);
      // The scroll panes exist only after a monthly build, so calling this before the first build
      // fails on a null dataScroll.
      this.mainScroll.getViewport().setViewPosition(viewPoint);
   }

   // keeps the row labels aligned with the vertically scrolled data
   final void syncLabelScroll() {
      // Only y is copied, because the labels sit in a single column that never scrolls sideways.
      Point point = this.dataScroll.getViewport().getViewPosition();
      Point viewPoint = new Point(0, point.y);
      // Like syncHeaderScroll, this needs a completed monthly build, since labelScroll and
      // dataScroll are null before it.
      this.labelScroll.getViewport().setViewPosition(viewPoint);
   }

   /**
    * Writes the grid as it is currently shown, not freshly recalculated values, into a temporary
    * .xlsx file and opens it. Column 0 holds the labels, column 1 the operators, and columns 2 to
    * 25 a monthly and an accumulated column for each month. The rows follow the same order and the
    * same IVA, IEPS and ISH conditions as buildMonthlyPanel.
    */
   void exportExcel(ActionEvent event) {
      File file;
      try {
         // The file is removed when the JVM exits, so an opened copy lasts only for this session.
         file = File.createTempFile("cofac_serpro", ".xlsx");
         file.deleteOnExit();
      } catch (IOException e) {
         e.printStackTrace();
         // A temporary file that cannot be created stops the export before any setting or grid
         // value is read.
         throw new RuntimeException(e);
      }

      // These flags are read again rather than taken from the month panels. If the setting changed
      // since the grid was built, the exported rows can differ from the visible ones.
      boolean isrHasIva = getCatalogoDao().existePorClave(getSettingKey());
      boolean isrHasIeps = getCatalogoDao().existePorClave("__323__");
      boolean isrHasIsh = getCatalogoDao().existePorClave("__324__");
      // The year is read from the combo and is used only in the sheet title.
      int isrYear = ((Number) yearCombo.getSelectedItem()).intValue();
      // The company record of the current session feeds the report header.
      EmpresaDto company = getCompanyService().findEmpresa(getSession().getEmpresaId());

      try {
         Workbook workbook = ExcelHelper.createWorkbookForFile(file);
         // Fonts and styles are created once here and shared by every cell, since POI keeps them
         // as workbook-level objects.
         Font blueFont = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
         blueFont.setColor(HSSFColorPredefined.BLUE.getIndex());
         Font blueRegularFont = ExcelHelper.createFont(workbook, "Arial", 10, false, false);
         blueRegularFont.setColor(HSSFColorPredefined.BLUE.getIndex());
         Font redFont = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
         redFont.setColor(HSSFColorPredefined.RED.getIndex());
         Font greenFont = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
         greenFont.setColor(HSSFColorPredefined.GREEN.getIndex());
         Font yellowFont = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
         yellowFont.setColor(HSSFColorPredefined.DARK_YELLOW.getIndex());
         // The three coloured header styles differ only in font colour, and all are centred.
         CellStyle centeredBoldStyle = workbook.createCellStyle();
         centeredBoldStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, true, false));
         centeredBoldStyle.setAlignment(HorizontalAlignment.CENTER);
         CellStyle centeredRedStyle = workbook.createCellStyle();
         centeredRedStyle.setFont(redFont);
         centeredRedStyle.setAlignment(HorizontalAlignment.CENTER);
         CellStyle centeredGreenStyle = workbook.createCellStyle();
         centeredGreenStyle.setFont(greenFont);
         centeredGreenStyle.setAlignment(HorizontalAlignment.CENTER);
         CellStyle centeredYellowStyle = workbook.createCellStyle();
         centeredYellowStyle.setFont(yellowFont);
         centeredYellowStyle.setAlignment(HorizontalAlignment.CENTER);
         CellStyle boldTextStyle = workbook.createCellStyle();
         boldTextStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, true, false));
         CellStyle textStyle = workbook.createCellStyle();
         textStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, false, false));
         CellStyle centeredTextStyle = workbook.createCellStyle();
         centeredTextStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, false, false));
         centeredTextStyle.setAlignment(HorizontalAlignment.CENTER);
         // All four amount styles use the same built-in data format index and differ only in font.
         // The blue ones mark the total rows.
         CellStyle currencyStyle = workbook.createCellStyle();
         currencyStyle.setDataFormat((short)6);
         currencyStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, false, false));
         CellStyle boldCurrencyStyle = workbook.createCellStyle();
         boldCurrencyStyle.setDataFormat((short)6);
         boldCurrencyStyle.setFont(ExcelHelper.createFont(workbook, "Arial", 10, true, false));
         CellStyle blueCurrencyStyle = workbook.createCellStyle();
         blueCurrencyStyle.setDataFormat((short)6);
         blueCurrencyStyle.setFont(blueRegularFont);
         CellStyle blueBoldCurrencyStyle = workbook.createCellStyle();
         blueBoldCurrencyStyle.setDataFormat((short)6);
         blueBoldCurrencyStyle.setFont(blueFont);
         // The sheet is named ISR, like the title in the grid.
         Sheet sheet = ExcelHelper.createSheet(workbook, "ISR");
         // POI widths are in 1/256 of a character: 5632 is 22 characters for labels, 512 is 2 for
         // operators, and 2816 is 11 for each amount column.
         sheet.setColumnWidth(0, 5632);
         sheet.setColumnWidth(1, 512);

         // Columns 2 to 25 are the 24 amount columns, two per month.
         for(int col = 2; col < 26; ++col) {
            sheet.setColumnWidth(col, 2816);
         }

         // The title carries the year. The activity label from the hook goes into the header as a
         // separate text.
         String title = "C\u00e1lculo de Impuestos para el a\u00f1o " + isrYear;
         ExcelHelper.writeReportHeader(workbook, sheet, company, this.getActivityLabel(), title);
         // The data starts at row 6, below the report header. The month header row begins at
         // column 2 to sit over the amounts.
         int rowNum = 6;
         int colNum = 2;
         // Row 6 is the month header row, and after it rowNum is 7, the first data row.
         Row row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         Month[] months = Month.values();
         int monthCount = months.length;
         int index;

         // header color: red when not calculated, green when the month is closed, yellow otherwise
         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            IsrMonthPanelAction actionPanel = this.monthFields.get(month);
            // lockedByMonth needs an entry for every month, because a missing entry fails when it
            // is unboxed.
            CellStyle monthCellStyle = actionPanel.calcStatus > 0 ? (actionPanel.lockedByMonth.get(month) ? centeredGreenStyle : centeredYellowStyle) : centeredRedStyle;
            // The month name and the Acumulado cell share the month's colour, so a month's pair of
            // columns reads as one status.
            ExcelHelper.setCellStringStyled(row, colNum++, actionPanel.monthLabel(), monthCellStyle);
            ExcelHelper.setCellStringStyled(row, colNum++, "Acumulado", monthCellStyle);
         }

         // Each data row resets colNum to 0 for the label and operator cells, so its amounts start
         // at column 2, under the header.
         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Ingresos Clientes", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            // Values are read from the panel fields as they are displayed, so unsaved typing in a
            // manual field is exported as well.
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrIngresosClientes.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrIngresosClientesAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Ingresos P\u00fablico", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrIngresosPublico.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrIngresosPublicoAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Otros Ingresos", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrOtrosIngresos.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrOtrosIngresosAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Ingresos Exentos", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "-", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrIngresosExentos.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrIngresosExentosAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Total Ingresos", boldTextStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredBoldStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            // Total rows use the blue amount style, and plain rows use currencyStyle.
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrTotalIngresos.getValue()), blueCurrencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrTotalIngresosAcum.getValue()), blueCurrencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Gastos y Compras", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrEgresos.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrEgresosAcum.getValue()), currencyStyle);
         }

         // The IVA, IEPS and ISH rows use the same tests as the grid, but with the flags read at
         // the start of this export.
         if (isrHasIva) {
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "IVA Pagado", textStyle);
            ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
            months = Month.values();
            monthCount = months.length;

            for(index = 0; index < monthCount; ++index) {
               Month month = months[index];
               ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrEgresosIvaPagado.getValue()), currencyStyle);
               ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrEgresosIvaPagadoAcum.getValue()), currencyStyle);
            }
         }

         if (!isrHasIeps) {
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "IEPS Pagado", textStyle);
            ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
            months = Month.values();
            monthCount = months.length;

            for(index = 0; index < monthCount; ++index) {
               Month month = months[index];
               ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrEgresosIepsPagado.getValue()), currencyStyle);
               ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrEgresosIepsPagadoAcum.getValue()), currencyStyle);
            }
         }

         if (!isrHasIsh) {
            colNum = 0;
            row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellStringStyled(row, colNum++, "ISH Pagado", textStyle);
            ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
            months = Month.values();
            monthCount = months.length;

            for(index = 0; index < monthCount; ++index) {
               Month month = months[index];
               ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrEgresosIshPagado.getValue()), currencyStyle);
               ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrEgresosIshPagadoAcum.getValue()), currencyStyle);
            }
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Otros Impuestos Pagado", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrEgresosOtrosImpuestosPagado.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrEgresosOtrosImpuestosPagadoAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Gastos de N\u00f3mina", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrGastosNomina.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrGastosNominaAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Total Gastos y Compras", boldTextStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredBoldStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrTotalEgresos.getValue()), blueCurrencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrTotalEgresosAcum.getValue()), blueCurrencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Ded Inversiones (CoFac)", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrInversiones.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrInversionesAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Ded Inversiones (Manual)", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrInversionesManual.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrInversionesManualAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Est\u00edmulos Deducibles", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrEstimulosPorDisminuir.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrEstimulosPorDisminuirAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "PTU", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrPtu.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrPtuAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "P\u00e9rdidas Fiscales", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrPerdidasFiscales.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrPerdidasFiscalesAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Otras Deducciones", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrOtrasDeducciones.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrOtrasDeduccionesAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Total de Egresos", boldTextStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredBoldStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrGranTotalEgresos.getValue()), blueCurrencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrGranTotalEgresosAcum.getValue()), blueCurrencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Base Gravable", boldTextStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredBoldStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrUtilidad.getValue()), blueCurrencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrUtilidadAcum.getValue()), blueCurrencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "L\u00edmite Inferior", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "-", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            // The tariff rows have no monthly value. The skipped column keeps each value under its
            // month's accumulated header.
            ++colNum;
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrLimiteInferior.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Base Excedente", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ++colNum;
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrBaseExcedente.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "% Excedente", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "x", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ++colNum;
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrPorcentajeExcedente.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Excedente", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ++colNum;
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrExcedente.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Cuota Fija", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "+", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ++colNum;
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrCuotaFija.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "ISR Causado", boldTextStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredBoldStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ++colNum;
            // ISR Causado is the only tariff row in the blue total style.
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrDeterminado.getValue()), blueCurrencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Est\u00edmulos Acreditables", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "-", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrOtrosAcreditamientos.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrOtrosAcreditamientosAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Pagos Provisionales", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "-", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrPagoProvisional.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrPagoProvisionalAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Compensaciones de ISR", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "-", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrCompensaciones.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrCompensacionesAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "ISR Retenido", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "-", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrRetenido.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrRetenidoAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Sub. al Empleo", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "-", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrSubsidioEmpleo.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrSubsidioEmpleoAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         // ISR por Pagar skips the monthly column, like the tariff rows.
         ExcelHelper.setCellStringStyled(row, colNum++, "ISR por Pagar", boldTextStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredBoldStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ++colNum;
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrPorPagar.getValue()), blueCurrencyStyle);
         }

         // This leaves three empty rows between the ISR result and the payroll block.
         rowNum += 3;
         // With IVA shown and both the IEPS and ISH keys present, ISR por Pagar sits on zero-based
         // row 36. rowNum is then 37, and the jump of three puts this first payroll row on row 40.
         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         // The payroll rows are written unconditionally, in the grid's order.
         ExcelHelper.setCellStringStyled(row, colNum++, "ISR que me Retuvieron", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrQueMeRetuvieron.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrQueMeRetuvieronAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Ret de ISR por Sueldos", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrSueldos.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrSueldosAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Reintegro de ISR", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrReintegrado.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrReintegradoAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Compensaci\u00f3n de ISR", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrCompensado.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrCompensadoAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "ISR por Sueldos Neto", boldTextStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredBoldStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrSueldosNeto.getValue()), blueCurrencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).isrSueldosNetoAcum.getValue()), blueCurrencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Subsidio al Empleo", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).subsidioEmpleo.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).subsidioEmpleoAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Retenci\u00f3n de IMSS", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).imss.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).imssAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Retenci\u00f3n de Infonavit", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).infonavit.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).infonavitAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Retenci\u00f3n de Fonacot", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).fonacot.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).fonacotAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Percepciones Exentas", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).perExentasTrabajador.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).perExentasTrabajadorAcum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Percepciones Exentas Ded. al 47%", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).perExentasTrabajadorDedAl47.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).perExentasTrabajadorDedAl47Acum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         ExcelHelper.setCellStringStyled(row, colNum++, "Percepciones Exentas Ded. al 53%", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).perExentasTrabajadorDedAl53.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).perExentasTrabajadorDedAl53Acum.getValue()), currencyStyle);
         }

         colNum = 0;
         row = ExcelHelper.getOrCreateRow(sheet, rowNum++);
         // Tax actually paid closes the sheet, as it closes the grid.
         ExcelHelper.setCellStringStyled(row, colNum++, "ISR Efectivamente Pagado", textStyle);
         ExcelHelper.setCellStringStyled(row, colNum++, "=", centeredTextStyle);
         months = Month.values();
         monthCount = months.length;

         for(index = 0; index < monthCount; ++index) {
            Month month = months[index];
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).impuestoPagado.getValue()), currencyStyle);
            ExcelHelper.setCellDecimalStyled(row, colNum++, NumericUtils.safeBg((this.monthFields.get(month)).impuestoPagadoAcum.getValue()), currencyStyle);
         }

         // The stream is closed in finally even if write fails. A failure while closing is
         // ignored, so that an earlier write error is not hidden.
         FileOutputStream out = null;

         try {
            // Opening the stream truncates the empty temporary file that createTempFile already
            // made.
            out = new FileOutputStream(file);
            workbook.write(out);
         } catch (IOException e) {
            // This RuntimeException is caught by the outer handler, printed and wrapped once more.
            throw new RuntimeException(e);
         } finally {
            if (out != null) {
               try {
                  out.close();
               } catch (IOException ignored) {
               }
            }

         }

         // The file is opened only after the workbook has been written and the stream closed.
         GuiUtils.openFile(file);
      } catch (Exception e) {
         // Any failure while building or writing the sheet is printed and rethrown unchecked.
         // Nothing is opened in that case.
         e.printStackTrace();
         throw new RuntimeException(e);
      }
   }

   /**
    * Recalculates one month and stores it. The steps run in a fixed order. First it refuses closed
    * months and months whose previous month has no calculation. Then it builds the monthly rows,
    * then the accumulated rows from the previous month, then the tariff rows from the accumulated
    * base. Last it saves. Each later step reads fields that the earlier steps wrote.
    */
   void recalculateMonth(IsrMonthPanelAction action) {
      // The year is read again from the combo, which matches the month panels as long as the last
      // rebuild succeeded.
      int isrYear = ((Number) yearCombo.getSelectedItem()).intValue();
      // getValue numbers months from 1 to 12, the form both checks here use.
      if (getCatalogoDao().validarRangoPoliza(isrYear, action.month.getValue())) {
         throw new RuntimeException("El mes '" + action.monthLabel() + "' ha sido cerrado");
      } else if (action.month.getValue() > Month.JANUARY.getValue() && this.monthFields.get(action.month.minus(1L)).calcStatus == 0) {
         throw new RuntimeException("El c\u00e1lculo del mes anterior no ha sido realizado");
      } else {
         // calcStatus is 0 for a month with no stored calculation and holds the record id
         // otherwise. A month that is already calculated asks for confirmation, and any answer
         // other than OK (0) leaves it untouched.
         if (action.calcStatus > 0) {
            int result = JOptionPane.showConfirmDialog(getWindow(), "\u00bfDesea recalcular el mes seleccionado?", "Confirmaci\u00f3n", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (result != 0) {
               return;
            }
         }

         // manual inputs left empty count as zero
         Consumer<BigDecimalTextField> nullToZero = (x) -> {
            if (x.getValue() == null) {
               x.setValue(NumericUtils.ZERO);
            }

         };
         // Only the ten manual fields used in the calculation are zeroed, and tax actually paid is
         // left as it is. The zero is written into the field itself, so it is also shown and
         // stored with the month.
         nullToZero.accept(action.isrOtrosIngresos);
         nullToZero.accept(action.isrIngresosExentos);
         nullToZero.accept(action.isrInversionesManual);
         nullToZero.accept(action.isrEstimulosPorDisminuir);
         nullToZero.accept(action.isrPerdidasFiscales);
         nullToZero.accept(action.isrOtrasDeducciones);
         nullToZero.accept(action.isrOtrosAcreditamientos);
         nullToZero.accept(action.isrPagoProvisional);
         nullToZero.accept(action.isrRetenido);
         nullToZero.accept(action.isrSubsidioEmpleo);
         // The amounts taken from the direct calculation are rounded to whole units with
         // bgRound(..., 0). The manual fields are used as typed. For example, 100000.4 in client
         // income becomes 100000.
         CalculoDirectoDto directCalculation = this.getDirectCalculation(YearMonth.of(isrYear, action.month));
         // bgRound with 0 rounds to whole units, and the rounding mode comes from NumericUtils.
         BigDecimal isrIngresosClientes = NumericUtils.bgRound(directCalculation.getIngresos(), 0);
         BigDecimal isrIngresosPublico = NumericUtils.bgRound(directCalculation.getPublico(), 0);
         BigDecimal isrOtrosIngresos = CfdiReportUtils.readFieldAmount(action.isrOtrosIngresos);
         BigDecimal isrIngresosExentos = CfdiReportUtils.readFieldAmount(action.isrIngresosExentos);
         // Total income is clients + public + other income - exempt income. For example, 100000 +
         // 20000 + 500 - 1000 = 119500.
         BigDecimal isrTotalIngresos = CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(isrIngresosClientes, new BigDecimal[]{isrIngresosPublico, isrOtrosIngresos}), new BigDecimal[]{isrIngresosExentos});
         // Expenses are rounded like the income amounts.
         BigDecimal isrEgresos = NumericUtils.bgRound(directCalculation.getEgresos(), 0);
         // The IVA paid row is the 16% and 8% amounts added together, then rounded once.
         BigDecimal egresosIvaPagado = NumericUtils.bgRound(CfdiReportUtils.sumAmounts(directCalculation.getIva16Pagado(), new BigDecimal[]{directCalculation.getIva8Pagado()}), 0);
         // IEPS, ISH, other taxes and payroll are each rounded on their own before any sum is
         // taken.
         BigDecimal egresosIepsPagado = NumericUtils.bgRound(directCalculation.getIepsPagado(), 0);
         BigDecimal egresosIshPagado = NumericUtils.bgRound(directCalculation.getIshPagado(), 0);
         BigDecimal egresosOtrosImpuestosPagado = NumericUtils.bgRound(directCalculation.getOtrosImpuestosPagado(), 0);
         BigDecimal isrGastosNomina = NumericUtils.bgRound(directCalculation.getGastosNomina(), 0);
         // Base expenses are purchases + payroll + other taxes. IVA, IEPS and ISH are added below
         // only when the matching flag on this month's panel is set. The same flags decide whether
         // those fields are written at all, so the totals and the visible rows stay consistent.
         BigDecimal isrTotalEgresos = CfdiReportUtils.sumAmounts(isrEgresos, new BigDecimal[]{isrGastosNomina, egresosOtrosImpuestosPagado});
         if (action.hasIva) {
            isrTotalEgresos = NumericUtils.bgAdd(isrTotalEgresos, egresosIvaPagado, new BigDecimal[0]);
         }

         if (action.hasIeps) {
            isrTotalEgresos = NumericUtils.bgAdd(isrTotalEgresos, egresosIepsPagado, new BigDecimal[0]);
         }

         if (action.hasIsh) {
            isrTotalEgresos = NumericUtils.bgAdd(isrTotalEgresos, egresosIshPagado, new BigDecimal[0]);
         }

         // CoFac investments and PTU are rounded. The manual deductions are read from their fields
         // as typed.
         BigDecimal isrInversiones = NumericUtils.bgRound(directCalculation.getInversiones(), 0);
         BigDecimal isrInversionesManual = CfdiReportUtils.readFieldAmount(action.isrInversionesManual);
         BigDecimal isrEstimulosPorDisminuir = CfdiReportUtils.readFieldAmount(action.isrEstimulosPorDisminuir);
         BigDecimal isrPtu = NumericUtils.bgRound(directCalculation.getPtu(), 0);
         BigDecimal isrPerdidasFiscales = CfdiReportUtils.readFieldAmount(action.isrPerdidasFiscales);
         BigDecimal isrOtrasDeducciones = CfdiReportUtils.readFieldAmount(action.isrOtrasDeducciones);
         // The grand total of deductions is the total expenses plus CoFac investments, manual
         // investments, deductible stimuli, PTU, tax losses and other deductions. For example,
         // 60000 + 5000 + 0 + 0 + 2000 + 0 + 500 = 67500.
         BigDecimal isrGranTotalEgresos = NumericUtils.bgAdd(isrTotalEgresos, isrInversiones, new BigDecimal[]{isrInversionesManual, isrEstimulosPorDisminuir, isrPtu, isrPerdidasFiscales, isrOtrasDeducciones});
         // The taxable base for the month can be negative. With the figures above it is 119500 -
         // 67500 = 52000.
         BigDecimal isrUtilidad = NumericUtils.bgDel(isrTotalIngresos, isrGranTotalEgresos, new BigDecimal[0]);
         // The monthly results are written into the fields before accumulateMonth runs, because it
         // reads them back from the fields rather than from these locals.
         action.isrIngresosClientes.setValue(isrIngresosClientes);
         action.isrIngresosPublico.setValue(isrIngresosPublico);
         action.isrTotalIngresos.setValue(isrTotalIngresos);
         action.isrEgresos.setValue(isrEgresos);
         // With hasIva off, the IVA field keeps whatever it held before, and IVA is also left out
         // of the total above.
         if (action.hasIva) {
            action.isrEgresosIvaPagado.setValue(egresosIvaPagado);
         }

         if (action.hasIeps) {
            action.isrEgresosIepsPagado.setValue(egresosIepsPagado);
         }

         if (action.hasIsh) {
            action.isrEgresosIshPagado.setValue(egresosIshPagado);
         }

         action.isrEgresosOtrosImpuestosPagado.setValue(egresosOtrosImpuestosPagado);
         action.isrGastosNomina.setValue(isrGastosNomina);
         action.isrTotalEgresos.setValue(isrTotalEgresos);
         action.isrInversiones.setValue(isrInversiones);
         action.isrPtu.setValue(isrPtu);
         action.isrGranTotalEgresos.setValue(isrGranTotalEgresos);
         action.isrUtilidad.setValue(isrUtilidad);
         // These payroll figures are shown and accumulated exactly as the direct calculation
         // returns them. No rounding is applied here.
         action.isrQueMeRetuvieron.setValue(directCalculation.getIsrQueMeRetuvieron());
         // The net row below uses these same direct-calculation values rather than reading them
         // back from the fields.
         action.isrSueldos.setValue(directCalculation.getIsrRetenidoSueldos());
         action.isrReintegrado.setValue(directCalculation.getIsrReintegrado());
         action.isrCompensado.setValue(directCalculation.getIsrCompensado());
         // Net withheld payroll ISR is withheld - refunded - compensated. For example, 3000 - 200
         // - 100 = 2700.
         action.isrSueldosNeto.setValue(CfdiReportUtils.subtractAmounts(directCalculation.getIsrRetenidoSueldos(), new BigDecimal[]{directCalculation.getIsrReintegrado(), directCalculation.getIsrCompensado()}));
         action.subsidioEmpleo.setValue(directCalculation.getSubsidioEmpleo());
         action.imss.setValue(directCalculation.getImss());
         action.infonavit.setValue(directCalculation.getInfonavit());
         action.fonacot.setValue(directCalculation.getFonacot());
         action.perExentasTrabajador.setValue(directCalculation.getNominaExento());
         action.perExentasTrabajadorDedAl47.setValue(directCalculation.getNominaExentoAl47());
         action.perExentasTrabajadorDedAl53.setValue(directCalculation.getNominaExentoAl53());
         // January starts the accumulation from nothing, because previous is null. Every other
         // month adds its values to the accumulated fields of the month before. Only this month's
         // accumulated columns change. Later months keep the figures they last stored until each
         // of them is recalculated.
         this.accumulateMonth(action.month == Month.JANUARY ? null : this.monthFields.get(action.month.minus(1L)), action);
         // The tariff is applied to the accumulated base, not the monthly one. It must be read
         // after accumulateMonth has written it.
         BigDecimal isrUtilidadAcum = action.isrUtilidadAcum.getValue();
         // The credits come from the accumulated fields, so a credit typed in an earlier month
         // still reduces this month's payable tax.
         BigDecimal isrOtrosAcreditamientosAcum = CfdiReportUtils.readFieldAmount(action.isrOtrosAcreditamientosAcum);
         BigDecimal isrPagoProvisionalAcum = CfdiReportUtils.readFieldAmount(action.isrPagoProvisionalAcum);
         BigDecimal isrCompensacionesAcum = CfdiReportUtils.readFieldAmount(action.isrCompensacionesAcum);
         BigDecimal isrRetenidoAcum = CfdiReportUtils.readFieldAmount(action.isrRetenidoAcum);
         BigDecimal isrSubsidioEmpleoAcum = CfdiReportUtils.readFieldAmount(action.isrSubsidioEmpleoAcum);
         BigDecimal[] determined;
         // A zero or negative accumulated base is sent to the tariff as zero, so a loss
         // year-to-date gives the tariff result for a zero base.
         if (NumericUtils.gtZero(isrUtilidadAcum)) {
            // The tariff is chosen by year and month and applied to the accumulated base. For
            // example, an accumulated base of 90000 is passed as it is, while -5000 is passed as
            // zero.
            determined = TaxUtils.computeIsrMonthly(getCompanyService(), isrYear, action.month, isrUtilidadAcum);
         } else {
            determined = TaxUtils.computeIsrMonthly(getCompanyService(), isrYear, action.month, NumericUtils.ZERO);
         }

         // Index 6 of the tariff result is the determined ISR, and indices 1 to 5 fill the tariff
         // rows below. The credits are subtracted from a copy, so isrDeterminado still shows the
         // tax before credits.
         BigDecimal isrPorPagar = determined[6];
         // Credits are only subtracted from a positive determined tax. The result is floored at
         // zero. For example, 12000 - 0 - 8000 - 0 - 1500 - 0 = 2500, while credits of 13000 give
         // 0 rather than -1000.
         if (NumericUtils.gtZero(isrPorPagar)) {
            isrPorPagar = NumericUtils.bgDel(isrPorPagar, isrOtrosAcreditamientosAcum, new BigDecimal[]{isrPagoProvisionalAcum, isrCompensacionesAcum, isrRetenidoAcum, isrSubsidioEmpleoAcum});
            if (NumericUtils.ltZero(isrPorPagar)) {
               isrPorPagar = NumericUtils.ZERO;
            }
         }

         // Index 0 of the tariff result is not written to any field.
         action.isrLimiteInferior.setValue(determined[1]);
         action.isrBaseExcedente.setValue(determined[2]);
         action.isrPorcentajeExcedente.setValue(determined[3]);
         action.isrExcedente.setValue(determined[4]);
         action.isrCuotaFija.setValue(determined[5]);
         action.isrDeterminado.setValue(determined[6]);
         // Only the floored value goes to ISR por Pagar. isrDeterminado keeps index 6 unchanged.
         action.isrPorPagar.setValue(isrPorPagar);
         // toJson reads the fields as they stand now. It must come after every setValue above, or
         // the stored record misses this run's results.
         JSONObject data = action.toJson();
         // A month without a stored record gets a new one under this activity name, year and month
         // label, and the returned id is kept by the panel. A month that has a record
         // is updated in place through its id in calcStatus.
         if (action.calcStatus == 0) {
            int saved = getRecordService().saveEjercicioCodigo("P", this.getActivityName(), isrYear, action.monthLabel(), null, data.toString());
            // Once the returned id is stored, the next recalculation of this month asks for
            // confirmation and updates the record instead of inserting one.
            action.setCalcStatus(saved);
         } else {
            // The update replaces the stored JSON with the current panel state.
            getRecordService().setEjercicioNota(action.calcStatus, data.toString());
         }

         // This dialog appears only when every step above succeeded. An exception skips it and
         // leaves the fields as far as they had been written.
         JOptionPane.showMessageDialog(getWindow(), "El c\u00e1lculo ha terminado", "Informaci\u00f3n", JOptionPane.INFORMATION_MESSAGE);
      }
   }

   /**
    * Sets every accumulated field of current to the previous month's accumulated value plus
    * current's monthly value. The monthly fields must already be set when this runs. The IVA, IEPS
    * and ISH accumulations follow the same flags as the monthly rows, so a disabled tax keeps
    * whatever value its accumulated field already had.
    */
   private void accumulateMonth(IsrMonthPanelAction previous, IsrMonthPanelAction current) {
      // For example, January client income of 100000 gives an accumulated 100000, and February
      // client income of 80000 then gives 180000.
      current.isrIngresosClientesAcum.setValue(this.sumFields(previous != null ? previous.isrIngresosClientesAcum : null, current.isrIngresosClientes));
      current.isrIngresosPublicoAcum.setValue(this.sumFields(previous != null ? previous.isrIngresosPublicoAcum : null, current.isrIngresosPublico));
      current.isrOtrosIngresosAcum.setValue(this.sumFields(previous != null ? previous.isrOtrosIngresosAcum : null, current.isrOtrosIngresos));
      current.isrIngresosExentosAcum.setValue(this.sumFields(previous != null ? previous.isrIngresosExentosAcum : null, current.isrIngresosExentos));
      current.isrTotalIngresosAcum.setValue(this.sumFields(previous != null ? previous.isrTotalIngresosAcum : null, current.isrTotalIngresos));
      current.isrEgresosAcum.setValue(this.sumFields(previous != null ? previous.isrEgresosAcum : null, current.isrEgresos));
      // The IVA accumulation runs only when hasIva is set, matching the monthly IVA field.
      if (current.hasIva) {
         current.isrEgresosIvaPagadoAcum.setValue(this.sumFields(previous != null ? previous.isrEgresosIvaPagadoAcum : null, current.isrEgresosIvaPagado));
      }

      if (current.hasIeps) {
         current.isrEgresosIepsPagadoAcum.setValue(this.sumFields(previous != null ? previous.isrEgresosIepsPagadoAcum : null, current.isrEgresosIepsPagado));
      }

      if (current.hasIsh) {
         current.isrEgresosIshPagadoAcum.setValue(this.sumFields(previous != null ? previous.isrEgresosIshPagadoAcum : null, current.isrEgresosIshPagado));
      }

      current.isrEgresosOtrosImpuestosPagadoAcum.setValue(this.sumFields(previous != null ? previous.isrEgresosOtrosImpuestosPagadoAcum : null, current.isrEgresosOtrosImpuestosPagado));
      current.isrGastosNominaAcum.setValue(this.sumFields(previous != null ? previous.isrGastosNominaAcum : null, current.isrGastosNomina));
      current.isrTotalEgresosAcum.setValue(this.sumFields(previous != null ? previous.isrTotalEgresosAcum : null, current.isrTotalEgresos));
      current.isrInversionesAcum.setValue(this.sumFields(previous != null ? previous.isrInversionesAcum : null, current.isrInversiones));
      current.isrInversionesManualAcum.setValue(this.sumFields(previous != null ? previous.isrInversionesManualAcum : null, current.isrInversionesManual));
      current.isrEstimulosPorDisminuirAcum.setValue(this.sumFields(previous != null ? previous.isrEstimulosPorDisminuirAcum : null, current.isrEstimulosPorDisminuir));
      current.isrPtuAcum.setValue(this.sumFields(previous != null ? previous.isrPtuAcum : null, current.isrPtu));
      current.isrPerdidasFiscalesAcum.setValue(this.sumFields(previous != null ? previous.isrPerdidasFiscalesAcum : null, current.isrPerdidasFiscales));
      current.isrOtrasDeduccionesAcum.setValue(this.sumFields(previous != null ? previous.isrOtrasDeduccionesAcum : null, current.isrOtrasDeducciones));
      // The accumulated grand total is set before the base below, which reads it.
      current.isrGranTotalEgresosAcum.setValue(this.sumFields(previous != null ? previous.isrGranTotalEgresosAcum : null, current.isrGranTotalEgresos));
      // The accumulated base is recomputed from the two accumulated totals rather than summed
      // month by month. For example, 230000 of income to date minus 140000 of deductions gives
      // 90000.
      current.isrUtilidadAcum.setValue(CfdiReportUtils.subtractAmounts(CfdiReportUtils.readFieldAmount(current.isrTotalIngresosAcum), new BigDecimal[]{CfdiReportUtils.readFieldAmount(current.isrGranTotalEgresosAcum)}));
      // These credit accumulations are what recalculateMonth subtracts from the determined tax.
      current.isrOtrosAcreditamientosAcum.setValue(this.sumFields(previous != null ? previous.isrOtrosAcreditamientosAcum : null, current.isrOtrosAcreditamientos));
      current.isrPagoProvisionalAcum.setValue(this.sumFields(previous != null ? previous.isrPagoProvisionalAcum : null, current.isrPagoProvisional));
      current.isrCompensacionesAcum.setValue(this.sumFields(previous != null ? previous.isrCompensacionesAcum : null, current.isrCompensaciones));
      current.isrRetenidoAcum.setValue(this.sumFields(previous != null ? previous.isrRetenidoAcum : null, current.isrRetenido));
      current.isrSubsidioEmpleoAcum.setValue(this.sumFields(previous != null ? previous.isrSubsidioEmpleoAcum : null, current.isrSubsidioEmpleo));
      // The payroll accumulations from here on are carried month to month, and none of them enters
      // the tax computation.
      current.isrQueMeRetuvieronAcum.setValue(this.sumFields(previous != null ? previous.isrQueMeRetuvieronAcum : null, current.isrQueMeRetuvieron));
      current.isrSueldosAcum.setValue(this.sumFields(previous != null ? previous.isrSueldosAcum : null, current.isrSueldos));
      current.isrReintegradoAcum.setValue(this.sumFields(previous != null ? previous.isrReintegradoAcum : null, current.isrReintegrado));
      current.isrCompensadoAcum.setValue(this.sumFields(previous != null ? previous.isrCompensadoAcum : null, current.isrCompensado));
      current.isrSueldosNetoAcum.setValue(this.sumFields(previous != null ? previous.isrSueldosNetoAcum : null, current.isrSueldosNeto));
      current.subsidioEmpleoAcum.setValue(this.sumFields(previous != null ? previous.subsidioEmpleoAcum : null, current.subsidioEmpleo));
      current.imssAcum.setValue(this.sumFields(previous != null ? previous.imssAcum : null, current.imss));
      current.infonavitAcum.setValue(this.sumFields(previous != null ? previous.infonavitAcum : null, current.infonavit));
      current.fonacotAcum.setValue(this.sumFields(previous != null ? previous.fonacotAcum : null, current.fonacot));
      current.perExentasTrabajadorAcum.setValue(this.sumFields(previous != null ? previous.perExentasTrabajadorAcum : null, current.perExentasTrabajador));
      current.perExentasTrabajadorDedAl47Acum.setValue(this.sumFields(previous != null ? previous.perExentasTrabajadorDedAl47Acum : null, current.perExentasTrabajadorDedAl47));
      current.perExentasTrabajadorDedAl53Acum.setValue(this.sumFields(previous != null ? previous.perExentasTrabajadorDedAl53Acum : null, current.perExentasTrabajadorDedAl53));
   }

   /**
    * With no previous month (January), the monthly value is returned unchanged, even when it is
    * null. Otherwise the two values are added with bgAdd.
    */
   private BigDecimal sumFields(BigDecimalTextField previous, BigDecimalTextField current) {
      // For example, a previous accumulated 150000 and a monthly 20000 give 170000. The previous
      // field is read as it stands, so the result depends on the value the earlier month last had
      // on screen.
      return previous == null ? current.getValue() : NumericUtils.bgAdd(previous.getValue(), current.getValue(), new BigDecimal[0]);
   }

   /**
    * Opens the monthly report for this activity and month. It requires a stored calculation,
    * because calcStatus 0 means nothing has been saved for the period.
    */
   void openDetail(IsrMonthPanelAction action) {
      if (action.calcStatus == 0) {
         throw new RuntimeException("No se ha realizado el c\u00e1lculo del periodo");
      } else {
         int isrYear = ((Number) yearCombo.getSelectedItem()).intValue();
         // The report receives the activity name under aplicaPara, and the year and month as a
         // YearMonth under mes.
         Map<String, Object> params = new HashMap<>();
         params.put("aplicaPara", this.getActivityName());
         params.put("mes", YearMonth.of(isrYear, action.month));
         // The report service is looked up as a bean and shows MonthlyTaxReport with these
         // parameters.
         this.getBean(JasperReportService.class).showAwt(MonthlyTaxReport.class, params);
      }
   }

   /**
    * Stores the tax actually paid for a month that already has a calculation. It recomputes only
    * this month's accumulated paid amount, from the previous month's accumulated figure. Later
    * months keep the accumulation they last stored.
    */
   void saveTaxPaid(IsrMonthPanelAction action) {
      if (action.calcStatus == 0) {
         throw new RuntimeException("El c\u00e1lculo no ha sido realizado, no puede guardar el impuesto efectivamente pagado");
      } else {
         IsrMonthPanelAction previous = null;
         // The JANUARY check keeps minus(1) from wrapping to DECEMBER. January therefore
         // accumulates from its own value alone.
         if (action.month.getValue() > Month.JANUARY.getValue()) {
            previous = this.monthFields.get(action.month.minus(1L));
         }

         // For example, an accumulated 5000 through January and 3000 paid in February give 8000.
         // In January the typed value becomes the accumulated value directly.
         action.impuestoPagadoAcum.setValue(this.sumFields(previous != null ? previous.impuestoPagadoAcum : null, action.impuestoPagado));
         // toJson runs after the accumulated field is set, so the stored record carries the new
         // total.
         JSONObject data = action.toJson();
         // The whole panel state is written again. This includes any unsaved edits in this month's
         // other fields, because toJson reads them as they stand.
         getRecordService().setEjercicioNota(action.calcStatus, data.toString());
         JOptionPane.showMessageDialog(getWindow(), "El c\u00e1lculo ha sido guardado", "Informaci\u00f3n", JOptionPane.INFORMATION_MESSAGE);
      }
   }
}
