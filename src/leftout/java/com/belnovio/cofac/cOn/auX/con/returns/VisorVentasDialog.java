/*
 * Read-only viewer for a list of sales handed in by the caller. The left table lists those sales,
 * and the right table shows the products of the selected one. createPanel builds both tables,
 * fixes several column widths and registers a VentaSelectionListener on the sales selection.
 * cargarProductos fetches the selected sale's products from cajaService and replaces the right
 * table's contents, and it empties that table when nothing is selected. focusInitial preselects
 * the first sale when there is one, and the two flags only add columns without changing what is
 * loaded.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.gui.base.BaseDialog;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTitledSeparator;

public class VisorVentasDialog extends BaseDialog {

    DataService cajaService;
    /**
     * When true, the sales table gets a Total column and the products table gets price, amount
     * and, with mostrarDescuento, discount columns.
     */
    boolean mostrarTotal;
    /**
     * Takes effect only when mostrarTotal is also true.
     */
    boolean mostrarDescuento;
    /**
     * Shown as given; the dialog never queries sales itself.
     */
    List<VentaDto> ventas;
    PojoTable ventasTable;
    PojoTable productosTable;

    public VisorVentasDialog(Window parent, DataService cajaService, boolean mostrarTotal, boolean mostrarDesc, List<VentaDto> ventas) {
        super(parent);
        this.cajaService = cajaService;
        this.mostrarTotal = mostrarTotal;
        this.mostrarDescuento = mostrarDesc;
        this.ventas = ventas;
        setTitle("Visor de Ventas");
        setDisplayName("Consulta de las Ventas Realizadas en la Caja");
        setInstructions("Del lado izquierdo todas las ventas, del lado derecho los productos de la venta seleccionada");
    }

    @Override
    protected JComponent createPanel() {

        // Column order matters: the width settings below address these columns by index, from 0
        // terminal to 5 products, with 6 the optional total.
        List<PojoColumn> columnVenta = new ArrayList<>();
        columnVenta.add(new DefaultPojoColumn("terminalNombre", "Terminal", "Terminal que realizó la venta"));
        columnVenta.add(new DefaultPojoColumn("folio", "Ticket", "Folio de Ticket"));
        columnVenta.add(new DefaultPojoColumn("fecha", "Hora", "Hora de la venta", FormatUtils.HourMinuteFormat));
        columnVenta.add(new DefaultPojoColumn("cajero", "Cajero", "Persona que realizo la venta"));
        columnVenta.add(new DefaultPojoColumn("metodoPago", "Método", "Indica el método de pago de la venta"));
        columnVenta.add(new DefaultPojoColumn("productos", "Prods", "Número de productos incluidos en la venta"));
        if (mostrarTotal) {
            columnVenta.add(new DefaultPojoColumn("total", "Total", "Total de la venta", FormatUtils.MillionFormatSixDigits));
        }
        // Sorting is off and only one sale can be selected at a time, so the selection names at
        // most one sale and view rows line up with list indexes for the colorer.
        ventasTable = new PojoTable(VentaDto.class, columnVenta.toArray(new PojoColumn[columnVenta.size()]), false, false);
        ventasTable.setSortingType(PojoTable.SORTING_DISABLED);
        ventasTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The small preferred viewport keeps the table from asking for more than the layout's
        // fixed 400-pixel cells give it.
        ventasTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        ventasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(ventas));
        Color colorCancelado = new Color(0xff9999);//rosa
        Color colorDevolucion = new Color(0xf5da81);
        Color colorNormal = new Color(0xccffcc);
        // The same normal color is reused below as one of the products table's colorer options.
        ventasTable.setCellColorer(new VentaCellColorer(this, colorCancelado, colorDevolucion, colorNormal));
        JScrollPane scrollVentas = new JScrollPane(ventasTable);
        // Called after wrapping: the JScrollPane constructor puts the table in its viewport, so
        // getParent() is that viewport and the empty area below the rows turns white.
        ventasTable.getParent().setBackground(Color.white);
        // Setting min and max to the same value fixes the width of columns 0, 1, 2, 4 and 5, and
        // leaves column 3, the cashier, to take the remaining width.
        ventasTable.getColumnModel().getColumn(0).setMinWidth(55);
        ventasTable.getColumnModel().getColumn(0).setPreferredWidth(5);
        ventasTable.getColumnModel().getColumn(0).setMaxWidth(55);
        ventasTable.getColumnModel().getColumn(1).setMinWidth(80);
        ventasTable.getColumnModel().getColumn(1).setPreferredWidth(80);
        ventasTable.getColumnModel().getColumn(1).setMaxWidth(80);
        ventasTable.getColumnModel().getColumn(2).setMinWidth(40);
        ventasTable.getColumnModel().getColumn(2).setPreferredWidth(40);
        ventasTable.getColumnModel().getColumn(2).setMaxWidth(40);
        ventasTable.getColumnModel().getColumn(4).setMinWidth(60);
        ventasTable.getColumnModel().getColumn(4).setPreferredWidth(60);
        ventasTable.getColumnModel().getColumn(4).setMaxWidth(60);
        ventasTable.getColumnModel().getColumn(5).setMinWidth(40);
        ventasTable.getColumnModel().getColumn(5).setPreferredWidth(40);
        ventasTable.getColumnModel().getColumn(5).setMaxWidth(40);
        // Column 6 exists only when the total column was added; without this guard getColumn(6)
        // would throw.
        if (mostrarTotal) {
            ventasTable.getColumnModel().getColumn(6).setMinWidth(80);
            ventasTable.getColumnModel().getColumn(6).setPreferredWidth(80);
            ventasTable.getColumnModel().getColumn(6).setMaxWidth(80);
        }
        List<PojoColumn> columnProducto = new ArrayList<>();
        columnProducto.add(new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
        columnProducto.add(new DefaultPojoColumn("productoDescripcion", "Producto", "Descripción del producto"));
        if (mostrarTotal) {
            columnProducto.add(new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
            columnProducto.add(new DefaultPojoColumn("precio", "Precio", "Precio unitario", FormatUtils.MillionFormatSixDigits));
            columnProducto.add(new DefaultPojoColumn("importe", "Importe", "Importe de venta", FormatUtils.MillionFormatSixDigits));
            if (mostrarDescuento) {
                columnProducto.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento", FormatUtils.MillionFormatSixDigits));
            }
        }
        productosTable = new PojoTable(ProductoVentaDto.class, columnProducto.toArray(new PojoColumn[columnProducto.size()]), false, false);
        productosTable.setSortingType(PojoTable.SORTING_DISABLED);
        productosTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        productosTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        // Look-and-feel defaults for text and background go to the product colorer along with
        // fixed highlight colors.
        Color colorTexto = UIManager.getColor("Table.foreground");
        Color fondoDefault = UIManager.getColor("Table.background");
        Color fondoSeleccion = new Color(0x9999ff);
        productosTable.setCellColorer(new ProductoCellColorer(this, colorTexto, fondoSeleccion, colorNormal, fondoDefault));
        JScrollPane scrollProductos = new JScrollPane(productosTable);
        productosTable.getParent().setBackground(Color.white);
        productosTable.getColumnModel().getColumn(0).setMinWidth(60);
        productosTable.getColumnModel().getColumn(0).setPreferredWidth(60);
        productosTable.getColumnModel().getColumn(0).setMaxWidth(60);
        // Two fixed 400-pixel columns side by side, with the table row fixed at 400 pixels between
        // the separator row and the button row.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[400!]10[400!]", "[]10[400!]15[]"));
        panel.add(new JXTitledSeparator("Listado de ventas realizadas en el turno"), "al l");
        panel.add(new JXTitledSeparator("Productos de la venta seleccionada"), "al l, wrap");
        panel.add(scrollVentas, "grow");
        panel.add(scrollProductos, "grow, wrap");
        panel.add(createBottomPanel(), "span, al c");
        ventasTable.getSelectionModel().addListSelectionListener(new VentaSelectionListener(this));
        return panel;
    }

    @Override
    public void focusInitial() {
        // Guarded because setRowSelectionInterval(0, 0) would throw on an empty table; the
        // selection change reaches the listener registered in createPanel.
        if (ventasTable.getRowCount() > 0) {
            ventasTable.setRowSelectionInterval(0, 0);
            ventasTable.requestFocus();
        }
    }

    final void cargarProductos() {
        @SuppressWarnings("unchecked")
        VentaDto venta = (VentaDto) ventasTable.getSelectedPojo();
        // A null selection, such as after the selection is cleared, empties the products table
        // instead of leaving the previous sale's products.
        if (venta != null) {
            // Fetched from the service on every call, filtered on the sale's id, with no order
            // given.
            List<ProductoVentaDto> productos = cajaService.listProductosVenta(FilterBuilder.filterEq("e.venta_id", venta.getId()), null, -1, -1);
            productosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(productos));
        } else {
            productosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
        }
    }

}
