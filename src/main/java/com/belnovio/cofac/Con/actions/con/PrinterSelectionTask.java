/*
 * Lets the user pick a printer and hands the choice back through a list shared with the caller.
 * run builds preset request attributes and shows the standard print dialog, which lists the
 * services that accept auto-sensed input streams and preselects the system default. It then
 * appends the chosen service to the list; a cancelled dialog adds nothing.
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

class PrinterSelectionTask implements Runnable {
    final List list;
    final InvoiceAndSendTask owner;

    PrinterSelectionTask(InvoiceAndSendTask invoiceandsendtask, List list1) {
        super();
        this.owner = invoiceandsendtask;
        this.list = list1;
    }

    @Override
    public void run() {
        // These presets appear in the dialog: A4 paper, one copy, one-sided and stapled.
        PrintRequestAttributeSet printrequestattributeset = new HashPrintRequestAttributeSet();
        printrequestattributeset.add(MediaSizeName.ISO_A4);
        printrequestattributeset.add(new Copies(1));
        printrequestattributeset.add(Sides.ONE_SIDED);
        printrequestattributeset.add(Finishings.STAPLE);
        // The modal dialog opens at screen position 200,200 on the default screen and returns null
        // on cancel; without a display it throws HeadlessException.
        PrintService printservice = ServiceUI.printDialog(
                null, 200, 200, 
                PrintServiceLookup.lookupPrintServices(
                        DocFlavor.INPUT_STREAM.AUTOSENSE, null
                ), 
                PrintServiceLookup.lookupDefaultPrintService(), 
                DocFlavor.INPUT_STREAM.AUTOSENSE, printrequestattributeset
        );
        if(printservice != null)
            list.add(printservice);
    }
}
