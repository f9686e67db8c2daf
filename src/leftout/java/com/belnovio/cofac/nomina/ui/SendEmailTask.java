/*
 * Emails the XML and PDF files of the selected settlement calculations as one message and logs
 * progress to a text dialog. run() first resolves both files for every item through
 * DocumentFileCache and names them after the employee. The empresa service then turns each file
 * into an attachment and sends a single email with the given year, RFC, subject and body. If any
 * item fails while its files are being collected, nothing is sent.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.common.util.NamedObject;
import com.belnovio.aux.cancel.SatPasswordConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SendEmailTask
  implements Runnable
{
  final List items;
  final TextDialog output;
  final int year;
  final String rfc;
  final String subject;
  final String body;
  final SettlementCalcView owner;
  
  SendEmailTask(SettlementCalcView owner, List items, TextDialog output, int year, String rfc, String subject, String body)
  {
    this.owner = owner;
    this.items = items;
    this.output = output;
    this.year = year;
    this.rfc = rfc;
    this.subject = subject;
    this.body = body;
  }
  
  @Override
  public void run()
  {
    try
    {
      Thread.sleep(500L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    // total is used only in the progress text, as in "2 de 7".
    int total = items.size();
    
    int error = 0;
    String sessionId = null;
    SatPasswordConnection satConn = null;
    
    // Files are collected for all items before anything is sent, because the send step depends on
    // every item having succeeded.
    List<NamedObject> files = new ArrayList<NamedObject>();
    try
    {
      
      for (int i = 0; i < items.size(); i++)
      {
        CalculoFiniquitoDto finiquito = (CalculoFiniquitoDto)items.get(i);
        try
        {
          output.appendText(Integer.toString(i + 1) + " de " + Integer.toString(total) + ". Verificando archivos para: " + finiquito.getEmpleadoNumero() + " - " + finiquito.getPersonaNombre());
          
          File xmlFile = DocumentFileCache.getXmlFileForCompany(owner.getEmpresa(), finiquito.getIngresoXmlId(), owner.getNominasService());
          File pdfFile = DocumentFileCache.loadPdf(owner.getNominasService(), owner.getEmpresa().getIdentifier(), finiquito.getIngresoId(), finiquito.getIngresoUuid());
          
          // Spaces in the person's name become underscores. For example, a name "A B" produces
          // "A_B_Finiquito.xml" and "A_B_Finiquito.pdf".
          files.add(new NamedObject(0, StringUtils.replace(finiquito.getPersonaNombre(), " ", "_") + "_Finiquito.xml", xmlFile));
          files.add(new NamedObject(0, StringUtils.replace(finiquito.getPersonaNombre(), " ", "_") + "_Finiquito.pdf", pdfFile));
        }
        catch (Exception e)
        {
          // A failure here skips only this item's files. The loop carries on so every problem is
          // reported before the send is abandoned.
          output.appendText("ERROR. " + MonthNames.getErrorMessage(e));
          error++;
        }
      }
      // All or nothing: even one failed item means no email is sent.
      if (error == 0)
      {
        output.appendText("Enviando los archivos correo electrónico...");
        
        List mailAttachments = new ArrayList();
        for (NamedObject o : files) {
          // Each file is read fully into memory as bytes and wrapped as an attachment under its
          // generated name.
          mailAttachments.add(owner.getEmpresaService().createAttachment(o.getName(), DocumentFileCache.readBytes((File)o.getObject())));
        }
        // All attachments go out in a single sendEmail call. If it throws, the outer finally still
        // writes the closing lines.
        owner.getEmpresaService().sendEmail(year, rfc, subject, body, mailAttachments);
      }
    }
    finally
    {
      try
      {
        if (satConn != null) {
          satConn.disconnect();
        }
        if (sessionId != null)
        {
          output.appendText("Deconectando del SAT...");
          owner.getOperacionesService().closeSatSession(sessionId);
        }
      }
      finally
      {
        // "TERMINADO" is written in every case, so it does not mean the email was sent.
        output.appendText("TERMINADO");
        output.appendText("-------------------------------------------------------------------------------");
        output.clearArea();
      }
    }
  }
}
