/*
 * Dialog for adding a transferred ("Traslado") IEPS tax at one of a fixed set of percentage rates.
 * The user picks a rate from a combo. The read-only unique name is recomputed through
 * CfdiReportUtils.taxDisplayName each time a new rate is selected. The include-rate checkbox is
 * forced on and disabled, so the name always carries the rate. After confirmation the caller asks
 * buildImpuesto for an ImpuestoDto that combines the chosen rate, the current name and the
 * category given to the constructor.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.math.BigDecimal;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class IepsTransferForm extends FormDialog {
    /**
     * Copied unchanged into every ImpuestoDto that buildImpuesto returns.
     */
    String category;
    JComboBox<BigDecimal> rateCombo;
    JTextField uniqueNameField;
    JCheckBox includeRateCheckBox;

    public IepsTransferForm(Window parent, String category) {
        super(parent);
        this.category = category;
        setTitle("Impuestos");
        setFormTitle("Agregar IEPS Trasladado por Tasa");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        // Each entry holds an id, the text shown in the combo and the BigDecimal rate returned by
        // getObject. For example, the entry with id 265 shows "26.50" and carries 26.5.
        rateCombo = GuiUtils.createComboBox(CollectionUtils.toList(
                new NamedObject(0, "00.00", NumericUtils.newBg(0)),
                new NamedObject(3, "03.00", NumericUtils.newBg(3)),
                new NamedObject(6, "06.00", NumericUtils.newBg(6)),
                new NamedObject(7, "07.00", NumericUtils.newBg(7)),
                new NamedObject(8, "08.00", NumericUtils.newBg(8)),
                new NamedObject(9, "09.00", NumericUtils.newBg(9)),
                new NamedObject(25, "25.00", NumericUtils.newBg(25)),
                new NamedObject(265, "26.50", NumericUtils.newBg(26.5)),
                new NamedObject(30, "30.00", NumericUtils.newBg(30)),
                new NamedObject(304, "30.40", NumericUtils.newBg(30.4)),
                new NamedObject(50, "50.00", NumericUtils.newBg(50)),
                new NamedObject(53, "53.00", NumericUtils.newBg(53)),
                new NamedObject(160, "160.00", NumericUtils.newBg(160))
        ));

        uniqueNameField = GuiUtils.createTextField();
        includeRateCheckBox = GuiUtils.createCheckBox("(incluir tasa)");

        JPanel panel = new JPanel(new MigLayout("insets 10", "[120!]5[250!]"));
        panel.add(GuiUtils.createBoldLabel("Tasa Porcentual"), "al r");
        panel.add(rateCombo, "w 60!, wrap");
        panel.add(GuiUtils.createBoldLabel("Nombre Unico"), "al r");
        // Read-only, so the name only changes through updateUniqueName.
        panel.add(GuiUtils.setReadOnly(uniqueNameField), "split 2, w 100!, growx");
        panel.add(includeRateCheckBox, "al l, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, growx 0, al c");

        bindEnterNavigation(rateCombo, getAcceptButton());
        // La tasa siempre se incluye: seleccionado y no editable
        includeRateCheckBox.setSelected(true);
        includeRateCheckBox.setEnabled(false);

        // Only SELECTED events are handled, because a change of item also fires a DESELECTED event
        // for the old item.
        rateCombo.addItemListener(e -> {
            if (ItemEvent.SELECTED == e.getStateChange()) {
                updateUniqueName();
            }
        });
        // Fills the name for the item selected when the combo is built, before the dialog is first
        // shown.
        updateUniqueName();
        return panel;
    }

    /**
     * Passes the rate to taxDisplayName only when the checkbox is selected, otherwise null.
     */
    private void updateUniqueName() {
        NamedObject op = (NamedObject) rateCombo.getSelectedItem();
        BigDecimal rate = (BigDecimal) op.getObject();
        uniqueNameField.setText(CfdiReportUtils.taxDisplayName("Traslado", "IEPS", includeRateCheckBox.isSelected() ? rate : null));
    }

    /**
     * Fixed attributes are IEPS, "Traslado", applies to both fisica and moral, not local, position
     * 0, no dependency and not a default in partidas. The name is read from the field, so it is
     * the one last set by updateUniqueName.
     */
    public ImpuestoDto buildImpuesto() {
        NamedObject selected = (NamedObject) rateCombo.getSelectedItem();
        BigDecimal rate = (BigDecimal) selected.getObject();
        ImpuestoDto impuesto = new ImpuestoDto();
        impuesto.setCategoria(category);
        impuesto.setNombreUnico(uniqueNameField.getText());
        impuesto.setSiglas("IEPS");
        impuesto.setDescripcion("IMPUESTO ESPECIAL SOBRE PRODUCCIÓN Y SERVICIOS");
        impuesto.setPosicion(0);
        impuesto.setPorcentaje(rate);
        impuesto.setTipo("Traslado");
        impuesto.setAplicaFisica(true);
        impuesto.setAplicaMoral(true);
        impuesto.setLocal(false);
        impuesto.setDependeDe(null);
        impuesto.setPredeterminadoEnPartidas(false);
        return impuesto;
    }

    @Override
    protected void onConfirm() {
        // Only a missing selection is rejected, since every listed rate is accepted.
        if (rateCombo.getSelectedItem() == null) throw new RuntimeException("Seleccione una tasa válida");
    }
}
