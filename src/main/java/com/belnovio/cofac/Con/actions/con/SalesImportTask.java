/*
 * Sets the given sale date for each store connection in a list and logs, per store, the count the
 * service returns. Each store runs in its own try block, so a failure is logged and the loop moves
 * on to the next store. The outer finally always prints the closing lines and unlocks the console,
 * even if the list cast fails.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.ventas.support.VentaConexionSupport;
import com.belnovio.cofac.util2.CatalogConstants;

import java.util.Date;
import java.util.List;

class SalesImportTask implements Runnable {

    final List sales;
    final TextAreaDialog console;
    final Date date;
    final TicketSalesPanel owner;

    SalesImportTask(TicketSalesPanel owner, List sales, TextAreaDialog console, Date date) {
        this.owner = owner;
        this.sales = sales;
        this.console = console;
        this.date = date;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            for (VentaConexionSupport s : (List<VentaConexionSupport>) sales) {
                try {
                    console.onMessage("Importando ventas para: " + s.getTienda());
                    // The count is whatever the service reports for this store; zero is logged as
                    // it is.
                    int count = owner.getSalesService().setFechaVenta(s.getId(), date);
                    console.onMessage("Se importaron '" + count + "' ventas");
                } catch (Exception e) {
                    console.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
                }
            }
        } finally {
            console.onMessage("-----------------------------------------------------------");
            console.onMessage("Proceso Terminado.");
            console.enableClose();
        }
    }
}
