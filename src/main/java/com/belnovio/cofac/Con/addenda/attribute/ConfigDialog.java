/*
 * Lets the user pick the default search period, "Diaria" or "Mensual", separately for issued and
 * received documents. populate builds the layout, preselects the two given values and shows the
 * dialog. The getters then return the chosen strings, and onConfirm requires both to be set.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ConfigDialog extends com.belnovio.cofac.Con.base.FormDialog {
    JComboBox searchIssuedCombo;
    JComboBox searchReceivedCombo;

    public ConfigDialog(Window parent) {
        super(parent);
        setTitle("Configuración");
        setFormTitle("Configurar Descarga Masiva");
        setFormDescription("Indique la búsqueda predeterminada");
    }

    @Override protected JComponent createContent() {
        // Both combos hold the same two options, so the strings passed to populate should match
        // one of them for the preselection to appear.
        searchIssuedCombo = GuiUtils.createComboBox(CollectionUtils.toList(new String[]{"Diaria", "Mensual"}));
        searchReceivedCombo = GuiUtils.createComboBox(CollectionUtils.toList(new String[]{"Diaria", "Mensual"}));
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[100]"));
        panel.add(GuiUtils.createSimpleLabel("Busqueda para Emisión"));
        panel.add(searchIssuedCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Busqueda para Recepción"));
        panel.add(searchReceivedCombo, "growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, center");
        return panel;
    }

    public boolean populate(String searchIssued, String searchReceived) {
        buildLayout();
        searchIssuedCombo.setSelectedItem(searchIssued);
        searchReceivedCombo.setSelectedItem(searchReceived);
        return showDialog();
    }

    public String getIssuedSearch() {
        return (String) searchIssuedCombo.getSelectedItem();
    }

    public String getReceivedSearch() {
        return (String) searchReceivedCombo.getSelectedItem();
    }

    /**
     * Rejects on the first empty combo, checking issued before received, so only one message is
     * shown at a time.
     */
    @Override public void onConfirm() {
        if (getIssuedSearch() == null) {
            throw new RuntimeException("Emisión es inválido");
        }
        if (getReceivedSearch() == null) {
            throw new RuntimeException("Recepción es inválido");
        }
    }
}
