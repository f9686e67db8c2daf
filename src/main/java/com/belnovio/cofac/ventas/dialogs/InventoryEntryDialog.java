/*
 * Builds a dialog that turns each line item of a received expense into a pending inventory entry,
 * lets the user map each item to a company product and warehouse, and on confirm hands the
 * finished movements to the record store. Product mappings are remembered per supplier RFC inside
 * a configuration JSON object, keyed by the supplier's code or description, with a product id and
 * per-unit conversion factors. createContent fills config, productMap and table, so it must run
 * before applySelection or onConfirm. applySelection edits rows and updates productMap, and
 * onConfirm validates every row, saves productMap only if it changed, then writes the movements.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.support.ProductoMovimientoPartidaEgresoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;

import java.awt.Color;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class InventoryEntryDialog extends FormDialog {

    /**
     * Keys inside each item's mapping object: product id, legacy product code, and the factor used
     * when the supplier gave no unit.
     */
    final static String ID_KEY = "_id_";
    final static String CODE_KEY = "_co_";
    final static String FACTOR_KEY = "_fa_";

    CatalogoDao service;
    RecordService store;
    EgresoDto expense;
    List<AlmacenProductoDto> warehouseProducts;
    /**
     * Passed through to the edit dialog only.
     */
    boolean autoWarehouse;
    /**
     * Default warehouse for new rows; replaced when the user picks one for several rows, and
     * returned by getWarehouse.
     */
    AlmacenProductoDto warehouse;

    JFormattedTextField dateField;
    PojoTable table;
    JSONObject config;
    /**
     * Working copy of this supplier's mappings; null until one exists or the user makes a
     * selection.
     */
    JSONObject productMap;
    EditarMovimientoDialog editDialog;
    WarehouseSelectorDialog warehouseDialog;

    public InventoryEntryDialog(Window parent, CatalogoDao service, RecordService store, EgresoDto expense,
            List<AlmacenProductoDto> warehouseProducts, AlmacenProductoDto warehouse, boolean autoWarehouse) {
        super(parent);
        this.service = service;
        this.store = store;
        this.expense = expense;
        this.warehouseProducts = warehouseProducts;
        this.autoWarehouse = autoWarehouse;
        this.warehouse = warehouse;
        setTitle("Crear Entradas al Inventario");
        setFormTitle("Partidas del CFDI Recibido: " + CfdiReportUtils.egresoLabel(expense));
        setFormDescription("Desglose de las partidas del CFDI Recibido, por cada una indique el producto y la cantidad a importar");
    }

    public AlmacenProductoDto getWarehouse() {
        return warehouse;
    }

    @Override
    protected JComponent createContent() {
        config = service.jsonObjetoPorClave("__760__");
        // Re-parsing the saved object gives productMap its own copy, so edits never touch config
        // and the comparison in onConfirm can detect changes.
        JSONObject savedMap = config.optJSONObject(expense.getPersonaRfc());
        productMap = savedMap != null ? new JSONObject(savedMap.toString()) : null;

        List<PartidaEgresoDto> partidas = service.listPartidasEgreso(expense.getId());
        List<ProductoMovimientoPartidaEgresoDto> movimientos = new ArrayList();
        for (PartidaEgresoDto partida : partidas) {
            ProductoMovimientoPartidaEgresoDto movimiento = new ProductoMovimientoPartidaEgresoDto();
            movimiento.setId(partida.getId());
            movimiento.setCodigoSat(partida.getCodigoSat());
            movimiento.setUnidadSat(partida.getUnidadSat());
            movimiento.setUnidad(partida.getUnidad());
            movimiento.setCantidad(partida.getCantidad());
            movimiento.setCosto(partida.getCostoUnitario());
            movimiento.setCodigo(partida.getCodigo());
            movimiento.setDescripcion(partida.getDescripcion());
            // Id 0 marks a row with no warehouse; onConfirm rejects such rows, as it does rows
            // left with product id 0.
            movimiento.setAlmacenId(warehouse != null ? warehouse.getId() : 0);
            movimiento.setAlmacen(warehouse != null ? warehouse.getClave() : null);
            movimiento.setProductoId(0);
            movimiento.setProductoUnidad(null);
            movimiento.setProductoCantidad(partida.getCantidad());
            movimiento.setProductoCosto(partida.getCostoUnitario());
            movimiento.setProductoDescripcion(null);
            movimiento.setProductoCaducidad(null);
            movimiento.setObservaciones(null);
            // A factor of one means product quantity and cost equal the supplier's until a mapping
            // says otherwise.
            movimiento.setFactor(NumericUtils.ONE);

            // With a discount, unit cost is recomputed from the discounted amount over the
            // quantity and rounded to two places; for example an amount of 100 with discount 10
            // and quantity 4 gives 22.50.
            if (partida.getDescuento() != null && NumericUtils.gtZero(partida.getDescuento())) {
                BigDecimal costo = CfdiReportUtils.round2(NumericUtils.bgDivide(CfdiReportUtils.subtractAmounts(partida.getImporte(),
                        new BigDecimal[]{partida.getDescuento()}), partida.getCantidad()));
                movimiento.setCosto(costo);
                movimiento.setProductoCosto(costo);
            }

            // Same key rule as applySelection, so mappings saved there are found here.
            String key = StringUtils.isNotBlank(movimiento.getCodigo()) ? movimiento.getCodigo() : movimiento.getDescripcion();
            if (productMap != null && productMap.has(key)) {
                JSONObject jsonObject = productMap.getJSONObject(key);
                ProductoDto producto = null;
                // An id entry wins; an entry holding only a code is resolved by code and rewritten
                // to hold the id instead, which makes productMap differ from config and gets it
                // saved on confirm.
                if (jsonObject.has(ID_KEY)) {
                    producto = service.findProducto(FilterBuilders.byId(jsonObject.getInt(ID_KEY)));
                } else if (jsonObject.has(CODE_KEY)) {
                    producto = service.findProducto(FilterBuilders.eq("e.codigo", jsonObject.getString(CODE_KEY)));
                    jsonObject.remove(CODE_KEY);
                    if (producto != null) {
                        jsonObject.put(ID_KEY, producto.getId());
                    }
                }

                if (producto != null) {
                    movimiento.setProductoId(producto.getId());
                    movimiento.setProductoUnidad(producto.getUnidad());
                    movimiento.setProductoCodigo(producto.getCodigo());
                    movimiento.setProductoDescripcion(producto.getDescripcion());
                    movimiento.setProducto(producto);
                }

                // NOTA: Búsqueda de factor (cómo traducir la cantidad y el costo del proveedor a los del producto)
                String unidadKey = StringUtils.trimToNull(movimiento.getUnidad()) != null ? movimiento.getUnidad() : FACTOR_KEY;
                // The factor is stored under the supplier's unit name, or FACTOR_KEY when the unit
                // is blank, so one supplier item can keep different factors per unit. Quantity is
                // multiplied and cost divided: factor 12, quantity 2, cost 120 give 24 units at
                // 10.00.
                if (jsonObject.has(unidadKey)) {
                    BigDecimal bigDecimal = jsonObject.getBigDecimal(unidadKey);

                    movimiento.setProductoCantidad(NumericUtils.bgMuliply(movimiento.getCantidad(), bigDecimal));
                    movimiento.setProductoCosto(CfdiReportUtils.round2(NumericUtils.bgDivide(movimiento.getCosto(), bigDecimal)));
                    movimiento.setFactor(bigDecimal);
                }
            }
            movimientos.add(movimiento);
        }

        dateField = new JFormattedTextField();
        SwingHelper.setDateMask(dateField);
        // Holds a formatted string, not a Date; onConfirm parses it back with the same format.
        dateField.setValue(FormatUtils.SimpleDateFormat.format(expense.getFechaExpedicion()));

        table = new PojoTable(ProductoMovimientoPartidaEgresoDto.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("codigoSat", "Cod SAT", "Código del SAT indicado en el producto"),
                    new DefaultPojoColumn("unidadSat", "UM SAT", "Unidad de medida del SAT indicada en el producto"),
                    new DefaultPojoColumn("unidad", "UM Prov", "Unidad de medida indicada por el proveedor"),
                    new DefaultPojoColumn("cantidad", "Cant Prov", "Cantidad indicada por el proveedor segun su unidad de medida",
                            CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("codigo", "Cod Prov", "Código del producto indicado por el proveedor"),
                    new DefaultPojoColumn("descripcion", "Desc Prov", "Descripción del producto indicado por el proveedor"),
                    new DefaultPojoColumn("almacen", "Almacén", "Almacén a donde ingresará el producto"),
                    new DefaultPojoColumn("productoUnidad", "Unidad", "Unidad de medida en el sistema"),
                    new DefaultPojoColumn("productoCantidad", "Cantidad", "Cantidad que ingresará al inventario segun nuestra unidad de medida",
                            CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("productoCodigo", "Código", "Código del producto en el sistema"),
                    new DefaultPojoColumn("productoDescripcion", "Descripción", "Descripción del producto en el sistema"),
                    new DefaultPojoColumn("productoCaducidad", "Caducidad", "Fecha de caducidad en caso de que el producto sea perecedero",
                            CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
                    new DefaultPojoColumn("observaciones", "Observaciones"),
                    new DefaultPojoColumn("productoCosto", "Costo", "costo por pieza ya convertido a la unidad de la empresa",
                            CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),},
                false, true);
        // With sorting off, table row order stays the order of the movimientos list.
        table.setSortingType(PojoTable.SORTING_DISABLED);
        table.setSize(200, 50);
        table.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(movimientos));
        JScrollPane scroll = new JScrollPane(table);
        // Only valid after the scroll pane is created, since the pane makes the table's viewport
        // its parent.
        table.getParent().setBackground(Color.white);

        JPanel topPanel = new JPanel(new MigLayout("insets 0", "[]10[]"));
        topPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction(this))), "spany 2");
        topPanel.add(GuiUtils.createBoldLabel("Fecha para asignar a los movimientos de entrada al almacén"), "wrap");
        topPanel.add(dateField, "w 120!");

        JPanel panel = new JPanel(new MigLayout("insets 10", "[1000,grow]", "[][300,grow]15[]"));
        panel.add(topPanel, "al l, wrap");
        panel.add(scroll, "span, grow, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");

        table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new ImportacionCambioListener(this));

        Color mainColor = new Color(0xFFFF99);
        Color itemColor = new Color(0xA9E2F3);
        Color childColor = new Color(0xFF9999);

        table.setCellColorer(new PerishableRowColorer(this, childColor, mainColor, itemColor));

        return panel;
    }

    /**
     * One selected row opens the movement editor; any other count opens the warehouse selector and
     * applies its choice to all selected rows. Both dialogs are created on first use and reused
     * afterwards.
     */
    final void applySelection() {

        List<ProductoMovimientoPartidaEgresoDto> selectedPojos = table.getSelectedPojos();
        if (selectedPojos.size() == 1) {
            ProductoMovimientoPartidaEgresoDto selectedPojo = (ProductoMovimientoPartidaEgresoDto) table.getSelectedPojo();

            if (editDialog == null) {
                editDialog = new EditarMovimientoDialog(this, service, warehouseProducts, autoWarehouse);
            }

            // Only when the editor reports a change is the row refreshed and the mapping recorded.
            if (editDialog.cargarMovimiento(selectedPojo)) {
                table.getPojoModel().updatePojo(selectedPojo);

                // Guardar la selección del usuario
                String key = StringUtils.isNotBlank(selectedPojo.getCodigo()) ? selectedPojo.getCodigo() : selectedPojo.getDescripcion();
                if (productMap == null) {
                    productMap = new JSONObject();
                }
                if (!productMap.has(key)) {
                    productMap.put(key, new JSONObject());
                }

                String unidadKey = StringUtils.trimToNull(selectedPojo.getUnidad()) != null ? selectedPojo.getUnidad() : FACTOR_KEY;
                // Overwrites the id and this unit's factor; factors saved for other units of the
                // same item are kept.
                productMap.getJSONObject(key).put(ID_KEY, selectedPojo.getProductoId());
                productMap.getJSONObject(key).put(unidadKey, selectedPojo.getFactor());
            }
        } else {
            if(warehouseDialog == null){
                warehouseDialog = new WarehouseSelectorDialog(this, warehouseProducts);
            }
            // With no rows selected, a chosen warehouse only changes the default held in
            // warehouse.
            if(warehouseDialog.showDialog()){
                warehouse = warehouseDialog.getSelectedWarehouse();
                
                for(ProductoMovimientoPartidaEgresoDto dto : selectedPojos){
                    dto.setAlmacenId(warehouse.getId());
                    dto.setAlmacen(warehouse.getClave());
                    table.getPojoModel().updatePojo(dto);
                }
            }
        }

    }

    @Override
    protected void onConfirm() {
        // An unparseable date aborts before any validation or saving.
        Date date = FormatUtils.parse(FormatUtils.SimpleDateFormat, (String) dateField.getValue());
        if (date == null) {
            throw new RuntimeException("La fecha para asignar a los movimientos es inválida");
        }

        // All rows are checked before anything is persisted, so one incomplete row leaves both the
        // configuration and the movements untouched.
        for (int i = 0; i < table.getRowCount(); i++) {
            ProductoMovimientoPartidaEgresoDto pojo = (ProductoMovimientoPartidaEgresoDto) table.getPojoModel().getPojo(i);
            if (pojo.getAlmacenId() == 0) {
                throw new RuntimeException("No todos los movimientos tienen almacén asignado");
            }
            if (pojo.getProductoId() == 0) {
                throw new RuntimeException("No todos los movimientos tienen su asociación con un producto de la empresa");
            }
        }

        // The configuration is written only when this supplier's mapping actually changed.
        if (Helper.isDiff(config.optJSONObject(expense.getPersonaRfc()), productMap)) {
            config.put(expense.getPersonaRfc(), productMap);
            store.setConfiguracionObjeto("__760__", config);
        }

        List<ProductoMovimientoDto> movimientos = new ArrayList();
        for (int i = 0; i < table.getRowCount(); i++) {
            ProductoMovimientoPartidaEgresoDto pojo = (ProductoMovimientoPartidaEgresoDto) table.getPojoModel().getPojo(i);
            ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
            movimiento.setAlmacenId(pojo.getAlmacenId());
            movimiento.setProductoId(pojo.getProductoId());
            // The expense line's id goes into ventaCajaId, tying each movement to its source line.
            movimiento.setVentaCajaId(pojo.getId());
            movimiento.setFecha(date);
            movimiento.setCantidad(pojo.getProductoCantidad());
            movimiento.setCaducidad(pojo.getProductoCaducidad());
            // Quantity and cost are the converted product values, not the supplier's.
            movimiento.setCosto(pojo.getProductoCosto());
            movimiento.setObservaciones(pojo.getObservaciones());
            movimientos.add(movimiento);
        }
        store.replaceProductoMovimientos(expense.getId(), movimientos);
    }
}
