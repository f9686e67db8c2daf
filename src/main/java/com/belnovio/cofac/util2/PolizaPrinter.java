/*
 * Shows a printer dialog with A4, one-copy, one-sided, stapled settings preselected. If the user
 * picks a printer, it starts a named background thread that runs the print task for the given ids
 * and balance flag, and it titles a progress dialog that is handed to that task.
 */
package com.belnovio.cofac.util2;

import java.awt.Window;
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

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.jobs.JasperReportService;

public class PolizaPrinter {
  public static void printPolizas(
      Window frame, JasperReportService jasperReportService, List<Integer> ids, boolean isBalance
  ) {
    PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
    attributes.add(MediaSizeName.ISO_A4);
    attributes.add(new Copies(1));
    attributes.add(Sides.ONE_SIDED);
    // These attributes seed the dialog, and the user's choices are written back into the same set.
    attributes.add(Finishings.STAPLE);
    // pedir el servicio de impresion
    PrintService pservice = ServiceUI.printDialog(
        null, 200, 200, PrintServiceLookup.lookupPrintServices(
            DocFlavor.INPUT_STREAM.AUTOSENSE, null),
        PrintServiceLookup.lookupDefaultPrintService(),
        DocFlavor.INPUT_STREAM.AUTOSENSE, attributes);
    // printDialog returns null when the user cancels, and then nothing is printed or started.
    if (pservice == null) {
      return;
    }
    // mensajes
    ProgressDialog dialog = new ProgressDialog(frame);
    // The task receives the progress dialog, so it can report on the dialog that is shown here.
    Thread t = new Thread(
        new PolizaPrintTask(dialog, ids, isBalance, jasperReportService, pservice));
    t.setName("PolizasImpresionThread");
    t.start();
    dialog.updateTitleAndMessages("Pólizas", "Impresión de Pólizas Individuales");
  }
}
