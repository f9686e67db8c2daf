/*
 * Prepares a contact dialog and loads it with three stored strings as a compute task; compute
 * delegates to showDialog, which lays out and sizes the dialog before calling load.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.util2.ComputeTask;

class ConsultaWindowTask extends ComputeTask {

    ConsultaWindowTask(SendInvoiceTask p, ContactDialog d, String singular, String servicio, String filter) {
        this.panel = p;
        this.dialog = d;
        this.title = singular;
        this.email = servicio;
        this.extra = filter;
    }

    final SendInvoiceTask panel;
    final ContactDialog dialog;
    final String title;
    final String email;
    final String extra;

    /**
     * Lays out and sizes the dialog to 900x650 before load runs, then returns load's result.
     */
    public Boolean showDialog() {
        dialog.buildLayout();
        dialog.setSize(900, 650);
        return dialog.load(title, email, extra);
    }

    @Override
    public Object compute() {
        // The Object result is the Boolean returned by the dialog's load.
        return showDialog();
    }
}
