/*
 * Prints a list of accounting polizas one at a time on a given print service while driving a
 * progress dialog. For each id it asks the JasperReportService for a PolizaReport PDF, loads it
 * with PDFBox and prints it silently. The dialog is closed in every outcome.
 */
package com.belnovio.cofac.accounting2;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;

import com.belnovio.cofac.reports.contabilidad.PolizaReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.client.ui.progress.ProgressDialog;

final class PrintPolizasTask implements Runnable {

    final ProgressDialog progressListener;
    /**
     * Poliza ids; each element is cast to Integer when the report parameters are built.
     */
    final List ids;
    final boolean withSignatures;
    final JasperReportService reportGenerator;
    final PrintService printService;

    PrintPolizasTask(ProgressDialog progressDialog, List ids, boolean withSignatures, JasperReportService reportGenerator, PrintService printService) {
        this.progressListener = progressDialog;
        this.ids = ids;
        this.withSignatures = withSignatures;
        this.reportGenerator = reportGenerator;
        this.printService = printService;
    }

    @Override
    public void run() {
        try {
            // Pauses half a second before touching the dialog; an interrupt is only printed and
            // printing continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        progressListener.setIndeterminate(false);
        progressListener.setMaximum(ids.size());
        progressListener.setMessage("Imprimiendo pólizas's 0/" + ids.size());
        try {
            for (int y = 0; y < ids.size(); y++) {
                progressListener.setMessage("Imprimiendo póliza " + (y + 1) + "/" + ids.size());
                progressListener.setProgress(y + 1);
                // Parameters for a single-poliza report: opcion 1, a one-element ids list and the
                // conFirmas flag.
                Map param = new HashMap();
                param.put("opcion", new Integer(1));
                param.put("ids", Arrays.asList(new Integer[]{(Integer) ids.get(y)}));
                param.put("conFirmas", withSignatures);
                PDDocument document = null;
                try {
                    document = PDDocument.load(reportGenerator.createPdf(PolizaReport.class, param));
                    PrinterJob job = PrinterJob.getPrinterJob();
                    job.setPrintService(printService);
                    document.silentPrint(job);
                } finally {
                    if (document != null) {
                        try {
                            document.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure stops the remaining ids and is rethrown wrapped; the outer finally
            // closes the dialog before it propagates.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            progressListener.close();
        }
    }
}
