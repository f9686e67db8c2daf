/*
 * Runs on a worker thread to print a list of pólizas one at a time, keeping a progress dialog up
 * to date. For each id it asks the Jasper report service for a single-póliza PDF, loads it with
 * PDFBox and sends it to the given print service without a print dialog. Any failure stops the
 * remaining prints and is rethrown, and the dialog is hidden in every case.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.common.util.CollectionUtils;

import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;

final class PolizaPrintTask implements Runnable {
    final ProgressDialog progress;
    final List polizaIds;

    final boolean withSignatures;
    final JasperReportService generator;
    final PrintService printService;

    PolizaPrintTask(ProgressDialog progress,
                    List polizaIds,
                    boolean withSignatures,
                    JasperReportService generator,
                    PrintService printService) {

        this.progress = progress;
        this.polizaIds = polizaIds;
        this.withSignatures = withSignatures;
        this.generator = generator;
        this.printService = printService;
    }

    @Override
    public void run() {
        try {
            // A short pause before switching the dialog to a determinate bar; an interruption is
            // only printed and the printing goes ahead.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        progress.setProgressIndeterminate(false);
        // The bar runs from 0 to the number of ids; with 3 ids the second pass shows "2/3" and
        // sets progress to 2.
        progress.setProgressMaximum(polizaIds.size());
        progress.setSubtitle("Imprimiendo pólizas's " + 0 + "/" + polizaIds.size());
        int current = 0;
        try {
            while (current < polizaIds.size()) {
                progress.setSubtitle("Imprimiendo póliza " + (current + 1) + "/" + polizaIds.size());
                progress.setProgress(current + 1);
                Map map = new HashMap();
                // Report parameters: opcion 1, ids as a one-element list with the current id, and
                // conFirmas for the signature flag; the cast means every id must be an Integer.
                map.put("opcion", new Integer(1));
                map.put("ids", CollectionUtils.toList(new Integer[]{(Integer) this.polizaIds.get(current)}));
                map.put("conFirmas", this.withSignatures);
                PDDocument document = null;
                try {
                    // The PDF is generated in memory, and silentPrint sends it to printService,
                    // with no dialog shown to the user.
                    byte bytes[] = this.generator.createPdf(ComprobanteReportData.class, map);
                    document = PDDocument.load(new ByteArrayInputStream(bytes));
                    PrinterJob printerJob = PrinterJob.getPrinterJob();
                    printerJob.setPrintService(this.printService);
                    document.silentPrint(printerJob);
                } finally {
                    // The document is closed even when printing fails, and a close failure is
                    // ignored so it cannot hide the print error.
                    if (document != null) {
                        try {
                            document.close();
                        } catch (IOException e) {
                        }

                    }
                }

                current++;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The first failing póliza ends the loop, so later ids are not printed; the error goes
            // out as a RuntimeException.
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so the dialog never stays open.
            progress.hideProgress();
        }
    }
}
