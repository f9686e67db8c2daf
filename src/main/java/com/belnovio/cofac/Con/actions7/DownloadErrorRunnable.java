/*
 * Runs after a failed RustDesk download. It asks the user whether to download the file manually
 * and, on confirmation, opens the download page in the system browser. Any browse failure is
 * reported in an error dialog on the main frame.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.util2.CatalogConstants;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

class DownloadErrorRunnable implements Runnable {

    final RustDeskDownloadTask owner;

    DownloadErrorRunnable(RustDeskDownloadTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int showConfirmDialog = JOptionPane.showConfirmDialog(owner.owner.screenManager,
                "Ocurrió un error al descargar el archivo, ¿Desea descargarlo manualmente?",
                "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
        // The dialog offers OK and Cancel. OK_OPTION and YES_OPTION share the same value, so this
        // check matches OK.
        if (showConfirmDialog == JOptionPane.YES_OPTION) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(new URI("https://downloads.example/"));
            } catch (Exception e1) {
                String errorMessage = CatalogConstants.errorMessage(e1);
                JOptionPane.showMessageDialog(owner.owner.screenManager,
                        errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

}
