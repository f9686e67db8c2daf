/*
 * Extends the portal session with one page: the list of cancellation requests this taxpayer
 * received. listSolicitudes checks the connection, fetches the page, lets onPage turn the result
 * table into ScrapedInvoice rows stored in solicitudes, and records CANCELACION_STATE.
 * onDisconnect later reads that shared state to pick the logout page that matches the portal last
 * used. Errors while listing are rethrown as RuntimeException, while errors while logging out are
 * only printed.
 */
package com.belnovio.aux.auX.AuX.records;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Session of the SAT portal for the cancellation requests that other taxpayers sent to this one:
 * listSolicitudes() lists those still waiting for an answer. Accepting or rejecting them is done elsewhere.
 */
public class SatCancelacion extends SatSession {

    /**
     * Set once the cancellation requests page has been loaded, so that logging out goes through
     * the page of the portal that served it.
     */
    protected static final int CANCELACION_STATE = 4;

    /**
     * Rows of the last page received; the main page after login holds none.
     */
    protected List<ScrapedInvoice> solicitudes = new ArrayList<>();

    public SatCancelacion(String rfc) {
        super(rfc);
    }

    public SatCancelacion(String rfc, boolean useVersion40) {
        super(rfc, useVersion40);
    }

    /**
     * Reads the rows of the requests table of the page. Cells are: folio inputs, UUID, issuer RFC,
     * issuer name, issue date, request date, total, status, reason and substitution folio; the
     * last three may be missing.
     */
    @Override
    void onPage(Document document) {
        List<ScrapedInvoice> rows = new ArrayList<>();
        // When the page has no table with this id, rows stays empty and solicitudes is replaced by
        // an empty list instead of keeping the previous page.
        Element table = document.select("table[id=ctl00_MainContent_tblResult]").first();
        if (table != null) {
            for (Element row : table.select(":root>tbody>tr")) {
                // Header rows have no td cells.
                Elements cells = row.select(":root>td");
                if (cells.size() > 0) {
                    try {
                        // Cells 0 to 6 must exist, so a row with fewer than seven td cells throws
                        // an index error, and the catch below drops that row. A row with eight
                        // cells passes cell 7 and null for the last two.
                        rows.add(new ScrapedInvoice(cells.get(0), cells.get(1), cells.get(2), cells.get(3), cells.get(4),
                                cells.get(5), cells.get(6),
                                cells.size() > 7 ? cells.get(7) : null,
                                cells.size() > 8 ? cells.get(8) : null,
                                cells.size() > 9 ? cells.get(9) : null));
                    } catch (Exception err) {
                        // A row that cannot be read is printed and dropped, like the search pages do.
                        System.err.println("ERROR: " + row);
                        err.printStackTrace();
                    }
                }
            }
        }
        // Assigned once, after the loop, so solicitudes never holds a half-read table.
        solicitudes = rows;
    }

    /**
     * Loads the page of pending cancellation requests received and returns its rows, in page
     * order. An empty list means there are none.
     */
    public List<ScrapedInvoice> listSolicitudes() {
        // Called before the request is built, so the connection check always comes before any
        // network call.
        checkConnected();
        try {
            HttpGet get = newGet("https://portalcfdi.facturaelectronica.sat.gob.mx/ConsultaCancelacion.aspx");
            Document document = fetchDocument(readBody(execute(get)), get);
            onPage(document);
            // Set only after the page was fetched and read. If any earlier step throws, state
            // keeps its previous value and logout uses the other page.
            state = CANCELACION_STATE;
            // Returns the field itself. The next onPage replaces it with a new list instead of
            // changing this one, so a list already handed out stays as it was.
            return solicitudes;
        } catch (Exception err) {
            err.printStackTrace();
            // Only the message is passed on, so the cause is not attached to the thrown exception;
            // its stack trace is printed just before.
            throw new RuntimeException(err.getMessage());
        }
    }

    @Override
    protected void onDisconnect() {
        try {
            // The requests page lives on portalcfdi; any other state logs out of the invoicing
            // portal the session logged into.
            String urlPath = "https://portalcfdi.facturaelectronica.sat.gob.mx/logout.aspx?salir=y";
            // Any state other than CANCELACION_STATE, including states set by the parent session,
            // takes the logout path built through resolveUrl.
            if (state != CANCELACION_STATE) {
                urlPath = resolveUrl("/Home/Salir");
            }
            HttpGet get = newGet(urlPath);
            fetchDocument(readBody(execute(get)), get);
        } catch (Exception err) {
            // Failures are only printed, so disconnecting never throws from here.
            err.printStackTrace();
        }
    }
}
