/*
 * Modal dialog that takes a free-form ISR retention rate and builds an ImpuestoDto from it for the
 * category given at construction. validateFields accepts only rates from 0 to 35 and reports a bad
 * value with a RuntimeException carrying the message to show. buildTax then reads the same field
 * and fills the remaining tax fields with fixed ISR retention values that apply to moral persons
 * only.
 */
package com.belnovio.cofac.config.dialogs;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class IsrRetentionDialog extends BaseDialog {

    String category;
    BigDecimalTextField rateField;

    public IsrRetentionDialog(Window parent, String category) {
        super(parent);
        this.category = category;

        setTitle("Impuestos");
        setHeaderText("Agregar ISR Retenido por Tasa");
        setNoteText("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent buildContent() {
        rateField = GuiUtils.createBigDecimal(2, 4, FormatUtils.MillionFormatFourDigits);

        final JPanel panel = new JPanel(new MigLayout("insets 10", "[120!]5[120!]"));
        panel.add(GuiUtils.createBoldLabel("Tasa Porcentual"), "al r");
        panel.add(rateField, "w 60!, wrap 15");
        panel.add(buildButtonPanel(), "span, growx 0, al c");

        associate(rateField, this.getStatusLabel());
        return panel;
    }

    public ImpuestoDto buildTax() {
        // Reads the field the same way validateFields does, so the stored rate is the value that
        // passed the range check.
        final BigDecimal taxRate = NumericUtils.safeBg((BigDecimal) rateField.getValue());

        final ImpuestoDto taxData = new ImpuestoDto();
        taxData.setCategoria(category);
        taxData.setNombreUnico(AppHelpers.buildUniqueName("Retension", "ISR", taxRate));
        taxData.setSiglas("ISR");
        taxData.setDescripcion("IMPUESTO SOBRE LA RENTA");
        taxData.setPosicion(0);
        taxData.setPorcentaje(taxRate);
        taxData.setTipo("Retension");
        taxData.setAplicaFisica(false);
        taxData.setAplicaMoral(true);
        taxData.setLocal(false);
        taxData.setDependeDe(null);
        taxData.setPredeterminadoEnPartidas(false);

        return taxData;

    }

    @Override
    protected void validateFields() {
        final BigDecimal taxRate = NumericUtils.safeBg((BigDecimal) rateField.getValue());
        // Both bounds are inclusive: 0 and 35 pass, while -0.01 or 35.0001 are rejected.
        if (NumericUtils.ltZero(taxRate) || NumericUtils.gt(taxRate, NumericUtils.newBg(35))) {
            throw new RuntimeException("La tasa de retención para ISR debe estar entre 0 y 35 porciento");
        }
    }
}
