/*
 * Editor for an IngresoDto whose line items mirror the goods of a Carta Porte. It reuses
 * IngresoEditorPanel's form, replaces the line-item table and adds a "Carta Porte" tab. The tab
 * holds callbacks into this dialog, so adding, editing or deleting a good there inserts, updates
 * or removes the matching row in the partidas table. cargarValores fills the tab from the
 * "cartaPorte" entry of the extras map. After the base checks pass, validar writes the tab's data
 * back into the ingreso's extra JSON.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.cartaporte.transporte.CartaPorteTransportePanel;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20Extra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaExtra;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class CartaPorteMercanciasDialog extends IngresoEditorPanel {
    /**
     * Created in buildPanel and read by cargarValores and validar, so buildPanel must run before
     * either of them.
     */
    CartaPorteTransportePanel cartaPorteTab;

    public CartaPorteMercanciasDialog(Window owner,
                                      CatalogoCache catalogos,
                                      IngresoDto ingreso,
                                      List<PartidaIngresoDto> partidas,
                                      Map<String, Object> extras,
                                      List<SucursalDto> sucursales,
                                      List<PersonaDto> clientes,
                                      List<String> opciones) {
        // RentalLinesDialog calls the same constructor with named arguments. Matching it, the
        // three false values switch off default taxes, edit mode and the addenda, and the two
        // empty lists supply no taxes and no extra config.
        super(owner, catalogos, ingreso, partidas, extras, sucursales, clientes, null, false,
                false, false, Collections.emptyList(), opciones, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected JPanel crearPanelPartidas() {
        // The goods table has no tax, discount or comment columns, unlike the rental table;
        // cantidad, costoUnitario and importe are shown with six decimals.
        List<PojoColumn> columnas = new ArrayList<>();
        columnas.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
        columnas.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
        columnas.add(new DefaultPojoColumn("codigo", "Código", "Código Interno"));
        columnas.add(new DefaultPojoColumn("unidad", "Unidad", "Unidad Interna"));
        columnas.add(new DefaultPojoColumn("descripcion", "Descripción"));
        columnas.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
        columnas.add(new DefaultPojoColumn("costoUnitario", "Precio", "Precio unitario", FormatUtils.MillionFormatSixDigits));
        columnas.add(new DefaultPojoColumn("importe", "Importe", "Importe total", FormatUtils.MillionFormatSixDigits));
        partidas = new PojoTable(
                PartidaIngresoDto.class,
                columnas.toArray(new PojoColumn[columnas.size()]),
                false, false
        );
        partidas.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        partidas.setPreferredScrollableViewportSize(new Dimension(120, 20));
        // With sorting off, view rows equal model rows, which the tab's callbacks rely on because
        // they pass plain row indexes to the pojo model.
        partidas.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scroll = new JScrollPane(partidas);
        // The viewport becomes the table's parent only once the JScrollPane has been constructed,
        // so this call must follow it.
        partidas.getParent().setBackground(Color.white);
        buscarPartida = GuiUtils.createTextField();
        buscarPartida.setToolTipText("Buscar por código o por descripción");
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][][][][][][][grow]", "[120,fill,grow]"));
        panel.add(scroll, "span, grow");
        return panel;
    }

    @Override
    protected JComponent buildPanel() {
        // The tab receives method references so its edits drive the table directly: add inserts a
        // row, update rewrites a row's descriptive fields, and delete removes rows by index.
        cartaPorteTab = new CartaPorteTransportePanel(
                this, catalogos,
                this::addPartidaFromExtra,
                this::updatePartidaFromExtra,
                this::deletePartidas,
                this::buildPanel
        );
        JComponent panel = super.buildPanel();
        // The tab is appended after super.buildPanel has returned, so it sits after any tabs
        // present at that point.
        tabs.addTab("Carta Porte", ResourceUtils.getImage("com/famfamfam/silk/application_form.png"),
                cartaPorteTab, "Datos de la Carta Porte");
        return panel;
    }

    @Override
    public void cargarValores() {
        super.cargarValores();
        // A null entry passes the cast; a value of another type under "cartaPorte" throws
        // ClassCastException.
        CartaPorte20Extra cporte = (CartaPorte20Extra) extras.get("cartaPorte");
        cartaPorteTab.loadExtra(cporte);
    }

    @Override
    protected boolean validar() {
        if (!super.validar()) {
            return false;
        }
        cartaPorteTab.checkRequiredFields();
        CartaPorte20Extra cartaPorte = cartaPorteTab.buildExtra();
        // The existing extra JSON is parsed and only its "cartaPorte" key is replaced, so other
        // keys survive. The rebuilt string is stored on ingreso before validar reports success.
        JSONObject extra = ExtraJsonParser.parseExtras(ingreso.getExtra());
        extra.put("cartaPorte", ExtraJsonParser.buildCartaPorte(catalogos.getCatalogos(), cartaPorte));
        ingreso.setExtra(extra.toString());
        return true;
    }

    /**
     * New rows take the good's SAT code, SAT unit, unit, description and quantity. Price, amount
     * and discount start at zero, codigo and taxes are null and comments are empty, so a good with
     * quantity 3 yields a row with importe 0.
     */
    private void addPartidaFromExtra(CartaPorte20MercanciaExtra mercancia) {
        PartidaIngresoDto partida = new PartidaIngresoDto();
        partida.setCodigoSat(mercancia.getCodigoSat());
        partida.setUnidadSat(mercancia.getUnidadSat());
        partida.setUnidad(mercancia.getUnidad());
        partida.setCodigo(null);
        partida.setDescripcion(mercancia.getDescripcion());
        partida.setComentarios("");
        partida.setCantidad(mercancia.getCantidad());
        partida.setCostoUnitario(NumericUtils.ZERO);
        partida.setImporte(NumericUtils.ZERO);
        partida.setDescuento(NumericUtils.ZERO);
        partida.setImpuestos(null);
        partidas.getPojoModel().insertPojo(partida);
    }

    /**
     * partida is a model index. Only the four descriptive fields are copied, so the row keeps its
     * earlier quantity even if the good's quantity changed.
     */
    private void updatePartidaFromExtra(int partida, CartaPorte20MercanciaExtra mercancia) {
        PartidaIngresoDto selectedPojo = (PartidaIngresoDto) partidas.getPojoModel().getPojo(partida);
        selectedPojo.setCodigoSat(mercancia.getCodigoSat());
        selectedPojo.setUnidadSat(mercancia.getUnidadSat());
        selectedPojo.setUnidad(mercancia.getUnidad());
        selectedPojo.setDescripcion(mercancia.getDescripcion());
    }

    /**
     * Expects ascending indexes: for [1, 3], row 3 is removed first and then row 1; the other
     * order would shift old row 3 to index 2.
     */
    private void deletePartidas(int[] sortedPartidas) {
        // Remove from the highest index down so the remaining indexes stay valid
        for (int i = sortedPartidas.length - 1; i >= 0; --i) {
            partidas.getPojoModel().deletePojo(sortedPartidas[i]);
        }
    }
}
