/*
 * Configures the printer type and the ticket and normal printers. The type combo decides which
 * printer combo stays editable. Tickets enables only the ticket printer, Normal enables only the
 * normal printer, and Pantalla disables both. A disabled printer combo is forced to its last
 * entry, "No usar". Both printer combos share one list built from the system printer names, with
 * two fixed entries at the front and "No usar" at the end. onConfirm refuses any empty selection.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.support.SituacionImpresoraSupport;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PrinterSetupDialog extends FormDialog {
    JComboBox printerTypeCombo;
    JComboBox ticketPrinterCombo;
    JComboBox normalPrinterCombo;

    public PrinterSetupDialog(Window owner) {
        super(owner);
        setTitle("Configurar Impresión");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }
    
    @Override
    protected JComponent createContent() {
        printerTypeCombo = GuiUtils.createComboBox();
        ticketPrinterCombo = GuiUtils.createComboBox();
        normalPrinterCombo = GuiUtils.createComboBox();
        printerTypeCombo.addItem("Tickets");
        printerTypeCombo.addItem("Normal");
        printerTypeCombo.addItem("Pantalla");
        // The returned list is modified in place: two entries are inserted at indexes 0 and 1 and
        // one is appended. The last index therefore always holds "No usar".
        List<String> items =  VentaCfdiHelper.listPrinterNames();
        items.add(0, "Predeterminada");
        items.add(1, "Mostrar dialogo");
        items.add("No usar");
        items.forEach((s) -> {
            ticketPrinterCombo.addItem(s);
            normalPrinterCombo.addItem(s);
        });
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[200!]"));
        panel.add(GuiUtils.createSimpleLabel("Tipo de Impresora (*)"));
        panel.add(printerTypeCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Impresora para Tickets(*)"));
        panel.add(ticketPrinterCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Impresora Normal (*)"));
        panel.add(normalPrinterCombo, "growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, growx 0, al c");
        bindEnterNavigation(printerTypeCombo, ticketPrinterCombo);
        bindEnterNavigation(ticketPrinterCombo, normalPrinterCombo);
        bindEnterNavigation(normalPrinterCombo, getAcceptButton());
        // Reacts only to SELECTED events, so a deselection does not run the update twice.
        printerTypeCombo.addItemListener((ItemEvent e) -> {
            if (e.getStateChange()==ItemEvent.SELECTED) {
                updatePrinterStates();
            }
        });
        // Starts with no type, so both printer combos begin empty and disabled until a type is
        // picked.
        printerTypeCombo.setSelectedIndex(-1);
        updatePrinterStates();
        return panel;
    }

    /**
     * Drives the printer combos from the type index. For example, index 2 (Pantalla) fails both
     * the index==0 and index==1 tests, so both combos are set to their last item and disabled.
     */
    private void updatePrinterStates() {
        int index = printerTypeCombo.getSelectedIndex();
        if (index==-1) {
            ticketPrinterCombo.setSelectedIndex(-1);
            ticketPrinterCombo.setEnabled(false);
            normalPrinterCombo.setSelectedIndex(-1);
            normalPrinterCombo.setEnabled(false);
            return;
        }
        // Only the ticket combo keeps its current selection when enabled; the normal combo follows
        // the same pattern for index 1.
        if (index==0) {
            ticketPrinterCombo.setEnabled(true);
        } else {
            ticketPrinterCombo.setSelectedIndex(ticketPrinterCombo.getItemCount()-1);
            ticketPrinterCombo.setEnabled(false);
        }
        if (index==1) {
            normalPrinterCombo.setEnabled(true);
        } else {
            normalPrinterCombo.setSelectedIndex(normalPrinterCombo.getItemCount()-1);
            normalPrinterCombo.setEnabled(false);
        }
    }
    
    public boolean load(SituacionImpresoraSupport source) {
        buildLayout();
        // With no stored type, the combos keep their empty and disabled start state, and
        // confirming would be refused until a type is chosen.
        if (source.getTipoImpresora()!=null) {
            printerTypeCombo.setSelectedItem(source.getTipoImpresora());
            // Called directly so the enabled states match the type even when setSelectedItem
            // leaves the selection unchanged and fires no event.
            updatePrinterStates();
            ticketPrinterCombo.setSelectedItem(source.getImpresoraTicket());
            normalPrinterCombo.setSelectedItem(source.getImpresoraNormal());
        }
        return showDialog();
    }
    
    public String getPrinterType() {
        return (String) printerTypeCombo.getSelectedItem();
    }
    
    public String getTicketPrinter() {
        return (String) ticketPrinterCombo.getSelectedItem();
    }
    
    public String getNormalPrinter() {
        return (String) normalPrinterCombo.getSelectedItem();
    }
    
    @Override
    protected void onConfirm() {
        // A null type arises only from the -1 start state; once a type is chosen, its disabled
        // combos hold "No usar" and never return null.
        if (getPrinterType()==null) {
            throw new RuntimeException("El tipo de impresora es inválido");
        }
        if (getTicketPrinter()==null) {
            throw new RuntimeException("La impresora de tickets es inválida");
        }
        if (getNormalPrinter()==null) {
            throw new RuntimeException("La impresora normal es inválida");
        }
    }
}
