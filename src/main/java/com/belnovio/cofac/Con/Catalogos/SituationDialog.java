/*
 * Dialog that assigns one situation, taken from a list kept in the catalog configuration, to every
 * product passed in, and stores it under the "situ" key of each product's extra JSON.
 * loadSituation builds the form, preselects the first product's current situation and shows the
 * dialog. The add and remove helpers edit the stored list and the combo together, so the choices
 * stay in step without a reload. On accept, the placeholder entry clears the key instead of
 * writing it.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.TextCaptureDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.querier.Helper;

import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class SituationDialog extends FormDialog {

    CatalogoDao catalogs;
    RecordService productService;
    List<ProductoDto> productos;
    JComboBox situationBox;

    /**
     * productos must be non-empty, because its size goes into the title here and loadSituation
     * reads its first element.
     */
    public SituationDialog(Window owner, CatalogoDao catalogs, RecordService productService,
                           List<ProductoDto> productos) {
        super(owner);
        this.catalogs = catalogs;
        this.productService = productService;
        this.productos = productos;
        setTitle("Situaciones");
        setFormTitle("Asignar situaciones a " + Integer.toString(productos.size()) + " productos  (aplica solo a restaurantes)");
        setFormDescription("Los campos con asterico (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        JSONArray opciones = catalogs.jsonArregloPorClave("__737__");
        situationBox = GuiUtils.createComboBox();
        // Index zero is the placeholder that means no situation, and onConfirm and removeSituation
        // rely on it sitting at that position.
        situationBox.addItem("<Sin Situación>");
        for (int x=0; x<opciones.length(); x++) {
            situationBox.addItem(opciones.getString(x));
        }
        JPanel content = new JPanel(new MigLayout("insets 10", "[][200!][][]"));
        content.add(GuiUtils.createBoldLabel("Indicar Situación (*)"), "r");
        content.add(situationBox, "growx");
        content.add(GuiUtils.createButton(new AddSituacionAction(this)));
        content.add(GuiUtils.createButton(new DeleteSituationAction(this)), "wrap 15");
        content.add(createAcceptCancelPanel(), "span, growx 0, al c");

        bindEnterNavigation(situationBox, getAcceptButton());
        return content;
    }

    public boolean loadSituation() {
        buildLayout();
        // Only the first product's extra is read, so when the products hold different situations
        // the dialog preselects whatever that product has.
        JSONObject ex = VentaJsonUtils.parseJsonOrEmpty(productos.get(0).getExtra());
        if (ex.has("situ")) {
            String val = ex.getString("situ");
            int idx = -1;
            for (int x=0; x<situationBox.getItemCount(); x++) {
                if (situationBox.getItemAt(x).equals(val)) {
                    idx = x;
                    break;
                }
            }
            // When the stored value is not among the items, idx stays -1 and the selection is
            // cleared, which makes onConfirm refuse until a choice is made.
            situationBox.setSelectedIndex(idx);
        }
        return showDialog();
    }

    @Override
    protected void onConfirm() {
        if (situationBox.getSelectedItem() == null)
            throw new RuntimeException("Seleccione una situación");
        // Example: picking "<Sin Situación>" gives null, so a product whose extra held a situation
        // has the key removed and a product without one is left untouched.
        String situacion = situationBox.getSelectedIndex() == 0 ?
                null : (String)situationBox.getSelectedItem();
        for (ProductoDto dt : productos) {
            JSONObject ex = VentaJsonUtils.parseJsonOrEmpty(dt.getExtra());
            String prevSit = ex.optString("situ", null);
            // Products whose stored value already matches the choice are skipped, so only changed
            // ones are rewritten and passed to the product service.
            if (Helper.isDiff(prevSit, situacion)) {
                if (situacion != null) {
                    ex.put("situ", situacion);
                } else {
                    ex.remove("situ");
                }
                dt.setExtra(ex.toString());
                productService.deleteProducto(dt);
            }
        }
    }

    final void addSituation() {
        TextCaptureDialog dlg = new TextCaptureDialog(this, 3, 0);
        dlg.setTitle("Situación");
        dlg.setFormTitle("Nueva Situación");
        dlg.setFormDescription("Capture la información solicitada");
        if (dlg.showEmpty()) {
            String situ = dlg.getText();
            // Validar que no exista en la lista
            JSONArray lista = catalogs.jsonArregloPorClave("__737__");
            // A repeat of an existing entry is rejected before anything is stored; otherwise the
            // entry is appended, persisted and selected in the combo.
            for (int x=0; x<lista.length(); x++) {
                if (lista.getString(x).equals(situ)) {
                    throw new RuntimeException("La situación ya existe");
                }
            }
            lista.put(situ);
            // Guardar la lista en la configuración
            productService.setConfiguracionLista("__737__", lista);
            // Actualizar lista
            situationBox.addItem(situ);
            situationBox.setSelectedIndex(situationBox.getItemCount() - 1);
        }
    }

    final void removeSituation() {
        int idx = situationBox.getSelectedIndex();
        String value = (String) situationBox.getItemAt(idx);
        if (JOptionPane.showConfirmDialog(this,
                "¿Eliminar la situación '" + value +"'?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // Buscar y eliminar la situación elegida
        JSONArray lista = catalogs.jsonArregloPorClave("__737__");
        // Only the first matching entry is removed from the stored list, and the combo then falls
        // back to the placeholder.
        for (int x=0; x<lista.length(); x++) {
            if (lista.getString(x).equals(value)) {
                lista.remove(x);
                break;
            }
        }
        // Guardar la lista en la configuración
        productService.setConfiguracionLista("__737__", lista);
        // Actualizar lista
        situationBox.removeItemAt(idx);
        situationBox.setSelectedIndex(0);
    }
}
