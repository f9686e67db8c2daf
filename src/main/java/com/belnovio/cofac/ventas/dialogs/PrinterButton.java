/*
 * A button labelled with a print service's name that keeps that service and the owning
 * PrinterSelectorDialog; a null service fails in the super call.
 */
package com.belnovio.cofac.ventas.dialogs;

import javax.print.PrintService;
import javax.swing.JButton;

final class PrinterButton extends JButton {

    PrintService service;

    PrinterButton(PrinterSelectorDialog owner, PrintService service) {
        super(service.getName());
        this.owner = owner;
        this.service = service;
    }

    final PrinterSelectorDialog owner;
}
