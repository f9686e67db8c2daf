/*
 * Variant of IngresoEditorPanel for rental income, where each line item is tied to one property
 * (InmuebleDto). Its table shows one column per tax, then the property's predial and the usual
 * line fields, with three buttons above it. Adding and modifying rows both go through
 * PropertyLineItemDialog. When the dialog is confirmed, every field plus the chosen property's id
 * and predial is copied onto the PartidaIngresoDto, the table model is updated and totals are
 * recalculated.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.partidas.table.JsonMapColumn;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class RentalLinesDialog extends IngresoEditorPanel {
    /**
     * Properties offered in the line-item dialog. When there is exactly one, it also supplies the
     * default unit cost of new rows. Assigned after super(...) returns, so it is null while the
     * base constructor runs.
     */
    List<InmuebleDto> inmuebles;

    public RentalLinesDialog(Window owner, CatalogoCache catalogos, IngresoDto ingreso,
                             List<PartidaIngresoDto> partidas, Map<String, Object> extras,
                             List<PersonaDto> clientes, List<ImpuestoDto> impuestos,
                             List<String> opciones, List<String> configExtra,
                             List<InmuebleDto> inmuebles, boolean incluyeImpuestosPorDefecto,
                             boolean modoEdicion, boolean incluirAddenda) {
        // Passes null for the branch list and for the eighth argument; the flags, tax list,
        // options and extra config are forwarded unchanged.
        super(owner, catalogos, ingreso, partidas, extras, null, clientes,
                null, incluyeImpuestosPorDefecto, modoEdicion,
                incluirAddenda, impuestos, opciones, configExtra);
        this.inmuebles = inmuebles;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected JPanel crearPanelPartidas() {
        List<PojoColumn> columnas = new ArrayList<>();
        // Adds one column per entry in impuestos, built from the row's "impuestos" property and
        // the tax's unique name, ahead of the fixed columns. With two taxes, "Predial" becomes the
        // third column.
        for (ImpuestoDto i : impuestos) {
            columnas.add(new JsonMapColumn("impuestos", i.getNombreUnico(), i.getDescripcion(), i.getNombreUnico()));
        }
        columnas.add(new DefaultPojoColumn("inmueblePredial", "Predial"));
        columnas.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
        columnas.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
        columnas.add(new DefaultPojoColumn("unidad", "Unidad"));
        columnas.add(new DefaultPojoColumn("descripcion", "Descripción"));
        columnas.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
        columnas.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo Unitario", FormatUtils.MillionFormatSixDigits));
        columnas.add(new DefaultPojoColumn("importe", "Importe", "Importe Total", FormatUtils.MillionFormatSixDigits));
        columnas.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento aplicado al importe total", FormatUtils.MillionFormatSixDigits));
        columnas.add(new DefaultPojoColumn("comentarios", "Comentarios", "Comentarios"));
        partidas = new PojoTable(
                PartidaIngresoDto.class,
                columnas.toArray(new PojoColumn[columnas.size()]),
                false, false
        );
        partidas.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        partidas.setPreferredScrollableViewportSize(new Dimension(120, 20));
        partidas.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scroll = new JScrollPane(partidas);
        partidas.getParent().setBackground(Color.white);
        // Three button cells are followed by a 500px cell that fills and grows. "wrap" after the
        // third button ends the first row, and the scroll pane spans the second row, which starts
        // at 150px and grows.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][][][500,fill,grow]", "[][150,fill,grow]"));
        panel.add(GuiUtils.createButton(new JsonExtrasHelper(this)));
        panel.add(GuiUtils.createButton(new ConfigView(this)));
        panel.add(GuiUtils.createButton(new ImportItemAction(this)), "wrap");
        panel.add(scroll, "span, grow");
        return panel;
    }

    @Override
    protected void abrirDialogoPartida(PartidaIngresoDto partida, Boolean scsat, boolean continuousInsertion) {
        PropertyLineItemDialog dialog = new PropertyLineItemDialog(
                this, catalogos, impuestosActivosDto,
                ingreso.getTipoComprobante(), inmuebles,
                incluyeImpuestosPorDefecto, modoEdicion
        );
        dialog.setTitle("Agregar Partida");
        dialog.setHeader("Agregar Partida");
        dialog.setMessage("Rellene la información requerida");
        // The post-decrement gives each new row the counter's current value and then lowers it, so
        // if it holds -5 this row gets -5 and the next gets -6.
        partida.setId(tempIdPartidas--);
        partida.setUnidad("NA");
        partida.setCantidad(NumericUtils.ONE);
        // Exactly one property prefills its rent as the unit cost; with none or several, the cost
        // starts at zero. importe is derived from quantity 1 and that cost before the dialog
        // opens.
        partida.setCostoUnitario(inmuebles.size() == 1 ? inmuebles.get(0).getRenta() : NumericUtils.ZERO);
        partida.setImporte(NumericUtils.bgMuliply(partida.getCantidad(), partida.getCostoUnitario()));
        // The row is inserted only when the dialog is confirmed. On cancel nothing is added, but
        // the temporary id counter has already moved.
        if (dialog.showDialog(partida, continuousInsertion)) {
            // The returned property is dereferenced below, so a confirmed dialog must always have
            // a property selected.
            InmuebleDto inmueble = dialog.getSelectedProperty();
            partida.setCodigoSat(dialog.getCodigoSat());
            partida.setUnidadSat(dialog.getUnidadSat());
            partida.setUnidad(dialog.getUnidad());
            partida.setDescripcion(dialog.getDescripcion());
            partida.setCantidad(dialog.getCantidad());
            partida.setCostoUnitario(dialog.getCostoUnitario());
            partida.setImporte(dialog.getImporte());
            partida.setDescuento(dialog.getDescuento());
            partida.setImpuestos(dialog.getImpuestos());
            partida.setComentarios(dialog.getComentarios());
            partida.setInmuebleId(inmueble.getId());
            partida.setInmueblePredial(inmueble.getPredial());
            partidas.getPojoModel().insertPojo(partida);
            // Totals are recalculated after the insert so they include the new row.
            recalcularTotales();
        }
    }

    @Override
    protected void modificarPartida() {
        // Edits the object returned by getSelectedPojo in place rather than a copy of it.
        PartidaIngresoDto selectedPojo = (PartidaIngresoDto) partidas.getSelectedPojo();
        PropertyLineItemDialog dialog = new PropertyLineItemDialog(
                this, catalogos, impuestosActivosDto,
                ingreso.getTipoComprobante(), inmuebles,
                incluyeImpuestosPorDefecto, modoEdicion
        );
        dialog.setTitle("Modificar Partida");
        dialog.setHeader("Modificar Partida");
        dialog.setMessage("Rellene la información requerida");
        // Passes false for continuous insertion, whereas abrirDialogoPartida forwards its caller's
        // flag.
        if (dialog.showDialog(selectedPojo, false)) {
            InmuebleDto inmueble = dialog.getSelectedProperty();
            selectedPojo.setCodigoSat(dialog.getCodigoSat());
            selectedPojo.setUnidadSat(dialog.getUnidadSat());
            selectedPojo.setUnidad(dialog.getUnidad());
            selectedPojo.setDescripcion(dialog.getDescripcion());
            selectedPojo.setCantidad(dialog.getCantidad());
            selectedPojo.setCostoUnitario(dialog.getCostoUnitario());
            selectedPojo.setImporte(dialog.getImporte());
            selectedPojo.setDescuento(dialog.getDescuento());
            selectedPojo.setImpuestos(dialog.getImpuestos());
            selectedPojo.setComentarios(dialog.getComentarios());
            selectedPojo.setInmuebleId(inmueble.getId());
            selectedPojo.setInmueblePredial(inmueble.getPredial());
            // The fields were changed on the same object; updatePojo then tells the model about
            // the row before totals are recomputed.
            partidas.getPojoModel().updatePojo(selectedPojo);
            recalcularTotales();
        }
    }
}
