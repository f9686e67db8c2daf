/*
 * Background job that builds the settlement calculation's Excel file through the view, attaches it
 * and mails it to one recipient, narrating each step in a text dialog. Work starts after a short
 * pause, any failure is written to the log as a message rather than thrown, and the log area is
 * cleared at the end in every case.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.AppHelpers.DocumentFileCache;
import com.belnovio.cofac.dialogs.TextDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class EmailDocumentTask implements Runnable
{
    EmailDocumentTask(SettlementCalcView panel,
            TextDialog log,
            int recipientId,
            String subject,
            String body,
            String signature)
    {
        this.panel = panel;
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
            // Half-second pause before work starts; an interrupt here is only printed and the task
            // continues.
            Thread.sleep( 500 );
        }
        catch ( InterruptedException e )
        {
            e.printStackTrace();
        }

        try
        {
            log.appendText( "Generando archivo..." );
            File toSend = panel.generateExcelFile();
            log.appendText( "Enviando el archivo al correo electr\u00f3nico..." );
            // The single attachment is named after the generated file and carries its bytes.
            List files = new ArrayList();
            files.add(
                panel.getMailService().createAttachment( toSend.getName(), DocumentFileCache.readBytes( toSend ) ) );
            panel.getMailService().sendMessage( recipientId, subject, body, signature, files );
            log.appendText( "Enviado." );
        }
        catch ( Exception e )
        {
            log.appendText( "Error al enviar el archivo: " + e.getMessage() );
            e.printStackTrace();
        }
        finally
        {
            log.clearArea();
        }

    }


    final TextDialog log;
    final int recipientId;
    final String subject;
    final String body;
    final String signature;
    final SettlementCalcView panel;


}
