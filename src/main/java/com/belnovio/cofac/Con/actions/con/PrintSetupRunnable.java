/*
 * Shows the standard print dialog, preset to one single-sided A4 copy with stapling. If the user
 * confirms, it adds the chosen print service to the list supplied by the caller. A cancelled
 * dialog returns null and leaves the list unchanged.
 */
package com.belnovio.cofac.Con.actions.con;

import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.Sides;

class PrintSetupRunnable implements Runnable {

    final List services;
    final SaleStampPrintTask owner;

    PrintSetupRunnable(final SaleStampPrintTask owner, final List services) {
        this.owner = owner;
        this.services = services;
    }

    @Override
    public void run() {
        final PrintRequestAttributeSet set = new HashPrintRequestAttributeSet();
        set.add(MediaSizeName.ISO_A4);
        set.add(new Copies(1));
        set.add(Sides.ONE_SIDED);
        set.add(Finishings.STAPLE);
        // The dialog has no owner frame and appears at screen position 200,200. It offers every
        // service that can print an autosensed input stream, with the default service preselected.
        final PrintService ps = ServiceUI.printDialog(null, 200, 200,
                PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE,
                        null),
                PrintServiceLookup.lookupDefaultPrintService(),
                DocFlavor.INPUT_STREAM.AUTOSENSE, set);
        if (ps != null) {
            services.add(ps);
        }
    }

}
