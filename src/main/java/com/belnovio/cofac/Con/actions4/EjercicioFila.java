/*
 * One row of the closing screen for a single exercise: a year label, a read-only status field, and
 * close, reopen and show-voucher buttons. Its StatusEjercicioDto is shared with
 * CierreEjercicioPanel, which also sets the voucher id on it. actualizarEstado is the one place
 * that sets the status and re-evaluates all three buttons together.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.util.GuiUtils;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

final class EjercicioFila extends JPanel {
    StatusEjercicioDto ejercicio;
    JLabel etiqueta;
    JTextField campoEstado;
    CloseYearAction cerrarAccion;
    ReopenYearAction reabrirAccion;
    MostrarPolizaAction polizaAccion;
    final CierreEjercicioPanel owner;

    EjercicioFila(final CierreEjercicioPanel owner, final StatusEjercicioDto ejercicio, final LicenciaDto licencia) {
        super();
        this.owner = owner;
        this.ejercicio = ejercicio;
        this.etiqueta = GuiUtils.createSimpleLabel(Integer.toString(ejercicio.getId()));
        this.campoEstado = GuiUtils.createTextField();
        this.setLayout(new MigLayout("insets 0", "[30!][60!][28!][28!][28!]"));
        this.add(this.etiqueta, "align left");
        this.add(GuiUtils.setReadOnly(this.campoEstado), "grow");
        // The actions are created inside these add calls. actualizarEstado refreshes every one of
        // them, so it must stay last in the constructor.
        this.add(GuiUtils.createButton(this.cerrarAccion = new CloseYearAction(owner, this, licencia)));
        this.add(GuiUtils.createButton(this.reabrirAccion = new ReopenYearAction(owner, this, licencia)));
        this.add(GuiUtils.createButton(this.polizaAccion = new MostrarPolizaAction(owner, this)));
        this.actualizarEstado(ejercicio.getStatus());
    }

    void actualizarEstado(final String status) {
        this.ejercicio.setStatus(status);
        this.campoEstado.setText(status);
        this.cerrarAccion.refreshEnabled();
        this.reabrirAccion.refreshEnabled();
        this.polizaAccion.refrescarHabilitado();
    }
}
