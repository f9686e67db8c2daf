/*
 * Modal form that lists one bold button per print service. Clicking a button stores that button's
 * service and confirms the dialog at once, after which getSelectedPrinter returns it. Until a
 * button is clicked, getSelectedPrinter returns null.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.List;

import javax.print.PrintService;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import com.belnovio.cofac.Con.base.FormDialog;

public class PrinterSelectorDialog extends FormDialog {
    /**
     * Servicios de impresión
     */
    List<PrintService> printServices;
    /**
     * Servicio seleccionado
     */
    PrintService selectedService;

    /**
     * @param printServices lista de servicios de impresión
     */
    public PrinterSelectorDialog(Window parent, java.util.List<PrintService> printServices) {
        super(null);
        this.printServices = printServices;
        setTitle("Selector de Impresora");
        setFormTitle("Selector de Impresora");
        setFormDescription("Indique la impresora");
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 1, gapy 15", "[400!]"));
        // One shared listener serves every button and recovers the chosen service from the event
        // source rather than from a captured variable.
        ActionListener listener = (e) -> seleccionar(e.getSource());
        for (PrintService printService : printServices) {
            PrinterButton printerButton = new PrinterButton(this, printService);
            // Keeps the button's current font size and only switches it to bold, with a null
            // family name.
            printerButton.setFont(new Font(null, Font.BOLD, printerButton.getFont().getSize()));
            printerButton.addActionListener(listener);
            // Each button gets a fixed 40-pixel height and stretches across the 400-pixel column.
            panel.add(printerButton, "h 40!, growx");
        }
        return panel;
    }

    /**
     * The source must be a PrinterButton; its service is stored before confirm is called, so it is
     * already set when confirm runs.
     */
    private void seleccionar(Object source) {
        selectedService = ((PrinterButton) source).service;
        confirm();
    }

    public PrintService getSelectedPrinter() {
        return selectedService;
    }
}
