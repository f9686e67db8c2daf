/*
 * Runnable that builds the license expiry text and shows a three-button dialog. It stores the
 * chosen index in the shared MutableObject that LicenseCheckTask reads after runAndWait returns.
 */
package com.belnovio.cofac.pdvimport;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.util.LocalDateUtils;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.mutable.MutableObject;

class LicenseExpiryDialog implements Runnable {
    final int daysLeft;
    final LicenciaDto license;
    final MutableObject choice;
    final LicenseCheckTask owner;

    LicenseExpiryDialog(LicenseCheckTask owner,int daysLeft, LicenciaDto license, MutableObject choice) {
        this.owner = owner;
        this.daysLeft = daysLeft;
        this.license = license;
        this.choice = choice;
    }

    @Override
    public void run() {
        // The default text counts remaining days, for example 5 gives "vence en 5 días", and shows
        // the expiry date.
        String mensaje = "Su licencia vence en " + daysLeft + " días (" +
                license
                        .getVencimiento()
                        .format(LocalDateUtils.SimpleDateFormat) + "), contacte a su distribuidor para adquirir una nueva";

        int type = JOptionPane.INFORMATION_MESSAGE;

        // A negative day count means the license already expired, so the text and icon switch to
        // the error form; zero still uses the countdown text.
        if (daysLeft < 0) {
            mensaje = "Su licencia ha vencido (" +
                    license
                            .getVencimiento()
                            .format(LocalDateUtils.SimpleDateFormat)
                    + "). Contacte a su distribuidor para adquirir una nueva.";

            type = JOptionPane.ERROR_MESSAGE;
        }

        // Returns 0, 1 or 2 following the button array order, or -1 when the window is closed; the
        // buy button is preselected.
        choice.setValue(JOptionPane
                .showOptionDialog(
                        null, mensaje,
                        "Vencimiento de Liencia",
                        JOptionPane.YES_NO_CANCEL_OPTION, type, null,
                        new String[]{"Recordarme Mañana", "Recordarme en 3 días", "¡Comprar!"}, "¡Comprar!"));
    }
}
