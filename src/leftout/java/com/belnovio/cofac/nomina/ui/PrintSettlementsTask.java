/*
 * Prints the PDF of each selected severance calculation on a chosen print service and writes
 * progress to a text dialog. run() takes each element of items as a CalculoFiniquitoDto. It loads
 * that element's PDF through DocumentFileCache, using the owner's payroll service and company
 * identifier, then prints it silently with PDFBox. A failure on one item is logged and counted
 * without stopping the others, and a final summary gives the OK and error tallies.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dialogs.TextDialog;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;

class PrintSettlementsTask
  implements Runnable
{
  final List items;
  final TextDialog output;
  final PrintService printService;
  final SeveranceView owner;
  
  PrintSettlementsTask(SeveranceView owner, List items, TextDialog output, PrintService printService)
  {
    this.owner = owner;
    this.items = items;
    this.output = output;
    this.printService = printService;
  }
  
  @Override
  public void run()
  {
    try
    {
      // Short pause before the first output line. If the sleep is interrupted, the trace is
      // printed and printing carries on anyway.
      Thread.sleep(500L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    int total = items.size();
    int ok = 0;
    int error = 0;
    
    output.appendText("Comenzado la impresión de los finiquitos seleccionados");
    output.appendText("-------------------------------------------------------------------------------");
    
    try
    {
      
      // items.size() is read again on every pass, so the list must not change while the run is in
      // progress.
      for (int i = 0; i < items.size(); i++)
      {
        CalculoFiniquitoDto finiquito = (CalculoFiniquitoDto)items.get(i);
        try
        {
          output.appendText(Integer.toString(i + 1) + " de " + Integer.toString(total) + ". Imprimiendo para: " + finiquito.getEmpleadoNumero() + " - " + finiquito.getPersonaNombre());
        
          // doc starts as null so the finally block can tell whether the load succeeded before it
          // tries to close anything.
          PDDocument doc = null;
          try
          {
            File padfFile = DocumentFileCache.loadPdf(owner.getNominasService(), owner.getEmpresa().getIdentifier(), finiquito.getIngresoId(), finiquito.getIngresoUuid());
            
            doc = PDDocument.load(padfFile);
            
            PrinterJob job = PrinterJob.getPrinterJob();
            
            job.setPrintService(printService);
            
            doc.silentPrint(job);
          }
          finally
          {
            // A failure while closing is swallowed, so it cannot turn a successful print into a
            // counted error.
            if (doc != null) {
              try
              {
                doc.close();
              }
              catch (IOException localIOException1) {}
            }
          }
          // Reached only when loading and printing both finished without throwing. For example, 5
          // items with one bad PDF give OK: 4, ERROR: 1.
          ok++;
        }
        catch (Exception ee)
        {
          // Any exception from loading, from selecting the printer or from printing lands here and
          // counts as one error for this item.
          output.appendText("ERROR: " + MonthNames.getErrorMessage(ee));
          error++;
        }
        finally
        {
          // A separator line is written after every item, whether it succeeded or failed.
          output.appendText("-------------------------------");
        }
      }
    }
    finally
    {
      // The outer finally means the summary and counts are still written if something outside the
      // per-item handler throws.
      output.appendText("-------------------------------------------------------------------------------");
      output.appendText("Proceso de impresión terminado");
      output.appendText("OK: " + ok);
      output.appendText("ERROR: " + error);
      output.clearArea();
    }
  }
}
