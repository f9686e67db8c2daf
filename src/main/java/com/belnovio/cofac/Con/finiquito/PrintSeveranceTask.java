/*
 * Runs one print pass over a list of severance records. Each record's PDF is loaded through
 * ReportCache from the panel's catalog DAO and company id plus the record's ingreso id and uuid.
 * It is then printed without a dialog and closed. Numbered progress lines, a separator per record
 * and a final OK/ERROR tally go to a TextAreaDialog, whose close is enabled only after the tally.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.List;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ReportCache;

/**
 * Prints the PDF of each selected severance record to one print service and logs progress. A
 * failure on one record is logged and counted, and the rest are still printed.
 */
class PrintSeveranceTask implements Runnable  {
    PrintSeveranceTask(FiniquitoNominaView panel, List items, TextAreaDialog log, PrintService printService) {
        this.panel = panel;
        this.items = items;
        this.log = log;
        this.printService = printService;
    }

    @Override
    public void run() {
        // Short pause before output starts. An interrupt only cuts the wait short.
        try{Thread.sleep(500);}catch(InterruptedException e) { e.printStackTrace(); }
        // size is read once for the "i de n" progress text, but the loop re-reads items.size() on
        // each pass.
        int size = items.size();
        int errors = 0;
        int oks = 0;
        log.onMessage("Comenzado la impresi\u00f3n de los finiquitos seleccionados");
        log.onMessage("-------------------------------------------------------------------------------");
        try {
            for (int i = 0; i < items.size(); i++) {
                // The cast is outside the per-record try, so a non-CalculoFiniquitoDto element
                // ends the loop and goes straight to the summary.
                CalculoFiniquitoDto dto = (CalculoFiniquitoDto) items.get(i);

                try {
                    // Example: with three records, the second pass logs "2 de 3. Imprimiendo para:
                    // " followed by the employee number and name.
                    log.onMessage(Integer.toString(i + 1) + " de " + Integer.toString(size) + ". Imprimiendo para: " +
                            dto.getEmpleadoNumero() + " - " + dto.getPersonaNombre());

                    // Declared outside the try so the finally can close whatever was loaded, even
                    // when printing throws.
                    PDDocument document = null;
                    try
                    {
                        document = PDDocument.load(ReportCache.cachedPdf(
                                panel.getCatalogoDao(),
                                panel.getCalculoModel().getEmpresaId(),
                                dto.getIngresoId(),
                                dto.getIngresoUuid()
                        ));
                        // A fresh job is created for each record but always bound to the same
                        // print service, so all records go to one printer.
                        PrinterJob job = PrinterJob.getPrinterJob();
                        job.setPrintService(printService);
                        // silentPrint sends the document to the chosen service without showing a
                        // print dialog.
                        document.silentPrint(job);
                    } finally {
                        if (document != null) {
                            // A failure to close is swallowed, so a printed record is still
                            // counted as OK.
                            try {
                                document.close();
                            } catch (IOException ignore) {}
                        }
                    }

                    // Reached only when both loading and printing returned normally.
                    oks++;
                }catch(Exception e) {
                    // The exception is turned into text by CatalogConstants.errorMessage, and only
                    // that text reaches the log.
                    log.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
                    ++errors;
                }finally {
                    // The separator is written after every record, whether it printed or failed.
                    log.onMessage("-------------------------------");
                }
            }
        }finally {
            // The summary is written even if the loop is left by an exception outside the
            // per-record catch.
            log.onMessage("-------------------------------------------------------------------------------");
            log.onMessage("Proceso de impresi\u00f3n terminado");
            log.onMessage("OK: " + oks);
            log.onMessage("ERROR: " + errors);
            // Close is enabled last, so the user cannot dismiss the dialog before the tally is
            // written.
            log.enableClose();
        }
    }

    final FiniquitoNominaView panel;
    /**
     * A raw list, and each element is cast to CalculoFiniquitoDto when read.
     */
    final List items;
    final TextAreaDialog log;
    final PrintService printService;
}
