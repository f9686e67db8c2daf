/*
 * A CfdiDialog for lease invoices whose item table has one column for each tax, followed by fixed
 * columns that include the property's predial number, plus Add, Edit and Remove buttons.
 * addPartida prefills a new item and opens an InmueblePartidaDialog. If that dialog's fill returns
 * true, it copies the results back, including the chosen property's id and predial, inserts the
 * row and refreshes. editPartida does the same for the selected row but updates it in place. No
 * branch list is passed to the base dialog.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cofac.partidas.table.JsonMapColumn;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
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

public class InmueblePartidasPanel extends CfdiDialog{


    List<InmuebleDto> inmuebles;

    public InmueblePartidasPanel(Window owner, CatalogoCache catalogoCache, IngresoDto ingreso, List<PartidaIngresoDto> partidas,
                                 Map<String, Object> extras, List<PersonaDto> clientes,List<ImpuestoDto> impuestosPartida, List<String> tiposSustitucion, List<String> cuentas,
                                 List<InmuebleDto> inmuebles) {
        // Passes null where the other dialogs pass their branch list.
        super(owner, catalogoCache, ingreso, partidas, extras,null, clientes,null, impuestosPartida, tiposSustitucion, cuentas);
        this.inmuebles = inmuebles;
    }


    @Override
    protected JPanel buildPartidasPanel() {


        List<PojoColumn> pojoColumns = new ArrayList<PojoColumn>();

        // Each tax adds a leading column. For example, two taxes plus the ten fixed columns below
        // give twelve columns.
        for (ImpuestoDto impuesto : impuestos) {
            // The column reads the item's "impuestos" value under the tax's unique name, which is
            // the JSON that buildImpuestosJson produces when the item is saved.
            pojoColumns.add(new JsonMapColumn("impuestos", impuesto.getNombreUnico(), impuesto.getDescripcion(), impuesto.getNombreUnico()));
        }

        pojoColumns.add(new DefaultPojoColumn("inmueblePredial", "Predial"));
        pojoColumns.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
        pojoColumns.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
        pojoColumns.add(new DefaultPojoColumn("unidad", "Unidad"));

        pojoColumns.add(new DefaultPojoColumn("descripcion", "Descripción"));
        pojoColumns.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
        pojoColumns.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo Unitario", FormatUtils.MillionFormatSixDigits));
        pojoColumns.add(new DefaultPojoColumn("importe", "Importe", "Importe Total", FormatUtils.MillionFormatSixDigits));
        pojoColumns.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento aplicado al importe total", FormatUtils.MillionFormatSixDigits));
        pojoColumns.add(new DefaultPojoColumn("comentarios", "Comentarios" ,"Comentarios"));

        table = new PojoTable(PartidaIngresoDto.class, pojoColumns.toArray(new PojoColumn[pojoColumns.size()]), false, false);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(120, 20));
        // Sorting is off, so table order is insertion order.
        table.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scroll = new JScrollPane(table);

        table.getParent().setBackground(Color.white);


        // First row holds the three buttons; the table spans the second row, at least 150 high,
        // and grows.
        JPanel p = new JPanel(new MigLayout("insets 0", "[][][][500,fill,grow]", "[][150,fill,grow]"));
        p.add(GuiUtils.createButton(new AddItemAction(this)));
        p.add(GuiUtils.createButton(new EditPartidaAction(this)));
        p.add(GuiUtils.createButton(new RemovePartidaAction(this)),"wrap");
        p.add(scroll, "span, grow");
        return p;
    }



    @Override
    protected void addPartida(PartidaIngresoDto pi, Boolean itemAditional, boolean uuid) {
        // Añadir partida

        InmueblePartidaDialog dialog = new InmueblePartidaDialog(this,catalogo, impuestosPartida, ingreso.getTipoComprobante(),this.inmuebles,catalogo.isParam800(),catalogo.isParam802());

        dialog.setTitle("Agregar Partida");
        dialog.setSubtitle("Agregar Partida");
        dialog.setHelpText("Rellene la información requerida");

        // Each new item takes the current tempId, and the counter then goes down, so items added
        // in one session get different ids.
        pi.setId(tempId--);
        pi.setUnidad("NA");
        pi.setCantidad(NumericUtils.ONE);
        // With exactly one property, its rent becomes the default price: rent 8000 and quantity 1
        // give importe 8000. With none or several, price and importe start at zero.
        pi.setCostoUnitario(inmuebles.size() == 1 ? inmuebles.get(0).getRenta() : NumericUtils.ZERO);
        pi.setImporte(NumericUtils.bgMuliply(pi.getCantidad(),pi.getCostoUnitario()));

        // The item is copied back and added only when fillFromDto returns true; otherwise the
        // table is not changed.
        if (dialog.fillFromDto(pi, uuid)) {
            InmuebleDto inmueble = dialog.getSelectedInmueble();
            pi.setCodigoSat(dialog.getProductoSatClave());
            pi.setUnidadSat(dialog.getUnidadSatClave());
            pi.setUnidad(dialog.getInternalUnit());
            pi.setDescripcion(dialog.getDescripcion());
            pi.setCantidad(dialog.getCantidad());
            pi.setCostoUnitario(dialog.getPrecioUnitario());
            pi.setImporte(dialog.getImporte());
            pi.setDescuento(dialog.getDescuento());
            pi.setImpuestos(dialog.buildImpuestosJson());
            pi.setComentarios(dialog.getComentarios());
            // The property id and predial come from the property chosen in the dialog, which fills
            // the Predial column.
            pi.setInmuebleId(inmueble.getId());
            pi.setInmueblePredial(inmueble.getPredial());

            table.getPojoModel().insertPojo(pi);
            refresh();
        }

    }



    @Override
    protected void editPartida() {

        // Edits the selected item object itself, so the fields set below change the row's own
        // data.
        PartidaIngresoDto pi = (PartidaIngresoDto) table.getSelectedPojo();

        InmueblePartidaDialog dialog = new InmueblePartidaDialog(this, catalogo, impuestosPartida, ingreso.getTipoComprobante(),this.inmuebles,catalogo.isParam800(),catalogo.isParam802());

        dialog.setTitle("Modificar Partida");
        dialog.setSubtitle("Modificar Partida");
        dialog.setHelpText("Rellene la información requerida");

        // uuid is always false when editing.
        if (dialog.fillFromDto(pi, false)) {
            InmuebleDto inmueble = dialog.getSelectedInmueble();
            pi.setCodigoSat(dialog.getProductoSatClave());
            pi.setUnidadSat(dialog.getUnidadSatClave());
            pi.setUnidad(dialog.getInternalUnit());
            pi.setDescripcion(dialog.getDescripcion());
            pi.setCantidad(dialog.getCantidad());
            pi.setCostoUnitario(dialog.getPrecioUnitario());
            pi.setImporte(dialog.getImporte());
            pi.setDescuento(dialog.getDescuento());
            pi.setImpuestos(dialog.buildImpuestosJson());
            pi.setComentarios(dialog.getComentarios());

            pi.setInmuebleId(inmueble.getId());
            pi.setInmueblePredial(inmueble.getPredial());

            // The same object is passed back so the model redraws its row.
            table.getPojoModel().updatePojo(pi);
            refresh();
        }
    }

}
