/*
 * Lets the user choose what to reprint for a credit sale: the sale ticket itself or one of its
 * recorded payments. Each choice is a button built with either the sale or a payment. Clicking any
 * of them copies both of the button's values into the selection fields and confirms the dialog.
 * Callers then read getSelectedSale and getSelectedPayment to see which was picked, and both stay
 * null if the dialog is cancelled.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.util.FormatUtils;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CreditTicketDialog extends FormDialog {

    VentaDto sale;

    List<CuentaPorCobrarMovimientoDto> payments;

    VentaDto selectedSale;
    CuentaPorCobrarMovimientoDto selectedPayment;

    public CreditTicketDialog(Window parent, VentaDto sale, List<CuentaPorCobrarMovimientoDto> payments) {
        super(null);
        this.sale = sale;
        this.payments = payments;
        this.setTitle("Impresión de Ticket a Crédito");
        this.setFormTitle("Ticket de Crédito " + sale.getFolio());
        this.setFormDescription("Indique si imprimir la venta o algún abono");
    }

    @Override
    protected JComponent createContent() {

        // Aplicar el layout
        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 1, gapy 15", "[350!]"));

        ActionListener actionListener = actionEvent -> {
            onItemChosen(actionEvent.getSource());
        };

        // The sale button is built with no payment, so choosing it leaves selectedPayment null.
        CobroVentaButton saleButton = new CobroVentaButton(this, sale, null);
        saleButton.setText("Imprimir Ticket de la Venta a Crédito por $" + FormUtils.formatAmount(sale.getTotal()));
        saleButton.setFont(new Font(null, Font.BOLD, saleButton.getFont().getSize()));
        saleButton.addActionListener(actionListener);
        panel.add(saleButton, "h 40!, growx");

        // One button per payment, in list order, each built with no sale; an empty list leaves
        // only the sale button. The text joins the installment number, the formatted paid amount
        // and the payment's date and time.
        for (CuentaPorCobrarMovimientoDto payment : this.payments) {
            CobroVentaButton button = new CobroVentaButton(this, null, payment);
            button.setText("Imprimir Abono " + payment.getParcialidad() + " por $" + FormUtils.formatAmount(payment.getImportePagado()) +
                    " [" + FormatUtils.FullDateTimeFormat.format(payment.getCobroRealizadoFecha()) + "]"
            );
            button.setFont(new Font(null, Font.BOLD, button.getFont().getSize()));
            button.addActionListener(actionListener);
            panel.add(button, "h 40!, growx");
        }

        // Only a cancel button is added, so one of the item buttons is the only way to confirm.
        panel.add(this.createCancelOnlyPanel(), "al c");

        return panel;
    }

    private void onItemChosen(Object source) {
        // Every button in the panel is wired to this listener, so the event source is always one
        // of them.
        CobroVentaButton button = (CobroVentaButton) source;
        this.selectedSale = button.venta;
        this.selectedPayment = button.cuentaMovimiento;
        this.confirm();
    }

    public VentaDto getSelectedSale() {
        return selectedSale;
    }

    public CuentaPorCobrarMovimientoDto getSelectedPayment() {
        return selectedPayment;
    }
}
