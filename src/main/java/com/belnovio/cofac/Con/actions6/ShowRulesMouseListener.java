/*
 * Mouse listener that, on every click, shows an informational dialog listing the rules for
 * creating inventory in/out movements from CFDIs. The text is built line by line in a
 * StringBuilder and displayed over the sales configuration panel's window.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

class ShowRulesMouseListener extends MouseAdapter {
    final ConfiguracionVentasPanel owner;

    ShowRulesMouseListener(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The platform line separator is used, so lines break as the operating system expects;
        // every rule, including the last, is followed by one separator.
        String newline = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("Las reglas para que CoFac cree los movimientos de entrada/salida de inventario son:");
        sb.append(newline);
        sb.append(" * Solo se aplican a CFDIs emitidos de tipo ingreso y egreso");
        sb.append(newline);
        sb.append(" * Si la partida no tiene código de la empresa, se ignora");
        sb.append(newline);
        sb.append(" * El código capturado debe existir en el catálogo de productos y servicios");
        sb.append(newline);
        sb.append(" * Si el registro es de tipo Producto se crea el movimiento");
        sb.append(newline);
        sb.append(" * Si el registro es de tipo Servicio se ignora");
        sb.append(newline);
        sb.append(" * En CFDIs de ingreso se crea movimiento de salida");
        sb.append(newline);
        sb.append(" * En CFDIs de egreso se crea movimiento de entrada");
        sb.append(newline);
        sb.append(" * Al cancelar el CFDI se eliminan los movimientos de almacén (solo si se cancela desde CoFac)");
        sb.append(newline);
        sb.append(" * NO se crean los movimientos si el CFDI se creó utilizando las ventas de mostrador");
        sb.append(newline);
        // showMessageDialog is modal and parented to the owner's window, so the panel is blocked
        // until the dialog closes, and the dialog is placed relative to that window.
        JOptionPane.showMessageDialog(this.owner.getWindow(), sb.toString(), "Notas...",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
