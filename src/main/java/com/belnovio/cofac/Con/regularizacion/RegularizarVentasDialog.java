/*
 * Dialog that lists products sold so the user can mark which ones are regularized and see the
 * resulting counts and amounts. createContent builds a multi-select PojoTable over the given list
 * and adds a header label fed by TotalSeleccionListener and a RegularizarAction button. It also
 * stores the sum of all row totals in totalVendidoField. Each toggleRegularizar call flips the
 * flags of the selected rows and then recomputes the summary fields in actualizarTotales.
 * getIdsRegularizados reads the flags back for the caller. The fields are package-visible so the
 * action and listeners can reach productosTable.
 */
package com.belnovio.cofac.Con.regularizacion;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaReporteSupport;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;

import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class RegularizarVentasDialog extends FormDialog {
    /**
     * Rows given by the caller; they become the table's data source in createContent.
     */
    List<ProductoVentaReporteSupport> pojos;
    JTextField cantidadField;
    BigDecimalTextField porcentajeField;
    BigDecimalTextField totalVendidoField;
    BigDecimalTextField totalRegularizadoField;
    BigDecimalTextField totalPendienteField;
    /**
     * Created only in createContent and null before it, so toggleRegularizar, getIdsRegularizados
     * and the helper classes depend on createContent having run.
     */
    PojoTable productosTable;

    /**
     * Only stores the list and sets titles; no component is built here.
     */
    public RegularizarVentasDialog(Window owner, List<ProductoVentaReporteSupport> pojos) {
        super(owner);
        this.pojos = pojos;
        this.setTitle("Regularizar Ventas");
        setFormTitle("Regularizar Ventas");
        setFormDescription("Seleccione uno o varios productos");
    }

    @Override
    protected JComponent createContent() {
        cantidadField = GuiUtils.createTextField();
        porcentajeField = GuiUtils.createBigDecimal(3, 2, FormatUtils.PercentNineDecimalsFormat);
        totalVendidoField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        totalRegularizadoField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        totalPendienteField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);

        // Construir columnas de la tabla de productos/servicios
        PojoColumn[] productColumns = {
                new DefaultPojoColumn("codigo", "Código", "Código del producto o servicio"),
                new DefaultPojoColumn("codigoInterno", "Interno", "Código interno del producto o servicio"),
                new DefaultPojoColumn("descripcion", "Descripción", "Descripción del producto o servicio"),
                new DefaultPojoColumn("total", "Total", "Importe total vendido del producto", CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn("regularizar", "Regu", "Indica si el producto se regulariza o no"),
                new DefaultPojoColumn("porcentaje", "%", "Indica el porcentaje que equivale la venta de este producto con respecto del total"),
        };

        productosTable = new PojoTable(ProductoVentaReporteSupport.class, productColumns, false, true);
        // Multiple-interval selection lets one toggle flip several non-adjacent rows, and lets the
        // header label add all of them.
        productosTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        productosTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        productosTable.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(pojos));

        // Agrega el total seleccionado en el encabezado de la tabla
        LabelWithValueHeaderLabel h = new LabelWithValueHeaderLabel("Seleccionado:", "0");
        productosTable.addHeaderLabel(h);
        // The listener writes the sum of the selected rows' totals into header label h.
        productosTable.getSelectionModel().addListSelectionListener(new TotalSeleccionListener(this, h));

        // Calcula el toral de la venta
        BigDecimal total = NumericUtils.ZERO;
        // Runs after the data source is set, so it sums every row. For example, rows of 100.00 and
        // 250.50 give 350.50, which stays fixed in totalVendidoField.
        for (int r = 0; r < productosTable.getRowCount(); r++) {
            total = NumericUtils.bgAdd(total, ((ProductoVentaReporteSupport) productosTable.getPojoModel().getPojo(r)).getTotal());
        }

        // Inicializar los componentes de cálculo
        cantidadField.setText(Integer.toString(0));
        // Counters start at zero without reading the rows' existing regularizar flags;
        // actualizarTotales first recomputes them after a toggle.
        porcentajeField.setValue(NumericUtils.ZERO);
        totalVendidoField.setValue(total);
        totalRegularizadoField.setValue(NumericUtils.ZERO);
        totalPendienteField.setValue(NumericUtils.ZERO);

        // Colocar en el formulario
        JPanel content = new JPanel(new MigLayout("insets 10",
                "[]20[]2[50!]10[]2[100!]10[100!][200!]",
                "[]3[]3[400!]15[]"));
        // The action button takes the first column across two rows, and each row then holds label
        // and field pairs. The Resultado heading and the pending field share the last column, and
        // the fixed 400-pixel third row holds the table.
        content.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegularizarAction(this))), "spany 2");
        content.add(GuiUtils.createSimpleLabel("Productos a Regularizar:"), "al r");
        content.add(GuiUtils.setReadOnly(cantidadField), "growx");
        content.add(GuiUtils.createSimpleLabel("Total Vendido:"), "al r");
        content.add(GuiUtils.setReadOnly(totalVendidoField), "growx");
        content.add(GuiUtils.createBoldLabel("Resultado"), "al c, wrap");
        content.add(GuiUtils.createSimpleLabel("% Seleccionado:"), "al r");
        content.add(GuiUtils.setReadOnly(porcentajeField), "growx");
        content.add(GuiUtils.createSimpleLabel("Por Regularizar:"), "al r");
        content.add(GuiUtils.setReadOnly(totalRegularizadoField), "growx");
        content.add(GuiUtils.setReadOnly(totalPendienteField), "growx, wrap");
        content.add(new JScrollPane(productosTable), "span, grow, wrap");
        content.add(createAcceptCancelPanel(), "span, al c");
        return content;
    }

    /**
     * Walks every table row, not just the selection, in row order, collecting the id of each
     * flagged product; the list is empty when none is flagged.
     */
    public List<Integer> getIdsRegularizados() {
        List<Integer> ids = new ArrayList<>();
        for (int r = 0; r < productosTable.getRowCount(); r++) {
            ProductoVentaReporteSupport pojo = (ProductoVentaReporteSupport) productosTable.getPojoModel().getPojo(r);
            if (pojo.isRegularizar()) {
                ids.add(pojo.getId());
            }
        }
        return ids;
    }

    /**
     * Each selected row is inverted on its own, so a selection of one flagged and one unflagged
     * row swaps them instead of flagging both. An empty selection changes nothing, but the totals
     * are still recomputed.
     */
    final void toggleRegularizar() {
        List<ProductoVentaReporteSupport> seleccionados = (List<ProductoVentaReporteSupport>) productosTable.getSelectedPojos();
        for (ProductoVentaReporteSupport o : seleccionados) {
            o.setRegularizar(!o.isRegularizar());
            // The changed row goes back to the table model after each flip.
            productosTable.getPojoModel().updatePojo(o);
        }
        actualizarTotales();
    }

    /**
     * Rebuilds the summary from scratch over all rows, not incrementally. For example, one flagged
     * row with total 100.00 and porcentaje 28.53 gives a count of 1, 28.53 percent and 100.00 to
     * regularize. Percentages are the rows' own values summed, not derived from the totals.
     */
    private void actualizarTotales() {
        int cantidad = 0;
        BigDecimal porcentaje = NumericUtils.ZERO;
        BigDecimal regularizado = NumericUtils.ZERO;
        for (int r=0; r<productosTable.getRowCount(); r++) {
            ProductoVentaReporteSupport pojo = (ProductoVentaReporteSupport) productosTable.getPojoModel().getPojo(r);
            if (pojo.isRegularizar()) {
                cantidad++;
                porcentaje = NumericUtils.bgAdd(porcentaje, pojo.getPorcentaje());
                regularizado = NumericUtils.bgAdd(regularizado, pojo.getTotal());
            }
        }
        cantidadField.setText(Integer.toString(cantidad));
        porcentajeField.setValue(porcentaje);
        totalRegularizadoField.setValue(regularizado);
        // The grand total is read back from the field set in createContent instead of being summed
        // again.
        BigDecimal totalVendido = totalVendidoField.getValue();
        totalPendienteField.setValue(NumericUtils.bgDel(totalVendido, regularizado));
    }

}
