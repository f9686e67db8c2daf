/*
 * Dialog for splitting one sale ticket: its products load into a left source table, and arrow
 * actions move whole rows or single units into an initially empty right target table or back. Two
 * mutually exclusive check boxes choose between a new sale and combining with another ticket from
 * a combo. Every quantity change goes through applyQuantity, which recomputes subtotal, taxes and
 * total on the row itself. Public getters expose each side as a pojo list, JSON, row count and
 * total, and onConfirm refuses while either table is empty.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.ui.SubproductCellRenderer2;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * JDialog utilizado para separar productos de un ticket.
 */
public class SplitTicketDialog extends FormDialog {
    /**
     * ticket original
     */
    TicketTemporalDto ticket;
    /**
     * lista de los posibles ticket destino
     */
    List<TicketTemporalDto> tickets;
    /**
     * grupo de los check de seleccion
     */
    ButtonGroup buttonGroup;
    /**
     * check separar, todos los productos en un pedido nuevo
     */
    JCheckBox separateCheck;
    /**
     * combinar en otro pedido existente
     */
    JCheckBox combineCheck;
    /**
     * lista de los posibles pedidos destino
     */
    JComboBox<TicketTemporalDto> targetCombo;
    /**
     * tabla de los productos origen
     */
    PojoTable sourceTable;
    /**
     * tabla de los productos destino
     */
    PojoTable targetTable;

    /**
     * constructor
     *
     * @param window parent window
     * @param ticket ticket a separar
     * @param tickets todos los pedidos disponibles
     */
    public SplitTicketDialog(Window window, TicketTemporalDto ticket, List<TicketTemporalDto> tickets) {
        // ticket must be non-null because its toString feeds the form title; tickets is kept as
        // given and filtered only when the content is built.
        super(window);
        this.ticket = ticket;
        this.tickets = tickets;
        setTitle("Separar Venta Seleccionada");
        setFormTitle("Separar Venta: " + ticket.toString());
        setFormDescription("Mueva los productos a un tiket nuevo o uno existente");
    }

    /**
     * @see FormDialog#createContent()
     */
    @Override
    protected JComponent createContent() {
        // Putting both check boxes in one ButtonGroup makes selecting one clear the other.
        buttonGroup = new ButtonGroup();
        separateCheck = GuiUtils.createCheckBox("Separar productos en una nueva venta");
        combineCheck = GuiUtils.createCheckBox("Combinar productos con otra venta existente");
        targetCombo = GuiUtils.createComboBox();
        // The ticket being split is left out by id, so it can never be chosen as its own target.
        for (TicketTemporalDto t : tickets) {
            if (ticket.getId() != t.getId()) {
                targetCombo.addItem(t);
            }
        }
        buttonGroup.add(separateCheck);
        buttonGroup.add(combineCheck);

        sourceTable = createProductTable();
        JScrollPane sourceScroller = new JScrollPane(sourceTable);
        sourceScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Once wrapped, the table's parent is the scroll pane's viewport, so this paints the empty
        // area below the rows white; before the scroll pane exists the parent would be null.
        sourceTable.getParent().setBackground(Color.white);
        targetTable = createProductTable();
        JScrollPane targetScroller = new JScrollPane(targetTable);
        targetScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        targetTable.getParent().setBackground(Color.white);
        // Narrow middle column fixed at 50 pixels holding the four arrow buttons, right-moving
        // ones first.
        JPanel middle = new JPanel(new MigLayout("insets 0, wrap 1", "[50!]", "[50!]"));
        middle.add(GuiUtils.createButton(new MoveAllAction(this)), "grow");
        middle.add(GuiUtils.createButton(new MoveOneAction(this)), "grow");
        middle.add(GuiUtils.createButton(new MoveOneLeftAction(this)), "grow");
        middle.add(GuiUtils.createButton(new MoveAllLeftAction(this)), "grow");
        // Source table and target table each get a fixed 400 pixels around the button strip; skip
        // 2 places the options and combo above the target column.
        final JPanel panel = new JPanel(new MigLayout("insets 10", "[400!]3[]3[400!]"));
        panel.add(separateCheck, "skip 2, wrap");
        panel.add(combineCheck, "skip 2, wrap");
        panel.add(targetCombo, "skip 2, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Productos de la venta actual"), "al c");
        panel.add(GuiUtils.createBoldLabel("Productos a la venta destino"), "skip 1, al c, wrap");
        panel.add(sourceScroller, "h 300!, grow");
        panel.add(middle, "aligny c");
        panel.add(targetScroller, "h 300!, grow, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");

