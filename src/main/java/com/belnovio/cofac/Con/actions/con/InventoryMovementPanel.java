/*
 * Paged, filterable table of inventory movements that adds a date condition to the sidebar
 * filters, either one chosen day or a year/month period. The date controls are built in
 * createButtonPanel, and getFilters and the listeners read them, so that method must have run
 * before any query. Any change to the radios, the picker or the combos goes through
 * onFilterChanged, which calls reset. The package-private methods at the end import movements,
 * export a template, register entries, exits, edits and return adjustments. They then either reset
 * the table or patch rows in place.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.dialogs.cartaporte.SatCatalogs;
import com.belnovio.cofac.ventas.dialogs.AjusteSalidaDialog;
import com.belnovio.cofac.ventas.dialogs.CargaInventarioComprasDialog;
import com.belnovio.cofac.ventas.dialogs.ProductEntryDialog;
import com.belnovio.cofac.ventas.dialogs.ProductEntryDialog2;
import com.belnovio.cofac.ventas.dialogs.ProductExitDialog;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdesktop.swingx.JXDatePicker;

/**
 * Panel para consultar todos los movimientos de inventario que afectaron la existencia de los productos en el inventario
 */
public class InventoryMovementPanel extends PojoPagedPanel<ProductoMovimientoDto> implements ActionListener, ItemListener, PropertyChangeListener
{
  /**
   * Catalog holder built from the company and inventory query services in createButtonPanel; it
   * stays null until then and is handed to ProductEntryDialog in addStockEntry.
   */
  SatCatalogs model;
  /**
   * The group makes the day and period radios exclusive, and getFilters applies only the mode
   * whose radio is selected.
   */
  ButtonGroup radioGroup;
  JRadioButton dayRadio;
  JXDatePicker dayPicker;
  JRadioButton periodRadio;
  JComboBox periodCombo;
  JComboBox periodValueCombo;

  public InventoryMovementPanel()
  {
    super(false, true);
  }

  @Override
  public String getTitle()
  {
    return "Punto de Venta » Movimientos de Inventario";
  }

  @Override
  public String getDescription()
  {
    return "Movimientos de entrada y salida que afectan la existencia de los productos en el inventario";
  }

  @Override
  protected boolean hasDoubleClickAction()
  {
    return false;
  }

