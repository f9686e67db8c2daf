/*
 * Menu action that opens a fixed address in the system browser. It needs no Spring context or
 * frame, and it reports an unsupported desktop, unsupported browsing or a browse failure by
 * throwing RuntimeException.
 */
package com.belnovio.cofac.Con.actions7;

import java.awt.Desktop;
import java.net.URI;

public class OpenUrlAction extends MenuAction {

    private String url;

    public OpenUrlAction(String url, String label) {
        super(null, null, label, null);
        this.url = url;
    }

    @Override
    public void execute() {
        if (!Desktop.isDesktopSupported()) {
            throw new RuntimeException("La clase Desktop no es soportada");
        }
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            throw new RuntimeException("La apertura dinamica de páginas web no es soportada por la plataforma");
        }
        try {
            desktop.browse(new URI(url));
        } catch (Exception e) {
            // A malformed address and an I/O failure are both wrapped, so callers see one
            // exception type.
            throw new RuntimeException(e);
        }
    }

}
