/*
 * Shows a price list of products in a table, optionally with a stock column, and lets the user
 * pick a warehouse and one product, accepting only the sale warehouse. loadPriceList is the entry
 * point. It builds the form, rewrites each product's costoCompra into the displayed price with
 * taxes added or stripped, loads the table, selects a warehouse, fills stock for it, and shows the
 * dialog. Double click and Enter on the table route toward confirmation. onConfirm enforces the
 * selection rules, and getSelectedProducto returns the chosen row tagged with the warehouse.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ProductoSelectorDialog extends FormDialog {

    CatalogoDao servicio;

    /**
     * Warehouses offered in the combo, each shown by its clave and identified by its id.
     */
    List<AlmacenProductoDto> almacenes;
    /**
     * Tax catalog; an entry applies to a product when its nombreUnico is among the product's tax
     * codes.
     */
    List<ImpuestoDto> impuestos;

    boolean mostrarExistencia;

    JComboBox<NamedObject> almacenCombo;
    PojoTable productoTable;
    /**
     * Captured by the getAcceptButton override and clicked by acceptIfSingleRow, so it stays null
     * until getAcceptButton has been called.
     */
    private JButton aceptarButton;

    /**
     * The only warehouse id onConfirm accepts, set by loadPriceList.
     */
    int almacenVentaId;

    public ProductoSelectorDialog(Window window, final CatalogoDao servicio, final List<AlmacenProductoDto> almacenes,
                                  final List<ImpuestoDto> impuestos, final boolean mostrarExistencia) {
        super(window);
        this.servicio = servicio;
        this.almacenes = almacenes;
        this.impuestos = impuestos;
        this.mostrarExistencia = mostrarExistencia;
        setTitle("Selector de Producto");
        setFormTitle("Seleccione un resultado");
    }

    @Override
    protected JRootPane createRootPane() {
        final JRootPane rootPane = super.createRootPane();
        // Putting null removes any "aceptarAction" entry from this root pane's action map, so
        // Enter is left to the table's own bindings.
        rootPane.getActionMap().put("aceptarAction", null);
        return rootPane;
    }

    @Override
    protected JComponent createContent() {
        almacenCombo = GuiUtils.createComboBox(almacenes.stream()
                .map(ap -> new NamedObject(ap.getId(), ap.getClave()))
                .collect(Collectors.toList()));
        almacenCombo.setFont(new Font("SansSerif", Font.PLAIN, 16));
        almacenCombo.setSelectedIndex(-1);

        final List<PojoColumn> columns = new ArrayList<>();
        columns.add(new DefaultPojoColumn("codigo", "Código", "Código del producto"));
        columns.add(new DefaultPojoColumn("descripcion", "Producto", "Descripción del producto"));
        if (mostrarExistencia) {
            // Stock is shown through the product's minimo property, which refreshExistencias
            // overwrites with the selected warehouse's existencia.
            columns.add(new DefaultPojoColumn("minimo", "Exist.", "Existencia del producto",
                    CellRendererFactory.of(FormatUtils.ExcelFormat)));
        }
        columns.add(new DefaultPojoColumn("costoCompra", "Precio", "Precio unitario de venta",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        productoTable = new PojoTable(ProductoDto.class,
                columns.toArray(new PojoColumn[columns.size()]), false, true);
        productoTable.setSortingType(PojoTable.SORTING_DISABLED);
        // Code, stock and price columns get fixed widths, and the bare idx++ skips the description
        // column so it takes the remaining space. With stock shown the fixed columns are 0, 2 and
        // 3; without it they are 0 and 2.
        int idx = 0;
        productoTable.getColumnModel().getColumn(idx).setMinWidth(130);
        productoTable.getColumnModel().getColumn(idx).setPreferredWidth(130);
        productoTable.getColumnModel().getColumn(idx++).setMaxWidth(130);
        idx++;
        if (mostrarExistencia) {
            productoTable.getColumnModel().getColumn(idx).setMinWidth(100);
            productoTable.getColumnModel().getColumn(idx).setPreferredWidth(100);
            productoTable.getColumnModel().getColumn(idx++).setMaxWidth(100);
        }
        productoTable.getColumnModel().getColumn(idx).setMinWidth(130);
        productoTable.getColumnModel().getColumn(idx).setPreferredWidth(130);
        productoTable.getColumnModel().getColumn(idx++).setMaxWidth(130);

        final JScrollPane scroll = new JScrollPane(productoTable);
        // After wrapping, the table's parent is the scroll pane's viewport, so this whitens the
        // area below the last row; it must come after the JScrollPane is created.
        productoTable.getParent().setBackground(Color.white);
        productoTable.setFont(new Font("SansSerif", Font.PLAIN, 20));
        productoTable.getTableHeader().setFont(new Font("SansSerif", Font.PLAIN, 16));
        productoTable.setRowHeight(24);

        final JPanel panel = new JPanel(new MigLayout("insets 10", "[375!][375,grow]", "[]3[400,grow]15[]"));
        panel.add(GuiUtils.createSimpleSizedLabel("Almacén", 16), "r");
        panel.add(almacenCombo, "w 200!, wrap");
        panel.add(scroll, "span, grow, wrap");
        panel.add(createAcceptCancelPanel(), "span, al c");

        productoTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new DobleClickListener(this));
        // Map 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT; binding Enter to "none" there drops the
        // table's default move-to-next-row behavior, and the focused binding below sends Enter to
        // SeleccionarFila instead.
        productoTable.getInputMap(1).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
        final ImportarCfdiAccionListener enterAction = new ImportarCfdiAccionListener(this);
        final KeyStroke enterEvent = KeyStroke.getKeyStroke("pressed ENTER");
        productoTable.getInputMap(JComponent.WHEN_FOCUSED).put(enterEvent, "SeleccionarFila");
        productoTable.getActionMap().put("SeleccionarFila", enterAction);

        return panel;
    }

    /**
     * Gathers the ids of all rows and queries existencias for those products in the selected
     * warehouse. It writes each result into the row's minimo, then replaces the row so the table
     * redraws it.
     */
    private void refreshExistencias() {
        final NamedObject selectedAlmacen = (NamedObject) almacenCombo.getSelectedItem();
        Map<Integer, BigDecimal> existenciaMap = Collections.EMPTY_MAP;
        if (selectedAlmacen != null) {
            final List<Integer> productoIds = new ArrayList<>();
            for (int idx = 0; idx < productoTable.getRowCount(); idx++)
                productoIds.add(((ProductoDto) productoTable.getPojoModel().getPojo(idx)).getId());
            final List filters = FilterBuilders.eq("e.producto_id", productoIds);
            filters.add(FilterFactory.eq("e.almacen_id", Integer.valueOf(selectedAlmacen.getId())));
            final List<ExistenciaProductoDto> existenciaList = servicio.findExistencias(filters, null, -1, -1);
            // Keyed by each existencia row's getId and looked up by product id below; entries with
            // the same key are summed, e.g. 3 and 2 give 5, and products with no entry show zero.
            existenciaMap = existenciaList.stream().collect(Collectors.toMap(
                    ExistenciaProductoDto::getId,
                    ExistenciaProductoDto::getExistencia,
                    (a, b) -> CfdiReportUtils.sumAmounts(a, b)));
        }
        for (int idx = 0; idx < productoTable.getRowCount(); idx++) {
            final ProductoDto dto = (ProductoDto) productoTable.getPojoModel().getPojo(idx);
            dto.setMinimo(existenciaMap.getOrDefault(dto.getId(), NumericUtils.ZERO));
            productoTable.getPojoModel().replacePojo(dto, idx);
        }
    }

    /**
     * Clicks accept only when exactly one row is selected, and does nothing for zero or several
     * selected rows.
     */
    final void acceptIfSingleRow() {
        if (productoTable.getSelectedRowCount() == 1) {
            aceptarButton.doClick();
        }
    }

    /**
     * Stores the selected warehouse's id and clave in the product's categoriaId and
     * categoriaNombre and returns that table row object. It expects a warehouse and a row to be
     * selected, as onConfirm requires.
     */
    public ProductoDto getSelectedProducto() {
        final NamedObject no = (NamedObject) almacenCombo.getSelectedItem();
        final ProductoDto dto = (ProductoDto) productoTable.getSelectedPojo();
        dto.setCategoriaId(no.getId());
        dto.setCategoriaNombre(no.getName());
        return dto;
    }

    public boolean loadPriceList(final List<ProductoDto> productos, final int almacenVentaId, final boolean mostrarImpuestos) {
        buildLayout();

        setFormDescription("Lista de Precios 'Predeterminada' "
                + (mostrarImpuestos ? " con impuestos" : " sin impuestos"));

        this.almacenVentaId = almacenVentaId;
        for (final ProductoDto prod : productos) {
            // Overwrites costoCompra on the passed products with costoVenta. The branches below
            // adjust it only when the price's tax inclusion differs from the requested display.
            prod.setCostoCompra(prod.getCostoVenta());
            if (mostrarImpuestos && !prod.isIncluyeImpuestos()) {
                // add the product's taxes to the net price (transferred taxes add, the others subtract)
                final List<String> taxList = TaxUtils.getProductTaxCodes(prod);
                // Each matching tax is a percentage of the net price rounded to two decimals; e.g.
                // 100.00 with a 16% traslado and a 10% tax of another type gives 100 + 16 - 10 =
                // 106.00.
                BigDecimal taxSum = NumericUtils.ZERO;
                for (final ImpuestoDto imp : impuestos) {
                    if (taxList.contains(imp.getNombreUnico())) {
                        final BigDecimal taxAmount = CfdiReportUtils.round2(
                                NumericUtils.bgAmountOfPercent(prod.getCostoCompra(), imp.getPorcentaje()));
                        if (CfdiReportUtils.isTrasladoType(imp.getTipo())) {
                            taxSum = CfdiReportUtils.sumAmounts(taxSum, taxAmount);
                        } else {
                            taxSum = CfdiReportUtils.subtractAmounts(taxSum, taxAmount);
                        }
                    }
                }
                prod.setCostoCompra(NumericUtils.bgAdd(prod.getCostoCompra(), taxSum));
            } else if (!mostrarImpuestos && prod.isIncluyeImpuestos()) {
                // remove the taxes from a gross price by dividing by (1 + rate / 100)
                final List<String> taxList = TaxUtils.getProductTaxCodes(prod);
                // Here the rates themselves are summed, traslados adding and the others
                // subtracting; e.g. a 116.00 gross price with only a 16% traslado gives a divider
                // of 1.16 and a net price of 100.00.
                BigDecimal taxSum = NumericUtils.ZERO;
                for (final ImpuestoDto tax : impuestos) {
                    if (taxList.contains(tax.getNombreUnico())) {
                        if (CfdiReportUtils.isTrasladoType(tax.getTipo())) {
                            taxSum = CfdiReportUtils.sumAmounts(taxSum, tax.getPorcentaje());
                        } else {
                            taxSum = CfdiReportUtils.subtractAmounts(taxSum, tax.getPorcentaje());
                        }
                    }
                }
                final BigDecimal taxDivider = NumericUtils.bgAdd(NumericUtils.bgDivide(taxSum, NumericUtils.ONE_HUNDRED),
                        NumericUtils.ONE);
                prod.setCostoCompra(CfdiReportUtils.round2(NumericUtils.bgDivide(prod.getCostoCompra(), taxDivider)));
            }
        }
        productoTable.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(productos));
        // Preselects the sale warehouse and falls back to the first entry when it is not listed;
        // with an empty list nothing is selected and every stock shows zero.
        for (int idx = 0; idx < almacenCombo.getItemCount(); idx++) {
            if (almacenCombo.getItemAt(idx).getId() == this.almacenVentaId) {
                almacenCombo.setSelectedIndex(idx);
                break;
            }
        }
        if (almacenCombo.getSelectedIndex() < 0 && almacenCombo.getItemCount() > 0) {
            almacenCombo.setSelectedIndex(0);
        }
        refreshExistencias();
        // Added after the initial selection and the explicit refresh, so that selection does not
        // run a second query; later changes to the selection refresh the stock.
        almacenCombo.addItemListener((final ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                refreshExistencias();
            }
        });
        // Selects the first row for keyboard use; this needs at least one product, since an empty
        // table makes setRowSelectionInterval throw IllegalArgumentException.
        productoTable.setRowSelectionInterval(0, 0);
        productoTable.requestFocus();
        return showDialog();
    }

    @Override
    protected JButton getAcceptButton() {
        aceptarButton = super.getAcceptButton();
        return aceptarButton;
    }

    @Override
    protected void onConfirm() {
        // Checks run in order: a warehouse, then a product, then that the warehouse is the sale
        // warehouse; a selected product in any other warehouse is refused with the transfer
        // message.
        if (almacenCombo.getSelectedIndex() < 0) {
            throw new RuntimeException("Seleccione un almacén");
        }
        if (productoTable.getSelectedRowCount() == 0) {
            throw new RuntimeException("Seleccione un producto");
        }

        final NamedObject almacen = (NamedObject) almacenCombo.getSelectedItem();
        if (almacen.getId() != almacenVentaId) {
            throw new RuntimeException("El almacén seleccionado no corresponde al almacén de ventas, "
                    + "tiene que hacer un traspaso entre almacenes para poderlo vender");
        }
    }

}
