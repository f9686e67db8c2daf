/*
 * Paged Swing table of payroll loans (PrestamoNominaDto) with toolbar actions to add, edit,
 * cancel, pause, inspect and export them. The PojoPagedPanel base class drives it:
 * createButtonPanel builds the toolbar and the Tipo and Solo Vigentes combos, createTable and
 * createFilters define the columns and search fields, and getFilters merges the combo choices into
 * the filters that countPojos and loadPojos send to the querier. Loans saved through a dialog are
 * re-read by id and pushed into the table model one row at a time instead of reloading the page.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.SingleRowObservingAction;
import com.belnovio.cofac.Con.payroll.LoanFormDialog;
import com.belnovio.cofac.Con.payroll.LoanPaymentsDialog;
import com.belnovio.cofac.Con.payroll.PausePrestamosDialog;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.ui.YesNoPanel;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.filter.BooleanFilterProperty;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.event.ItemEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class PrestamosPanel extends PojoPagedPanel<PrestamoNominaDto>
{
   /**
    * Both fields are created in createButtonPanel and read by getFilters, so they stay null, and
    * getFilters cannot run, until the toolbar has been built.
    */
   JComboBox<String> tipoCombo;
   YesNoPanel soloVigentes;

   public PrestamosPanel() {
      super(false, true);
   }

   @Override
   public String getTitle() {
      return "Nóminas » Préstamos";
   }

   @Override
   public String getDescription() {
      return "Muestra todos los préstamos otorgados a los empleados";
   }

   @Override
   public String getEditDescription() {
      return "Modificar el préstamo seleccionado";
   }

   @Override
   public String getDeleteDescription() {
      return "Eliminar el préstamo seleccionado";
   }

   @Override
   protected JPanel createButtonPanel(JPanel parentContent) {
      final var itemsTipo = Arrays.asList("Todos", "Empresa", "Fondo", "Caja");
      tipoCombo = GuiUtils.createComboBox(itemsTipo);
      soloVigentes = new YesNoPanel(true);
      final JPanel resultado = new JPanel(new MigLayout("insets 0", "[120!]5[120!]"));
      resultado.add(GuiUtils.createBoldLabel("Filtrar por Tipo"));
      resultado.add(GuiUtils.createBoldLabel("Solo Vigentes"), "wrap");
      resultado.add(tipoCombo, "growx");
      resultado.add(soloVigentes.getCombo(), "growx");

      final var toolbar = new JPanel(new MigLayout("insets 0"));
      toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));

      toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");

      toolbar.add(resultado);
      toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");

      toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddEmpresaLoanAction(this))));     // Prestamo de la empresa
      toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SavingsLoanAddAction(this))));
      toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddCajaLoanAction(this)))); // Prestamo de la caja de ahorro
      toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowObservingAction(this))));
      toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
      toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new PauseLoanAction(this))));

      toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
      toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowAbonosAction(this))));
      toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new StatementExcelAction(this))));

      // The content component is cast to JSplitPane, so this toolbar can only be built when the
      // base panel's content is a split pane; any other component throws ClassCastException here.
      final NavigatorFilterAction filter = new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel());

      toolbar.add(GuiUtils.reporteForm(new JToggleButton(filter)), "push, r");

      // Only SELECTED events reset the view. Changing a combo also fires a DESELECTED event for
      // the old item, and ignoring that event keeps it to one reload per change.
      tipoCombo.addItemListener(itemEvent -> {
         if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            runSafely(() -> reset());
         }
      });
      soloVigentes.getCombo().addItemListener(itemEvent -> {
         if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            runSafely(() -> reset());
         }
      });
      return toolbar;
   }


   @Override
   protected PojoTable createTable() {
      List<PojoColumn> tableColumns = new ArrayList<PojoColumn>();
      // When ids are shown, an Id column comes first and shifts every later column index by one;
      // the initial sort below depends on this.
      if (isShowIds()) {
         ColumnBuilder columnBuilder = new ColumnBuilder("id", "Id");
         tableColumns.add(columnBuilder.setExportFields("e.id"));
      }
      tableColumns.add(new DefaultPojoColumn("creacion", "Creación", "Fecha de creación del registro", CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)));

      ColumnBuilder columnBuilder = new ColumnBuilder("empleadoNumero", "No", "Número de empleado").setExportFields("empl.numero");
      tableColumns.add(columnBuilder);

      columnBuilder = new ColumnBuilder("personaNombre", "Empleado", "Empleado asociado al movimiento").setExportFields("per.nombre");
      tableColumns.add(columnBuilder);

      tableColumns.add(new DefaultPojoColumn("empleadoFechaIngreso", "Ingreso", "Fecha de ingreso del empleado", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));

      tableColumns.add(new DefaultPojoColumn("tipo", "Tipo", "Tipo de préstamo"));
      tableColumns.add(new DefaultPojoColumn("fechaInicio", "Inicio", "Fecha en que comienza a descontarse el préstamo", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
      tableColumns.add(new DefaultPojoColumn("folio", "Folio", "Folio del préstamo (opcional)"));
      tableColumns.add(new DefaultPojoColumn("periodos", "Periodos", "Indica el número de periodos en que se liquidará el préstamo"));
      tableColumns.add(new DefaultPojoColumn("monto", "Monto", "Monto prestado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      tableColumns.add(new DefaultPojoColumn("tasaInteres", "% Interés", "Porcentaje de interés cobrado", CellRendererFactory.of(FormatUtils.PercentNineDecimalsFormat)));
      tableColumns.add(new DefaultPojoColumn("tipoDescuento", "T. Desc", "Tipo de descuento del interés"));
      tableColumns.add(new DefaultPojoColumn("tipoTasa", "T. Tasa", "Tipo de tasa del interés"));
      tableColumns.add(new DefaultPojoColumn("interes", "Interés", "Interés total a pagar", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      tableColumns.add(new DefaultPojoColumn("total", "Total", "Importe total a pagar", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      tableColumns.add(new DefaultPojoColumn("pagadoCapital", "Cap. Pagado", "Capital total pagado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      tableColumns.add(new DefaultPojoColumn("pagadoInteres", "Int. Pagado", "Interés total pagado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      tableColumns.add(new DefaultPojoColumn("saldo", "Saldo", "Saldo del préstamo", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
      tableColumns.add(new DefaultPojoColumn("comentarios", "Comentarios"));
      tableColumns.add(new DefaultPojoColumn("pausado", "Pausado"));

      final PojoTable table = new PojoTable(PrestamoNominaDto.class, tableColumns.stream().toArray(PojoColumn[]::new), true, true);
      // The initial ascending sort is on the Creación column: index 1 when the Id column is
      // present, 0 otherwise.
      table.getPojoModel().addSort(isShowIds()? 1: 0, PojoTableModel.SORT_DIR.ASC);

      return table;
   }

   @Override
   protected List<FilterPropertyWrapper> createFilters() {
      final List<FilterPropertyWrapper> filterProperties = new ArrayList<FilterPropertyWrapper>();
      filterProperties.add(new FilterPropertyWrapper("Tipo", new ComboFilterProperty("e.tipo", this, "Fondo", "Caja", "Empresa")));
      filterProperties.add(new FilterPropertyWrapper("No. Empl", new IntegerFilterProperty("empl.numero", this)));
      filterProperties.add(new FilterPropertyWrapper("Empleado", new TextFilterProperty("personaNombre", this)));
      filterProperties.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("folio", this)));
      filterProperties.add(new FilterPropertyWrapper("Fecha Inicio", new RangeDateFilterProperty("fechaInicio", this, 1)));
      filterProperties.add(new FilterPropertyWrapper("Comentarios", new TextFilterProperty("comentarios", this)));
      filterProperties.add(new FilterPropertyWrapper("Pausado", new BooleanFilterProperty("pausado", this)));
      return filterProperties;
   }

   @Override
   public List<Filter> getFilters() {
      // Starts from the filters the base panel provides. A null result becomes an empty list so
      // the toolbar conditions can still be appended.
      var filters = super.getFilters();
      if (filters==null) filters = new ArrayList<>();
      if (soloVigentes.isYes()) {
         // Solo Vigentes adds a greater-or-equal condition built from fechaInicio and
         // empleadoFechaIngreso.
         filters.add(FilterFactory.gteOp("fechaInicio", "empleadoFechaIngreso"));
      }
      if (tipoCombo.getSelectedIndex() > 0) {
         // The selected item's text is the filter value. Choosing "Caja" filters on tipo = "Caja",
         // so the combo labels must match the stored tipo values.
         filters.add(FilterFactory.eq("tipo", tipoCombo.getSelectedItem()));
      }

      return filters;
   }


   @Override
   protected int countPojos(List<Filter> filters) {
      // Row count under the same filters used for paging, so the pager and the loaded pages agree.
      return getGenericQuerier().countByFilters(PrestamoNominaDto.class, filters);
   }

   @Override
   protected List<PrestamoNominaDto> loadPojos(List<Filter> filters, List<Order> orders, int offset, int limit) {
      // findRange takes limit before offset, the reverse of this method's parameter order.
      return getGenericQuerier().findRange(PrestamoNominaDto.class, filters, orders, limit, offset);
   }

   /**
    * Employees with status "Alta", ordered by employee number; this list fills the employee
    * choices of the new-loan dialogs.
    */
   private List<EmpleadoNominaDto> loadActiveEmployees() {
      var filters = CollectionUtils.toList(
            FilterFactory.eq("e.status", "Alta"));
      var orders = CollectionUtils.toList(Order.asc("e.numero"));
      return getCatalogoDao().findEmpleadosNomina(filters, orders, -1, -1);
   }

   /**
    * Presta de la empresa
    */
   final void addEmpresaLoan() {
      var tipo = "Empresa";
      // The dialog gets the active employees and the fixed loan type. The saved loan is re-read by
      // the id the dialog reports and inserted into the table only when loadLoan(null) returns
      // true; a false result leaves the table unchanged.
      var prestamoDialog = new LoanFormDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getObjectMapper(), loadActiveEmployees(), tipo);
      prestamoDialog.setFormTitle("Nuevo Préstamo de la Empresa");
      if (prestamoDialog.loadLoan(null)) {
         var loan = getGenericQuerier().findById(PrestamoNominaDto.class, prestamoDialog.getLoanId());
         getTable().getPojoModel().insertPojo(loan);
      }
   }

   /**
    * Presta del Fondo de Ahorro
    */
   final void addFondoLoan() {
      // Same flow as addEmpresaLoan, but for a "Fondo" loan.
      var tipo = "Fondo";
      var prestamoDialog = new LoanFormDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getObjectMapper(), loadActiveEmployees(), tipo);
      prestamoDialog.setFormTitle("Nuevo Préstamo del Fondo de Ahorro");
      if (prestamoDialog.loadLoan(null)) {
         var loan = getGenericQuerier().findById(PrestamoNominaDto.class, prestamoDialog.getLoanId());
         getTable().getPojoModel().insertPojo(loan);
      }
   }

   /**
    * Presta de la Caja
    */
   final void addCajaLoan() {
      // Same flow as addEmpresaLoan, but for a "Caja" loan; run by AddCajaLoanAction.
      var tipo = "Caja";
      var prestamoDialog = new LoanFormDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getObjectMapper(), loadActiveEmployees(), tipo);
      prestamoDialog.setFormTitle("Nuevo Préstamo de la Caja de Ahorro");
      if (prestamoDialog.loadLoan(null)) {
         var loan = getGenericQuerier().findById(PrestamoNominaDto.class, prestamoDialog.getLoanId());
         getTable().getPojoModel().insertPojo(loan);
      }
   }

   @Override
   protected void onDoubleClick() {
      // Editing reuses LoanFormDialog but limits the employee list to the loan's own employee,
      // found by id, and keeps the loan's existing tipo.
      final PrestamoNominaDto input = getSelectedDto();
      var filters = Filters.on().eq("e.id", input.getEmpleadoId()).get();
      // Despite its name, this holds the employee list (EmpleadoNominaDto) that the dialog offers,
      // not loans.
      var loans = getCatalogoDao().findEmpleadosNomina(filters, null, -1, -1);
      var prestamoDialog = new LoanFormDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getObjectMapper(), loans, input.getTipo());
      prestamoDialog.setFormTitle("Modificar Préstamo con Folio: " + input.getFolio());
      if (prestamoDialog.loadLoan(input)) {
         var loan = getGenericQuerier().findById(PrestamoNominaDto.class, prestamoDialog.getLoanId());
         // The copy re-read by id goes to updatePojo, so the row shows what was stored rather than
         // the object that was passed to the dialog.
         getTable().getPojoModel().updatePojo(loan);
      }
   }

   @Override
   protected void deleteSelected() {
      final List<PrestamoNominaDto> selectedDtos = getSelectedDtos();
      // The dialog offers OK and Cancel. JOptionPane.OK_OPTION and YES_OPTION have the same value
      // (0), so OK passes this check, and Cancel or closing the dialog returns without changes.
      if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar los préstamos seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
         return;
      }
      for (PrestamoNominaDto dto : selectedDtos) {
         // Each loan is cancelled through the record service and then removed from the model, one
         // loan at a time. If a call throws partway through, the earlier loans stay cancelled and
         // removed and the later ones are left as they were.
         getRecordService().cancelPrestamoNomina(dto.getId());
         getTable().getPojoModel().deletePojo(dto);
      }
   }

   final void pauseLoans() {
      var selectedDtos = getSelectedDtos();
      var pausarDialog = new PausePrestamosDialog(getWindow());
      // The dialog is preset from the first selected loan's pausado flag only, and the chosen
      // value is then applied to every selected loan. At least one row must be selected, because
      // get(0) throws on an empty list.
      var success = pausarDialog.showWithSelection(selectedDtos.get(0).isPausado());
      if (success) {
         var pausado = pausarDialog.isPausado();
         var idsPrestamos = selectedDtos.stream().map(prestamo->prestamo.getId()).collect(Collectors.toList());
         // One service call with every selected id and the chosen flag, made before any row in the
         // table is touched.
         getRecordService().setNominasPagadas(idsPrestamos, pausado);
         for (var prestamo : selectedDtos) {
            // The in-memory DTOs are changed directly and refreshed in the model, without the
            // re-read by id that the loan dialogs use.
            prestamo.setPausado(pausado);
            getTable().getPojoModel().updatePojo(prestamo);
         }
      }
   }

   final void showPayments() {
      var selectedDto = getSelectedDto();
      // The payments dialog receives the selected loan and is started through reload(); this
      // method does not refresh the loan table afterwards.
      new LoanPaymentsDialog(getWindow(), getGenericQuerier(), getRecordService(), getObjectMapper(), selectedDto).reload();
   }

   final void exportStatement() {

      // Abonos asociados al préstamo
      final PrestamoNominaDto dto = getSelectedDto();
      // Only payroll movements linked to this loan whose control is "Préstamo" become statement
      // lines, ordered by date with the oldest first.
      final var filters = Filters.on().eq("prestamoId", dto.getId()).eq("control", "Préstamo").get();
      final var orders = Orders.on().asc("fecha").get();
      final var movimientos = getGenericQuerier().findOrdered(MovimientoNominaDto.class, filters, orders);
      File savePointer = null;
      try {
         // The workbook goes to a temporary .xlsx file that is deleted when the JVM exits; a
         // failure to create it is rethrown as an unchecked exception.
         savePointer = File.createTempFile("cofac", ".xlsx");
         savePointer.deleteOnExit();
      }
      catch (final Exception e) {
         throw new RuntimeException(e);
      }
      final Workbook wb = ExcelHelper.createWorkbookForFile(savePointer);
      final Font normalFont = ExcelHelper.createFont(wb, null, 10, false, false);
      final Font boldFont = ExcelHelper.createFont(wb, null, 10, true, false);
      // Estilo texto
      final CellStyle normalCellStyle = wb.createCellStyle();
      normalCellStyle.setFont(normalFont);

      final CellStyle headerCellStyle = wb.createCellStyle();
      headerCellStyle.setFont(boldFont);
      headerCellStyle.setAlignment(HorizontalAlignment.CENTER);

      final CellStyle rightHeaderCellStyle = wb.createCellStyle();
      rightHeaderCellStyle.setFont(boldFont);
      rightHeaderCellStyle.setAlignment(HorizontalAlignment.RIGHT);

      // Formato integrado "m/d/yy"
      final CellStyle dateCellStyle = wb.createCellStyle();
      dateCellStyle.setFont(normalFont);
      dateCellStyle.setDataFormat((short) 14);

      // Formato integrado "#,##0.00"
      final CellStyle moneyCellStyle = wb.createCellStyle();
      moneyCellStyle.setFont(normalFont);
      moneyCellStyle.setDataFormat((short) 4);

      // Hoja de excel
      final Sheet sheet1 = ExcelHelper.createSheet(wb, "Hoja 1");
      // POI column widths are in 1/256ths of a character, so 256 * 11 is about 11 characters wide.
      sheet1.setColumnWidth(0, 256 * 11); // Fecha
      sheet1.setColumnWidth(1, 256 * 40); // Concepto
      sheet1.setColumnWidth(2, 256 * 12); // Cargos
      sheet1.setColumnWidth(3, 256 * 12); // Abonos
      sheet1.setColumnWidth(4, 256 * 12); // Saldo
      final var companyInfo = getCompanyService().findEmpresa(getSession().getEmpresaId());
      final var reportTitle = String.format("Estado de Cuenta del Préstamo %s", StringUtils.isBlank(dto.getFolio())? "<Sin Folio>": dto.getFolio());
      final var additionalInformation = String.format("(%s) %s", dto.getEmpleadoNumero(), dto.getPersonaNombre());
      ExcelHelper.writeReportHeader(wb, sheet1, companyInfo, reportTitle, additionalInformation);
      // The table starts at zero-based row 6; each currentSheetRow++ below takes the next row
      // index.
      int currentSheetRow = 6;

      var currentRow = ExcelHelper.getOrCreateRow(sheet1, currentSheetRow++);
      ExcelHelper.setCellStringStyled(currentRow, 0, "Fecha", headerCellStyle);
      ExcelHelper.setCellStringStyled(currentRow, 1, "Concepto", headerCellStyle);
      ExcelHelper.setCellStringStyled(currentRow, 2, "Cargos", rightHeaderCellStyle);
      ExcelHelper.setCellStringStyled(currentRow, 3, "Abonos", rightHeaderCellStyle);
      ExcelHelper.setCellStringStyled(currentRow, 4, "Saldo", rightHeaderCellStyle);

      // Primera línea, origen del préstamo
      var saldoAcumulado = dto.getMonto();
      currentRow = ExcelHelper.getOrCreateRow(sheet1, currentSheetRow++);
      ExcelHelper.setCellLocalDateStyled(currentRow, 0, dto.getFechaInicio(), dateCellStyle);
      ExcelHelper.setCellStringStyled(currentRow, 1, String.format("Entrega de Préstamo %s", StringUtils.isBlank(dto.getFolio())? "<Sin Folio>": dto.getFolio()), normalCellStyle);
      // The loan amount is a charge in column 2, and the running balance in column 4 starts from
      // it.
      ExcelHelper.setCellDecimalStyled(currentRow, 2, dto.getMonto(), moneyCellStyle);
      ExcelHelper.setCellDecimalStyled(currentRow, 4, saldoAcumulado, moneyCellStyle);
      // Interest above zero gets its own charge row on the same start date and is added to the
      // balance. For example, monto 1000 and interes 100 give balances of 1000 and then 1100.
      if (NumericUtils.gtZero(dto.getInteres())) {
         currentRow = ExcelHelper.getOrCreateRow(sheet1, currentSheetRow++);
         ExcelHelper.setCellLocalDateStyled(currentRow, 0, dto.getFechaInicio(), dateCellStyle);
         ExcelHelper.setCellStringStyled(currentRow, 1, "Intereses", normalCellStyle);
         ExcelHelper.setCellDecimalStyled(currentRow, 2, dto.getInteres(), moneyCellStyle);
         saldoAcumulado = NumericUtils.bgAdd(saldoAcumulado, dto.getInteres());
         ExcelHelper.setCellDecimalStyled(currentRow, 4, saldoAcumulado, moneyCellStyle);
      }
      // Imprimir la hoja de registros

      for (MovimientoNominaDto movimiento : movimientos) {
         currentRow = ExcelHelper.getOrCreateRow(sheet1, currentSheetRow++);
         ExcelHelper.setCellLocalDateStyled(currentRow, 0, movimiento.getFecha(), dateCellStyle);
         ExcelHelper.setCellStringStyled(currentRow, 1, movimiento.getComentarios(), normalCellStyle);
         ExcelHelper.setCellDecimalStyled(currentRow, 3, movimiento.getMontoUno(), moneyCellStyle);
         saldoAcumulado = NumericUtils.bgDel(saldoAcumulado, movimiento.getMontoUno());
         ExcelHelper.setCellDecimalStyled(currentRow, 4, saldoAcumulado, moneyCellStyle);
         if (NumericUtils.gtZero(movimiento.getInteres())) {
            currentRow = ExcelHelper.getOrCreateRow(sheet1, currentSheetRow++);
            ExcelHelper.setCellLocalDateStyled(currentRow, 0, movimiento.getFecha(), dateCellStyle);
            ExcelHelper.setCellStringStyled(currentRow, 1, "Intereses", normalCellStyle);
            ExcelHelper.setCellDecimalStyled(currentRow, 3, movimiento.getInteres(), moneyCellStyle);
            saldoAcumulado = NumericUtils.bgDel(saldoAcumulado, movimiento.getInteres());
            ExcelHelper.setCellDecimalStyled(currentRow, 4, saldoAcumulado, moneyCellStyle);
         }
      }
      // The workbook is written into the temporary file created above, and the file that comes
      // back is handed to GuiUtils.openFile.
      final File workbook = ExcelHelper.writeWorkbookToFile(wb, savePointer);
      GuiUtils.openFile(workbook);
   }
}
