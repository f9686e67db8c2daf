/*
 * Background job that prints the PDF of each selected settlement on a chosen print service,
 * logging progress to a text dialog. Each settlement is handled in its own try block, so a failed
 * load or print is logged and counted and the loop moves on. A summary of successes and errors is
 * written when the loop ends, however it ends.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.AppHelpers.DocumentFileCache;
import com.belnovio.cofac.AppHelpers.MonthNames;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.List;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;

class PrintSettlementsTask2 implements Runnable
{
    PrintSettlementsTask2( SettlementCalcView settlementCalcView,
            List settlements,
            TextDialog log,
            PrintService service )
    {
        this.panel = settlementCalcView;
        this.settlements = settlements;
        this.log = log;
        this.printService = service;
    }


    @Override
    public void run()
    {
        try
        {
            Thread.sleep( 500 );
        }
        catch ( InterruptedException e )
        {
            e.printStackTrace();
        }

        // acum counts printed items and errors counts failed ones; with 3 settlements where the
        // second fails, the log ends with OK: 2 and ERROR: 1.
        int total = settlements.size();
        int acum = 0;
        int errors = 0;

        log.appendText( "Comenzado la impresión de los finiquitos seleccionados" );
        log.appendText( "-------------------------------------------------------------------------------" );

        try
        {
            for ( int index = 0; index < settlements.size(); index++ )
            {
                // The cast sits outside the per-item try, so an element that is not a
                // CalculoFiniquitoDto ends the loop, though the closing summary is still logged.
                final var settlement = (CalculoFiniquitoDto) settlements.get( index );

                try
                {
                    log.appendText( Integer.toString( index + 1 ) + " de " + Integer.toString(
                            total ) + ". Imprimiendo para: " + settlement.getEmpleadoNumero() + " - " +
                            settlement.getPersonaNombre() );

                    PDDocument pdfDocument = null;

                    try
                    {
                        // The cached PDF for the settlement's income record is loaded and printed
                        // without a dialog via silentPrint on a job bound to the chosen service.
                        pdfDocument = PDDocument.load(
                                DocumentFileCache.loadPdf( panel.getAppContext(),
                                        panel.getSession().getCompanyId(), settlement.getIngresoId(),
                                        settlement.getIngresoUuid() ) );
                        PrinterJob printerJob = PrinterJob.getPrinterJob();
                        printerJob.setPrintService( printService );
                        pdfDocument.silentPrint( printerJob );
                    }
                    finally
                    {
                        if ( pdfDocument != null )
                        {
                            try
                            {
                                // A failure to close is ignored, so it neither shows in the log
                                // nor counts as an error.
                                pdfDocument.close();
                            }
                            catch ( IOException ignore )
                            {
                            }
                        }
                    }
                }
                catch ( Exception e )
                {
                    log.appendText( "ERROR: " + MonthNames.describeError( e ) );
                    errors++;
                    // continue skips the acum increment; the finally below still logs the
                    // separator first.
                    continue;
                }
                finally
                {
                    log.appendText( "-------------------------------" );
                }

                acum = acum + 1;

            }
        }
        finally
        {
            log.appendText( "-------------------------------------------------------------------------------" );
            log.appendText( "Proceso de impresión terminado" );
            log.appendText( "OK: " + acum );
            log.appendText( "ERROR: " + errors );
            log.clearArea();
        }

    }


    final List settlements;
    final TextDialog log;
    final PrintService printService;
    final SettlementCalcView panel;


}
