/*
 * Modal dialog that lets the user pick one IEPS retention rate from a fixed list and turns it into
 * an ImpuestoDto for the category given at construction. buildContent creates the combo and the
 * layout. validateFields throws a RuntimeException carrying the user-facing message when no rate
 * is chosen. buildTax then reads the selection and fills the other tax fields with fixed IEPS
 * retention values, so it relies on buildContent having created the combo and on a rate being
 * selected.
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

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class IepsRetentionDialog extends BaseDialog {

    /**
     * Category copied unchanged into the tax built by buildTax.
     */
    String category;
    JComboBox<BigDecimal> rateCombo;

    public IepsRetentionDialog(Window parent, String category) {
        super(parent);
        this.category = category;

        setTitle("Impuestos");
        setHeaderText("Agregar IEPS Retenido por Tasa");
        setNoteText("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent buildContent() {
        // Each entry pairs a numeric id and a two-decimal label with its BigDecimal rate; the id
        // is the rate without its decimal point, so 26.50 uses 265 and 30.40 uses 304.
        rateCombo = GuiUtils.createComboBox(Arrays.asList(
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
                new NamedObject(160, "160.00", NumericUtils.newBg(160))));

        final JPanel panel = new JPanel(new MigLayout("insets 10", "[120!]5[120!]"));
        panel.add(GuiUtils.createBoldLabel("Tasa Porcentual"), "al r");
        panel.add(rateCombo, "w 60!, wrap 15");
        panel.add(buildButtonPanel(), "span, growx 0, al c");

        associate(rateCombo, this.getStatusLabel());
        return panel;
    }

    public ImpuestoDto buildTax() {
        // Casts the selection to NamedObject and takes its stored rate; this needs a selected
        // entry, so call it only after validateFields has passed.
        final BigDecimal taxRate = (BigDecimal) ((NamedObject) rateCombo.getSelectedItem()).getObject();

        final ImpuestoDto taxData = new ImpuestoDto();
        taxData.setCategoria(category);
        taxData.setNombreUnico(AppHelpers.buildUniqueName("Retension", "IEPS", taxRate));
        taxData.setSiglas("IEPS");
        taxData.setDescripcion("IMPUESTO ESPECIAL SOBRE PRODUCCIÓN Y SERVICIOS");
        taxData.setPosicion(0);
        taxData.setPorcentaje(taxRate);
        taxData.setTipo("Retension");
        // Marked as applying to moral persons only, and as a non-local tax with no parent tax.
        taxData.setAplicaFisica(false);
        taxData.setAplicaMoral(true);
        taxData.setLocal(false);
        taxData.setDependeDe(null);
        taxData.setPredeterminadoEnPartidas(false);

        return taxData;
    }

    @Override
    protected void validateFields() {
        if (null == rateCombo.getSelectedItem()) {
            throw new RuntimeException("Seleccione una tasa válida");
        }
    }
}
