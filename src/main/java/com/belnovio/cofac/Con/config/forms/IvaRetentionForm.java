/*
 * Dialog for adding a withheld IVA tax at a rate the user types. Every user edit of the rate and
 * every toggle of the include-rate checkbox recomputes the read-only unique name through
 * CfdiReportUtils.taxDisplayName. Here the checkbox is optional, and the on-screen note advises it
 * when more than one withholding rate is used. onConfirm limits the rate to 0–16. The caller then
 * builds the ImpuestoDto with buildImpuesto.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class IvaRetentionForm extends FormDialog {
    String category;
    BigDecimalTextField percentageField;
    JTextField uniqueNameField;
    JCheckBox includeRateCheckBox;

    public IvaRetentionForm(Window parent, String category) {
        super(parent);
        this.category = category;
        setTitle("Impuestos");
        setFormTitle("Agregar IVA Retenido por Tasa");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        percentageField = GuiUtils.createBigDecimal(2, 4, FormatUtils.MillionFormatFourDigits);
        uniqueNameField = GuiUtils.createTextField();
        includeRateCheckBox = GuiUtils.createCheckBox("(incluir tasa)");

        JPanel panel = new JPanel(new MigLayout("insets 10", "[120!]5[250!]"));
        panel.add(GuiUtils.createBoldLabel("Tasa Porcentual"), "al r");
        panel.add(percentageField, "w 60!, wrap");
        panel.add(GuiUtils.createBoldLabel("Nombre Unico"), "al r");
        panel.add(GuiUtils.setReadOnly(uniqueNameField), "split 2, w 100!, growx");
        panel.add(includeRateCheckBox, "al l, wrap");
        panel.add(GuiUtils.createSimpleLabel("Nota: utilize 'incluir tasa' cuando maneje más de 1 tasa de retención"), "span, al l, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, growx 0, al c");

        bindEnterNavigation(percentageField, getAcceptButton());
        // Both listeners keep the name in step with the typed rate and the checkbox.
        percentageField.addUserInputListener(control -> updateUniqueName());
        includeRateCheckBox.addActionListener(e -> updateUniqueName());
        updateUniqueName();
        return panel;
    }

    private void updateUniqueName() {
        // updateUniqueName, buildImpuesto and onConfirm all read the rate through the same safeBg
        // conversion, so the name, the stored rate and the checked rate agree.
        BigDecimal rate = NumericUtils.safeBg(percentageField.getValue());
        uniqueNameField.setText(CfdiReportUtils.taxDisplayName("Retension", "IVA", includeRateCheckBox.isSelected() ? rate : null));
    }

    /**
     * Unlike the IEPS form, this tax applies to moral persons only. The type "Retension" is
     * spelled as in updateUniqueName.
     */
    public ImpuestoDto buildImpuesto() {
        BigDecimal rate = NumericUtils.safeBg(percentageField.getValue());
        ImpuestoDto impuesto = new ImpuestoDto();
        impuesto.setCategoria(category);
        impuesto.setNombreUnico(uniqueNameField.getText());
        impuesto.setSiglas("IVA");
        impuesto.setDescripcion("IMPUESTO AL VALOR AGREGADO");
        impuesto.setPosicion(0);
        impuesto.setPorcentaje(rate);
        impuesto.setTipo("Retension");
        impuesto.setAplicaFisica(false);
        impuesto.setAplicaMoral(true);
        impuesto.setLocal(false);
        impuesto.setDependeDe(null);
        impuesto.setPredeterminadoEnPartidas(false);
        return impuesto;
    }

    @Override
    protected void onConfirm() {
        BigDecimal rate = NumericUtils.safeBg(percentageField.getValue());
        // Both bounds are inclusive: 0 and 16 pass, while -0.01 and 16.01 are rejected.
        if (NumericUtils.ltZero(rate) || NumericUtils.gt(rate, NumericUtils.newBg(16))) throw new RuntimeException("La tasa de retención para IVA debe estar entre 0 y 16 porciento");
    }
}
