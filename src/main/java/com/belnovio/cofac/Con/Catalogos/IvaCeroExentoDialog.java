/*
 * Asks whether the business handles zero-rate or exempt VAT, using two radio buttons in one group
 * so at most one can be selected. cargarSeleccion builds the form, preselects the "no" option when
 * asked and shows the dialog. The caller then reads the answer through isNoManejaIva.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class IvaCeroExentoDialog extends FormDialog {

    ButtonGroup grupoOpciones;
    JRadioButton siManejaIva;
    JRadioButton noManejaIva;

    public IvaCeroExentoDialog(Window owner) {
        super(owner);
        setTitle("IVA 0 e IVA Exento");
        setFormTitle("IVA 0 e IVA Exento");
        setFormDescription("Asignar si se maneja iva a tasa 0 e iva exento");
    }

    @Override
    protected JComponent createContent() {

        grupoOpciones = new ButtonGroup();
        siManejaIva = GuiUtils.createRadioButton("SI maneja productos o servicios con IVA a tasa 0 o IVA exento");
        noManejaIva = GuiUtils.createRadioButton("NO maneja productos o servicios con IVA a tasa 0 o IVA exento");
        grupoOpciones.add(siManejaIva);
        grupoOpciones.add(noManejaIva);

        JPanel content = new JPanel(new MigLayout("insets 15"));
        content.add(siManejaIva, "wrap");
        content.add(noManejaIva, "wrap");
        content.add(createAcceptCancelPanel(), "align center");
        return content;
    }

    /**
     * true selects the "no" option. false only clears it and does not select the "yes" option.
     */
    public boolean cargarSeleccion(boolean ivaCeroExcluido) {
        buildLayout();
        noManejaIva.setSelected(ivaCeroExcluido);
        return showDialog();
    }

    public boolean isNoManejaIva() {
        return noManejaIva.isSelected();
    }
}