  @Override
  protected JPanel createButtonPanel(JPanel buttonPanel)
  {
    // Every date filter control is created here rather than in the constructor, so
    // updateFilterControls, getFilters and the listeners depend on this method having run.
    model = new SatCatalogs(getCompanyService(), getInventoryQueryService());
    radioGroup = new ButtonGroup();
    dayRadio = GuiUtils.createRadioButton("Filtrar por Día");
    dayPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
    periodRadio = GuiUtils.createRadioButton("Filtrar por Periodo");
    periodCombo = GuiUtils.createComboBox();
    periodValueCombo = GuiUtils.createComboBox();
    // itemStateChanged treats index 0 of the year combo as the option with no period value and
    // locks the month combo when it is chosen.
    FormUtils.fillYears(periodCombo, true);
    FormUtils.fillMonthPeriods(periodValueCombo, true);

    // The radios share the first row, with the period radio spanning both combo columns. The
    // second row holds the picker and the two combos in fixed 60 and 150 pixel columns.
    JPanel searchPanel = new JPanel(new MigLayout("insets 0", "[]5[60!]2[150!]"));
    searchPanel.add(dayRadio);
    searchPanel.add(periodRadio, "span 2, wrap");
    searchPanel.add(dayPicker, "growx");
    searchPanel.add(periodCombo, "growx");
    searchPanel.add(periodValueCombo, "growx");

    //BUILD OTHER BUTTONS
    final JButton stockIn = GuiUtils.createButton(new StockEntryAction(this));
    final JButton stockOut = GuiUtils.createButton(new StockExitAction(this));
    stockIn.setHorizontalAlignment(SwingConstants.LEFT);
    stockOut.setHorizontalAlignment(SwingConstants.LEFT);

    //BUILD MAIN PANEL
    JPanel mainToolbar = new JPanel(new MigLayout("insets 0"));
    mainToolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
    mainToolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    mainToolbar.add(searchPanel);
    mainToolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    mainToolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new LayoutTemplateAction2(this))), "growx");
    mainToolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportAction(this))), "growx");
    mainToolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    mainToolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new PurchasesAction(this))), "growx");
    mainToolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyEntryAction(this))), "growx");
    mainToolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    mainToolbar.add(stockIn, "growx");
    mainToolbar.add(stockOut, "growx");
    // The adjust exits button appears only when IDs are shown, the same setting that exposes the
    // Virtual and PadreId columns.
    if(isShowIds())
    {
      mainToolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
      mainToolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AdjustExitsAction(this))), "growx");
    }
    // The toggle is pushed to the right edge. The cast requires the content component to be a
    // JSplitPane, or a ClassCastException is thrown here.
    mainToolbar.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane)getContentComponent(), getTablePanel(), getSearchPanel()))), "push, r");

    //KEYBOARD BINDING FOR SPECIAL ACTIONS
    KeyStroke stockInKeyStroke = KeyStroke.getKeyStroke("ctrl pressed E");
    KeyStroke stockOutKeyStroke = KeyStroke.getKeyStroke("ctrl pressed S");
    stockIn.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stockInKeyStroke, "Entradas");
    stockOut.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stockOutKeyStroke, "Salidas");
    stockIn.getActionMap().put("Entradas", stockIn.getAction());
    stockOut.getActionMap().put("Salidas", stockOut.getAction());

    //BINDS TO EVENTS
    radioGroup.add(dayRadio);
    radioGroup.add(periodRadio);
    // The period mode is selected and the controls are enabled before any listener is attached, so
    // this initial setup triggers no query.
    periodRadio.setSelected(true);
    updateFilterControls();
    // The picker is watched only for its "date" property, which getFilters detaches while it
    // writes a default date.
    dayPicker.addPropertyChangeListener("date", this);
    dayRadio.addActionListener(this);
    periodRadio.addActionListener(this);
    periodCombo.addItemListener(this);
    periodValueCombo.addItemListener(this);
    return mainToolbar;
  }

  /**
   * This is registered only on the picker's "date" property, so a new date reloads the table.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    onFilterChanged();
  }

  /**
   * This receives events from both radios: first it switches which controls are editable, then it
   * reloads with the new mode.
   */
  @Override
  public void actionPerformed(ActionEvent evt)
  {
    updateFilterControls();
    onFilterChanged();
  }

  /**
   * Only the controls of the selected mode stay editable, so the user cannot change a filter that
   * getFilters would ignore.
   */
  private void updateFilterControls()
  {
    if(dayRadio.isSelected())
    {
      dayPicker.setEnabled(true);
      periodCombo.setEnabled(false);
      periodValueCombo.setEnabled(false);
    }
    else
    {
      dayPicker.setEnabled(false);
      periodCombo.setEnabled(true);
      periodValueCombo.setEnabled(true);
    }
  }

  @Override
  public void itemStateChanged(ItemEvent evt)
  {
    // A combo change fires DESELECTED for the old item and SELECTED for the new one, so skipping
    // the first avoids reloading twice.
    if(evt.getStateChange() != ItemEvent.SELECTED)
      return;
    if(evt.getSource() == periodCombo)
    {
      if(periodCombo.getSelectedIndex()==0)
      {
        // The first option has no period value: reset and lock the second combo without firing events
        periodValueCombo.removeItemListener(this);
        periodValueCombo.setSelectedIndex(0);
        periodValueCombo.setEnabled(false);
        periodValueCombo.addItemListener(this);
      }
      else
        if(!periodValueCombo.isEnabled())
          periodValueCombo.setEnabled(true);
    }
    // This runs for both combos, including after the month combo was reset while its listener was
    // detached.
    onFilterChanged();
  }

  /**
   * Any exception from reset is printed and shown in an error dialog instead of reaching the event
   * dispatch thread.
   */
  private void onFilterChanged()
  {
    try
    {
      reset();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The export field names use the same query aliases as the filters (e, p, ent, cat, a). The Id,
   * Virtual and PadreId columns exist only when IDs are shown.
   */
  @Override
  protected PojoTable createTable()
  {
    List<PojoColumn> columnList = new ArrayList<>();
    if(isShowIds())
      columnList.add(new ColumnBuilder("id", "Id").setExportFields("e.id"));
    columnList.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha del movimiento", CellRendererFactory.of(FormatUtils.FullDateTimeFormat)));
    columnList.add(new DefaultPojoColumn("persona", "Persona", "Persona que generó el movimiento"));
    columnList.add(new ColumnBuilder("productoCodigo", "Código", "Código del producto").setExportFields("p.codigo"));
    columnList.add(new ColumnBuilder("productoDescripcion", "Producto", "Descripción del producto").setExportFields("p.descripcion"));
    columnList.add(new ColumnBuilder("entidadDescripcion", "Atributos", "Atributos indicados para el producto").setExportFields("ent.descripcion"));
    columnList.add(new ColumnBuilder("productoCategoria", "Categoria", "Categoria").setExportFields("cat.nombre"));
    columnList.add(new ColumnBuilder("productoSeccion", "Sección", "Sección del producto").setExportFields("p.seccion"));
    columnList.add(new ColumnBuilder("productoFamilia", "Familia", "Familia del producto").setExportFields("p.familia"));
    columnList.add(new ColumnBuilder("tipo", "Tipo", "Indica si es movimiento de entrada o salida del almacén").setExportFields("e.tipo"));
    columnList.add(new ColumnBuilder("almacenClave", "Almacén", "Almacén afectado por el movimiento").setExportFields("a.clave"));
    columnList.add(new DefaultPojoColumn("caducidad", "Caducidad", "Indica la fecha de caducidad de los productos que ingresaron en este movimiento", CellRendererFactory.of(FormatUtils.SimpleDateFormat)));
    columnList.add(new DefaultPojoColumn("costo", "Costo", "Costo unitario interno al que ingresó o salió el producto del inventario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    columnList.add(new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad movida", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    columnList.add(new DefaultPojoColumn("observaciones", "Observaciones"));
    if(isShowIds())
    {
      columnList.add(new ColumnBuilder("virtual", "Virtual").setExportFields("e.virtual"));
      columnList.add(new ColumnBuilder("padreId", "PadreId").setExportFields("e.padre_id"));
    }
    PojoTable table = new PojoTable(ProductoMovimientoDto.class, columnList.stream().toArray(PojoColumn[]::new), true, true);
    // The Id column exists only with "Mostrar ID's" on, which moves Fecha from index 0 to 1.
    int defaultSortColumnIndex = isShowIds() ? 1 : 0; // Fecha
    table.getPojoModel().addSort(defaultSortColumnIndex, PojoTableModel.SORT_DIR.DESC);
    // MovementRowColorer takes the entry color before the exit color, so the argument order
    // decides which rows get which background.
    Color exitRowsColor = new Color(16112257);
    Color entryRowsColor = new Color(11133683);
    table.setCellColorer(new MovementRowColorer(this, table, entryRowsColor, exitRowsColor));
    // The header label starts with zero quantity and cost totals. The selection listener is given
    // this label to update.
    LabelWithValueHeaderLabel headerLabel = new LabelWithValueHeaderLabel("", "Cantidad: 0.00, Costo: 0.00");
    table.addHeaderLabel(headerLabel);
    table.getSelectionModel().addListSelectionListener(new SelectionTotalsListener(this, headerLabel));
    return table;
  }

  /**
   * Each filter is keyed by a query alias field. The Tipo values "Entrada" and "Salida" are the
   * same strings that MovementRowColorer and createReturns compare against.
   */
  @Override
  protected List<FilterPropertyWrapper> createFilters()
  {
    final List<FilterPropertyWrapper> filterList = new ArrayList<>();
    filterList.add(new FilterPropertyWrapper("Tipo", new ComboFilterProperty("e.tipo", this, new Object[]{"Entrada", "Salida"})));
    filterList.add(new FilterPropertyWrapper("Código", new TextFilterProperty("p.codigo", this)));
    filterList.add(new FilterPropertyWrapper("Producto", new TextFilterProperty("p.descripcion", this)));
    filterList.add(new FilterPropertyWrapper("Categoria", new TextFilterProperty("cat.nombre", this)));
    filterList.add(new FilterPropertyWrapper("Atributos", new TextFilterProperty("ent.descripcion", this)));
    filterList.add(new FilterPropertyWrapper("Sección", new TextFilterProperty("p.seccion", this)));
    filterList.add(new FilterPropertyWrapper("Familia", new TextFilterProperty("p.familia", this)));
    filterList.add(new FilterPropertyWrapper("Almacén", new TextFilterProperty("a.clave", this)));
    filterList.add(new FilterPropertyWrapper("Observaciones", new TextFilterProperty("e.observaciones", this)));
    return filterList;
  }

  @Override
  public List<Filter> getFilters()
  {
    // The parent may return null, in which case a new list carries the date and virtual
    // conditions.
    List<Filter> filterList = super.getFilters();
    if(filterList==null)
      filterList = new ArrayList<>();
    if(dayRadio.isSelected())
    {
      java.util.Date date = dayPicker.getDate();
      if(date==null)
      {
        date = new java.util.Date();
        dayPicker.removePropertyChangeListener("date", this);
        dayPicker.setDate(date);
        dayPicker.addPropertyChangeListener("date", this);
      }
      // Both bounds are derived from the one picked date, so any time of day chosen in the picker
      // yields the same range.
      filterList.add(FilterFactory.bw("e.fecha", DateUtils.trimDate(date), DateUtils.dateEndDay(date)));
    }
    else
    {
      // addIfNotNull drops a null result from buildFilter, which leaves the query without any date
      // bound.
      CfdiReportUtils.addIfNotNull(filterList, FormUtils.buildFilter(periodCombo, periodValueCombo, "e.fecha"));
    }
    if(!isShowIds())
    {
      // With "Mostrar ID's" off, virtual movements are hidden, matching the Virtual column that only
      // the setting shows.
      CfdiReportUtils.addIfNotNull(filterList, FilterFactory.eq("e.virtual", false));
    }
    return filterList;
  }

  /**
   * The count uses the same filter list as the page query, so the paging totals match the loaded
   * rows.
   */
  @Override
  protected int countPojos(List<Filter> filterList)
  {
    return getInventoryQueryService().countMovimientosProducto(filterList);
  }

  /**
   * The service takes pageSize before start, the reverse of this method's parameter order, so
   * swapping them would shift pages.
   */
  @Override
  protected List<ProductoMovimientoDto> loadPojos(List<Filter> filterList, List<Order> orders, int start, int pageSize)
  {
    return getInventoryQueryService().findMovimientosProducto(filterList, orders, pageSize, start);
  }

  /**
   * Writes an empty import template with only a bold header row to a temporary .xlsx and opens it.
   * The header order must match the column order importMovements reads. The file is removed when the
   * JVM exits.
   */
  final void exportLayoutTemplate()
  {
    try
    {
      File outputFile = File.createTempFile("cofac", ".xlsx");
      outputFile.deleteOnExit();
      Workbook wb = ExcelHelper.createWorkbookForFile(outputFile);
      Sheet s = ExcelHelper.createSheet(wb, "Hoja 1");
      Font bf = ExcelHelper.createFont(wb, null, 10, true, false);
      CellStyle boldStyle = wb.createCellStyle();
      boldStyle.setFont(bf);
      int row = 0;
      int col = 0;
      Row r = ExcelHelper.getOrCreateRow(s, row++);
      ExcelHelper.setCellString(r, col++, "Código del Producto").setCellStyle(boldStyle);
      ExcelHelper.setCellString(r, col++, "Descripción del Producto (opcional)").setCellStyle(boldStyle);
      ExcelHelper.setCellString(r, col++, "Atributos (valores separados por coma, opcional)").setCellStyle(boldStyle);
      ExcelHelper.setCellString(r, col++, "Almacén (clave)").setCellStyle(boldStyle);
      ExcelHelper.setCellString(r, col++, "Fecha (opcional)").setCellStyle(boldStyle);
      ExcelHelper.setCellString(r, col++, "Costo unitario de compra").setCellStyle(boldStyle);
      ExcelHelper.setCellString(r, col++, "Cantidad a ingresar").setCellStyle(boldStyle);
      ExcelHelper.setCellString(r, col++, "Caducidad si es perecedero (opcional)").setCellStyle(boldStyle);
      ExcelHelper.setCellString(r, col++, "Observaciones (opcional)").setCellStyle(boldStyle);
      // Closing happens in finally. A close failure is ignored, but a write failure becomes an
      // unchecked exception and the file is not opened.
      FileOutputStream fos = null;
      try
      {
        fos = new FileOutputStream(outputFile);
        wb.write(fos);
      }
      catch(IOException e)
      {
        throw new RuntimeException(e);
      }
      finally
      {
        if(fos != null)
        {
          try
          {
            fos.close();
          }
          catch(IOException ex)
          {
            // nothing to do
          }
        }
      }
      // The workbook is only opened after it has been fully written and the stream closed.
      GuiUtils.openFile(outputFile);
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Imports one movement per row from the first sheet of a chosen Excel file, using the fixed
   * column order of exportLayoutTemplate. Nothing is saved until the user confirms the detected
   * count. A cancelled file chooser returns without opening anything.
   */
  final void importMovements()
  {
    //SELECT THE FILE
    File selectedFile = FileChooserHelper.chooseExcel(getWindow());
    if(selectedFile == null)
      return;
    //OPEN WORKBOOK
    Workbook wb = ExcelHelper.openWorkbookFile(selectedFile);
    try
    {
      Sheet s = ExcelHelper.getSheetByIndex(wb, 0);
      int lastRow = s.getLastRowNum();
      // getLastRowNum is zero-based, so a value of 0 or less means there is no data row below the
      // header.
      if(lastRow <= 0)
        throw new RuntimeException("El archivo está vacío");
      List<ProductoMovimientoDto> pojoList = new ArrayList<>();
      Row r;
      int row = 0, col = 0;
      try
      {
        //READ ALL THE ROWS, CREATE THE DTOS
        for(row = 1; row <= lastRow; row++)
        {
          r = ExcelHelper.getOrCreateRow(s, row);
          col = 0;
          String productCode = StringUtils.trimToEmpty(ExcelHelper.getCellDisplayText(r, col++));
          if(productCode.length() == 0)
            break;
          String productDescription = StringUtils.trimToEmpty(ExcelHelper.getCellText(r, col++));
          // Attributes become null when blank, while the code, description and warehouse key
          // become empty strings.
          String productAttributes = StringUtils.trimToNull(ExcelHelper.getCellDisplayText(r, col++));
          String almacenId = StringUtils.trimToEmpty(ExcelHelper.getCellDisplayText(r, col++));
          Date date = ExcelHelper.getCellDate(r, col++);
          // Cost is rounded by round2, while quantity is kept as read.
          BigDecimal costo = CfdiReportUtils.round2(ExcelHelper.getCellDecimal(r, col++));
          BigDecimal cantidad = ExcelHelper.getCellDecimal(r, col++);
          if(NumericUtils.lteZero(cantidad))
            break;
          Date caducidad = ExcelHelper.getCellDate(r, col++);
          String observaciones = ExcelHelper.getCellText(r, col++);
          //MAKE THE DTO
          ProductoMovimientoDto dto = new ProductoMovimientoDto();
          dto.setProductoCodigo(productCode);
          dto.setProductoDescripcion(productDescription);
          dto.setEntidadAtributos(productAttributes);
          dto.setAlmacenClave(almacenId);
          dto.setFecha(date);
          dto.setCosto(costo);
          dto.setCantidad(cantidad);
          dto.setCaducidad(caducidad);
          dto.setObservaciones(observaciones);
          pojoList.add(dto);
        }
      }
      catch(Exception e)
      {
        // col++ has already run when a cell read fails, so col equals the 1-based column. For
        // example, a failure on the cost cell at index 5 of row index 3 reports fila 4, columna 6.
        throw new RuntimeException("Ocurrió un error al leer una celda, en la fila "+(row+1)+" y columna "+col+": "+e.getMessage());
      }
      // The whole list is saved in one service call only on OK. Cancel discards every parsed row.
      if(JOptionPane.showConfirmDialog(getWindow(), "Se detectaron "+pojoList.size()+ " movimientos, ¿Proceder a importarlos?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE)==JOptionPane.OK_OPTION)
      {
        getInventoryService().saveProductoMovimientos(pojoList);
        JOptionPane.showMessageDialog(getWindow(), "Se importaron " + Integer.toString(pojoList.size())+ " movimientos", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
        reset();
      }
    }
    finally
    {
      // The workbook is closed on every path, including the empty-file and cell-error exceptions.
      ExcelHelper.closeWorkbook(wb);
    }
  }

  final void addEntryFromPurchase()
  {
    // The table reloads only when the dialog returns true.
    boolean result = new CargaInventarioComprasDialog(getWindow(), getCompanyService(), getInventoryQueryService(), getInventoryService()).showDialog();
    if(result)
      reset();
  }

  final void addStockEntry()
  {
    // Three existePorClave lookups are read once, before the dialog opens, and are not rechecked
    // while it stays open.
    boolean canUseK =  getInventoryQueryService().existePorClave("__704__");
    boolean canWarranty = getInventoryQueryService().existePorClave("__720__");
    boolean canEditPrices = getInventoryQueryService().existePorClave("__728__");
    List<AlmacenProductoDto> almacenList = getInventoryQueryService().findAlmacenesProducto(null, CollectionUtils.toList(new Order[]{Order.asc("e.clave")}), -1, -1);
    // A single warehouse is preselected by its id. With none or several, 0 is passed. For example,
    // with 3 warehouses the dialog gets 0.
    int almacenId = (almacenList.size()==1 ? almacenList.get(0).getId() : 0);
    ProductEntryDialog dialog = new ProductEntryDialog(getWindow(), getSession(), getInventoryQueryService(), getInventoryService(), model, 0, canUseK, almacenList, almacenId, true, canWarranty, canEditPrices);
    int productMovementId;
    // The dialog stays open for several entries. Each saved movement is fetched by id and inserted
    // at the top and counted on the label instead of reloading the page.
    while(dialog.reset())
    {
      productMovementId = dialog.getMovementId();
      ProductoMovimientoDto newMovementDto = getInventoryQueryService().findMovimientoProducto(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", productMovementId)}));
      getTable().getPojoModel().insertPojo(newMovementDto, 0);
      refresh();
    }
  }

  final void addStockExit()
  {
    List<AlmacenProductoDto> almacenList = getInventoryQueryService().findAlmacenesProducto(null, CollectionUtils.toList(new Order[]{Order.asc("e.clave")}), -1, -1);
    int almacenId = (almacenList.size()==1 ? almacenList.get(0).getId() : 0);
    boolean canWarranty = getInventoryQueryService().existePorClave("__720__");
    ProductExitDialog dialog = new ProductExitDialog(getWindow(), getInventoryQueryService(), getInventoryService(), almacenList, almacenId, true, canWarranty);
    int movementId;
    // This uses the same loop as addStockEntry: each true from clear2 fetches the new movement by
    // id, inserts it at row 0 and refreshes.
    while(dialog.clear2())
    {
      movementId = dialog.getMovementId();
      ProductoMovimientoDto dto = getInventoryQueryService().findMovimientoProducto(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", movementId)}));
      getTable().getPojoModel().insertPojo(dto, 0);
      refresh();
    }
  }

  final void modifyEntry()
  {
    // This acts on the currently selected row. After a true result, the movement is re-read by its
    // id and replaced in the model without reloading the page.
    ProductoMovimientoDto originalDto = getSelectedDto();
    List<AlmacenProductoDto> almacenList = getInventoryQueryService().findAlmacenesProducto(null, CollectionUtils.toList(new Order[]{Order.asc("e.clave")}), -1, -1);
    ProductEntryDialog2 dialog = new ProductEntryDialog2(getWindow(), getInventoryService(), almacenList, originalDto);
    boolean requeryDto = dialog.showDialog();
    if(requeryDto)
    {
      ProductoMovimientoDto newDto = getInventoryQueryService().findMovimientoProducto(FilterBuilders.byId(originalDto.getId()));
      getTable().getPojoModel().updatePojo(newDto);
    }
  }

  final void createReturns()
  {
    // The first selected movement sets the product that all the others must share.
    List<ProductoMovimientoDto> selectedDtoList = getSelectedDtos();
    int productId = selectedDtoList.get(0).getProductoId();
    for(ProductoMovimientoDto dto : selectedDtoList)
    {
      // Any tipo other than exactly "Entrada" counts as an exit here. Either check aborts before
      // the dialog is created.
      if("Entrada".equals(dto.getTipo()))
        throw new RuntimeException("Todos los movimientos deben ser de salida");
      if(productId!=dto.getProductoId())
        throw new RuntimeException("Todos los movimientos deben ser del mismo producto");
    }
    AjusteSalidaDialog dialog = new AjusteSalidaDialog(getWindow(), getInventoryQueryService(), getInventoryService(), selectedDtoList);
    // The dialog's aceptar is called directly, and no showDialog call is made here.
    dialog.aceptar();
  }
}
