/*
 * Shows the company's product and service catalog as a paged, filterable table and lets the user
 * add, edit, deactivate, export and bulk-import products. Rows are counted and read through the
 * catalog DAO, while writes go through the record service. The satCatalogs field caches SAT and
 * company catalogs that the table, the dialogs and the Excel routines share. The session's PDV
 * flag decides which columns, filters, toolbar buttons, dialogs and spreadsheet columns appear.
 * createImportTemplate writes a spreadsheet whose column layout importFromExcel reads back cell by
 * cell, checking every row before any product is sent to importProductoPrices.
 */
package com.belnovio.cofac.Con.actions5;

import static org.apache.commons.lang3.StringUtils.substring;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import static org.apache.commons.lang3.StringUtils.trimToNull;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.gtZero;

import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.Catalogos.ProductDesignDialog;
import com.belnovio.cofac.Con.Catalogos.ProductEditDialog;
import com.belnovio.cofac.Con.Catalogos.ProductForm;
import com.belnovio.cofac.Con.Catalogos.SituationDialog;
import com.belnovio.cofac.Con.dialogs.cartaporte.SatCatalogs;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.error.BelnovioRuntimeException;
import com.belnovio.catalog.PackagingTypeCatalog;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductoCatalogo extends PojoPagedPanel<ProductoDto> {
	/**
	 * Assigned only in createButtonPanel, not in the constructor. reloadData, filterPerformed,
	 * onAdd, onDoubleClick, createImportTemplate and importFromExcel all dereference it, as does
	 * createTable when importes are rounded, so createButtonPanel must have run before any of
	 * them.
	 */
	SatCatalogs satCatalogs;

	public ProductoCatalogo() {
		super(true, true);
	}

	// The products are read through the query facade and written through the business facade.

	RecordService getProductService() {
		// Every write in this panel goes through this accessor: both product dialogs,
		// deactivation, the Excel import and the design and situation dialogs.
		return getRecordService();
	}

	@Override
	public String getTitle() {
		return "Empresa » Catálogo de Productos y Servicios";
	}

	@Override
	public String getDescription() {
		return "Administra el listado de productos y servicios utilizados para las ventas";
	}

	@Override
	protected String getAddDescription() {
		return "Agregar un nuevo producto";
	}

	@Override
	public String getEditDescription() {
		return "Modificar información del producto seleccionado";
	}

	@Override
	public String getDeleteDescription() {
		return "Eliminar el producto seleccionado";
	}

	@Override
	protected javax.swing.JPanel createButtonPanel(javax.swing.JPanel btnPanel) {
		// The catalog cache is built here from the company service and the catalog DAO; see the
		// field for the calls that depend on it.
		satCatalogs = new SatCatalogs(getCompanyService(), getCatalogoDao());
		javax.swing.JPanel toolBar = new javax.swing.JPanel(new MigLayout("insets 0"));
		toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
		toolBar.add(new javax.swing.JSeparator(javax.swing.SwingConstants.VERTICAL), "growy");
		toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshAction(this))));
		toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowObservingAction(this))));
		toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowSelectionAction(this))));
		toolBar.add(new javax.swing.JSeparator(javax.swing.SwingConstants.VERTICAL), "growy");
		toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new LayoutTemplateAction(this))));
		toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportAction(this))));
		// The design, situations and review buttons exist only in PDV mode, behind their own
		// separator.
		if (getSessionContext().getConfig().isPdv()) {
			toolBar.add(new javax.swing.JSeparator(javax.swing.SwingConstants.VERTICAL), "growy");
			toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DesignAction(this))));
			toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SituationsAction(this))));
			toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReviewAction(this))));
		}
		// The empty label takes the remaining width of the MigLayout row, which pushes the filter
		// toggle to the right end of the toolbar.
		toolBar.add(new javax.swing.JLabel(), "width 100%");
		// The content component is cast to JSplitPane, so the base class must have built the
		// content as a split pane; any other component makes this line throw ClassCastException.
		toolBar.add(GuiUtils.reporteForm(new javax.swing.JToggleButton(
				new NavigatorFilterAction(this, (javax.swing.JSplitPane) getContentComponent(), getTablePanel(),
						getSearchPanel()))));
		return toolBar;
	}

	@Override
	protected PojoTable createTable() {
		// Read once here and reused for every PDV-only column below.
		boolean esPdv = getSessionContext().getConfig().isPdv();
		List<PojoColumn> columnas = new ArrayList<>();
		columnas.add(new DefaultPojoColumn("codigoSat", "C. SAT",
				"Clave del producto o servicio en el catálogo del SAT"));
		columnas.add(new DefaultPojoColumn("unidadSat", "U. SAT",
				"Clave de la unidad de medida en el catálogo del SAT"));
		columnas.add(new DefaultPojoColumn("codigo", "Código", "Código de identificación"));
		columnas.add(new DefaultPojoColumn("codigoInterno", "Interno", "Código interno de identificación"));
		columnas.add(new DefaultPojoColumn("unidad", "Unidad", "Unidad de Medida"));
		columnas.add(new DefaultPojoColumn("descripcion", "Descripción", "Descripción del producto o servicio"));
		columnas.add(new DefaultPojoColumn("tipo", "Tipo", "Indica si es producto o servicio"));
		// Category, group and supplier columns use ColumnBuilder with export fields on the joined
		// aliases cat, gru and prov. The filters use the same aliases, and the template and review
		// exports sort on prov.rfc.
		CfdiReportUtils.addIfNotNullAndFlag(columnas, esPdv,
				new ColumnBuilder("categoriaNombre", "Categoria", "Nombre de la categoría")
						.setExportFields("cat.nombre"));
		CfdiReportUtils.addIfNotNullAndFlag(columnas, esPdv,
				new ColumnBuilder("grupoNombre", "Grupo", "Nombre del grupo de atributos")
						.setExportFields("gru.nombre"));
		CfdiReportUtils.addIfNotNullAndFlag(columnas, esPdv,
				new ColumnBuilder("proveedorNombre", "Proveedor", "Nombre del proveedor")
						.setExportFields("prov.nombre"));
		CfdiReportUtils.addIfNotNullAndFlag(columnas, esPdv,
				new DefaultPojoColumn("seccion", "Sección", "Sección del producto o servicio"));
		CfdiReportUtils.addIfNotNullAndFlag(columnas, esPdv,
				new DefaultPojoColumn("familia", "Familia", "Familia del producto o servicio"));
		CfdiReportUtils.addIfNotNullAndFlag(columnas, esPdv,
				new DefaultPojoColumn("minimo", "Mínimo", "Cantidad mínima necesaria en inventario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		CfdiReportUtils.addIfNotNullAndFlag(columnas, esPdv,
				new DefaultPojoColumn("maximo", "Máximo", "Cantidad máxima permitida en inventario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		CfdiReportUtils.addIfNotNullAndFlag(columnas, esPdv,
				new DefaultPojoColumn("costoCompra", "C. Compra", "Último costo de compra del producto", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		// Sale price, the disabled flag and the taxes-included flag are shown in both modes.
		columnas.add(new DefaultPojoColumn("costoVenta", "P. Venta", "Precio de venta al menudeo", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		CfdiReportUtils.addIfNotNullAndFlag(columnas, esPdv,
				new DefaultPojoColumn("noSeVende", "No Venta",
						"Indica que el producto no se vende al público por si solo, se utiliza para generar otros productos"));
		CfdiReportUtils.addIfNotNullAndFlag(columnas, esPdv, new DefaultPojoColumn("inventario", "Inv",
				"Indica que el producto debe tener existencia para venderse cuando sea kit/receta"));
		CfdiReportUtils.addIfNotNullAndFlag(columnas, esPdv,
				new DefaultPojoColumn("perecedero", "Perecedero", "Indica que el producto es perecedero"));
		CfdiReportUtils.addIfNotNullAndFlag(columnas, esPdv,
				new DefaultPojoColumn("metodoInventario", "Método", "Indica el método de inventario para valuación del producto"));
		columnas.add(new DefaultPojoColumn("deshabilitado", "Deshabilitado", "Deshabilitado"));
		columnas.add(new DefaultPojoColumn("incluyeImpuestos", "Incluye Impuestos",
				"Indica si el costo de venta ya incluye impuestos trasladados"));
		// Only when isRedondearImportes() is true, one Boolean column is added per invoice tax. It
		// reads the entry keyed by the tax's unique name from the impuestosMap property. loadPojos
		// and the two dialog hooks pass every DTO through CfdiReportUtils.loadProductoTaxMaps
		// before it reaches the table.
		if (isRedondearImportes()) {
			for (ImpuestoDto imp : satCatalogs.getInvoiceTaxes()) {
				String mainIva = "El producto causa " + imp.getDescripcion();
				columnas.add(new MapValueColumn("impuestosMap", Boolean.class, imp.getNombreUnico(), mainIva,
						imp.getNombreUnico()));
			}
		}
		return new PojoTable(ProductoDto.class, columnas.toArray(new PojoColumn[columnas.size()]), false, true);
	}

	@Override
	protected List<FilterPropertyWrapper> createFilters() {
		boolean esPdv = getSessionContext().getConfig().isPdv();
		List<FilterPropertyWrapper> filtros = new ArrayList<>();
		// Each filter names a query column by alias: e for the product itself, and cat, gru and
		// prov for category, group and supplier, matching the export fields of the table columns.
		filtros
				.add(new FilterPropertyWrapper("Código", new TextFilterProperty("e.codigo", this)));
		filtros.add(new FilterPropertyWrapper("Interno",
				new TextFilterProperty("e.codigointerno", this)));
		filtros.add(new FilterPropertyWrapper("Unidad",
				new TextFilterProperty("e.unidad", this)));
		filtros.add(new FilterPropertyWrapper("Descripción",
				new TextFilterProperty("e.descripcion", this)));
		filtros.add(new FilterPropertyWrapper("Tipo",
				new TextFilterProperty("e.tipo", this)));
		CfdiReportUtils.addIfNotNullAndFlag(filtros, esPdv, new FilterPropertyWrapper("Categoria",
				new TextFilterProperty("cat.nombre", this)));
		CfdiReportUtils.addIfNotNullAndFlag(filtros, esPdv, new FilterPropertyWrapper("Grupo",
				new TextFilterProperty("gru.nombre", this)));
		CfdiReportUtils.addIfNotNullAndFlag(filtros, esPdv, new FilterPropertyWrapper("Proveedor",
				new TextFilterProperty("prov.nombre", this)));
		CfdiReportUtils.addIfNotNullAndFlag(filtros, esPdv, new FilterPropertyWrapper("Sección",
				new TextFilterProperty("e.seccion", this)));
		CfdiReportUtils.addIfNotNullAndFlag(filtros, esPdv, new FilterPropertyWrapper("Familia",
				new TextFilterProperty("e.familia", this)));
		// The ABC filter on e.pareto has no matching table column; new and imported products set
		// pareto to null.
		CfdiReportUtils.addIfNotNullAndFlag(filtros, esPdv, new FilterPropertyWrapper("Clasif. ABC",
				new TextFilterProperty("e.pareto", this)));
		return filtros;
	}

	@Override
	protected void reloadData() {
		// A full reload clears the whole SatCatalogs cache before the base reload runs, while
		// filterPerformed below clears only categories and suppliers.
		satCatalogs.clearCache();
		super.reloadData();
	}

	@Override
	public void filterPerformed() {
		satCatalogs.clearCategoriesAndSuppliers();
		super.filterPerformed();
	}

	@Override
	protected int countPojos(List<com.belnovio.common.querier.Filter> filters) {
		return getCatalogoDao().countProductos(filters);
	}

	@Override
	protected List<ProductoDto> loadPojos(List<com.belnovio.common.querier.Filter> filters,
			List<com.belnovio.common.querier.Order> sortOrders, int offset, int pageSize) {
		// The DAO takes page size before offset, which is the reverse of this method's parameter
		// order. Each loaded page passes through CfdiReportUtils.loadProductoTaxMaps, the same
		// step onAdd and onDoubleClick apply before they insert or update a row.
		return CfdiReportUtils.loadProductoTaxMaps(getCatalogoDao().findProductos(filters, sortOrders, pageSize, offset));
	}

	/**
	 * preloadProductCatalogs and preloadCategoryCatalogs only call the satCatalogs
	 * getters. This fills their caches before a product dialog opens.
	 */
	protected void preloadProductCatalogs() {
		satCatalogs.getProductServices();
		satCatalogs.getUnitMeasures();
	}

	protected void preloadCategoryCatalogs() {
		satCatalogs.getProductCategories();
		satCatalogs.getAttributeGroups();
		satCatalogs.getSuppliers();
	}

	@Override
	protected void onAdd() {
		preloadProductCatalogs();
		preloadCategoryCatalogs();
		ProductoDto nuevo = new ProductoDto();
		nuevo.setId(0);
		nuevo.setCodigoSat(null);
		nuevo.setUnidadSat(null);
		nuevo.setCodigo(StringUtils.EMPTY);
		nuevo.setCodigoInterno(StringUtils.EMPTY);
		nuevo.setUnidad(StringUtils.EMPTY);
		nuevo.setDescripcion(StringUtils.EMPTY);
		nuevo.setTipo("Producto");
		nuevo.setSeccion("");
		nuevo.setFamilia("");
		nuevo.setMinimo(ZERO);
		nuevo.setMaximo(ZERO);
		nuevo.setNoSeVende(false);
		nuevo.setInventario(false);
		nuevo.setPerecedero(false);
		nuevo.setCostoCompra(ZERO);
		nuevo.setCostoVenta(ZERO);
		nuevo.setDeshabilitado(false);
		nuevo.setIncluyeImpuestos(false);
		nuevo.setMetodoInventario("PEPS");
		nuevo.setPareto(null);
		nuevo.setExtra(null);
		// Preselects taxes. The unique name of every invoice tax marked isPredeterminadoEnPartidas
		// is listed under the "imps" key of the extra JSON. With two such taxes named A and B,
		// extra becomes {"imps":["A","B"]}; with none, extra stays null as set above.
		JSONArray impuestos = new JSONArray();
		for (ImpuestoDto it : satCatalogs.getInvoiceTaxes()) {
			if (it.isPredeterminadoEnPartidas()) {
				impuestos.put(it.getNombreUnico());
			}
		}
		if (impuestos.length() > 0) {
			JSONObject obj = new JSONObject();
			obj.put("imps", impuestos);
			nuevo.setExtra(obj.toString());
		}
		// Category names go to both dialogs. Groups, suppliers and the product list are loaded
		// only in PDV mode, where ProductForm needs them.
		List categories = getCatalogoDao().listNombresCampos();
		if (getSessionContext().getConfig().isPdv()) {
			List groups = getCatalogoDao().listNombresCamposAlternos();
			List suppliers = getCatalogoDao().listNombresCamposExtra();
			// The list holds every product whose tipo is not Servicio, ordered by description,
			// with -1 passed for both page size and offset.
			List<ProductoDto> products = getCatalogoDao().findProductos(
					CollectionUtils.toList(FilterFactory.notEq("e.tipo", "Servicio")),
					CollectionUtils.toList(Order.asc("e.descripcion")), -1, -1);
			ProductForm dlg = new ProductForm(getWindow(), getAppContext(), getProductService(), satCatalogs,
					categories, groups, suppliers, products, nuevo);
			dlg.setFormTitle("Agregar Producto");
			// Only when loadProduct returns true is the DTO run through loadProductoTaxMaps again,
			// inserted in the model and the panel refreshed. A false result leaves the table
			// untouched.
			if (dlg.loadProduct()) {
				nuevo = CfdiReportUtils.loadProductoTaxMaps(CollectionUtils.toList(nuevo)).get(0);
				getTable().getPojoModel().insertPojo(nuevo);
				refresh();
			}
		}
		else {
			// Outside PDV mode, ProductEditDialog gets only the category names, with no groups,
			// suppliers or product list.
			ProductEditDialog dlg = new ProductEditDialog(getWindow(), getProductService(), satCatalogs, categories,
					nuevo);
			dlg.setFormTitle("Agregar Producto");
			if (dlg.loadProduct()) {
				nuevo = CfdiReportUtils.loadProductoTaxMaps(CollectionUtils.toList(nuevo)).get(0);
				getTable().getPojoModel().insertPojo(nuevo);
				refresh();
			}
		}
	}

	@Override
	protected void onDoubleClick() {
		preloadProductCatalogs();
		preloadCategoryCatalogs();
		// The dialog works on the result of DtoCopier.copyProducto, not on the selected row
		// object. The row is replaced through updatePojo only when loadProduct returns true, and
		// unlike onAdd no refresh follows.
		ProductoDto preview = DtoCopier.copyProducto(getSelectedDto());
		List categories = getCatalogoDao().listNombresCampos();
		if (getSessionContext().getConfig().isPdv()) {
			List groups = getCatalogoDao().listNombresCamposAlternos();
			List suppliers = getCatalogoDao().listNombresCamposExtra();
			List<ProductoDto> products = getCatalogoDao().findProductos(
					CollectionUtils.toList(FilterFactory.notEq("e.tipo", "Servicio")),
					CollectionUtils.toList(Order.asc("e.descripcion")), -1, -1);
			ProductForm dlg = new ProductForm(getWindow(), getAppContext(), getProductService(), satCatalogs,
					categories, groups, suppliers, products, preview);
			dlg.setFormTitle("Editar Producto");
			if (dlg.loadProduct()) {
				preview = CfdiReportUtils.loadProductoTaxMaps(CollectionUtils.toList(preview)).get(0);
				getTable().getPojoModel().updatePojo(preview);
			}
		}
		else {
			ProductEditDialog dlg = new ProductEditDialog(getWindow(), getProductService(), satCatalogs, categories,
					preview);
			dlg.setFormTitle("Editar Producto");
			if (dlg.loadProduct()) {
				preview = CfdiReportUtils.loadProductoTaxMaps(CollectionUtils.toList(preview)).get(0);
				getTable().getPojoModel().updatePojo(preview);
			}
		}
	}

	@Override
	protected void deleteSelected() {
		// With OK_CANCEL_OPTION the dialog returns OK_OPTION, which equals YES_OPTION in
		// JOptionPane, so the check below accepts OK. Cancel or closing the dialog returns early.
		int result = javax.swing.JOptionPane.showConfirmDialog(getWindow(),
				"¿Desea eliminar los productos seleccionados?", "Confirmación",
				javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE);
		if (result != javax.swing.JOptionPane.YES_OPTION) {
			return;
		}
		// Selected products are deactivated through the service, not deleted. Each one is also
		// removed from the table model, and refreshData runs once per product, so three selected
		// rows mean three service calls and three refreshes.
		for (ProductoDto p : getSelectedDtos()) {
			getProductService().deactivateProducto(p.getId());
			getTable().getPojoModel().deletePojo(p);
			refreshData();
		}
	}

	final void createImportTemplate() {
		// Index 0 exports all current products and index 1 exports three samples. Cancel (2) and
		// closing the dialog (CLOSED_OPTION, -1) both reach the else branch and return.
		String[] options = { "Con todos los productos actuales", "Con productos de ejemplo", "Cancelar" };
		int option = JOptionPane.showOptionDialog(getWindow(),
				"Indique si desea generar la plantilla con todos los productos actuales o con productos de ejemplo.",
				"Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
				options[0]);
		List<ProductoDto> products = null;
		if (option == 0) {
			// No filter list is passed; rows are sorted by supplier RFC, then by code.
			products = getCatalogoDao().findProductos(null,
					CollectionUtils.toList(Order.asc("prov.rfc"), Order.asc("e.codigo")), -1, -1);
		}
		else if (option == 1) {
			products = new ArrayList<>();
			products.add(createSampleProduct(1, "Paleta de sandía", 35));
			products.add(createSampleProduct(2, "Bombones", 20));
			products.add(createSampleProduct(3, "Caramelo con chocolate", 60));
		}
		else {
			return;
		}

		try {
			// The workbook goes to a temporary .xlsx file that the JVM deletes on exit, and it is
			// then opened for the user through GuiUtils.openFile.
			File tempFile = File.createTempFile("cofac", ".xlsx");
			tempFile.deleteOnExit();
			Workbook wb = ExcelHelper.createWorkbookForFile(tempFile);
			Sheet sh = ExcelHelper.createSheet(wb, "Hoja 1");
			Font font = ExcelHelper.createFont(wb, null, 10, true, false);
			CellStyle style = wb.createCellStyle();
			style.setFont(font);
			// Column layout: seven base columns, ten PDV-only columns, the price, the PDV
			// inventory method, disabled, taxes included, one "Causa <name>" column per invoice
			// tax, six dimension columns and six carta porte columns. Without PDV the first tax
			// column has index 10; with PDV it has index 21. importFromExcel hard-codes those two
			// starting points.
			boolean esPdv = getSessionContext().getConfig().isPdv();
			int rowIdx = 0;
			int colIdx = 0;
			Row row = ExcelHelper.getOrCreateRow(sh, rowIdx++);
			ExcelHelper.setCellString(row, colIdx++, "Clave Prod/Serv SAT").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Clave Unidad SAT").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Código").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Código Interno (opcional)").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Unidad").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Descripción").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Tipo").setCellStyle(style);
			if (esPdv)
				ExcelHelper.setCellString(row, colIdx++, "Categoria (Nombre)").setCellStyle(style);
			if (esPdv)
				ExcelHelper.setCellString(row, colIdx++, "Grupo de Atributos (Nombre)").setCellStyle(style);
			if (esPdv)
				ExcelHelper.setCellString(row, colIdx++, "Proveedor (RFC)").setCellStyle(style);
			if (esPdv)
				ExcelHelper.setCellString(row, colIdx++, "Sección").setCellStyle(style);
			if (esPdv)
				ExcelHelper.setCellString(row, colIdx++, "Familia").setCellStyle(style);
			if (esPdv)
				ExcelHelper.setCellString(row, colIdx++, "Mínimo").setCellStyle(style);
			if (esPdv)
				ExcelHelper.setCellString(row, colIdx++, "Máximo").setCellStyle(style);
			if (esPdv)
				ExcelHelper.setCellString(row, colIdx++, "No se Vende").setCellStyle(style);
			if (esPdv)
				ExcelHelper.setCellString(row, colIdx++, "Inventario").setCellStyle(style);
			if (esPdv)
				ExcelHelper.setCellString(row, colIdx++, "Perecedero").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Precio Venta").setCellStyle(style);
			if (esPdv)
				ExcelHelper.setCellString(row, colIdx++, "M. Inventario").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Deshabilitado").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Incluye Impuestos").setCellStyle(style);
			for (ImpuestoDto imp : satCatalogs.getInvoiceTaxes()) {
				// importFromExcel looks for the "Causa " prefix in any case and strips it with
				// substring(…, 6). A tax named X therefore gets the header "Causa X" and is read
				// back as X.
				ExcelHelper.setCellString(row, colIdx++, "Causa " + imp.getNombreUnico()).setCellStyle(style);
			}
			ExcelHelper.setCellString(row, colIdx++, "Ancho").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Alto").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Fondo").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Unidad Medida").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Peso").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Unidad Peso").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Incluir Carta Porte").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Clave Mat Peligroso").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Clave Embalaje").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Valor Predeterminado").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Moneda").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Clave Fracción Arancelaria").setCellStyle(style);
			// Each data row must fill the same positions as the header, so idx has to advance
			// exactly as colIdx did above, skipped cells included.
			for (ProductoDto it : products) {
				row = ExcelHelper.getOrCreateRow(sh, rowIdx++);
				int idx = 0;
				ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getCodigoSat()));
				ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getUnidadSat()));
				ExcelHelper.setCellString(row, idx++, it.getCodigo());
				ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getCodigoInterno()));
				ExcelHelper.setCellString(row, idx++, it.getUnidad());
				ExcelHelper.setCellString(row, idx++, it.getDescripcion());
				ExcelHelper.setCellString(row, idx++, it.getTipo());
				if (esPdv)
					ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getCategoriaNombre()));
				if (esPdv)
					ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getGrupoNombre()));
				if (esPdv)
					ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getProveedorRfc()));
				if (esPdv)
					ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getSeccion()));
				if (esPdv)
					ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getFamilia()));
				if (esPdv)
					ExcelHelper.setCellDecimal(row, idx++, it.getMinimo());
				if (esPdv)
					ExcelHelper.setCellDecimal(row, idx++, it.getMaximo());
				if (esPdv)
					ExcelHelper.setCellBoolean(row, idx++, it.isNoSeVende());
				if (esPdv)
					ExcelHelper.setCellBoolean(row, idx++, it.isInventario());
				if (esPdv)
					ExcelHelper.setCellBoolean(row, idx++, it.isPerecedero());
				ExcelHelper.setCellDecimal(row, idx++, it.getCostoVenta());
				if (esPdv)
					ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getMetodoInventario()));
				ExcelHelper.setCellBoolean(row, idx++, it.isDeshabilitado());
				ExcelHelper.setCellBoolean(row, idx++, it.isIncluyeImpuestos());
				// One boolean per invoice tax: it is true when the codes from
				// TaxUtils.getProductTaxCodes contain that tax's unique name.
				List<String> activas = TaxUtils.getProductTaxCodes(it);
				for (ImpuestoDto imp : satCatalogs.getInvoiceTaxes()) {
					if (activas.contains(imp.getNombreUnico())) {
						ExcelHelper.setCellBoolean(row, idx++, true);
					}
					else {
						ExcelHelper.setCellBoolean(row, idx++, false);
					}
				}
				// These extra keys are the ones importFromExcel writes: dimen with an, al, fo, um,
				// pe and up; cartaporte with matpel, emba, val and mon; and comext with fra_ara.
				JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(it.getExtra());
				if (extra.has("dimen")) {
					JSONObject dimen = extra.getJSONObject("dimen");
					ExcelHelper.setCellDecimal(row, idx++, dimen.optBigDecimal("an", ZERO));
					ExcelHelper.setCellDecimal(row, idx++, dimen.optBigDecimal("al", ZERO));
					ExcelHelper.setCellDecimal(row, idx++, dimen.optBigDecimal("fo", ZERO));
					ExcelHelper.setCellString(row, idx++, dimen.optString("um", ""));
					ExcelHelper.setCellDecimal(row, idx++, dimen.optBigDecimal("pe", ZERO));
					ExcelHelper.setCellString(row, idx++, dimen.optString("up", ""));
				}
				else {
					// When there are no dimensions, advancing idx by six leaves those cells blank
					// and keeps the carta porte cells under their headers.
					idx += 6;
				}
				if (extra.has("cartaporte")) {
					JSONObject carp = extra.getJSONObject("cartaporte");
					ExcelHelper.setCellBoolean(row, idx++, true);
					ExcelHelper.setCellString(row, idx++, carp.optString("matpel", ""));
					ExcelHelper.setCellString(row, idx++, carp.optString("emba", ""));
					ExcelHelper.setCellDecimal(row, idx++, carp.optBigDecimal("val", ZERO));
					ExcelHelper.setCellString(row, idx++, carp.optString("mon", ""));
					// The tariff fraction comes from comext when that key is present, and
					// otherwise from a fra_ara inside cartaporte. It is written only when
					// cartaporte exists.
					JSONObject comext = extra.optJSONObject("comext");
					ExcelHelper.setCellString(row, idx++,
							comext != null ? comext.optString("fra_ara", "") : carp.optString("fra_ara", ""));
				}
				else {
					// Without carta porte only the "Incluir Carta Porte" cell is written, as
					// false. The five cells after it stay blank, in line with importFromExcel's
					// rule that they be empty when carta porte is off.
					ExcelHelper.setCellBoolean(row, idx++, false);
				}
			}
			File file = ExcelHelper.writeWorkbookToFile(wb, tempFile);
			GuiUtils.openFile(file);
		}
		catch (Exception ex) {
			// Any failure, I/O included, is rethrown as an unchecked exception that wraps the
			// cause.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Builds one template sample. The index becomes the id and, left-padded to three digits, the
	 * code, so 1 gives "001", which meets the three-character minimum in importFromExcel. The
	 * amount becomes the sale price, for example 35 for the first sample, and default taxes go
	 * into extra the same way as in onAdd.
	 */
	private ProductoDto createSampleProduct(int index, String description, int amount) {
		ProductoDto nuevo = new ProductoDto();
		nuevo.setId(index);
		nuevo.setCodigoSat("01010101");
		nuevo.setUnidadSat("H87");
		nuevo.setCodigo(StringUtils.leftPad(Integer.toString(index), 3, '0'));
		nuevo.setCodigoInterno("");
		nuevo.setUnidad("KG");
		nuevo.setDescripcion(description);
		nuevo.setTipo("Producto");
		nuevo.setCategoriaNombre("Dulces");
		nuevo.setGrupoAtributos(null);
		nuevo.setProveedorRfc(null);
		nuevo.setSeccion("Dulcería");
		nuevo.setFamilia("Caramelos");
		nuevo.setMinimo(ZERO);
		nuevo.setMaximo(ZERO);
		nuevo.setNoSeVende(false);
		nuevo.setInventario(true);
		nuevo.setPerecedero(false);
		nuevo.setCostoCompra(ZERO);
		nuevo.setCostoVenta(NumericUtils.newBg(amount));
		nuevo.setDeshabilitado(false);
		nuevo.setIncluyeImpuestos(true);
		nuevo.setPareto(null);
		nuevo.setMetodoInventario("PEPS");
		JSONArray impuestos = new JSONArray();
		for (ImpuestoDto it : satCatalogs.getInvoiceTaxes()) {
			if (it.isPredeterminadoEnPartidas()) {
				impuestos.put(it.getNombreUnico());
			}
		}
		if (impuestos.length() > 0) {
			JSONObject obj = new JSONObject();
			obj.put("imps", impuestos);
			nuevo.setExtra(obj.toString());
		}
		return nuevo;
	}

	/**
	 * Reads the first sheet of the chosen workbook and builds one ProductoDto per row. The whole
	 * list goes to importProductoPrices only after every row has passed its checks, so any error
	 * ends the import with nothing sent. A cancelled file chooser returns with no effect.
	 */
	final void importFromExcel() {
		File file = FileChooserHelper.chooseExcel(getWindow());
		if (file == null) {
			return;
		}
		List<ImpuestoDto> impuestos = new ArrayList<>();
		// impMap turns the tax names found in the header back into the ImpuestoDto with that
		// unique name.
		Map<String, ImpuestoDto> impMap = new HashMap<>();
		for (ImpuestoDto imp : satCatalogs.getInvoiceTaxes()) {
			impuestos.add(imp);
			impMap.put(imp.getNombreUnico(), imp);
		}
		Workbook wb = ExcelHelper.openWorkbookFile(file);
		int rowIdx = 0;
		int colIdx = 0;
		List<ProductoDto> total = new ArrayList<>();
		// Cleared for each row; it holds the tipo-siglas keys of the taxes already switched on in
		// the current row.
		Set<String> activos = new HashSet<>();
		try {
			Sheet hoja = ExcelHelper.getSheetByIndex(wb, 0);
			boolean esPdv = getSessionContext().getConfig().isPdv();
			int lastRowNum = hoja.getLastRowNum();
			// getLastRowNum is zero-based, so a value below 1 means the sheet has no data row
			// after the header.
			if (lastRowNum < 1) {
				throw new RuntimeException("El archivo está vacío");
			}
			Row row = ExcelHelper.getOrCreateRow(hoja, 0);
			// the tax columns ("Causa ...") follow the fixed columns of the header
			colIdx = 10;
			// 10 and 21 are the numbers of fixed columns before the first tax column in the
			// non-PDV and PDV templates.
			if (esPdv) {
				colIdx = 21;
			}
			boolean seguir = true;
			List<String> clavesImpuestos = new ArrayList<>();
			// Scans header cells to the right as long as each starts with "causa" in any case;
			// substring(clave, 6) drops the six characters "Causa ". The first blank or other cell
			// ends the scan. The number of names found sets how many tax cells every row holds,
			// whatever the current tax catalog contains.
			while (seguir) {
				String clave = trimToNull(ExcelHelper.getCellText(row, colIdx++));
				if (clave != null && clave.toLowerCase().startsWith("causa")) {
					clavesImpuestos.add(substring(clave, 6));
				}
				else {
					seguir = false;
				}
			}
			// Catalog lookups are keyed by SAT clave. Collectors.toMap throws
			// IllegalStateException on a duplicate clave, and the generic catch below would report
			// it with a cell address.
			Map<String, ProductoServicioSatDto> mapParams = satCatalogs.getProductServicesByKey();
			Map<String, UnidadMedidaSatDto> unidadesMap = satCatalogs.getUnitMeasuresByKey();
			Map<String, ProductoServicioCartaPorteSatDto> prodCarPorteMap = satCatalogs.getCartaPorteProductServices()
					.stream().collect(Collectors.toMap(t -> t.getClave(), Function.identity()));
			Map<String, MaterialPeligrosoSatDto> matPeliMap = satCatalogs.getHazardousMaterials().stream()
					.collect(Collectors.toMap(t -> t.getClave(), Function.identity()));
			Map<String, FraccionArancelariaSatDto> fraccArancelariaMap = satCatalogs.getTariffFractions().stream()
					.collect(Collectors.toMap(t -> t.getClave(), Function.identity()));
			// Rows are read in the same column order the template writes them. Every colIdx++
			// below must stay in step with the header built in createImportTemplate.
			for (rowIdx = 1; rowIdx <= lastRowNum; rowIdx++) {
				row = ExcelHelper.getOrCreateRow(hoja, rowIdx);
				colIdx = 0;
				// The SAT key, the code and the internal code are read with getCellDisplayText;
				// the other text cells use getCellText.
				String cClaveSAT = trimToEmpty(ExcelHelper.getCellDisplayText(row, colIdx++));
				String cUnidadSAT = trimToEmpty(ExcelHelper.getCellText(row, colIdx++));
				String cCodigo = trimToEmpty(ExcelHelper.getCellDisplayText(row, colIdx++));
				// The first row with an empty code ends the loop, and any rows below it are
				// ignored even if they are filled.
				if (cCodigo.length() == 0) {
					break;
				}
				if (cCodigo.length() < 3) {
					// This is a plain RuntimeException, not a BelnovioRuntimeException, so the
					// second catch reports it with a cell address instead of the row message.
					throw new RuntimeException(String.format("El código '%s' es de menos de 3 digitos", cCodigo));
				}
				String cCodigoInterno = trimToEmpty(ExcelHelper.getCellDisplayText(row, colIdx++));
				String cUnidad = trimToEmpty(ExcelHelper.getCellText(row, colIdx++));
				String cDescripcion = trimToEmpty(ExcelHelper.getCellText(row, colIdx++));
				String cTipo = trimToEmpty(ExcelHelper.getCellText(row, colIdx++));
				// PDV-only cells are read only in PDV mode. Otherwise fixed defaults are used and
				// colIdx does not advance, which matches the narrower non-PDV template.
				String cCategoria = esPdv ? trimToEmpty(ExcelHelper.getCellText(row, colIdx++)) : null;
				String cGrupo = esPdv ? trimToEmpty(ExcelHelper.getCellText(row, colIdx++)) : null;
				String cRfcProve = esPdv ? trimToEmpty(ExcelHelper.getCellText(row, colIdx++)) : null;
				String cSeccion = esPdv ? trimToEmpty(ExcelHelper.getCellText(row, colIdx++)) : "";
				String cFamilia = esPdv ? trimToEmpty(ExcelHelper.getCellText(row, colIdx++)) : "";
				BigDecimal cMinimo = esPdv ? ExcelHelper.getCellDecimal(row, colIdx++) : ZERO;
				BigDecimal cMaximo = esPdv ? ExcelHelper.getCellDecimal(row, colIdx++) : ZERO;
				boolean cNoSeVende = esPdv ? ExcelHelper.getCellBoolean(row, colIdx++) : false;
				boolean cInventario = esPdv ? ExcelHelper.getCellBoolean(row, colIdx++) : false;
				boolean cPerecedero = esPdv ? ExcelHelper.getCellBoolean(row, colIdx++) : false;
				BigDecimal cPrecioVenta = ExcelHelper.getCellDecimal(row, colIdx++);
				String cMetodoInventario = esPdv ? trimToEmpty(ExcelHelper.getCellText(row, colIdx++)) : "";
				boolean cDeshabilitado = ExcelHelper.getCellBoolean(row, colIdx++);
				boolean cInclImpuestos = ExcelHelper.getCellBoolean(row, colIdx++);
				JSONArray cImpuestos = new JSONArray();
				// For each header tax whose cell is true, the tax's tipo and siglas form a key
				// such as T-S. A non-local tax whose key is already present in the same row
				// throws. Local taxes skip that check but are still recorded.
				activos.clear();
				for (String it : clavesImpuestos) {
					if (ExcelHelper.getCellBoolean(row, colIdx++)) {
						ImpuestoDto imp = impMap.get(it);
						String defSiglas = imp.getTipo() + "-" + imp.getSiglas();
						if (!imp.isLocal() && activos.contains(defSiglas)) {
							throw new RuntimeException(
									String.format("El producto %s/%s tiene activas dos tasas del mismo impuesto: %s/%s",
											cCodigo, cDescripcion, imp.getTipo(), imp.getSiglas()));
						}
						activos.add(defSiglas);
						cImpuestos.put(it);
					}
				}
				// A non-empty SAT product or unit key must exist in the cached catalog. An empty
				// key is allowed and leaves the lookup null.
				ProductoServicioSatDto cProdSAT = cClaveSAT.length() > 0 ? mapParams.get(cClaveSAT) : null;
				if (cClaveSAT.length() > 0 && cProdSAT == null) {
					throw new BelnovioRuntimeException("El código del producto/servicio del SAT no existe: " + cClaveSAT);
				}
				UnidadMedidaSatDto cUnidadSAT2 = cUnidadSAT.length() > 0 ? unidadesMap.get(cUnidadSAT) : null;
				if (cUnidadSAT.length() > 0 && cUnidadSAT2 == null) {
					throw new BelnovioRuntimeException("El código de la unidad SAT no existe: " + cUnidadSAT);
				}
				// The type must be exactly "Producto" or "Servicio", with matching case. In PDV
				// mode a Producto, but not a Servicio, also needs PEPS, UEPS or CPP as its
				// inventory method.
				if (!"Producto".equals(cTipo) && !"Servicio".equals(cTipo)) {
					throw new BelnovioRuntimeException("El tipo debe ser 'Producto' o 'Servicio'");
				}
				if (esPdv && "Producto".equals(cTipo)) {
					if (!"PEPS".equals(cMetodoInventario) && !"UEPS".equals(cMetodoInventario)
							&& !"CPP".equals(cMetodoInventario)) {
						throw new BelnovioRuntimeException("El método de inventario debe ser PEPS, UEPS o CPP");
					}
				}
				BigDecimal ancho = ExcelHelper.getCellDecimal(row, colIdx++);
				BigDecimal alto = ExcelHelper.getCellDecimal(row, colIdx++);
				BigDecimal fondo = ExcelHelper.getCellDecimal(row, colIdx++);
				String unidadMedida = trimToNull(ExcelHelper.getCellText(row, colIdx++));
				BigDecimal peso = ExcelHelper.getCellDecimal(row, colIdx++);
				String unidadPeso = trimToNull(ExcelHelper.getCellText(row, colIdx++));
				// Dimensions are all-or-nothing. Three positive values need one of the four length
				// units, three zeros forbid a unit, and any mix or negative value fails. For
				// example, 10, 5, 0 fails, while 10, 5, 2 with Pulgadas passes.
				if (gtZero(ancho) && gtZero(alto) && gtZero(fondo)) {
					if (!"Metros".equals(unidadMedida) && !"Centímetros".equals(unidadMedida)
							&& !"Pies".equals(unidadMedida) && !"Pulgadas".equals(unidadMedida)) {
						throw new BelnovioRuntimeException("Cuando se especifican las dimensiones se debe especificar una de "
								+ "las sig unidades de medida: Metros, Centímetros, Pies o Pulgadas");
					}
				}
				else if (eqZero(ancho) && eqZero(alto) && eqZero(fondo)) {
					if (unidadMedida != null) {
						throw new BelnovioRuntimeException(
								"Cuando no se especificas las dimensiones, no se debe proporcionar unidad de medida");
					}
				}
				else {
					throw new BelnovioRuntimeException(
							"Error en las dimensiones, todas deben tener valor o ninguna tenerlo o alguna es negativo");
				}
				// A positive weight needs one of the four weight units, a zero weight forbids a
				// unit, and a negative weight fails.
				if (gtZero(peso)) {
					if (!"Kilogramos".equals(unidadPeso) && !"Gramos".equals(unidadPeso) && !"Libras".equals(unidadPeso)
							&& !"Onzas".equals(unidadPeso)) {
						throw new BelnovioRuntimeException("Cuando se especifica el peso se debe especificar una de las sig "
								+ "unidades de peso: Kilogramos, Gramos, Libras u Onzas");
					}
				}
				else if (eqZero(peso)) {
					if (unidadPeso != null) {
						throw new BelnovioRuntimeException("Cuando no se especifica el peso, no se debe proporcionar unidad de "
								+ "peso");
					}
				}
				else {
					throw new BelnovioRuntimeException("Error en el peso, la cantidad ingresada es negativa");
				}
				boolean crtPorEnabled = ExcelHelper.getCellBoolean(row, colIdx++);
				String ccrPorMatPel = trimToNull(ExcelHelper.getCellText(row, colIdx++));
				String ccrPorEmba = trimToNull(ExcelHelper.getCellText(row, colIdx++));
				BigDecimal ccrPorVal = ExcelHelper.getCellDecimal(row, colIdx++);
				String ccrPorMon = trimToNull(ExcelHelper.getCellText(row, colIdx++));
				String cdamFraccAra = trimToNull(ExcelHelper.getCellText(row, colIdx++));
				// With carta porte on, the SAT product key must appear in the carta porte catalog
				// and a SAT unit is required. A peligroso flag of "0" forbids a hazardous material
				// code; "1" requires one that exists in the hazardous materials catalog.
				if (crtPorEnabled) {
					ProductoServicioCartaPorteSatDto crtProdSat = prodCarPorteMap.get(cProdSAT.getClave());
					if (crtProdSat == null) {
						throw new BelnovioRuntimeException("El producto del SAT '" + cProdSAT.getClave()
								+ "' seleccionado no coincide con el listado de productos para carta porte");
					}
					if (cUnidadSAT2 == null) {
						throw new BelnovioRuntimeException("El código de unidad de medida del SAT se debe especificar cuando se "
								+ "habilitar la carta porte");
					}
					if (crtProdSat.getPeligroso().equals("0") && ccrPorMatPel != null) {
						throw new RuntimeException("El material peligroso no debe existir ya que el código del producto carta "
								+ "porte no lo indica");
					}
					if (crtProdSat.getPeligroso().equals("1")) {
						if (ccrPorMatPel == null) {
							throw new BelnovioRuntimeException("El codigo de producto carta porte indica que es material peligroso "
									+ "pero éste no viene indicado");
						}
						if (!matPeliMap.containsKey(ccrPorMatPel)) {
							throw new BelnovioRuntimeException(
									"El código de material peligroso para carta porte no existe: " + ccrPorMatPel);
						}
					}
					// A given packaging code is looked up by name in
					// PackagingTypeCatalog.packagingCodesPrimary.
					if (ccrPorEmba != null && PackagingTypeCatalog.packagingCodesPrimary.findByName(ccrPorEmba) == null) {
						throw new BelnovioRuntimeException("El código de embalaje para carta porte no existe: " + ccrPorEmba);
					}
					// A currency is checked only when the estimated value is positive, and it must
					// then be MXN or USD.
					if (gtZero(ccrPorVal) && !"MXN".equals(ccrPorMon) && !"USD".equals(ccrPorMon)) {
						throw new BelnovioRuntimeException("La moneda del valor estimado debe ser MXN o USD");
					}
					if (cdamFraccAra != null && !fraccArancelariaMap.containsKey(cdamFraccAra)) {
						throw new BelnovioRuntimeException(
								"El código de fracción arancelaria para carta porte no existe: " + cdamFraccAra);
					}
				}
				else {
					// With carta porte off, the material, packaging, currency and tariff fraction
					// cells must all be empty, and the estimated value must not be positive.
					if (ccrPorMatPel != null) {
						throw new BelnovioRuntimeException(
								"El código de material peligroso para carta porte no se debe especificar");
					}
					if (ccrPorEmba != null) {
						throw new BelnovioRuntimeException("El código de embalaje para carta porte no se debe especificar");
					}
					if (gtZero(ccrPorVal)) {
						throw new BelnovioRuntimeException("El valor estimado para carta porte no se debe especificar");
					}
					if (ccrPorMon != null) {
						throw new BelnovioRuntimeException("La moneda para el valor estimado para carta porte no se debe "
								+ "especificar");
					}
					if (cdamFraccAra != null) {
						throw new BelnovioRuntimeException("La fracción arancelaria para carta porte no se debe especificar");
					}
				}
				// Only filled parts go into extra: "imps" when any tax is on, and "dimen" keys for
				// positive sizes and given units. For example, 10, 5 and 2 in Centímetros, with no
				// weight and no tax, give {"dimen":{"an":10,"al":5,"fo":2,"um":"Centímetros"}}.
				JSONObject extra = new JSONObject();
				if (cImpuestos.length() > 0) {
					extra.put("imps", cImpuestos);
				}
				JSONObject dimen = new JSONObject();
				if (gtZero(ancho)) {
					dimen.put("an", ancho);
				}
				if (gtZero(alto)) {
					dimen.put("al", alto);
				}
				if (gtZero(fondo)) {
					dimen.put("fo", fondo);
				}
				if (unidadMedida != null) {
					dimen.put("um", unidadMedida);
				}
				if (gtZero(peso)) {
					dimen.put("pe", peso);
				}
				if (unidadPeso != null) {
					dimen.put("up", unidadPeso);
				}
				if (dimen.length() > 0) {
					extra.put("dimen", dimen);
				}
				if (crtPorEnabled) {
					JSONObject carta = new JSONObject();
					// In org.json, put with a null value removes the key, so an empty material,
					// packaging or currency cell leaves that key out of cartaporte.
					carta.put("matpel", ccrPorMatPel);
					carta.put("emba", ccrPorEmba);
					carta.put("val", ccrPorVal);
					carta.put("mon", ccrPorMon);
					extra.put("cartaporte", carta);
					// The tariff fraction is stored under comext, which is where
					// createImportTemplate looks first when it exports.
					if (cdamFraccAra != null) {
						JSONObject comext = new JSONObject();
						comext.put("fra_ara", cdamFraccAra);
						extra.put("comext", comext);
					}
				}
				ProductoDto producto = new ProductoDto();
				producto.setCodigoSat(cClaveSAT);
				producto.setUnidadSat(cUnidadSAT);
				producto.setCodigo(cCodigo);
				producto.setCodigoInterno(cCodigoInterno);
				producto.setUnidad(cUnidad);
				producto.setDescripcion(cDescripcion);
				producto.setTipo(cTipo);
				producto.setCategoriaNombre(cCategoria);
				producto.setGrupoNombre(cGrupo);
				producto.setProveedorRfc(cRfcProve);
				producto.setSeccion(cSeccion);
				producto.setFamilia(cFamilia);
				producto.setMinimo(cMinimo);
				producto.setMaximo(cMaximo);
				producto.setNoSeVende(cNoSeVende);
				producto.setInventario(cInventario);
				producto.setPerecedero(cPerecedero);
				// Imported products start with a zero purchase cost and a null pareto; the sale
				// price goes through CfdiReportUtils.round2.
				producto.setCostoCompra(ZERO);
				producto.setCostoVenta(CfdiReportUtils.round2(cPrecioVenta));
				producto.setMetodoInventario(cMetodoInventario);
				producto.setPareto(null);
				// An empty extra object is stored as null rather than as "{}".
				producto.setExtra(extra.length() > 0 ? extra.toString() : null);
				producto.setDeshabilitado(cDeshabilitado);
				producto.setIncluyeImpuestos(cInclImpuestos);
				producto.setCongelaEntradas(false);
				producto.setCongelaSalidas(false);
				total.add(producto);
			}
		}
		catch (BelnovioRuntimeException ex) {
			ex.printStackTrace();
			throw new RuntimeException(String.format("Ocurrió un error en la fila %s: %s", (rowIdx + 1), ex.getMessage()));
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(
					String.format(
							"Ocurrió un error al leer la celda %s: %s", ExcelHelper.toCellAddress(rowIdx + 1, colIdx + 1),
							ex.getMessage()));
		}
		finally {
			// The workbook is closed on success and on every error path, before anything is saved.
			ExcelHelper.closeWorkbook(wb);
		}
		// Reached only when every row passed its checks. The list goes to the service in one call
		// with a null second argument, and reset() runs after it.
		getProductService().importProductoPrices(total, null);
		reset();
	}

	final void showDesign() {
		// The dialog gets every selected row, in the list the table returns.
		List<ProductoDto> list = getTable().getSelectedPojos();
		ProductDesignDialog dlg = new ProductDesignDialog(getWindow(), getAppContext(), getCatalogoDao(),
				getProductService(), list);
		dlg.showForm();
	}

	final void showSituations() {
		List<ProductoDto> list = getTable().getSelectedPojos();
		// Like showDesign, this works on all selected rows; loadSituation opens the dialog.
		SituationDialog dlg = new SituationDialog(getWindow(), getCatalogoDao(), getProductService(), list);
		dlg.loadSituation();
	}

	final void exportReview() {
		// OK counts as YES_OPTION here too, so Cancel or closing the dialog stops the export.
		int result = javax.swing.JOptionPane.showConfirmDialog(getWindow(),
				"¿Continuar con la exportación a excel de la revisión de todos los productos?", "Confirmación",
				javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE);
		if (result != javax.swing.JOptionPane.YES_OPTION) {
			return;
		}
		// Only products whose noSeVende is false, sorted by supplier RFC and then by code.
		List<ProductoDto> products = getCatalogoDao()
				.findProductos(FilterBuilders.eq("noSeVende", false),
						CollectionUtils.toList(Order.asc("prov.rfc"), Order.asc("e.codigo")), -1, -1);
		try {
			File tempFile = File.createTempFile("cofac", ".xlsx");
			tempFile.deleteOnExit();
			Workbook wb = ExcelHelper.createWorkbookForFile(tempFile);
			Sheet sh = ExcelHelper.createSheet(wb, "Hoja 1");
			Font font = ExcelHelper.createFont(wb, null, 10, true, false);
			CellStyle style = wb.createCellStyle();
			style.setFont(font);
			// Nine columns, the last two taken from the extra JSON. Diseño is true when extra has
			// a "dise" key, and Situación holds the "situ" string, left blank when that key is
			// missing.
			int rowIdx = 0;
			int colIdx = 0;
			Row row = ExcelHelper.getOrCreateRow(sh, rowIdx++);
			ExcelHelper.setCellString(row, colIdx++, "Código").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Código Interno (opcional)").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Descripción").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Tipo").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Categoria (Nombre)").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Sección").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Familia").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Diseño").setCellStyle(style);
			ExcelHelper.setCellString(row, colIdx++, "Situación").setCellStyle(style);
			for (ProductoDto it : products) {
				row = ExcelHelper.getOrCreateRow(sh, rowIdx++);
				int idx = 0;
				ExcelHelper.setCellString(row, idx++, it.getCodigo());
				ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getCodigoInterno()));
				ExcelHelper.setCellString(row, idx++, it.getDescripcion());
				ExcelHelper.setCellString(row, idx++, it.getTipo());
				ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getCategoriaNombre()));
				ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getSeccion()));
				ExcelHelper.setCellString(row, idx++, StringUtils.trimToEmpty(it.getFamilia()));
				JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(it.getExtra());
				ExcelHelper.setCellBoolean(row, idx++, extra.has("dise"));
				if (extra.has("situ")) {
					ExcelHelper.setCellString(row, idx++, extra.getString("situ"));
				}
			}
			File file = ExcelHelper.writeWorkbookToFile(wb, tempFile);
			GuiUtils.openFile(file);
		}
		catch (Exception ex) {
			// Any failure is rethrown as an unchecked exception that wraps the cause.
			throw new RuntimeException(ex);
		}
	}
}
