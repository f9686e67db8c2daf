/*
 * Shows the product and service catalog as a paged, filterable table and handles adding, editing
 * and deleting through form dialogs, plus export to and import from Excel. buildToolbar creates
 * the shared ProductoHelper, and every later step reads taxes and SAT catalogs from it, so it must
 * run before buildTable, agregar, editar or the Excel methods. Rows come from the product DAO
 * through countRows and fetchRows, and a change is pushed into the table model only after its
 * dialog reports success. descargarPlantilla writes the positional column layout that
 * importarExcel reads back, and both add the inventory columns on the same module flag.
 */
package com.belnovio.cofac.catalog.actions;

import com.belnovio.cofac.catalog.actions.ActualizarAction;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.catalog.actions.EditarAction;
import com.belnovio.cofac.catalog.actions.EliminarAction;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.catalog.actions.empresa.dialogs.ProductoBasicoDialog;
import com.belnovio.cofac.catalog.actions.empresa.dialogs.ProductoFormDialog;
import com.belnovio.cofac.catalog.actions.empresa.dialogs.ReporteProductosDialog;
import com.belnovio.cofac.dialogs.catalog.activacion.SituationsDialog;
import com.belnovio.cofac.catalog.actions.empresa.helpers.ProductoHelper;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.ui.filtros.FilterEntry;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.PaymentMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.sat.catalogos.cartaporte.enums.Embalaje;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A report panel typed to ProductoDto. The table, selection, split pane, window and DAO/service
 * getters it calls, such as getTabla, getProductoDao and getVentana, are not declared in this
 * class.
 */
public class ProductoCatalogo extends BaseReportPanel<ProductoDto> {

    /**
     * Source of the tax list and the SAT catalog data. It stays null until buildToolbar assigns
     * it, and onDispose releases it.
     */
    ProductoHelper productoHelper;

    public ProductoCatalogo() {
        // Both flags go straight to BaseReportPanel, which decides what they switch on.
        super(true, true);
    }

    @Override
    public String getTitulo() {
        return "Empresa » Catálogo de Productos y Servicios";
    }

    @Override
    public String getDescripcion() {
        return "Administra el listado de productos y servicios utilizados para las ventas";
    }

    @Override
    protected String getTextoAgregar() {
        return "Agregar un nuevo producto";
    }

    @Override
    protected String getTextoModificar() {
        return "Modificar información del producto seleccionado";
    }

    @Override
    protected String getTextoEliminar() {
        return "Eliminar el producto seleccionado";
    }

