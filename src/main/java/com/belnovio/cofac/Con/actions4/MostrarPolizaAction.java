/*
 * Icon button on an exercise row that opens the row's closing voucher through mostrarPoliza. It is
 * enabled only while the row's exercise holds a voucher id above 0.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class MostrarPolizaAction extends DefaultAction {
    EjercicioFila fila;
    final CierreEjercicioPanel panel;

    MostrarPolizaAction(final CierreEjercicioPanel panel, final EjercicioFila fila) {
        super(false);
        this.panel = panel;
        this.fila = fila;
        // init runs here, after both fields are set, because checkEnabled reads fila.
        this.init();
    }

    public void init() {
        this.setEnabled(this.checkEnabled());
        this.putValue("ShortDescription", "Mostrar la Póliza de Cierre del Ejercicio");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/report.png"));
    }

    @Override
    protected void doAction(final ActionEvent e) {
        this.panel.mostrarPoliza(this.fila);
    }

    @Override
    protected boolean checkEnabled() {
        return this.fila.ejercicio.getPolizaId() > 0;
    }

    /**
     * EjercicioFila.actualizarEstado calls this on every status change, including right after a
     * close records the voucher id.
     */
    public void refrescarHabilitado() {
        this.setEnabled(this.checkEnabled());
    }
}
