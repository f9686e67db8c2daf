/*
 * Modal dialog that builds an IVA transfer tax for the category given at construction, either
 * exempt or at one of three fixed rates. The exempt check box and the rate combo are kept in step
 * by updateRateEnabled: ticking the box clears and disables the combo, and clearing it enables the
 * combo again. validateFields asks for a rate only when the tax is not exempt. buildTax follows
 * the same split, producing a TrasladoExento tax with a zero rate or a Traslado tax with the
 * chosen rate. Both kinds apply to physical and moral persons and are defaults in line items.
 */
package com.belnovio.cofac.config.dialogs;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class IvaTaxDialog extends BaseDialog {

    String category;

    JCheckBox exemptCheckBox;
    JComboBox<BigDecimal> rateCombo;

    public IvaTaxDialog(Window parent, String category) {
        super(parent);
        this.category = category;

        setTitle("Impuestos");
        setHeaderText("Agregar IVA Trasladado por Tasa");
        setNoteText("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent buildContent() {
        exemptCheckBox = GuiUtils.createCheckBox("Es IVA Exento");
        rateCombo = GuiUtils.createComboBox(Arrays.asList(
                new NamedObject(0, "00.00", NumericUtils.newBg(0)),
                new NamedObject(8, "08.00", NumericUtils.newBg(8)),
                new NamedObject(16, "16.00", NumericUtils.newBg(16))));

        final JPanel panel = new JPanel(new MigLayout("insets 10", "[120!]5[120!]"));
        panel.add(exemptCheckBox, "skip 1, wrap");
        panel.add(GuiUtils.createBoldLabel("Tasa Porcentual"), "al r");
        panel.add(rateCombo, "w 60!, wrap 15");
        panel.add(buildButtonPanel(), "span, growx 0, al c");

        associate(exemptCheckBox, rateCombo);
        associate(rateCombo, this.getStatusLabel());

        // Runs on each toggle; the direct call after it brings the combo into line with the box's
        // initial state before the dialog is shown.
        exemptCheckBox.addActionListener(e -> updateRateEnabled());
        updateRateEnabled();

        return panel;

    }

    private void updateRateEnabled() {
        if (exemptCheckBox.isSelected()) {
            // Clearing the selection means a rate picked before ticking exempt does not linger if
            // the box is later cleared, so validateFields will ask for a new one.
            rateCombo.setSelectedItem(null);
        }
        rateCombo.setEnabled(!exemptCheckBox.isSelected());
    }

    public ImpuestoDto buildTax() {
        if (exemptCheckBox.isSelected()) {
            final ImpuestoDto taxData = new ImpuestoDto();
            taxData.setCategoria(category);
            // The exempt name is built without a rate, since exempt IVA carries a fixed zero
            // percentage.
            taxData.setNombreUnico(AppHelpers.buildUniqueName("TrasladoExento", "IVA", (BigDecimal) null));
            taxData.setSiglas("IVA");
            taxData.setDescripcion("IMPUESTO AL VALOR AGREGADO");
            taxData.setPosicion(0);
            taxData.setPorcentaje(NumericUtils.ZERO);
            taxData.setTipo("TrasladoExento");
            taxData.setAplicaFisica(true);
            taxData.setAplicaMoral(true);
            taxData.setLocal(false);
            taxData.setDependeDe(null);
            taxData.setPredeterminadoEnPartidas(true);

            return taxData;
        }

        // Needs a selected rate, which validateFields enforces whenever the exempt box is clear.
        final BigDecimal taxRate = (BigDecimal) ((NamedObject) rateCombo.getSelectedItem()).getObject();

        final ImpuestoDto taxData = new ImpuestoDto();
        taxData.setCategoria(category);
        taxData.setNombreUnico(AppHelpers.buildUniqueName("Traslado", "IVA", taxRate));
        taxData.setSiglas("IVA");
        taxData.setDescripcion("IMPUESTO AL VALOR AGREGADO");
        taxData.setPosicion(0);
        taxData.setPorcentaje(taxRate);
        taxData.setTipo("Traslado");
        taxData.setAplicaFisica(true);
        taxData.setAplicaMoral(true);
        taxData.setLocal(false);
        taxData.setDependeDe(null);
        taxData.setPredeterminadoEnPartidas(true);

        return taxData;

    }

    @Override
    protected void validateFields() {
        if (!exemptCheckBox.isSelected() && null == rateCombo.getSelectedItem()) {
            throw new RuntimeException("Seleccione una tasa válida");
        }
    }
}