    @Override
    protected JPanel buildToolbar(JPanel header) {

        // This is the only place productoHelper is assigned. buildTable, onDispose, actualizar,
        // agregar, editar and the Excel methods all dereference it, so they depend on this having
        // run first.
        productoHelper = new ProductoHelper(getCatalogosService(), getProductoDao());

        // Zero insets keep the buttons flush with the header area the toolbar sits in.
        JPanel barra = new JPanel(new MigLayout("insets 0"));
        barra.add( GuiUtils.reporteForm( GuiUtils.createButton(new AgregarAction(this)) ));
        // The vertical separators split the toolbar into groups: add, then edit/delete/refresh,
        // then template and import. With growy each one stretches to the full toolbar height.
        barra.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        barra.add( GuiUtils.reporteForm( GuiUtils.createButton(new EditarAction(this)) ));
        barra.add( GuiUtils.reporteForm( GuiUtils.createButton(new EliminarAction(this)) ));
        barra.add( GuiUtils.reporteForm( GuiUtils.createButton(new ActualizarAction(this)) ));
        barra.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        barra.add( GuiUtils.reporteForm( GuiUtils.createButton(new DescargarPlantillaAction(this)) ));
        barra.add( GuiUtils.reporteForm( GuiUtils.createButton(new ImportarExcelAction(this)) ));

        // The revision export and the two inventory-only actions appear only when the inventory
        // module is active. The other buttons are added for every company.
        if (getContexto().getModulos().isInventarios()) {
            barra.add(new JSeparator(SwingConstants.VERTICAL), "growy");
            barra.add( GuiUtils.reporteForm( GuiUtils.createButton(new RemoveAccountAction(this)) ));
            barra.add( GuiUtils.reporteForm( GuiUtils.createButton(new GenerarReporteAction(this)) ));
            barra.add( GuiUtils.reporteForm( GuiUtils.createButton(new ExportarRevisionAction(this)) ));
        }

        // An empty label with width 100% takes up the spare space, which pushes the split-pane
        // toggle to the far right.
        barra.add( new JLabel(), "width 100%");
        // The toggle receives the split pane and both panels so it can show or hide the detail
        // side. The cast requires getSplitPane to return a JSplitPane; any other type throws
        // ClassCastException at build time.
        barra.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) getSplitPane(), getPanelTabla(), getPanelDetalle()))));

        return barra;
    }

    @Override
    protected PojoTable buildTable() {
        // The module flag is read once, and every agregarSi call below uses it to decide whether
        // that column goes into the list.
        var inventarios = getContexto().getModulos().isInventarios();
        final List<PojoColumn> columnas = new ArrayList<>();
        columnas.add(new DefaultPojoColumn("codigoSat", "C. SAT", "Clave del producto o servicio en el catálogo del SAT"));
        columnas.add(new DefaultPojoColumn("unidadSat", "U. SAT", "Clave de la unidad de medida en el catálogo del SAT"));
        columnas.add(new DefaultPojoColumn("codigo", "Código", "Código de identificación"));
        columnas.add(new DefaultPojoColumn("codigoInterno", "Interno", "Código interno de identificación"));
        columnas.add(new DefaultPojoColumn("unidad", "Unidad", "Unidad de Medida"));
        columnas.add(new DefaultPojoColumn("descripcion", "Descripción", "Descripción del producto o servicio"));
        columnas.add(new DefaultPojoColumn("tipo", "Tipo", "Indica si es producto o servicio"));

        // The category, group and provider columns use conCampo with the cat., gru. and prov.
        // aliases. buildFilters filters on the same fields.
        CurrencyUtils.agregarSi(columnas, inventarios, new KeyedPojoColumn("categoriaNombre", "Categoria", "Nombre de la categoría").conCampo("cat.nombre"));
        CurrencyUtils.agregarSi(columnas, inventarios, new KeyedPojoColumn("grupoNombre", "Grupo", "Nombre del grupo de atributos").conCampo("gru.nombre"));
        CurrencyUtils.agregarSi(columnas, inventarios, new KeyedPojoColumn("proveedorNombre", "Proveedor", "Nombre del proveedor").conCampo("prov.nombre"));
        CurrencyUtils.agregarSi(columnas, inventarios, new DefaultPojoColumn("seccion", "Sección", "Sección del producto o servicio"));
        CurrencyUtils.agregarSi(columnas, inventarios, new DefaultPojoColumn("familia", "Familia", "Familia del producto o servicio"));
        CurrencyUtils.agregarSi(columnas, inventarios, new DefaultPojoColumn("minimo", "Mínimo", "Cantidad mínima necesaria en inventario", FormatUtils.MillionFormatSixDigits));
        CurrencyUtils.agregarSi(columnas, inventarios, new DefaultPojoColumn("maximo", "Máximo", "Cantidad máxima permitida en inventario", FormatUtils.MillionFormatSixDigits));
        CurrencyUtils.agregarSi(columnas, inventarios, new DefaultPojoColumn("costoCompra", "C. Compra", "Último costo de compra del producto", FormatUtils.MillionFormatSixDigits));
        // Sale price is added unconditionally, so it appears with or without inventories. Purchase
        // cost, just above, depends on the flag.
        columnas.add(new DefaultPojoColumn("costoVenta", "P. Venta", "Precio de venta al menudeo", FormatUtils.MillionFormatSixDigits));
        CurrencyUtils.agregarSi(columnas, inventarios, new DefaultPojoColumn("noSeVende", "No Venta", "Indica que el producto no se vende al público por si solo, se utiliza para generar otros productos"));
        CurrencyUtils.agregarSi(columnas, inventarios, new DefaultPojoColumn("inventario", "Inv", "Indica que el producto debe tener existencia para venderse cuando sea kit/receta"));
        CurrencyUtils.agregarSi(columnas, inventarios, new DefaultPojoColumn("perecedero", "Perecedero", "Indica que el producto es perecedero"));
        CurrencyUtils.agregarSi(columnas, inventarios, new DefaultPojoColumn("metodoInventario", "Método", "Indica el método de inventario para valuación del producto"));
        // Disabled and tax-included are also added whatever the flag, which makes these two plus
        // price the only non-identity columns a basic company sees.
        columnas.add(new DefaultPojoColumn("deshabilitado", "Deshabilitado", "Deshabilitado"));
        columnas.add(new DefaultPojoColumn("incluyeImpuestos", "Incluye Impuestos", "Indica si el costo de venta ya incluye impuestos trasladados"));
        // When the configuration asks for it, one Boolean column is added per tax. Each reads
        // impuestosMap under the tax's nombreUnico, and the columns follow the order of
        // getImpuestos, so two taxes produce two trailing checkbox columns.
        if (getConfiguracion().isMostrarImpuestos()) {
            for (var impuesto : productoHelper.getImpuestos()) {
                columnas.add(new MapValueColumn("impuestosMap", Boolean.class, impuesto.getNombreUnico(), "El producto causa " + impuesto.getDescripcion(), impuesto.getNombreUnico()));
            }
        }

        // toArray with a zero-length array lets the list allocate a PojoColumn[] of the right
        // size. The table is built for ProductoDto with the two trailing flags passed as given.
        return new PojoTable(ProductoDto.class, columnas.toArray(new PojoColumn[0]), false, true);
    }

    @Override
    protected List<FilterEntry> buildFilters() {
        var inventarios = getContexto().getModulos().isInventarios();
        final List<FilterEntry> filtros = new ArrayList<>();
        // Filter fields use the e. alias for the product itself and cat., gru. and prov. for the
        // joined names, the same aliases the table columns bind to.
        filtros.add(new FilterEntry("Código", new TextFilterProperty("e.codigo", this)));
        filtros.add(new FilterEntry("Interno", new TextFilterProperty("e.codigointerno", this)));
        filtros.add(new FilterEntry("Unidad", new TextFilterProperty("e.unidad", this)));
        filtros.add(new FilterEntry("Descripción", new TextFilterProperty("e.descripcion", this)));
        filtros.add(new FilterEntry("Tipo", new TextFilterProperty("e.tipo", this)));
        CurrencyUtils.agregarSi(filtros, inventarios, new FilterEntry("Categoria", new TextFilterProperty("cat.nombre", this)));
        CurrencyUtils.agregarSi(filtros, inventarios, new FilterEntry("Grupo", new TextFilterProperty("gru.nombre", this)));
        CurrencyUtils.agregarSi(filtros, inventarios, new FilterEntry("Proveedor", new TextFilterProperty("prov.nombre", this)));
        CurrencyUtils.agregarSi(filtros, inventarios, new FilterEntry("Sección", new TextFilterProperty("e.seccion", this)));
        CurrencyUtils.agregarSi(filtros, inventarios, new FilterEntry("Familia", new TextFilterProperty("e.familia", this)));
        // Clasif. ABC filters on e.pareto, which has no matching visible column in buildTable.
        CurrencyUtils.agregarSi(filtros, inventarios, new FilterEntry("Clasif. ABC", new TextFilterProperty("e.pareto", this)));

        return filtros;
    }

    @Override
    protected void onDispose() {
        // The helper is released before the base class disposes itself. If buildToolbar never ran,
        // productoHelper is null here and this call throws.
        productoHelper.liberar();
        super.onDispose();
    }

    @Override
    public void actualizar() {
        // Refresh here only reloads the helper's data. It does not itself requery the table rows.
        productoHelper.recargar();
    }

    @Override
    protected int countRows(List<Filter> filtros) {
        // The total row count comes straight from the DAO with the same filters the page fetch
        // uses, so paging and count stay consistent.
        return getProductoDao().contar(filtros);
    }

    @Override
    protected List<ProductoDto> fetchRows(List<Filter> filtros, List<Order> orden, int primerRegistro, int ultimoRegistro) {
        var registros = getProductoDao().buscar(filtros, orden, ultimoRegistro, primerRegistro);
        // Fetched rows go through CurrencyUtils.prepararLista, the same step agregar and editar
        // apply to a single row, so rows inserted after a dialog have the same shape as loaded
        // ones.
        return CurrencyUtils.prepararLista(registros);
    }

    /**
     * Loads the SAT product and unit catalogs. The dialogs and importarExcel then read them
     * through the helper's map getters.
     */
    protected void prepararCatalogos() {
        productoHelper.cargarProductosSat();
        productoHelper.cargarUnidadesSat();
    }

    /**
     * Loads the carta porte products, hazardous materials and tariff fractions. importarExcel
     * turns each of these lists into a map keyed by clave.
     */
    protected void prepararMapas() {
        productoHelper.cargarProductosCartaPorte();
        productoHelper.cargarMaterialesPeligrosos();
        productoHelper.cargarFraccionesArancelarias();
    }

    @Override
    protected void agregar() {
        // Catalogs and maps are loaded before any dialog is built, because both dialogs receive
        // the helper and may read them.
        prepararCatalogos();
        prepararMapas();

        ProductoDto producto = new ProductoDto();
        // A new product starts with id 0, empty strings for text fields, zero amounts, all flags
        // false, Producto as type and PEPS as inventory method. The SAT keys, pareto and extra
        // start as null.
        producto.setId(0);
        producto.setCodigoSat(null);
        producto.setUnidadSat(null);
        producto.setCodigo("");
        producto.setCodigoInterno("");
        producto.setUnidad("");
        producto.setDescripcion("");
        producto.setTipo("Producto");
        producto.setSeccion("");
        producto.setFamilia("");
        producto.setMinimo(NumericUtils.ZERO);
        producto.setMaximo(NumericUtils.ZERO);
        producto.setNoSeVende(false);
        producto.setInventario(false);
        producto.setPerecedero(false);
        producto.setCostoCompra(NumericUtils.ZERO);
        producto.setCostoVenta(NumericUtils.ZERO);
        producto.setDeshabilitado(false);
        producto.setIncluyeImpuestos(false);
        producto.setMetodoInventario("PEPS");
        producto.setPareto(null);
        producto.setExtra(null);

        // Taxes marked as default for line items are pre-selected by writing their nombreUnico
        // values into extra as {"imps":[...]}. With no default tax, extra stays null.
        JSONArray predeterminados = new JSONArray();
        for (var imp : productoHelper.getImpuestos()) {
            if (imp.isPredeterminadoEnPartidas()) {
                predeterminados.put(imp.getNombreUnico());
            }
        }
        if (predeterminados.length() > 0) {
            JSONObject jpref = new JSONObject();
            jpref.put("imps", predeterminados);
            producto.setExtra(jpref.toString());
        }

        // Categories are fetched for both dialog variants. Groups, providers and the product list
        // are fetched only for the full inventory form.
        var categorias = getProductoDao().getCategorias();
        if (getContexto().getModulos().isInventarios()) {
            var grupos = getProductoDao().getGrupos();
            var proveedores = getProductoDao().getProveedores();
            // The full form also receives every product whose tipo is not Servicio, sorted by
            // description, with -1, -1 as the range arguments.
            var matpel = getProductoDao().buscar(Arrays.asList(FilterFactory.not_eq("e.tipo", "Servicio")), Order.toList(Order.asc("e.descripcion")), -1, -1);
            ProductoFormDialog formDialog = new ProductoFormDialog(getVentana(), getConfiguracion(), getProductoService(), productoHelper,
                    categorias, grupos, proveedores, matpel, producto);
            formDialog.setTitulo("Agregar Producto");
            if (formDialog.mostrar()) {
                // The object handed to the dialog is the one inserted, so whatever the dialog
                // wrote into it shows up in the table. Wrapping it in a one-element list reuses
                // prepararLista, and get(0) takes the single result back.
                ProductoDto prod = CurrencyUtils.prepararLista(Arrays.asList(producto)).get(0);
                getTabla().getPojoModel().insertPojo(prod);
                notificarAgregado();
            }
        } else {
            // Without inventories the basic dialog is used. It gets no configuration, groups,
            // providers or product list, only categories.
            ProductoBasicoDialog formDialog = new ProductoBasicoDialog(getVentana(), getProductoService(), productoHelper, categorias, producto);
            formDialog.setTitulo("Agregar Producto");
            if (formDialog.mostrar()) {
                ProductoDto prod = CurrencyUtils.prepararLista(Arrays.asList(producto)).get(0);
                getTabla().getPojoModel().insertPojo(prod);
                notificarAgregado();
            }
        }
    }

    @Override
    protected void editar() {
        prepararCatalogos();
        prepararMapas();
        // The dialog edits the object returned by PaymentMapper.copiar for the current selection.
        // The table row is replaced through updatePojo only when mostrar returns true, and unlike
        // agregar no notification is sent.
        ProductoDto producto = PaymentMapper.copiar(getSeleccionado());
        var categorias = getProductoDao().getCategorias();
        if (getContexto().getModulos().isInventarios()) {
            var grupos = getProductoDao().getGrupos();
            var proveedores = getProductoDao().getProveedores();
            var matpel = getProductoDao().buscar(Arrays.asList(FilterFactory.not_eq("e.tipo", "Servicio")), Order.toList(Order.asc("e.descripcion")), -1, -1);
            ProductoFormDialog formDialog = new ProductoFormDialog(getVentana(), getConfiguracion(), getProductoService(), productoHelper,
                    categorias, grupos, proveedores, matpel, producto);
            formDialog.setTitulo("Editar Producto");
            if (formDialog.mostrar()) {
                ProductoDto prod = CurrencyUtils.prepararLista(Arrays.asList(producto)).get(0);
                // updatePojo receives the prepared object, not the original selection, so the
                // model must locate the row by the product's identity.
                getTabla().getPojoModel().updatePojo(prod);
            }
        } else {
            ProductoBasicoDialog formDialog = new ProductoBasicoDialog(getVentana(), getProductoService(), productoHelper, categorias, producto);
            formDialog.setTitulo("Editar Producto");
            if (formDialog.mostrar()) {
                ProductoDto prod = CurrencyUtils.prepararLista(Arrays.asList(producto)).get(0);
                getTabla().getPojoModel().updatePojo(prod);
            }
        }
    }

    @Override
    protected void eliminar() {
        // With OK_CANCEL_OPTION the dialog returns OK_OPTION, which has the same value (0) as
        // YES_OPTION, so OK passes this check. Cancel or closing the window returns early and
        // deletes nothing.
        if (JOptionPane.showConfirmDialog(getVentana(),
                "¿Desea eliminar los productos seleccionados?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // Each selected product is deleted through the service, then removed from the model, then
        // notified, one at a time. If the service throws partway through, earlier products are
        // already gone and later ones remain.
        for (ProductoDto producto : getSeleccionados()) {
            getProductoService().eliminar(producto.getId());
            getTabla().getPojoModel().deletePojo(producto);
            notificarEliminado();
        }
    }

    final void descargarPlantilla() {
        // showOptionDialog returns the index of the chosen button (0, 1 or 2) or -1 if the window
        // is closed. Indexes 0 and 1 line up with YES_OPTION and NO_OPTION below.
        int opcion = JOptionPane.showOptionDialog(getVentana(),
                "Indique si desea generar la plantilla con todos los productos actuales o con productos de ejemplo.",
                "Confirmación",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new Object[]{"Con todos los productos actuales", "Con productos de ejemplo", "Cancelar"},
                "Con todos los productos actuales");

        List<ProductoDto> productos;
        if (opcion == JOptionPane.YES_OPTION) {
            // A null filter list asks for all products, ordered by provider RFC and then code, so
            // the template reproduces the current catalog.
            productos =  getProductoDao().buscar(null, Order.toList(Order.asc("prov.rfc"), Order.asc("e.codigo")), -1, -1);
        } else if (opcion == JOptionPane.NO_OPTION) {
            // The sample choice writes three fixed products instead, built by crearProductoEjemplo
            // with ids 1 to 3.
            productos = new ArrayList<>();
            productos.add(crearProductoEjemplo(1, "Paleta de sandía", 35));
            productos.add(crearProductoEjemplo(2, "Bombones", 20));
            productos.add(crearProductoEjemplo(3, "Caramelo con chocolate", 60));
        } else {
            // Cancel (index 2) and a closed window (-1) both land here, so no file is created.
            return;
        }

        try {
            // The workbook is written to a temporary .xlsx that the JVM removes when it exits, so
            // the opened file lasts only for the session.
            final File tmpFile = File.createTempFile("cofac", ".xlsx");
            tmpFile.deleteOnExit();
            final Workbook libro = ExcelUtils.crearLibro(tmpFile);
            final Sheet hoja = ExcelUtils.crearHoja(libro, "Hoja 1");

            // One bold header style is created per workbook and shared by every header cell,
            // instead of a new style per cell.
            var fuente = ExcelUtils.crearFuente(libro, null, 10, true, false);
            var estiloEncabezado = libro.createCellStyle();
            estiloEncabezado.setFont(fuente);
            var inventarios = getContexto().getModulos().isInventarios();

            // fil and col are post-incremented on every write, so each call fills the next cell
            // and the position is never set by hand until the next row.
            int fil = 0;
            int col = 0;
            Row encabezado = ExcelUtils.fila(hoja, fil++);

            // This header order is the contract importarExcel reads by position: seven base
            // columns first, then the optional inventory block.
            ExcelUtils.celda(encabezado, col++, "Clave Prod/Serv SAT").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Clave Unidad SAT").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Código").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Código Interno (opcional)").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Unidad").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Descripción").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Tipo").setCellStyle(estiloEncabezado);

            // With inventories, ten columns from Categoria to Perecedero come between Tipo and
            // Precio Venta. Without them Precio Venta follows Tipo directly.
            if (inventarios) ExcelUtils.celda(encabezado, col++, "Categoria (Nombre)").setCellStyle(estiloEncabezado);
            if (inventarios) ExcelUtils.celda(encabezado, col++, "Grupo de Atributos (Nombre)").setCellStyle(estiloEncabezado);
            if (inventarios) ExcelUtils.celda(encabezado, col++, "Proveedor (RFC)").setCellStyle(estiloEncabezado);
            if (inventarios) ExcelUtils.celda(encabezado, col++, "Sección").setCellStyle(estiloEncabezado);
            if (inventarios) ExcelUtils.celda(encabezado, col++, "Familia").setCellStyle(estiloEncabezado);
            if (inventarios) ExcelUtils.celda(encabezado, col++, "Mínimo").setCellStyle(estiloEncabezado);
            if (inventarios) ExcelUtils.celda(encabezado, col++, "Máximo").setCellStyle(estiloEncabezado);
            if (inventarios) ExcelUtils.celda(encabezado, col++, "No se Vende").setCellStyle(estiloEncabezado);
            if (inventarios) ExcelUtils.celda(encabezado, col++, "Inventario").setCellStyle(estiloEncabezado);
            if (inventarios) ExcelUtils.celda(encabezado, col++, "Perecedero").setCellStyle(estiloEncabezado);
            // Precio Venta is written for every company, followed by M. Inventario only with
            // inventories, then Deshabilitado and Incluye Impuestos. This is how the fixed block
            // ends at 10 or 21 columns.
            ExcelUtils.celda(encabezado, col++, "Precio Venta").setCellStyle(estiloEncabezado);
            if (inventarios) ExcelUtils.celda(encabezado, col++, "M. Inventario").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Deshabilitado").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Incluye Impuestos").setCellStyle(estiloEncabezado);

            // One header per tax reads "Causa " plus its nombreUnico. importarExcel recognizes
            // these by the prefix and strips its six characters to get the tax name back.
            for (var imp : productoHelper.getImpuestos()) {
                ExcelUtils.celda(encabezado, col++, "Causa " + imp.getNombreUnico()).setCellStyle(estiloEncabezado);
            }

            // Six dimension columns and six carta porte columns come after the tax columns, so
            // their position shifts with the number of taxes.
            ExcelUtils.celda(encabezado, col++, "Ancho").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Alto").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Fondo").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Unidad Medida").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Peso").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Unidad Peso").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Incluir Carta Porte").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Clave Mat Peligroso").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Clave Embalaje").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Valor Predeterminado").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Moneda").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Clave Fracción Arancelaria").setCellStyle(estiloEncabezado);

            // Each product gets a new row and col restarts at 0. The variable keeps its header
            // name but now holds the data row.
            for (var producto : productos) {
                encabezado = ExcelUtils.fila(hoja, fil++);
                col = 0;

                // trimToEmpty turns a null into an empty cell for optional text. Code, unit,
                // description and type are written as they are.
                ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getCodigoSat()));
                ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getUnidadSat()));
                ExcelUtils.celda(encabezado, col++, producto.getCodigo());
                ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getCodigoInterno()));
                ExcelUtils.celda(encabezado, col++, producto.getUnidad());
                ExcelUtils.celda(encabezado, col++, producto.getDescripcion());
                ExcelUtils.celda(encabezado, col++, producto.getTipo());

                if (inventarios) ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getCategoriaNombre()));
                if (inventarios) ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getGrupoNombre()));
                if (inventarios) ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getProveedorRfc()));
                if (inventarios) ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getSeccion()));
                if (inventarios) ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getFamilia()));
                if (inventarios) ExcelUtils.celda(encabezado, col++, producto.getMinimo());
                if (inventarios) ExcelUtils.celda(encabezado, col++, producto.getMaximo());
                if (inventarios) ExcelUtils.celda(encabezado, col++, producto.isNoSeVende());
                if (inventarios) ExcelUtils.celda(encabezado, col++, producto.isInventario());
                if (inventarios) ExcelUtils.celda(encabezado, col++, producto.isPerecedero());
                ExcelUtils.celda(encabezado, col++, producto.getCostoVenta());
                if (inventarios) ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getMetodoInventario()));
                ExcelUtils.celda(encabezado, col++, producto.isDeshabilitado());
                ExcelUtils.celda(encabezado, col++, producto.isIncluyeImpuestos());

                // For each tax, in the same order as the headers, the cell is true when the
                // product's tax keys contain its nombreUnico and false otherwise. That keeps the
                // checkboxes aligned with their Causa headers.
                List<String> causa = CfdiTaxUtils.getProductoImpuestosKeys(producto);
                for (var imp : productoHelper.getImpuestos()) {
                    if (causa.contains(imp.getNombreUnico())) {
                        ExcelUtils.celda(encabezado, col++, true);
                    } else {
                        ExcelUtils.celda(encabezado, col++, false);
                    }
                }

                // The extra JSON holds the optional dimension and carta porte blocks. Missing
                // numbers default to zero and missing texts to an empty string.
                JSONObject jextra = ExtraJsonParser.parse(producto.getExtra());
                if (jextra.has("dimen")) {
                    JSONObject jdimen = jextra.getJSONObject("dimen");
                    ExcelUtils.celda(encabezado, col++, jdimen.optBigDecimal("an", NumericUtils.ZERO));
                    ExcelUtils.celda(encabezado, col++, jdimen.optBigDecimal("al", NumericUtils.ZERO));
                    ExcelUtils.celda(encabezado, col++, jdimen.optBigDecimal("fo", NumericUtils.ZERO));
                    ExcelUtils.celda(encabezado, col++, jdimen.optString("um", ""));
                    ExcelUtils.celda(encabezado, col++, jdimen.optBigDecimal("pe", NumericUtils.ZERO));
                    ExcelUtils.celda(encabezado, col++, jdimen.optString("up", ""));
                } else {
                    // A product without dimensions skips the six dimension cells, so its carta
                    // porte flag still lands in the Incluir Carta Porte column.
                    col += 6;
                }
                if (jextra.has("cartaporte")) {
                    JSONObject jcp = jextra.getJSONObject("cartaporte");
                    // A carta porte product gets true followed by its five values. Otherwise only
                    // a false flag is written and the remaining five cells stay empty, which the
                    // importer accepts as absent.
                    ExcelUtils.celda(encabezado, col++, true);
                    ExcelUtils.celda(encabezado, col++, jcp.optString("matpel", ""));
                    ExcelUtils.celda(encabezado, col++, jcp.optString("emba", ""));
                    ExcelUtils.celda(encabezado, col++, jcp.optBigDecimal("val", NumericUtils.ZERO));
                    ExcelUtils.celda(encabezado, col++, jcp.optString("mon", ""));
                    ExcelUtils.celda(encabezado, col++, jcp.optString("fra_ara", ""));
                } else {
                    ExcelUtils.celda(encabezado, col++, false);
                }
            }

            // The workbook is saved to the temporary file and then opened with the system handler.
            GuiUtils.openFile((ExcelUtils.guardar(libro, tmpFile)));
        } catch (Exception ex) {
            // Any I/O or POI failure is rethrown unchecked with the original exception as its
            // cause.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds one sample product for the template with fixed SAT keys, unit, category, section and
     * family. Only the id, description and sale price vary between samples.
     */
    private ProductoDto crearProductoEjemplo(int id, String descripcion, int costoVenta) {
        ProductoDto dto = new ProductoDto();
        dto.setId(id);
        dto.setCodigoSat("01010101");
        dto.setUnidadSat("H87");
        // The code is the id left-padded with zeros to three digits, so id 1 becomes "001" and id
        // 12 becomes "012".
        dto.setCodigo(StringUtils.leftPad(Integer.toString(id), 3, '0'));
        dto.setCodigoInterno("");
        dto.setUnidad("KG");
        dto.setDescripcion(descripcion);
        dto.setTipo("Producto");
        dto.setCategoriaNombre("Dulces");
        dto.setGrupoAtributos(null);
        dto.setProveedorRfc(null);
        dto.setSeccion("Dulcería");
        dto.setFamilia("Caramelos");
        dto.setMinimo(NumericUtils.ZERO);
        dto.setMaximo(NumericUtils.ZERO);
        dto.setNoSeVende(false);
        dto.setInventario(true);
        dto.setPerecedero(false);
        dto.setCostoCompra(NumericUtils.ZERO);
        // The integer sale price becomes a BigDecimal, so 35 is written to the sheet as 35.
        dto.setCostoVenta(NumericUtils.newBg(costoVenta));
        dto.setDeshabilitado(false);
        dto.setIncluyeImpuestos(true);
        dto.setPareto(null);
        dto.setMetodoInventario("PEPS");

        // Default taxes are chosen with the same rule agregar uses, so the samples show the
        // checkboxes a new product would start with.
        JSONArray impuestos = new JSONArray();
        for (var imp : productoHelper.getImpuestos()) {
            if (imp.isPredeterminadoEnPartidas()) {
                impuestos.put(imp.getNombreUnico());
            }
        }
        if (impuestos.length() > 0) {
            JSONObject jextra = new JSONObject();
            jextra.put("imps", impuestos);
            dto.setExtra(jextra.toString());
        }
        return dto;
    }

    final void importarExcel() {
        // A null file means the user cancelled the chooser, and nothing is read or imported.
        var file = FileChooserUtils.seleccionarArchivo(getVentana());
        if (file == null) return;

        var impuestos = new ArrayList<ImpuestoDto>();
        for (var imp: productoHelper.getImpuestos()) impuestos.add(imp);

        // row and col live outside the try block so the catch can report where reading stopped.
        int row = 0;
        int col = 0;
        List<ProductoDto> productos = new ArrayList<>();
        Workbook book = ExcelUtils.abrirLibro(file);
        try {
            Sheet sheet = ExcelUtils.hoja(book, 0);
            var inventarios = getContexto().getModulos().isInventarios();
            int lastRow = sheet.getLastRowNum();
            // getLastRowNum is zero-based, so a value below 1 means the sheet has no data row
            // after the header.
            if (lastRow < 1) {
                throw new RuntimeException("El archivo está vacío");
            }

            Row titulos = ExcelUtils.fila(sheet, 0);
            // las columnas "Causa <impuesto>" siguen a las columnas fijas
            col = 10;
            // Without inventories the fixed block is the 7 base columns plus Precio Venta,
            // Deshabilitado and Incluye Impuestos, which is 10. With inventories it adds 10 more
            // plus M. Inventario, giving 21.
            if (inventarios) col = 21;
            boolean valido = true;
            List<String> causa = new ArrayList<>();
            // Headers are scanned from that column until the first blank cell or the first header
            // that does not start with "causa" in any case. Headers "Causa A", "Causa B", "Ancho"
            // yield the tax names A and B.
            while (valido) {
                String scausa = StringUtils.trimToNull(ExcelUtils.leerTexto(titulos, col++));
                if (scausa == null) {
                    valido = false;
                } else if (scausa.toLowerCase().startsWith("causa")) {
                    // Dropping the first six characters removes "Causa " and its space, so "Causa
                    // A" becomes "A".
                    scausa = StringUtils.substring(scausa, 6);
                    causa.add(scausa);
                }else {
                    valido = false;
                }
            }

            // Catalogs are loaded only after the header scan, so a sheet with no data rows fails
            // before any loading.
            prepararCatalogos();
            prepararMapas();
            Map<String, ProductoServicioSatDto> productoSat = productoHelper.getProductosSatMap();
            Map<String, UnidadMedidaSatDto> unidadSat = productoHelper.getUnidadesSatMap();
            // Collectors.toMap throws IllegalStateException if two entries share a clave. Such a
            // failure is reported through the catch below like any cell error.
            Map<String, ProductoServicioCartaPorteSatDto> productoCartaPorte = productoHelper.getProductosCartaPorte().stream().collect(Collectors.toMap(x -> x.getClave(), Function.identity()));
            Map<String, MaterialPeligrosoSatDto> materialPeligroso = productoHelper.getMaterialesPeligrosos().stream().collect(Collectors.toMap(x -> x.getClave(), Function.identity()));
            Map<String, FraccionArancelariaSatDto> fraccionArancelaria = productoHelper.getFraccionesArancelarias().stream().collect(Collectors.toMap(x -> x.getClave(), Function.identity()));

            // Data rows run from index 1 up to and including lastRow, skipping the header at index
            // 0.
            for (row = 1; row <= lastRow; row++) {
                Row entrada = ExcelUtils.fila(sheet, row);
                col = 0;

                // Each read advances col, so this order must mirror the template's column order
                // exactly. Reordering a line here shifts every later field.
                String codigoSat = StringUtils.trimToEmpty(ExcelUtils.leerClave(entrada, col++));
                String codigoUnidadSat = StringUtils.trimToEmpty(ExcelUtils.leerTexto(entrada, col++));
                String codigo = StringUtils.trimToEmpty(ExcelUtils.leerClave(entrada, col++));
                String codigoInterno = StringUtils.trimToEmpty(ExcelUtils.leerClave(entrada, col++));
                String unidad = StringUtils.trimToEmpty(ExcelUtils.leerTexto(entrada, col++));
                String descripcion = StringUtils.trimToEmpty(ExcelUtils.leerTexto(entrada, col++));
                String tipo = StringUtils.trimToEmpty(ExcelUtils.leerTexto(entrada, col++));

                // Without inventories the inventory fields are not read. Category, group and
                // provider become null, section and family empty strings, limits zero and flags
                // false.
                String categoria = inventarios ? StringUtils.trimToEmpty(ExcelUtils.leerTexto(entrada, col++)) : null;
                String grupo = inventarios ? StringUtils.trimToEmpty(ExcelUtils.leerTexto(entrada, col++)) : null;
                String proveedorRfc = inventarios ? StringUtils.trimToEmpty(ExcelUtils.leerTexto(entrada, col++)) : null;
                String seccion = inventarios ? StringUtils.trimToEmpty(ExcelUtils.leerTexto(entrada, col++)) : "";
                String familia = inventarios ? StringUtils.trimToEmpty(ExcelUtils.leerTexto(entrada, col++)) : "";
                BigDecimal minimo = inventarios ? ExcelUtils.leerDecimal(entrada, col++) : NumericUtils.ZERO;
                BigDecimal maximo = inventarios ? ExcelUtils.leerDecimal(entrada, col++) : NumericUtils.ZERO;
                boolean noVende = inventarios ? ExcelUtils.leerBooleano(entrada, col++) : false;
                boolean inventario = inventarios ? ExcelUtils.leerBooleano(entrada, col++) : false;
                boolean perecedero = inventarios ? ExcelUtils.leerBooleano(entrada, col++) : false;

                BigDecimal costoVenta = ExcelUtils.leerDecimal(entrada, col++);
                String invMetodo = inventarios ? StringUtils.trimToEmpty(ExcelUtils.leerTexto(entrada, col++)) : "";
                boolean deshabilitado = ExcelUtils.leerBooleano(entrada, col++);
                boolean incluyeImp = ExcelUtils.leerBooleano(entrada, col++);

                // One checkbox is read per tax name found in the header scan, in the same order.
                // Only checked taxes go into the imps array.
                JSONArray jsonImpuestos = new JSONArray();
                for (String imp: causa) {
                    boolean marcado = ExcelUtils.leerBooleano(entrada, col++);
                    if (marcado) {
                        jsonImpuestos.put(imp);
                    }
                }

                // An empty SAT product code is allowed and leaves satProducto null. A non-empty
                // code must exist in the loaded catalog, or the row fails.
                ProductoServicioSatDto satProducto = codigoSat.length() > 0 ? productoSat.get(codigoSat) : null;
                if (codigoSat.length() > 0 && satProducto == null) {
                    throw new RuntimeException("El código del producto/servicio del SAT no existe: " + codigoSat);
                }
                // The SAT unit follows the same rule: an empty code is allowed, and an unknown
                // non-empty code stops the import.
                UnidadMedidaSatDto satUnidad = codigoUnidadSat.length() > 0 ? unidadSat.get(codigoUnidadSat) : null;
                if (codigoUnidadSat.length() > 0 && satUnidad == null) {
                    throw new RuntimeException("El código de la unidad SAT no existe: " + codigoUnidadSat);
                }
                // Type must be exactly Producto or Servicio, case-sensitive, so "producto" is
                // rejected.
                if ("Producto".equals(tipo) == false && "Servicio".equals(tipo) == false) {
                    throw new RuntimeException("El tipo debe ser 'Producto' o 'Servicio'");
                }
                // An inventory method from PEPS, UEPS or CPP is required only for products when
                // inventories are on. Services and basic companies may leave it blank.
                if (inventarios && ("Producto".equals(tipo)) && "PEPS".equals(invMetodo) == false && "UEPS".equals(invMetodo) == false && "CPP".equals(invMetodo) == false) {
                    throw new RuntimeException("El método de inventario debe ser PEPS, UEPS o CPP");
                }

                // The six dimension cells come right after the tax checkboxes, at the position the
                // template writes them.
                BigDecimal ancho = ExcelUtils.leerDecimal(entrada, col++);
                BigDecimal alto = ExcelUtils.leerDecimal(entrada, col++);
                BigDecimal fondo = ExcelUtils.leerDecimal(entrada, col++);
                String dimen = StringUtils.trimToNull(ExcelUtils.leerTexto(entrada, col++));
                BigDecimal peso = ExcelUtils.leerDecimal(entrada, col++);
                String upeso = StringUtils.trimToNull(ExcelUtils.leerTexto(entrada, col++));

                // All three dimensions above zero requires one of the four length units, all three
                // zero forbids a unit, and any other mix is rejected. For example 10, 0, 5 fails,
                // and so does any negative value.
                if (NumericUtils.gtZero(ancho) && NumericUtils.gtZero(alto) && NumericUtils.gtZero(fondo)) {
                    if ("Metros".equals(dimen) || "Centímetros".equals(dimen) || "Pies".equals(dimen) || "Pulgadas".equals(dimen)) {
                        // ok
                    } else {
                        throw new RuntimeException("Cuando se especifican las dimensiones se debe especificar una de las sig unidades de medida: Metros, Centímetros, Pies o Pulgadas");
                    }

                } else if (NumericUtils.eqZero(ancho) && NumericUtils. eqZero(alto) && NumericUtils. eqZero(fondo)) {
                    if (dimen != null) {
                        throw new RuntimeException("Cuando no se especificas las dimensiones, no se debe proporcionar unidad de medida");
                    }
                } else {
                    throw new RuntimeException("Error en las dimensiones, todas deben tener valor o ninguna tenerlo o alguna es negativo");
                }

                // Weight follows the same pattern: above zero requires one of the four weight
                // units, zero forbids a unit, and a negative value is rejected.
                if (NumericUtils.gtZero(peso)) {
                    if ("Kilogramos".equals(upeso) || "Gramos".equals(upeso) || "Libras".equals(upeso) || "Onzas".equals(upeso)) {
                        // ok
                    } else {
                        throw new RuntimeException("Cuando se especifica el peso se debe especificar una de las sig unidades de peso: Kilogramos, Gramos, Libras u Onzas");
                    }

                } else if (NumericUtils. eqZero(peso)) {
                    if (upeso != null) {
                        throw new RuntimeException("Cuando no se especifica el peso, no se debe proporcionar unidad de peso");
                    }
                } else {
                    throw new RuntimeException("Error en el peso, la cantidad ingresada es negativa");
                }

                // The carta porte flag and its five values are always read, so blank cells come
                // back as null text or an unset amount.
                boolean cartaPorte = ExcelUtils.leerBooleano(entrada, col++);
                String codigoMat = StringUtils.trimToNull(ExcelUtils.leerTexto(entrada, col++));
                String codigoEmb = StringUtils.trimToNull(ExcelUtils.leerTexto(entrada, col++));
                BigDecimal valor = ExcelUtils.leerDecimal(entrada, col++);
                String moneda = StringUtils.trimToNull(ExcelUtils.leerTexto(entrada, col++));
                String ffa = StringUtils.trimToNull(ExcelUtils.leerTexto(entrada, col++));
                if (cartaPorte) {
                    // With carta porte on, the SAT product key must also appear in the carta porte
                    // product catalog, and a SAT unit must be present.
                    var satCp = productoCartaPorte.get(satProducto.getClave());
                    if (satCp == null) {
                        throw new RuntimeException("El producto del SAT '" + satProducto.getClave() + "' seleccionado no coincide con el listado de productos para carta porte");
                    }
                    if (satUnidad == null) {
                        throw new RuntimeException("El código de unidad de medida del SAT se debe especificar cuando se habilitar la carta porte");
                    }
                    // A peligroso value of "0" forbids a hazardous material code, and "1" requires
                    // one that exists in the materials map. Any other value skips both checks.
                    if (satCp.getPeligroso().equals("0") && codigoMat != null) {
                        throw new RuntimeException("El material peligroso no debe existir ya que el código del producto carta porte no lo indica");
                    }
                    if (satCp.getPeligroso().equals("1")) {
                        if (codigoMat == null) {
                            throw new RuntimeException("El codigo de producto carta porte indica que es material peligroso pero éste no viene indicado");
                        }
                        if (materialPeligroso.containsKey(codigoMat) == false) {
                            throw new RuntimeException("El código de material peligroso para carta porte no existe: " + codigoMat);
                        }
                    }
                    // A packaging code is optional, but if given it must be one that
                    // Embalaje.buscar resolves.
                    if (codigoEmb != null && Embalaje.buscar(codigoEmb) == null) {
                        throw new RuntimeException("El código de embalaje para carta porte no existe: " + codigoEmb);
                    }
                    // A currency is required only when the estimated value is above zero, and then
                    // it must be MXN or USD. A zero value accepts any currency text.
                    if (NumericUtils.gtZero(valor) && ("MXN".equals(moneda) == false) && ("USD".equals(moneda) == false)) {
                        throw new RuntimeException("La moneda del valor estimado debe ser MXN o USD");
                    }
                    if (ffa != null && fraccionArancelaria.containsKey(ffa) == false) {
                        throw new RuntimeException("El código de fracción arancelaria para carta porte no existe: " + ffa);
                    }
                } else {
                    // With carta porte off, every carta porte field must be blank and the value
                    // must not be above zero, so stray data cannot slip into a product that does
                    // not use it.
                    if (codigoMat != null) {
                        throw new RuntimeException("El código de material peligroso para carta porte no se debe especificar");
                    }
                    if (codigoEmb != null) {
                        throw new RuntimeException("El código de embalaje para carta porte no se debe especificar");
                    }
                    if (NumericUtils.gtZero(valor)) {
                        throw new RuntimeException("El valor estimado para carta porte no se debe especificar");
                    }
                    if (moneda != null) {
                        throw new RuntimeException("La moneda para el valor estimado para carta porte no se debe especificar");
                    }
                    if (ffa != null) {
                        throw new RuntimeException("La fracción arancelaria para carta porte no se debe especificar");
                    }
                }

                // extra gets an imps key only when at least one tax was checked.
                JSONObject jextra = new JSONObject();
                if (jsonImpuestos.length() > 0) {
                    jextra.put("imps", jsonImpuestos);
                }

                // Only positive measures and non-null units are stored under dimen, and the dimen
                // block is added only if something went into it. A row with no dimensions and no
                // weight stores no dimen key.
                JSONObject jd = new JSONObject();
                if (NumericUtils.gtZero(ancho)) jd.put("an", ancho);
                if (NumericUtils.gtZero(alto)) jd.put("al", alto);
                if (NumericUtils.gtZero(fondo)) jd.put("fo", fondo);
                if (dimen != null) jd.put("um", dimen);
                if (NumericUtils.gtZero(peso)) jd.put("pe", peso);
                if (upeso != null) jd.put("up", upeso);
                if (jd.length() > 0) {
                    jextra.put("dimen", jd);
                }

                // The four carta porte values go under cartaporte. org.json's put with a null
                // value removes the key instead of storing it, so absent codes are simply left
                // out.
                if (cartaPorte) {
                    jd = new JSONObject();
                    jd.put("matpel", codigoMat);
                    jd.put("emba", codigoEmb);
                    jd.put("val", valor);
                    jd.put("mon", moneda);

                    jextra.put("cartaporte", jd);

                    // A tariff fraction is stored under its own comext object rather than inside
                    // cartaporte, and only when carta porte is on and a code was given.
                    if (ffa != null) {
                        jd = new JSONObject();
                        jd.put("fra_ara", ffa);
                        jextra.put("comext", jd);
                    }
                }

                // No id is set on imported products. Purchase cost starts at zero, pareto is null,
                // and both freeze flags are false.
                ProductoDto producto = new ProductoDto();
                producto.setCodigoSat(codigoSat);
                producto.setUnidadSat(codigoUnidadSat);
                producto.setCodigo(codigo);
                producto.setCodigoInterno(codigoInterno);
                producto.setUnidad(unidad);
                producto.setDescripcion(descripcion);
                producto.setTipo(tipo);
                producto.setCategoriaNombre(categoria);
                producto.setGrupoNombre(grupo);
                producto.setProveedorRfc(proveedorRfc);
                producto.setSeccion(seccion);
                producto.setFamilia(familia);
                producto.setMinimo(minimo);
                producto.setMaximo(maximo);
                producto.setNoSeVende(noVende);
                producto.setInventario(inventario);
                producto.setPerecedero(perecedero);
                producto.setCostoCompra(NumericUtils.ZERO);
                // The sale price from the sheet goes through CurrencyUtils.ajustar before it is
                // stored.
                producto.setCostoVenta(CurrencyUtils.ajustar(costoVenta));
                producto.setMetodoInventario(invMetodo);
                producto.setPareto(null);
                // extra stays null when no tax, dimension or carta porte data was collected,
                // matching products created without any of them.
                producto.setExtra(jextra.length() > 0 ? jextra.toString() : null);
                producto.setDeshabilitado(deshabilitado);
                producto.setIncluyeImpuestos(incluyeImp);
                producto.setCongelaEntradas(false);
                producto.setCongelaSalidas(false);

                productos.add(producto);
            }

        } catch (Exception ex) {
            ex.printStackTrace();;
            // Any failure, including the validation messages above, is rethrown with its message
            // and a 1-based position. Row index 1, the first data row, is reported as fila 2,
            // which matches the row number shown in Excel.
            throw new RuntimeException("Ocurrión un error al leer una celda, en la fila " + (row+1) + " y columna " + (col+1) + ": " + ex.getMessage());

        } finally {
            // The workbook is closed on success and on failure alike.
            ExcelUtils.cerrar(book);
        }

        // This is reached only if every row parsed and validated, so one bad row means no product
        // is imported. reset then reloads the panel.
        getProductoService().importar(productos, (Map) null);
        reset();
    }

    final void generarReporteSeleccionados() {
        // The report covers whatever rows are selected in the table at the moment of the call.
        List<ProductoDto> productos =  getTabla().getSelectedPojos();
        ReporteProductosDialog dialog = new ReporteProductosDialog(getVentana(), getConfiguracion(), getProductoDao(), getProductoService(), productos);
        dialog.mostrar();
    }

    final void generarFichasSeleccionadas() {
        List<ProductoDto> productos =  getTabla().getSelectedPojos();
        // Same pattern as generarReporteSeleccionados, but the selection is passed to
        // SituationsDialog.
        SituationsDialog dialog = new SituationsDialog(getVentana(), getProductoDao(), getProductoService(), productos);
        dialog.mostrar();
    }

    final void exportarRevision() {
        // Confirmation follows eliminar's pattern, where OK equals YES_OPTION and anything else
        // cancels the export.
        if (JOptionPane.showConfirmDialog(getVentana(),
                "¿Continuar con la exportación a excel de la revisión de todos los productos?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // Only products marked as sold to the public (noSeVende false) are exported, ordered by
        // provider RFC and then code.
        List<ProductoDto> productos = getProductoDao().buscar(FilterBuilder.filterEq("noSeVende", Boolean.FALSE), Order.toList(Order.asc("prov.rfc"), Order.asc("e.codigo")), -1, -1);

        try {
            // As in the template, the file is a temporary workbook deleted when the JVM exits.
            final File tmpFile = File.createTempFile("cofac", ".xlsx");
            tmpFile.deleteOnExit();
            final Workbook libro = ExcelUtils.crearLibro(tmpFile);
            final Sheet hoja = ExcelUtils.crearHoja(libro, "Hoja 1");

            var fuente = ExcelUtils.crearFuente(libro, null, 10, true, false);
            var estiloEncabezado = libro.createCellStyle();
            estiloEncabezado.setFont(fuente);

            int fil = 0;
            int col = 0;
            Row encabezado = ExcelUtils.fila(hoja, fil++);

            // The revision sheet has nine fixed columns, with no inventory or tax branching,
            // unlike the template.
            ExcelUtils.celda(encabezado, col++, "Código").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Código Interno (opcional)").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Descripción").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Tipo").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Categoria (Nombre)").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Sección").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Familia").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Diseño").setCellStyle(estiloEncabezado);
            ExcelUtils.celda(encabezado, col++, "Situación").setCellStyle(estiloEncabezado);

            for (var producto : productos) {
                encabezado = ExcelUtils.fila(hoja, fil++);
                col = 0;

                ExcelUtils.celda(encabezado, col++, producto.getCodigo());
                ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getCodigoInterno()));
                ExcelUtils.celda(encabezado, col++, producto.getDescripcion());
                ExcelUtils.celda(encabezado, col++, producto.getTipo());
                ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getCategoriaNombre()));
                ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getSeccion()));
                ExcelUtils.celda(encabezado, col++, StringUtils.trimToEmpty(producto.getFamilia()));

                JSONObject jextra = ExtraJsonParser.parse(producto.getExtra());
                // Diseño is true when extra has a dise key, whatever that key holds.
                ExcelUtils.celda(encabezado, col++, jextra.has("dise"));
                // Situación is written only when extra has situ, so the cell stays empty for
                // products without it.
                if (jextra.has("situ")) {
                    ExcelUtils.celda(encabezado, col++, jextra.getString("situ"));
                }
            }



            // The saved workbook is opened for review. Failures are rethrown unchecked, as in
            // descargarPlantilla.
            GuiUtils.openFile((ExcelUtils.guardar(libro, tmpFile)));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


}
