/*
 * Shows a license-expiry dialog once the license's remaining days fall to its user limit or below.
 * It asks at most once per scheduled slot, and the next slot is kept in a setting as a full
 * date-time, where a missing value counts as due. Depending on the answer, the next check is set
 * to 02:00 tomorrow or 02:00 in three days. One answer also opens the default browser at a fixed
 * page.
 */
package com.belnovio.cofac.tasks;

import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.app.CfdiServices;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.cofac.update.UpdaterBase;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.awt.Desktop;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class UpdateTask extends Task {
    @Autowired
    private ConfigService settingsService;
    @Autowired
    CfdiServices updateService;
    @Autowired
    UpdaterBase licenseService;

    public UpdateTask() {
        super();
    }

    public boolean canBeStopped() {
        return true;
    }

    public void execute(TaskExecutionContext tec) {
        LicenseInfo lic = this.licenseService.getLicense();
        // islic is true only for a license that is neither trial, suspended, offline nor
        // read-only.
        boolean islic = !(lic.isTrial() || lic.isSuspended() || lic.isOffline() || lic.isReadOnly());
        // Returns early only when the license lacks a name or is invalid, islic holds, and updates
        // are allowed.
        if (!lic.hasName() || !lic.isValid()) {
            if (islic && updateService.isUpdateAllowed()) {
                return;
            }
        }
        int daysLeft = licenseService.getLicense().daysRemaining();
        if (daysLeft <= licenseService.getLicense().getUserLimit()) {
            // ¿Es necesarior realizar la operación de revisión?
            String v = StringUtils.trimToNull(settingsService.getString("__222__"));
            boolean firstTime = (v == null);
            if (!firstTime) {
                Date dt1 = FormatUtils.parse(FormatUtils.FullDateTimeFormat, v);
                // If now is on or after the stored time the dialog is due; otherwise the run ends
                // without asking.
                if (DateUtils.gte(new Date(), dt1))
                    firstTime = true;
                else
                    return;
            }
            UpdateState result = new UpdateState(this);
            // result is handed to the dialog, which runs through SwingInvoker, and its choice is
            // read right after.
            SwingInvoker.invoke(new LicenseExpiryDialog(this, daysLeft, result));
            Calendar c = DateUtils.getCalendar();
            c.setTime(new Date());
            c.set(Calendar.HOUR_OF_DAY, 2);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // OK_CANCEL_OPTION has the same value as CANCEL_OPTION, so a choice of 2 also
            // reschedules for tomorrow. Other answers move the next check three days ahead.
            if (result.choice == JOptionPane.OK_OPTION || result.choice == JOptionPane.OK_CANCEL_OPTION)
                // Mañana por la mañana
                c.add(Calendar.DAY_OF_YEAR, 1);
            else
                // En tres días
                c.add(Calendar.DAY_OF_YEAR, 3);
            settingsService.setString("__222__", FormatUtils.FullDateTimeFormat.format(c.getTime()));
            if (result.choice == JOptionPane.OK_CANCEL_OPTION) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    try {
                        String uid = settingsService.getString("__500__");
                        // The stored setting value goes in as the uid query parameter, and any URI
                        // or browse error is rethrown unchecked.
                        desktop.browse(new URI("https://www.vendor.example/comprar?uid=" + uid));
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
    }
}
