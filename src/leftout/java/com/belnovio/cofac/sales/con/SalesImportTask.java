/*
 * Background job that imports sales for each store connection from a given date, writing progress
 * and per-store results to a text console. A failure for one store is reported and the loop moves
 * on to the next. The closing lines are written whatever happens.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.empresa.ventas.support.VentaConexionSupport;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

class SalesImportTask
        implements Runnable {

    SalesImportTask(final VentaTicketPanel panel, final List connections, final TextDialog console, Date since) {
        this.panel = panel;
        this.connections = connections;
        this.console = console;
        this.since = since;
    }

    @Override
    public void run() {
        try {
            // Half-second pause before starting; an interrupt only prints the trace, and the
            // import still runs.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            Iterator ite = connections.iterator();
            // Behaves as a while loop over the iterator; an empty list goes straight to the
            // finally block.
            do {
                if (!ite.hasNext()) break;
                VentaConexionSupport conn = (VentaConexionSupport) ite.next();
                try {
                    console.appendText("Importando ventas para: " + conn.getTienda());
                    // Every store is imported from the same since date, and the returned count is
                    // echoed to the console.
                    int records = panel.getService().importVentas(conn.getId(), since);
                    console.appendText("Se importaron '" + records + "' ventas");
                } catch (Exception e) {
                    console.appendText("ERROR: " + AppHelpers.MonthNames.getErrorMessage(e));
                }
            } while (true);
        } finally {
            console.appendText("-----------------------------------------------------------");
            console.appendText("Proceso Terminado.");
            console.clearArea();
        }
    }

    final List connections;
    final TextDialog console;
    final Date since;
    final VentaTicketPanel panel;
}
