package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoImpuestoSobreNominaDto;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * One employee line in the ISN panel. lbEstado shows the exempt state, and the other labels dim
 * when the employee is exempt.
 */
final class EmpleadoIsnRow {
    EmpleadoImpuestoSobreNominaDto empleado;
    boolean exempt;
    JLabel lbEstado;
    List<JLabel> labels;

    final IsnCalculationPanel panel;

    EmpleadoIsnRow(IsnCalculationPanel panel, EmpleadoImpuestoSobreNominaDto empleado, boolean exempt) {
        this.panel = panel;
        this.empleado = empleado;
        this.exempt = exempt;
        this.lbEstado = new JLabel();
        this.labels = new ArrayList<>();
        // The hand cursor marks lbEstado as clickable, and its clicks go to
        // DetalleEmpleadoMouseListener.
        this.lbEstado.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.lbEstado.addMouseListener(new DetalleEmpleadoMouseListener(this,panel));
    }

    /**
     * Only labels created here are dimmed by refreshIcon.
     */
    JLabel createLabel(String texto) {
        JLabel label = GuiUtils.createSimpleLabel(texto);
        this.labels.add(label);
        return label;
    }

    /**
     * Call this after changing exempt. Exempt shows a cross and disables the labels, otherwise it
     * shows a tick.
     */
    void refreshIcon() {
        this.lbEstado.setIcon(this.exempt ? ResourceUtils.getImage("com/famfamfam/silk/cross.png") : ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
        for (JLabel label : this.labels) {
            label.setEnabled(!this.exempt);
        }
    }
}
