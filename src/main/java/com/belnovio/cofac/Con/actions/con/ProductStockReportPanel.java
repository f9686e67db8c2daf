/*
 * Paged table panel listing product stock per warehouse, loaded from the catalog DAO with the
 * user's filters plus an optional critical-stock filter. createButtonPanel builds the toolbar,
 * createTable builds the columns, sorting and row coloring, and createFilters builds the search
 * fields. countPojos and loadPojos fetch one page at a time using the combined list from
 * getFilters. The kardex and ABC actions call back into showKardex and runAbcAnalysis, and the ABC
 * run works on its own thread behind a progress dialog. criticalOnlyCheckBox is created in
 * createButtonPanel and read by reloadData and getFilters, so the button panel must exist before
 * data loads.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.Catalogos.AbcClassificationDialog;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.dialogs2.MessageDialog;
import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;
import com.belnovio.cofac.facade.reports.InventoryReportData;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.filter.swing.DecimalFilterProperty;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel.SORT_DIR;

import java.awt.Color;
import java.awt.Font;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ProductStockReportPanel extends PojoPagedPanel<ExistenciaProductoDto> {

  /**
   * Created in createButtonPanel; when it is ticked, getFilters adds the critical-stock
   * conditions.
   */
  JCheckBox   criticalOnlyCheckBox;

  public ProductStockReportPanel() {
    super(false, true);
  }

  @Override
  public String getTitle() {
    return "Punto de Venta » Existencias de Productos";
  }
	@Override
	public String getDescription() {
		return "Muestra todos los productos y su existencia actual en el inventario";
	}
  @Override
  protected JPanel createButtonPanel(JPanel northPanel) {
	    criticalOnlyCheckBox = GuiUtils.createCheckBox("Mostrar sólo críticos");
	    
	    // Estilo
	  	Font f = criticalOnlyCheckBox.getFont();
	  	// Keeps the default font's family and size, changing only the style to bold.
	  	criticalOnlyCheckBox.setFont(new Font(f.getFamily(),Font.BOLD,f.getSize()));
	  	
	    
	    JPanel p = new JPanel(new MigLayout("insets 0", "[]"));
	    p.add(criticalOnlyCheckBox,"wrap");
	    p.add(GuiUtils.createSimpleLabel("(existencia <= mínimo)"));
	  	
	    // Seven cells with 5 px gaps and a push before the last, so the navigator toggle sits at
	    // the right edge.
	    JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[]5[]5[]5[]5[]5[]push[]"));
	    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
	    buttonPanel.add(new JSeparator(SwingConstants.VERTICAL),"growy");
	    buttonPanel.add(p);
	    buttonPanel.add(new JSeparator(SwingConstants.VERTICAL),"growy");
	  	buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new KardexAction(this))));
	  	buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AbcAction(this))));
		// getContentComponent must be a JSplitPane here, or the cast throws ClassCastException.
		buttonPanel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
		// Each tick or untick calls the panel's reset through ResetListener.
		criticalOnlyCheckBox.addActionListener(new ResetListener(this));
		return buttonPanel;
  }
  
  @Override
  protected PojoTable createTable() {

    List modelProps = new ArrayList();
    // The Id column is only added with "Mostrar ID's" on, which shifts every later column index by one.
    if(isShowIds())
      	modelProps.add(new DefaultPojoColumn("id","Id"));
    modelProps.add(new ColumnBuilder("codigo", "Código", "Código de identificación único").setExportFields("p.codigo"));
    modelProps.add(new ColumnBuilder("codigoInterno", "Interno", "Código interno").setExportFields("p.codigointerno"));
    modelProps.add(new ColumnBuilder("descripcion", "Descripción", "Descripción del producto").setExportFields("p.descripcion"));
    modelProps.add(new ColumnBuilder("entidad", "Atributos", "Atributos del producto").setExportFields("ent.descripcion"));
    modelProps.add(new ColumnBuilder("categoria", "Categoria", "Categoria del producto").setExportFields("cat.nombre"));
    modelProps.add(new ColumnBuilder("seccion", "Sección", "Sección del producto").setExportFields("p.seccion"));
    modelProps.add(new ColumnBuilder("familia", "Familia", "Familia del producto").setExportFields("p.familia"));
    modelProps.add(new ColumnBuilder("proveedor","Proveedor","Nombre del proveedor").setExportFields("prov.nombre"));
    modelProps.add(new ColumnBuilder("almacen","Almacén","Clave del almacen").setExportFields("alm.clave"));
    // Quantity columns share FormatUtils.MillionFormatSixDigits. Each export field is the query
    // column that the matching filter also uses, for example e.existencia.
    modelProps.add(new ColumnBuilder("existencia", "Existencia", "Existencia actual del producto",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.existencia"));
    modelProps.add(new ColumnBuilder("unidad", "Unidad", "Unidad de medida unitaria del producto").setExportFields("p.unidad"));
    modelProps.add(new ColumnBuilder("pareto","ABC","Indica la clasificación ABC para éste producto").setExportFields("p.pareto"));
    modelProps.add(new ColumnBuilder("minimo", "Mínimo", "Cantidad mínima necesaria en inventario",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("p.minimo"));
    modelProps.add(new ColumnBuilder("maximo", "Máximo", "Cantidad máxima permitida en inventario",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("p.maximo"));

    PojoTable t = new PojoTable(ExistenciaProductoDto.class, (PojoColumn[]) modelProps.toArray(new PojoColumn[modelProps
        .size()]), true, true);
    // Default order is Código, then Atributos: indexes 0 and 3 without the Id column, 1 and 4 with
    // it.
    t.getPojoModel().addSort(isShowIds() ? 1 :0, SORT_DIR.ASC);
    t.getPojoModel().addSort(isShowIds() ? 4 : 3, SORT_DIR.ASC);

    // StockRowColorer applies these for stock above zero, at zero and below zero, taking them in
    // its in-stock, zero, negative argument order.
    Color zeroStockColor = new Color(0xffff99);
    Color negativeStockColor = new Color(0xff9999);
    Color inStockColor = new Color(0xccffcc);
    t.setCellColorer(new StockRowColorer(this, t, inStockColor, zeroStockColor, negativeStockColor));

    return t;
  }

  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    List list = new ArrayList();
    // Each label filters the query column shown; the last three take decimal input.
    list.add(new FilterPropertyWrapper("Código",new TextFilterProperty("p.codigo", this)));
    list.add(new FilterPropertyWrapper("Unidad",new TextFilterProperty("p.unidad", this)));
    list.add(new FilterPropertyWrapper("Descripción",new TextFilterProperty("p.descripcion", this)));
    list.add(new FilterPropertyWrapper("Atributos",new TextFilterProperty("ent.descripcion", this)));
    list.add(new FilterPropertyWrapper("Sección",new TextFilterProperty("p.seccion", this)));
    list.add(new FilterPropertyWrapper("Familia",new TextFilterProperty("p.familia", this)));
    list.add(new FilterPropertyWrapper("Proveedor",new TextFilterProperty("prov.nombre", this)));
    list.add(new FilterPropertyWrapper("Mínimo",new DecimalFilterProperty("p.minimo", this)));
    list.add(new FilterPropertyWrapper("Máximo",new DecimalFilterProperty("p.maximo", this)));
    list.add(new FilterPropertyWrapper("Existencia",new DecimalFilterProperty("e.existencia", this)));
    return list;
  }

  @Override
  protected void reloadData() {
	// The checkbox follows the session permission on each reload, before the parent loads data.
	criticalOnlyCheckBox.setEnabled(getSession().isAllowed());
    super.reloadData();
  }

  @Override
  protected List<Filter> getFilters() {
    List<Filter> filters = super.getFilters();
    // The parent may return null; a fresh list lets the critical conditions still be added.
    if (filters == null)
      filters = new ArrayList();
    if (criticalOnlyCheckBox.isSelected()) {
      // Critical means both limits are above zero and stock is at or below the minimum. Example:
      // minimo 5, maximo 20, existencia 5 qualifies; existencia 6 or minimo 0 does not.
      filters.add(FilterFactory.gt("p.minimo", NumericUtils.ZERO));
      filters.add(FilterFactory.gt("p.maximo", NumericUtils.ZERO));
      filters.add(FilterFactory.lteOp("e.existencia","p.minimo"));
    }
    return filters;
  }

  @Override
  protected int countPojos(List<Filter> filters) {
    // Counts with the same filters that loadPojos uses, so paging totals match the rows.
    return getCatalogoDao().countExistencias(filters);
  }

  @Override
  protected List<ExistenciaProductoDto> loadPojos(List<Filter> filters, List<Order> orders, int offset, int limit) {
    // findExistencias takes limit before offset, the reverse of this method's parameter order.
    return getCatalogoDao().findExistencias(filters, orders, limit, offset);
  }
  /**
   * The kardex of the selected row's product in its warehouse, up to today.
   */
  final void showKardex(){
	// Relies on one selected row, which is the condition KardexAction enables on. It passes the
	// report name, warehouse id, product id and the current time as the end to
	// JasperReportService.showAwt.
	ExistenciaProductoDto existencia = getSelectedDto();
	Map<String, Object> params = new HashMap<>();
	params.put("reporte", "ProductoKardex");
	params.put("almacenId", existencia.getAlmacenId());
	params.put("productoId", existencia.getId());
	params.put("hasta", new Date());
	getBean(JasperReportService.class).showAwt(InventoryReportData.class, params);
  }

  final void runAbcAnalysis() {
	  
	  AbcClassificationDialog dialog = new AbcClassificationDialog(getWindow(),getCatalogoDao(),getRecordService());
	  // A cancelled dialog (openDialog returns false) ends here with nothing purged.
	  if(!dialog.openDialog())
		  return;
	  
	  // Indexes 0 and 1 become the start and end of the purge range in AbcAnalysisTask.
	  LocalDateTime []dateRange2=dialog.getPeriodsAsLocalDateTimes();
	  
	  MessageDialog progress=new MessageDialog("Mensaje","Ejecutándo análisis ABC, por favor espere",16);
	  // The thread starts before the progress dialog is shown. The task polls until the dialog is
	  // visible, then closes it from the Swing thread when done.
	  Thread runner=new Thread(new AbcAnalysisTask(this,progress,dateRange2));
	  runner.setName("AnalisisAbcThread");
	  runner.start();
	  progress.showCentered();
	}
}
