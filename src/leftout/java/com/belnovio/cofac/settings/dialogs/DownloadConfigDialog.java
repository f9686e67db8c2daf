/*
 * Dialog for picking a default search period, Diaria or Mensual, separately for emission and for
 * reception. The caller opens it with showSelections, which clears the form, preselects the given
 * values and returns showDialog's result. After that, getEmision and getRecepcion read the chosen
 * items. save stores nothing; it only checks that both combos have a selection.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.main.common.BaseDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DownloadConfigDialog extends BaseDialog {

    JComboBox emisionCombo;
    JComboBox recepcionCombo;

    public DownloadConfigDialog(Window parent) {
        super(parent);
        this.setTitle("Configuración");
        this.setHeader("Configurar Descarga Masiva");
        this.setNote("Indique la búsqueda predeterminada");
    }

    @Override
    protected JComponent createPanel() {
        emisionCombo = GuiUtils.createComboBox(Arrays.asList("Diaria", "Mensual"));
        recepcionCombo = GuiUtils.createComboBox(Arrays.asList("Diaria", "Mensual"));
        // Two columns: a label column, a 5-pixel gap, then a 100-pixel column for the combos.
        var panel = new JPanel(new MigLayout("insets 10", "[]5[100]"));

        panel.add(GuiUtils.createSimpleLabel("Busqueda para Emisión"));
        panel.add(emisionCombo, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Busqueda para Recepción"));
        panel.add(recepcionCombo, "growx, wrap 15");

        panel.add(this.createButtons(), "span, center");

        return panel;
    }

    public boolean showSelections(String emision, String recepcion) {
        resetFields();
        // If the value is not one of the listed options, a non-editable combo keeps its current
        // selection rather than showing the new value.
        emisionCombo.setSelectedItem(emision);
        recepcionCombo.setSelectedItem(recepcion);
        return this.showDialog();
    }

    public String getEmision() {
        return (String) emisionCombo.getSelectedItem();
    }

    public String getRecepcion() {
        return (String) recepcionCombo.getSelectedItem();
    }

    @Override
    public void save() {
        // A null item means no option is selected; save reports invalid input by throwing rather
        // than by returning a flag.
        if (getEmision() == null)
            throw new RuntimeException("Emisión es inválido");
        if (getRecepcion() == null)
            throw new RuntimeException("Recepción es inválido");
    }
}
