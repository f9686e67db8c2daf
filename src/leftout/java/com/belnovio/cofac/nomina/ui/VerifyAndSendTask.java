/*
 * Background job that gathers the company XML and PDF of every selected settlement and mails them
 * all in one message to a single recipient, logging progress in a text dialog. Gathering runs per
 * settlement with its own error handling, but sending happens only if no settlement failed, so the
 * mail is all or nothing. The closing block closes the SAT connection and logs out only when those
 * values are non-null, then always logs the end marker and clears the log area.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.cofac.AppHelpers.DocumentFileCache;
import com.belnovio.cofac.AppHelpers.MonthNames;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.common.util.NamedObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class VerifyAndSendTask implements Runnable
{
    VerifyAndSendTask(SeveranceView panel, List settlements,
            TextDialog log,
            int recipientId,
            String subject,
            String body,
            String signature)
    {
        this.panel = panel;
        this.settlements = settlements;
        this.log = log;
        this.recipientId = recipientId;
        this.subject = subject;
        this.body = body;
        this.signature = signature;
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

        int total = settlements.size();
        int errors = 0;

        String satAuthToken = null;
        SatPasswordConnection satPasswordConnection = null;
        // files holds NamedObject pairs of attachment name and local File, filled during the loop
        // and read only in the send step.
        List files = new ArrayList();

        try
        {
            for ( int index = 0; index < settlements.size(); index++ )
            {
                // This cast precedes the inner try, so a wrong element type escapes the loop
                // instead of counting as an error.
                final var settlement = (CalculoFiniquitoDto) settlements.get( index );


                try
                {
                    log.appendText( Integer.toString( index + 1 ) + " de " + Integer.toString(
                            total ) + ". Verificando archivos para: " + settlement.getEmpleadoNumero() + " - " +
                            settlement.getPersonaNombre() );

                    File companyXml = DocumentFileCache.getXmlFileForCompany( panel.getSession(),
                            settlement.getIngresoXmlId(), panel.getAppContext() );
                    File companyPdf = DocumentFileCache.loadPdf( panel.getAppContext(),
                            panel.getSession().getCompanyId(), settlement.getIngresoId(),
                            settlement.getIngresoUuid() );
                    // Both files are added only after both loads succeed, so a settlement
                    // contributes its pair or nothing; spaces in the name become underscores, so
                    // 'A B' gives A_B_Liquidacion.xml and A_B_Liquidacion.pdf.
                    files.add( new NamedObject( 0,
                            StringUtils.replace( settlement.getPersonaNombre(), " ", "_" ) + "_Liquidacion.xml",
                            companyXml ) );
                    files.add( new NamedObject( 0,
                            StringUtils.replace( settlement.getPersonaNombre(), " ", "_" ) + "_Liquidacion.pdf",
                            companyPdf ) );
                }
                catch ( Exception e )
                {
                    log.appendText( "ERROR. " + MonthNames.describeError( e ) );
                    errors++;
                }
            }

            // One failure among, say, 5 settlements stops the whole mail; an empty selection
            // leaves errors at 0 and sends a message with no attachments.
            if ( errors == 0 )
            {
                log.appendText( "Enviando los archivos correo electrónico..." );
                List toSend = new ArrayList();
                for ( final var component : files )
                {
                    // Each file's bytes are read here, at send time, and wrapped with the stored
                    // name; a failure in this phase is not caught and leaves the method after the
                    // finally blocks run.
                    toSend.add( panel.getMailService().createAttachment( ( (NamedObject) component ).getName(),
                            DocumentFileCache.readBytes( (File) ( (NamedObject) component ).getObject() ) ) );
                }
                panel.getMailService().sendMessage( recipientId, subject, body, signature, toSend );
            }
        }
        finally
        {
            try
            {
                if ( satPasswordConnection != null )
                {
                    satPasswordConnection.close();
                }
                if ( satAuthToken != null )
                {
                    log.appendText( "Deconectando del SAT..." );
                    panel.getSatService().logout( satAuthToken );
                }
            }
            finally
            {
                log.appendText( "TERMINADO" );
                log.appendText( "-------------------------------------------------------------------------------" );
                log.clearArea();
            }
        }

    }


    final List settlements;
    final TextDialog log;
    final int recipientId;
    final String subject;
    final String body;
    final String signature;
    final SeveranceView panel;


}