        // New sale is the default. With no other ticket, all three controls are disabled and the
        // empty combo makes getTargetTicket return null; the handler is wired only for a non-empty
        // combo because setSelectedIndex(0) on an empty one throws.
        separateCheck.setSelected(true);
        if (targetCombo.getItemCount() == 0) {
            separateCheck.setEnabled(false);
            combineCheck.setEnabled(false);
            targetCombo.setEnabled(false);
        } else {
            this.separateCheck.addActionListener(e -> updateTargetSelection());
            this.combineCheck.addActionListener(e -> updateTargetSelection());
            updateTargetSelection();
        }
        // The ticket's product JSON is parsed into rows that replace the empty list the source
        // table started with; the target keeps its empty list.
        sourceTable.getPojoModel()
                .setDataSource(new LocalListPojoDataSource<>(VentaJsonUtils.parseProducts(this.ticket.getProductos())));
        return panel;
    }

    /**
     * Crea tablas de productos que se usan en las columnas de la derecha y la izquierda
     *
     * @return PojoTable
     */
    private PojoTable createProductTable() {
        final PojoTable pt = new PojoTable(ProductoVentaInfoSupportDto.class, new PojoColumn[] {
                new DefaultPojoColumn("descripcion", "Producto", "Descripción del producto",
                        new SubproductCellRenderer2()),
                new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad solicitada para venta", CellRendererFactory
                        .of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("total", "Total", "Monto total",
                        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), }, false, false);
        // Sorting is off and selection is single-row, so the selected view row is the model index
        // the transfer methods pass to getPojo and deletePojo, and subproduct rows stay under
        // their parent.
        pt.setSortingType(PojoTable.SORTING_DISABLED);
        pt.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pt.setPreferredScrollableViewportSize(new Dimension(50, 10));
        pt.getPojoModel().setDataSource(new LocalListPojoDataSource<>(new ArrayList()));
        pt.setRowHeight(32);
        pt.setShowVerticalLines(false);
        // Quantity and total are pinned at 80 pixels so the description column takes the remaining
        // width.
        pt.getColumnModel().getColumn(1).setMinWidth(80);
        pt.getColumnModel().getColumn(1).setPreferredWidth(80);
        pt.getColumnModel().getColumn(1).setMaxWidth(80);
        pt.getColumnModel().getColumn(2).setMinWidth(80);
        pt.getColumnModel().getColumn(2).setPreferredWidth(80);
        pt.getColumnModel().getColumn(2).setMaxWidth(80);
        return pt;
    }

    /**
     * Manejador de eventos para seleccionar el caso de lista o nueva venta
     */
    private void updateTargetSelection() {
        // Separate clears the combo so getTargetTicket yields null; combine preselects the first
        // ticket. Only valid with a non-empty combo.
        if (this.separateCheck.isSelected()) {
            targetCombo.setSelectedItem(null);
            targetCombo.setEnabled(false);
        } else {
            targetCombo.setSelectedIndex(0);
            targetCombo.setEnabled(true);
        }
    }

    /**
     * Por omision es la separacion en pedido nuevo
     *
     * @return true o false
     */
    public boolean isSeparateSelected() {
        return separateCheck.isSelected();
    }

    /**
     * @return el ticket seleccionado o null en caso de ser venta nueva
     */
    public TicketTemporalDto getTargetTicket() {
        return (TicketTemporalDto) targetCombo.getSelectedItem();
    }

    /**
     * @return lista de productos origen
     */
    public List<ProductoVentaInfoSupportDto> getSourceProducts() {
        return this.toPojoList(this.sourceTable);
    }

    /**
     * @return JsonObject con los productos origen
     */
    public JSONObject getSourceJson() {
        return VentaJsonUtils.productsToJson(sourceTable);
    }

    /**
     * @return total de productos origen
     */
    public int getSourceRowCount() {
        return sourceTable.getRowCount();
    }

    /**
     * @return total de valor de productos
     */
    public BigDecimal getSourceTotal() {
        // Sums the total of every row, including any subproduct rows shown there, starting from
        // zero; an empty table gives zero, and rows of 30.00 and 12.50 give 42.50.
        BigDecimal total = NumericUtils.ZERO;
        for (int i = 0; i < sourceTable.getRowCount(); i++) {
            ProductoVentaInfoSupportDto pojo = (ProductoVentaInfoSupportDto) sourceTable.getPojoModel().getPojo(i);
            total = CfdiReportUtils.sumAmounts(total, pojo.getTotal());
        }
        return total;
    }

    /**
     * @return lista de productos destino
     */
    public List<ProductoVentaInfoSupportDto> getTargetProducts() {
        return this.toPojoList(this.targetTable);
    }

    /**
     * @return JsonObject con los productos destino
     */
    public JSONObject getTargetJson() {
        return VentaJsonUtils.productsToJson(targetTable);
    }

    /**
     * @return total de productos destino
     */
    public int getTargetRowCount() {
        return targetTable.getRowCount();
    }

    /**
     * @return total de valor de productos
     */
    public BigDecimal getTargetTotal() {
        BigDecimal total = NumericUtils.ZERO;
        for (int i = 0; i < targetTable.getRowCount(); i++) {
            ProductoVentaInfoSupportDto pojo = (ProductoVentaInfoSupportDto) targetTable.getPojoModel().getPojo(i);
            total = CfdiReportUtils.sumAmounts(total, pojo.getTotal());
        }
        return total;
    }

    private List<ProductoVentaInfoSupportDto> toPojoList(PojoTable table) {
        List<ProductoVentaInfoSupportDto> list = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++) {
            list.add((ProductoVentaInfoSupportDto) table.getPojoModel().getPojo(i));
        }
        return list;
    }
    @Override
    public void onConfirm() {
        // Confirmation is rejected by throwing: the original ticket must keep at least one row,
        // and at least one row must have been moved right.
        if (sourceTable.getRowCount() == 0) {
            throw new RuntimeException("El ticket original no debe quedarse vacío");
        }
        if (targetTable.getRowCount() == 0) {
            throw new RuntimeException("Debe mover algunos productos a la derecha");
        }
    }

    /**
     * Move selected row to target
     */
    final void moveSelectedToTarget() {
        transferSelectedRow(sourceTable, targetTable);
    }

    /**
     * Move one unit of the selected row to target
     */
    final void moveOneToTarget() {
        // Whole-row transfer is the fallback used when the selected quantity is one or less.
        transferOneUnit(sourceTable, targetTable, (source, target) -> transferSelectedRow(source, target));
    }

    /**
     * Move selected row to source
     */
    final void moveSelectedToSource() {
        transferSelectedRow(targetTable, sourceTable);
    }

    /**
     * Move one unit of the selected row to source
     */
    final void moveOneToSource() {
        transferOneUnit(targetTable, sourceTable, (source, target) -> transferSelectedRow(source, target));
    }

    /**
     * Recomputes the row in place: subtotal is quantity times price rounded to two decimals, taxes
     * restart at zero, and total is subtotal plus taxes. For 3 units at 10 the subtotal is 30.00;
     * a traslado of 4.80 and another tax of 1.20 give taxes 3.60 and total 33.60.
     */
    private void applyQuantity(ProductoVentaInfoSupportDto p, BigDecimal quantity) {
        p.setCantidad(quantity);
        p.setSubtotal(CfdiReportUtils.round2(NumericUtils.bgMuliply(quantity, p.getPrecio())));
        p.setImpuestos(NumericUtils.ZERO);
        final BigDecimal base = p.getSubtotal();
        // When the ticket includes taxes, each tax entry is recomputed on the new subtotal,
        // rounded, then added for traslado types or subtracted otherwise, and its value and base
        // are written back as v and b.
        if (ticket.isIncluirImpuestos()) {
            for (String key : p.getImpuestosJson().keySet()) {
                final JSONObject impuesto = p.getImpuestosJson().getJSONObject(key);
                final BigDecimal impuestoImporte = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(base, impuesto.getBigDecimal("por")));
                if (CfdiReportUtils.isTrasladoType(impuesto.getString("t"))) {
                    p.setImpuestos(CfdiReportUtils.sumAmounts(p.getImpuestos(), impuestoImporte));
                } else {
                    p.setImpuestos(CfdiReportUtils.subtractAmounts(p.getImpuestos(), impuestoImporte));
                }
                impuesto.put("v", impuestoImporte);
                impuesto.put("b", base);
            }
        } else {
            // Without included taxes only the stored base is dropped from each entry, and taxes
            // stay zero so total equals subtotal.
            for (String key : p.getImpuestosJson().keySet()) {
                p.getImpuestosJson().getJSONObject(key).remove("b");
            }
        }
        p.setTotal(NumericUtils.bgAdd(base, p.getImpuestos()));
    }

    private void transferSelectedRow(PojoTable source, PojoTable target) {
        // Assumes a selected source row, since getSelectedRow returns -1 when none is selected.
        final int row = source.getSelectedRow();
        ProductoVentaInfoSupportDto pojo = (ProductoVentaInfoSupportDto) source.getPojoModel().getPojo(row);
        source.getPojoModel().deletePojo(row);
        if (pojo.getSubproductos() != null) {
            // Relies on subproduct rows sitting directly below their parent: each deletion shifts
            // the next one up, so a parent at 2 with two subproducts deletes index 2 three times.
            IntStream.range(0, pojo.getSubproductos().size()).forEach(s -> source.getPojoModel().deletePojo(row));
        }
        // Keeps a source selection on the row that moved into the same index, or on the new last
        // row; with 5 rows and row 4 moved, row 3 is selected.
        if (source.getRowCount() > 0) {
            if(source.getRowCount() == row) {
                source.setRowSelectionInterval(row - 1, row -1);
            } else {
                source.setRowSelectionInterval(row, row);
            }
        }
        // Products with subproducts are never merged: the parent is appended and selected, then
        // its subproducts are inserted.
        if (pojo.getSubproductos() != null) {
            int targetRow = target.getPojoModel().getRowCount();
            target.getPojoModel().insertPojo(pojo, targetRow);
            target.setRowSelectionInterval(targetRow, targetRow);
            for (ProductoVentaInfoSupportDto subproducto: pojo.getSubproductos()) {
                target.getPojoModel().insertPojo(subproducto);
            }
        } else {
            int selectedRow = target.getSelectedRow();
            final ProductoVentaInfoSupportDto targetPojo = selectedRow >= 0
                    ? (ProductoVentaInfoSupportDto)target.getPojoModel().getPojo(selectedRow) : null;
            // A plain row merges only into the selected target row with the same id; quantities
            // add, amounts are recomputed and the moved pojo is dropped. Selected id 7 with 2
            // units plus a moved id 7 with 3 leaves 5.
            if (targetPojo!= null && pojo.getId() == targetPojo.getId()) {
                applyQuantity(targetPojo, NumericUtils.bgAdd(targetPojo.getCantidad(), pojo.getCantidad()));
                target.repaint();
            } else {
                // Otherwise the row is appended and selected, so later moves of the same product
                // merge into it.
                int targetRow = target.getPojoModel().getRowCount();
                target.getPojoModel().insertPojo(pojo, targetRow);
                target.setRowSelectionInterval(targetRow, targetRow);
            }
        }
    }


    private void transferOneUnit(PojoTable source, PojoTable target,
                                 BiConsumer<PojoTable, PojoTable> transferRow) {
        final int row = source.getSelectedRow();
        ProductoVentaInfoSupportDto pojo = (ProductoVentaInfoSupportDto) source.getPojoModel().getPojo(row);
        // Quantities of one or less, including fractions such as 0.5, move as a whole row through
        // transferRow.
        if (NumericUtils.lte(pojo.getCantidad(), NumericUtils.ONE)) {
            transferRow.accept(source, target);
            return;
        }
        // The source row keeps its place with one unit less and recomputed amounts, so 3 units
        // become 2.
        applyQuantity(pojo, NumericUtils.bgDel(pojo.getCantidad(), NumericUtils.ONE));
        final int selectedRow = target.getSelectedRow();
        final ProductoVentaInfoSupportDto targetPojo = selectedRow >= 0
                ? (ProductoVentaInfoSupportDto)target.getPojoModel().getPojo(selectedRow) : null;
        if (targetPojo!= null && targetPojo.getId() == pojo.getId()){
            applyQuantity(targetPojo, NumericUtils.bgAdd(targetPojo.getCantidad(), NumericUtils.ONE));
            target.repaint();
        } else {
            // Otherwise a fresh row is built from the source product with no discount, no last
            // price, no return mark and otraVentaId 0.
            final ProductoVentaInfoSupportDto p = new ProductoVentaInfoSupportDto();
            p.setId(pojo.getId());
            p.setCodigo(pojo.getCodigo());
            p.setCodigoInterno(pojo.getCodigoInterno());
            p.setUnidad(pojo.getUnidad());
            p.setDescripcion(pojo.getDescripcion());
            p.setExistencia(pojo.getExistencia());
            p.setPrecio(pojo.getPrecio());
            p.setDescuento(NumericUtils.ZERO);
            // The tax JSON is copied through its string form so that applyQuantity writing v and b
            // on the new row leaves the source row's taxes untouched.
            p.setImpuestosJson(new JSONObject(pojo.getImpuestosJson().toString()));
            // applyQuantity reads the price and tax JSON, so it runs after both are set, giving
            // the new row one unit with its own amounts.
            applyQuantity(p, NumericUtils.ONE);
            p.setTasa(pojo.getTasa());
            p.setFactor(pojo.getFactor());
            p.setUltimoPrecio(null);
            p.setDevolver(null);
            p.setOtraVentaId(0);
            p.setGrupoId(pojo.getGrupoId());
            p.setGrupo(pojo.getGrupo());
            p.setEntidadId(pojo.getEntidadId());
            p.setValoresCache(pojo.getValoresCache());
            p.setComanda(pojo.getComanda());
            final int targetRow = target.getPojoModel().getRowCount();
            target.getPojoModel().insertPojo(p, targetRow);
            target.setRowSelectionInterval(targetRow, targetRow);
        }
        // Repaint shows the reduced source quantity, which changed on the pojo itself rather than
        // through the model.
        source.repaint();
    }
}
