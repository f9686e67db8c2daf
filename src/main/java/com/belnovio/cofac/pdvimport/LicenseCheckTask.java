/*
 * Reminds the user on a schedule that the license is near expiry or expired. execute reads the
 * license and returns early for some unregistered or expired setups, or while expiry is beyond the
 * warning window. It then checks a stored next-reminder time. When that time is due, it shows
 * LicenseExpiryDialog on the Swing thread and waits. It saves the next reminder one or three days
 * ahead based on the answer, and for the buy option opens a store page in the browser.
 */
package com.belnovio.cofac.pdvimport;

import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.LocalDateUtils;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.awt.Desktop;
import java.net.URI;
import java.time.LocalDateTime;

import org.apache.commons.lang3.mutable.MutableObject;
import org.springframework.beans.factory.annotation.Autowired;

public class LicenseCheckTask extends Task {
    @Autowired
    private DataAccess settings;
    @Autowired
    private AppService licenseGuard;
    /**
     * Set while a check is running so an overlapping run returns; cleared in finally even when the
     * browser step throws.
     */
    private volatile boolean running = false;

    @Override
    public boolean canBeStopped() {
        return true;
    }

    @Override
    public void execute(TaskExecutionContext context) {
        if (running) {
            return;
        }

        running = true;

        try {
            var dto = settings.findLicencia();

            var noModules = !dto.isPdv() && !dto.isNomina() && !dto.isContabilidad();

            if ((!dto.esRegistrado() || !dto.estaVigente()) && noModules && licenseGuard.isEnabled()) {
                return;
            }

            var obtenerDiasDiff = dto.obtenerDiasDiff();

            // Continues only inside the warning window: with getDiasAntes 15, 20 days left returns
            // here and 10 days left goes on.
            if (obtenerDiasDiff > dto.getDiasAntes())
                return;

            // The stored value is the next time a reminder is allowed; it is due when absent or
            // when now is at or past it.
            LocalDateTime lastCheck = settings.findLocalDateTimeByName("__222__"), now = LocalDateTime.now();
            boolean due = false;

            if (lastCheck == null) {
                due = true;
            } else {
                due = LocalDateUtils.gte(now, lastCheck);
            }

            if (due) {
                // Receives the button index chosen in the dialog; closing the dialog yields
                // JOptionPane.CLOSED_OPTION (-1), which falls into the three-day branch.
                MutableObject result = new MutableObject(Integer.MIN_VALUE);

                SwingInvoker.runAndWait(new LicenseExpiryDialog(this, obtenerDiasDiff, dto, result));

                // Options 0 and 2 remind again the next day, any other answer in three days
                if (((Integer) result.getValue()).intValue() == 0 || ((Integer) result.getValue()).intValue() == 2) {
                    lastCheck = now.plusDays(1);
                } else {
                    lastCheck = now.plusDays(3);
                }

                settings.setDateTime("__222__", lastCheck);

                // The buy option opens the store in the default browser when supported; browse
                // failures are wrapped and rethrown.
                if (((Integer) result.getValue()).intValue() == 2) {
                    var desktop = Desktop.getDesktop();

                    if (desktop.isSupported(Desktop.Action.BROWSE)) {
                        try {
                            var uid = settings.findNameToken("__500__");
                            desktop.browse(new URI("https://tienda.example/comprar?uid=" + uid));
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            }
        } finally {
            running = false;
        }
    }
}
