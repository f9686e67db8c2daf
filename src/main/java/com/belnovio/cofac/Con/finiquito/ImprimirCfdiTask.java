/*
 * Background job that prints a list of payroll CFDIs one by one to a chosen printer and reports
 * progress to a text dialog. For each entry it loads the cached PDF for the company and income,
 * prints it silently and counts it as OK or ERROR. A failure on one entry is logged, and the loop
 * moves on to the next. After the loop, even if it ends early, it writes the totals and lets the
 * dialog be closed.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.List;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.util.Assert;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ReportCache;

class ImprimirCfdiTask implements Runnable {
    /**
     * Raw list; each element is cast to CfdiNominaDto when it is read.
     */
    final List cfdis;
    final TextAreaDialog console;
    final PrintService printService;
    final PayrollCalculationPanel controller;

    ImprimirCfdiTask(PayrollCalculationPanel controller, List cfdis, TextAreaDialog console,
            PrintService printService) {
        this.controller = controller;
        this.cfdis = cfdis;
        this.console = console;
        this.printService = printService;
    }

    @Override
    public void run() {
        // Pausa breve antes de comenzar
        try {
            // An interrupt during this pause is only printed; the job still runs.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int size = cfdis.size();
        int ok = 0;
        int bad = 0;
        console.onMessage("Comenzado la impresión del cálculo de nómina");
        console.onMessage("-------------------------------------------------------------------------------");
        try {
            for (int a = 0; a < cfdis.size(); a++) {
                // The cast sits outside the per-entry try, so a wrong element type ends the loop,
                // though the outer finally still writes the totals and enables closing.
                CfdiNominaDto dto = (CfdiNominaDto) cfdis.get(a);
                try {
                    console.onMessage(Integer.toString(a + 1) + " de " + Integer.toString(size) + ". Imprimiendo para: " + dto.getEmpleadoNumero() + " - " + dto.getPersonaNombre());
                    // Spring's Assert throws IllegalArgumentException when the id is zero or
                    // below; the catch below turns that into an ERROR line, and nothing is printed
                    // for that entry.
                    Assert.isTrue(dto.getIngresoXmlId() > 0, "El CFDI no ha sido timbrado");
                    PDDocument document = null;
                    try {
                        document = PDDocument.load(
                                ReportCache.cachedPdf(controller.getCatalogoDao(), controller.getSession().getCompanyId(),
                                        dto.getIngresoId(), dto.getIngresoUuid()));

                        PrinterJob pjb = PrinterJob.getPrinterJob();
                        pjb.setPrintService(printService);
                        document.silentPrint(pjb);

                    } finally {

                        if (document != null) {
                            try {
                                // Failures while closing are swallowed so they do not turn an
                                // entry that already printed into an error.
                                document.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                    ok++;
                } catch (Exception e) {
                    console.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
                    bad++;
                } finally {
                    console.onMessage("-------------------------------");
                }
            }
        } finally {
            console.onMessage("-------------------------------------------------------------------------------");
            console.onMessage("Proceso de impresión terminado");
            // With three entries where the second is not stamped, the output reads OK: 2 and
            // ERROR: 1.
            console.onMessage("OK: " + ok);
            console.onMessage("ERROR: " + bad);
            console.enableClose();
        }
    }
}
