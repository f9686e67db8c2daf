/*
 * Runnable that asks the user for a printer. Because run returns nothing, it passes the answer
 * back by adding it to a list supplied by the creator.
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

/**
 * Shows the print dialog. If the user picks a printer it is added to the shared list; cancelling
 * adds nothing.
 */
class PrintSetupTask implements Runnable {
    /**
     * A raw list shared with the creator; each run adds at most one PrintService to it.
     */
    final List printServices;

    final InvoiceAndPrintTask owner;

    PrintSetupTask(final InvoiceAndPrintTask owner, final List printServices) {
        this.owner = owner;
        this.printServices = printServices;
    }

    @Override
    public void run() {
        // Starting settings are one single-sided A4 copy, stapled. The user can change them in the
        // dialog.
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        attributes.add(MediaSizeName.ISO_A4);
        attributes.add(new Copies(1));
        attributes.add(Sides.ONE_SIDED);
        // Any changes the user makes to copies, sides or finishing stay in this local set, which
        // is dropped when run ends. Only the chosen service is kept.
        attributes.add(Finishings.STAPLE);
        // The dialog has no parent and sits at screen position 200,200. It lists services that
        // accept auto-sensed stream data, with the default printer preselected.
        PrintService printService = ServiceUI.printDialog(null, 200, 200,
                PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
                PrintServiceLookup.lookupDefaultPrintService(),
                DocFlavor.INPUT_STREAM.AUTOSENSE, attributes);
        // The dialog returns null when the user cancels, which leaves the list unchanged.
        if (printService != null) {
            printServices.add(printService);
        }
    }
}
