/*
 * Shows the stock-exit detail rows for one or more selected product movements, and lets the user
 * adjust, recalculate or act on those rows. The constructor reads the movement list, and `aceptar`
 * builds the layout, loads the rows and opens the dialog. `createContent` creates the table with
 * an empty source. `cargarSalidas` swaps in fresh query results, and every adjusting method calls
 * it again after changing data. The title and the query both use the first movement, so the list
 * must hold at least one entry.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoSalidaDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Dimension;
import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog over a fixed list of movements; the table is rebuilt from the query each time data may
 * have changed.
 */
public class AjusteSalidaDialog extends FormDialog {
    CatalogoDao consultaService;
    RecordService ajusteService;
    List<ProductoMovimientoDto> movimientos;
    PojoTable movimientosTable;

    /**
     * Calls `get(0)` for the title, so an empty list fails here with an index exception before any
     * layout is built.
     */
    public AjusteSalidaDialog(Window window, CatalogoDao consultaService, RecordService ajusteService, List<ProductoMovimientoDto> movimientos) {
        super(window);
        this.consultaService = consultaService;
        this.ajusteService = ajusteService;
        this.movimientos = movimientos;

        setTitle("Ajuste Detalles Salida");
        setFormTitle(
                "Movimientos para " + movimientos.get(0).getProductoCodigo() + " - " + movimientos.get(0).getProductoDescripcion());
        setFormDescription(String.format("Salidas seleccionadas: %s", movimientos.size()));
    }

    @Override
    protected JComponent createContent() {
        // Columns are bound by property name to `ProductoMovimientoSalidaDto`, so each name must
        // match a property of that class.
        movimientosTable = new PojoTable(ProductoMovimientoSalidaDto.class, new PojoColumn[]{
                new DefaultPojoColumn("productoId", "ProductoId"),
                new DefaultPojoColumn("fecha", "Fecha", CellRendererFactory.of(FormatUtils.FullDateTimeSecsFormat)),
                new DefaultPojoColumn("salidaId", "SalidaId"),
                new DefaultPojoColumn("entradaId", "EntradaId"),
                new DefaultPojoColumn("costo", "Costo", CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormat))
        }, false, true);

        // Multiple-interval selection lets `eliminarDetalles` process several selected rows in one
        // pass.
        movimientosTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        movimientosTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        // Starts with an empty source so the table is valid before `cargarSalidas` supplies real
        // rows.
        movimientosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));

        // The header label starts at zero totals and is handed with this dialog to the selection
        // listener, which runs on every selection change.
        LabelWithValueHeaderLabel hl = new LabelWithValueHeaderLabel("", "Cantidad: 0.00, Costo: 0.00");
        movimientosTable.addHeaderLabel(hl);
        movimientosTable.getSelectionModel().addListSelectionListener(new TotalsListener(this, hl));

        JPanel buttonBar = new JPanel();
        buttonBar.setLayout(new BoxLayout(buttonBar, BoxLayout.X_AXIS));
        buttonBar.add(GuiUtils.reporteForm(new JButton(new AjustarInventarioAccion(this))));
        buttonBar.add(Box.createHorizontalStrut(10));
        buttonBar.add(GuiUtils.reporteForm(new JButton(new CrearAction(this))));
        buttonBar.add(Box.createHorizontalStrut(10));
        buttonBar.add(GuiUtils.reporteForm(new JButton(new DeleteAction(this))));

        JPanel panel = new JPanel(new MigLayout("insets 10", "[600,grow]", "[]3[300,grow]3[]"));
        panel.add(buttonBar, "wrap");
        panel.add(new JScrollPane(movimientosTable), "grow, wrap");
        panel.add(createCloseOnlyPanel(), "growx 0, al c");
        return panel;
    }

    /**
     * Looks up every exit detail whose `salida_id` is one of the held movements' ids, oldest date
     * first. It replaces the whole data source, so any selection in the old rows is not kept.
     */
    private void cargarSalidas() {
        List<ProductoMovimientoSalidaDto> registros = consultaService.findMovimientosSalida(CollectionUtils
                .toList(FilterFactory
                        .in("e.salida_id", movimientos.stream().map(m -> m.getId()).collect(Collectors.toList()))), CollectionUtils
                .toList(Order.asc("e.fecha")), -1, -1);

        movimientosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(registros));
    }

    /**
     * Layout must come first: `cargarSalidas` uses `movimientosTable`, which is assigned only in
     * `createContent`.
     */
    public void aceptar() {
        buildLayout();

        cargarSalidas();
        showDialog();
    }

    /**
     * Works on exactly one movement. With two or more it throws, and nothing is sent to the
     * service. After a successful confirm the rows are reloaded to show the new state.
     */
    final void ajustarMovimiento() {
        if (movimientos.size() == 1) {
            ajusteService.confirmInventario(movimientos.get(0).getId());
            cargarSalidas();
        } else {
            throw new RuntimeException("El ajuste solo puede hacerse cuando se selecciona un movimiento");
        }
    }

    /**
     * Rows are reloaded only when the child dialog reports true, so cancelling it leaves the table
     * untouched.
     */
    final void recalcular() {
        NewInventoryDetailDialog dlg = new NewInventoryDetailDialog(this, ajusteService);
        if (dlg.showForProduct(movimientos.get(0).getProductoId())) {
            cargarSalidas();
        }
    }

    /**
     * Nothing happens unless the user answers OK. Each selected row passes its product id, date,
     * entry id and exit id to `addInventarioConteo`. With no rows selected, the loop is skipped
     * but the table is still reloaded.
     */
    final void eliminarDetalles() {
        if (JOptionPane.showConfirmDialog(this, "¿Eliminar los detalles seleccionados?",
                "Confirmar", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        for (ProductoMovimientoSalidaDto reg : (List<ProductoMovimientoSalidaDto>) movimientosTable.getSelectedPojos()) {
            ajusteService.addInventarioConteo(reg.getProductoId(), reg.getFecha(), reg.getEntradaId(), reg.getSalidaId());
        }
        cargarSalidas();
    }
}
