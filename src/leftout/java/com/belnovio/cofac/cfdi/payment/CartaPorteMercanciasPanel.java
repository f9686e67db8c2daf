/*
 * A CfdiDialog for goods moved under a Carta Porte. Rows are not added or edited from the items
 * table itself; instead a CartaPorteTransportePanel, placed in an extra "Carta Porte" tab, changes
 * the table through the addMercancia, updateMercancia and deleteMercancias callbacks it receives.
 * loadValues passes the stored "cartaPorte" extra to that editor after the base load. saveValues
 * runs only after the base save succeeds: it checks the editor's required fields, builds the extra
 * and writes it back into the income's extra JSON. The editor is created in createEditorComponent,
 * and both loadValues and saveValues use it, so that method must have run first.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.ObjetoImpuesto;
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

public class CartaPorteMercanciasPanel extends CfdiDialog{


    /**
     * Stays null until createEditorComponent runs; loadValues and saveValues both dereference it.
     */
    CartaPorteTransportePanel cartaPorteEditor;

    public CartaPorteMercanciasPanel(Window owner, CatalogoCache catalogoCache, IngresoDto ingreso, List<PartidaIngresoDto> partidas,
                                     Map<String, Object> extras, List<SucursalDto> sucursales,List<PersonaDto> clientes,
                                     List<String> tiposSustitucion) {
        // Passes empty lists where the other dialogs pass their tax list and their account list.
        super(owner, catalogoCache, ingreso, partidas, extras, sucursales, clientes,null,Collections.EMPTY_LIST, tiposSustitucion, Collections.EMPTY_LIST);
    }


    @Override
    protected JPanel buildPartidasPanel() {


        // Nine fixed columns and no per-tax columns; rows are the goods shown by the Carta Porte
        // editor.
        List<PojoColumn> pojoColumns = new ArrayList<>();

        pojoColumns.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
        pojoColumns.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
        pojoColumns.add(new DefaultPojoColumn("codigo", "Código", "Código Interno"));
        pojoColumns.add(new DefaultPojoColumn("unidad", "Unidad", "Unidad Interna"));
        pojoColumns.add(new DefaultPojoColumn("descripcion", "Descripción"));
        pojoColumns.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
        pojoColumns.add(new DefaultPojoColumn("costoUnitario", "Precio", "Precio unitario", FormatUtils.MillionFormatSixDigits));
        pojoColumns.add(new DefaultPojoColumn("importe", "Importe", "Importe total", FormatUtils.MillionFormatSixDigits));
        pojoColumns.add(new DefaultPojoColumn("objetoImpuesto", "Obj Imp", "Objeto Impuesto"));

        table = new PojoTable(PartidaIngresoDto.class, pojoColumns.toArray(new PojoColumn[pojoColumns.size()]), false, false);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(120, 20));
        // With sorting off, view order matches model order, so the row indexes the editor sends to
        // updateMercancia and deleteMercancias can be used as model indexes.
        table.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scroll = new JScrollPane(table);

        // The parent is the viewport created by wrapping the table in the JScrollPane, so this
        // step has to come after the scroll pane is built.
        table.getParent().setBackground(Color.white);

        searchField = GuiUtils.createTextField();
        searchField.setToolTipText("Buscar por código o por descripción");


        // One growing row at least 120 high, and the scroll pane spans it; unlike other item
        // panels, no buttons are placed above the table.
        JPanel p = new JPanel(new MigLayout("insets 0", "[][][][][][][][grow]", "[120,fill,grow]"));
        p.add(scroll, "span, grow");
        return p;
    }

    @Override
    protected JComponent createEditorComponent() {
        // The callbacks passed here let the editor insert, replace and delete rows of this
        // dialog's table.
        cartaPorteEditor = new CartaPorteTransportePanel(this,catalogo,this::createEditorComponent,this::addMercancia,this::updateMercancia,this::deleteMercancias);
        JComponent component = super.createEditorComponent();
        // The tab is added only after the base editor component has been built.
        tabs.addTab("Carta Porte", ResourceUtils.getImage("com/famfamfam/silk/application_form.png"), cartaPorteEditor,"Datos de la Carta Porte");
        return component;
    }

    @Override
    public void loadValues() {
        super.loadValues();

        // The cast assumes any value stored under "cartaPorte" is a CartaPorte20Extra.
        CartaPorte20Extra cartaPorteExtra = (CartaPorte20Extra) extras.get("cartaPorte");

        // If extras has no "cartaPorte" entry, the editor receives null.
        cartaPorteEditor.loadExtra(cartaPorteExtra);
    }

    @Override
    protected boolean saveValues() {

        // A failed base save returns false before any Carta Porte validation or JSON writing.
        boolean ok = super.saveValues();
        if (!ok) {
            return false;
        }

        cartaPorteEditor.checkRequiredFields();
        CartaPorte20Extra cartaPorteExtra = cartaPorteEditor.buildExtra();

        // Re-reads the income's extra JSON, which the base save may have just set, so that only
        // the "cartaPorte" key is replaced and the other keys are kept.
        JSONObject extras = ExtraJsonParser.parseExtras(ingreso.getExtra());

        extras.put("cartaPorte", ExtraJsonParser.cartaPorteJson(catalogo.getMapper(),cartaPorteExtra));

        ingreso.setExtra(extras.toString());
        return true;

    }


    /**
     * Appends a row built from the good. Internal code and taxes are null, comments are empty,
     * price, amount and discount are zero, and the tax object is the default one. For example, a
     * good with cantidad 3 becomes a row with cantidad 3 and importe 0.
     */
    private void addMercancia(CartaPorte20MercanciaExtra mercanciaExtra){

        PartidaIngresoDto pi = new PartidaIngresoDto();

        pi.setCodigoSat(mercanciaExtra.getCodigoSat());
        pi.setUnidadSat(mercanciaExtra.getUnidadSat());
        pi.setUnidad(mercanciaExtra.getUnidad());
        pi.setCodigo(null);
        pi.setDescripcion(mercanciaExtra.getDescripcion());
        pi.setComentarios("");
        pi.setCantidad(mercanciaExtra.getCantidad());
        pi.setCostoUnitario(NumericUtils.ZERO);
        pi.setImporte(NumericUtils.ZERO);
        pi.setDescuento(NumericUtils.ZERO);
        pi.setObjetoImpuesto(ConceptRegistry.keyOf(ObjetoImpuesto.defaultObjeto));
        pi.setImpuestos(null);


        table.getPojoModel().insertPojo(pi);

    }



    /**
     * The descriptive fields and the quantity are copied, as in addMercancia, and the model is
     * told that the row changed.
     */
    private void updateMercancia(int row, CartaPorte20MercanciaExtra mercanciaExtra){
        // The row index is used directly in the model, which relies on sorting being disabled.
        // Price, amount, discount and taxes are left as they were.
        PartidaIngresoDto pi = (PartidaIngresoDto) table.getPojoModel().getPojo(row);

        pi.setCodigoSat(mercanciaExtra.getCodigoSat());
        pi.setUnidadSat(mercanciaExtra.getUnidadSat());
        pi.setUnidad(mercanciaExtra.getUnidad());
        pi.setDescripcion(mercanciaExtra.getDescripcion());
        pi.setCantidad(mercanciaExtra.getCantidad());

        table.getPojoModel().replacePojo(pi, row);
    }

    private void deleteMercancias(int[] rows) {
        // Deletes from the last index back to the first so earlier indexes stay valid. For rows
        // {1, 3}, row 3 goes first and row 1 keeps its index; deleting row 1 first would move the
        // old row 3 to index 2.
        for (int i = rows.length -1; i >= 0; i--) {
            table.getPojoModel().deletePojo(rows[i]);
        }
    }

}
