/*
 * Background job that walks the receipt list and handles each receipt in up to three steps. It
 * creates the receipt in the system if it has no ingreso id, stamps it if it has no XML id, then
 * emails it to the employee. Progress and errors go to the feedback dialog. A failure on one
 * receipt is logged and counted, and the loop moves on to the next. Stamping sessions are opened
 * lazily, one per CFDI version, shared across receipts and closed in the outer finally, which also
 * prints the totals.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.ImportarXmlTimbradoDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ReciboImportacion;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class EnviarComprobantesTask implements Runnable {
  
  final NominaImportacionPanel panel;
  final TextDialog feedback;
  final List recibos;
  /**
   * Chooses the CFDI version only for receipts created by this task; receipts created earlier keep
   * their stored modality when a session is chosen.
   */
  final boolean useCfdi40;
  /**
   * A value of 1 stamps through a shared session opened per CFDI version; any other value passes a
   * null session id to timbrar.
   */
  final int modo;
  /**
   * Passed unchanged as the first argument of sendByEmail.
   */
  final int opcion;

  EnviarComprobantesTask(NominaImportacionPanel panel, TextDialog feedback, List recibos, boolean useCfdi40, int modo, int opcion) {
    this.panel = panel;
    this.feedback = feedback;
    this.recibos = recibos;
    this.useCfdi40 = useCfdi40;
    this.modo = modo;
    this.opcion = opcion;
  }


  @Override public void run() {
    try {
      // Waits half a second before writing anything to feedback; an interrupt is only printed and
      // the job continues.
      Thread.sleep(500);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    this.feedback.appendText("Comenzando el envio de comprobantes.");
    int ok = 0;
    int bad = 0;
    // Each session id stays null until the first receipt of that version needs stamping in modo 1;
    // the outer finally closes only the non-null ones.
    String sessionCfdi33 = null;
    String sessionCfdi40 = null;
    try {
      for(int i = 0; i < this.recibos.size(); i++){
        final ReciboImportacion recibo = (ReciboImportacion) recibos.get ( i );
        try {
          // The denominator is the table model's row count, not the size of recibos. For example,
          // with 3 receipts in the list and 10 rows in the table, the first line reads 1 de 10.
          this.feedback.appendText( (i + 1) + " de " + this.panel.recibosModel.getRowCount() + ". Enviando a " + recibo.getNombre());
          // An ingreso id of zero means the receipt was never created. This block fills in the id,
          // modality and folio, so the stamping step and later runs see it as created.
          if ( recibo.getIngresoId() == 0 ) {
            this.feedback.appendText("Creando recibo de nómina en el sistema...");
            // Overtime entries are tagged Dobles or Triples and sent together as one list; absent
            // entries are left out, so the list may be empty.
            final List hexList = new ArrayList();
            if ( recibo.getHorasExtrasDobles() != null ) {
              recibo.getHorasExtrasDobles().setTipo("Dobles");
              hexList.add(recibo.getHorasExtrasDobles());
            }
            if ( recibo.getHorasExtrasTriples() != null ) {
              recibo.getHorasExtrasTriples().setTipo("Triples");
              hexList.add(recibo.getHorasExtrasTriples());
            }
            final Object arr[] = this.panel.getNominaService().createReciboNomina(
                this.useCfdi40,
                recibo.getPersonaId(), 
                recibo.getSerie(),
                recibo.getFechaExpedicion(),
                recibo.getLugarTrabajo(), 
                recibo.getSubtotal(), 
                recibo.getDescuento(), 
                recibo.getTotal(), 
                recibo.getNomina(), 
                recibo.getPercepciones(),
                recibo.getDeducciones(),
                recibo.getIncapacidades(),
                hexList,
                recibo.getMetadatos(),
                recibo.getCompensacion()
                );
            // The result array is read by position: index 0 is the ingreso id and index 2 the
            // folio.
            final int ingresoId = ((Number)arr[0]).intValue();
            final String ingresoFolio = (String) arr[2];
            recibo.setIngresoId( ingresoId );
            recibo.setIngresoModalidad( this.useCfdi40 ? "CFDI 4.0" : "CFDI 3.3" );
            recibo.setIngresoFolio(ingresoFolio);            
          }
          if ( recibo.getIngresoXmlId() == 0 ) {
            this.feedback.appendText("Timbrando cfdi con serie/folio: " 
              + CurrencyUtils.formatSerieFolio(recibo.getSerie(), recibo.getIngresoFolio(), (String) null) );
            final String sessionId;
            if ( this.modo == 1 ) {
              // Any modality other than CFDI 3.3, including null, uses the 4.0 session.
              if ( "CFDI 3.3".equals(recibo.getIngresoModalidad()) ) {
                if ( sessionCfdi33 == null ) {
                  this.feedback.appendText( "Conectando v3.3..." );
                  sessionCfdi33 = CfdiSatHelper.resolveSessionId(this.panel.getNominaService(), this.feedback, "CFDI 3.3" ) ;
                }
                sessionId = sessionCfdi33;
                
              } else {
                if ( sessionCfdi40 == null ) {
                  this.feedback.appendText( "Conectando v4.0..." );
                  sessionCfdi40 = CfdiSatHelper.resolveSessionId(this.panel.getNominaService(), this.feedback, "CFDI 4.0" ) ;
                }
                sessionId = sessionCfdi40;                
              }
            } else {
              sessionId = null;
            }
            // arr stays null only when timbrar throws SatGeneralError and the user then cancels
            // the import dialog.
            Object arr[] = null;
            try {
              arr = this.panel.getNominaService().timbrar(recibo.getIngresoId(), sessionId);
            } catch ( SatGeneralError appEx ) {
              // Si falla el timbrado, se pide el XML timbrado para asignarlo al recibo
              final ImportarXmlTimbradoDialog dialogo = new ImportarXmlTimbradoDialog(this.panel.getParentWindow());
              // The dialog is shown on the Swing event thread; isCancelled and getSelectedFile are
              // then read on this worker thread right after this call returns.
              SwingInvoker.runOnEdt( new MostrarDialogoTask ( this, dialogo ) );
              if ( !dialogo.isCancelled() ) {
                final File file = dialogo.getSelectedFile();
                try {
                  final byte arrBytes[] = FileUtils.readFileToByteArray(file);
                  arr = this.panel.getNominaService().assignXml(recibo.getIngresoId(), arrBytes);
                } catch (IOException ex) {
                  ex.printStackTrace();
                  // A read failure is rethrown unchecked, so the per-receipt catch counts this
                  // receipt as an error.
                  throw new RuntimeException ( ex );
                }
              }
            }
            // This receipt is counted as an error and the loop moves on to the next one.
            if ( arr == null ) {
              this.feedback.appendText( "El comprobante existe timbrado en el SAT, pero se debe asignar manualmente" );
              bad+=1;
              continue;
            }
            // Both timbrar and assignXml results are read the same way: index 0 is the XML id and
            // index 1 the UUID.
            final int ingresoXmlId = ((Number)arr[0]).intValue();
            final String ingresoUuid = arr[1].toString();
            recibo.setIngresoXmlId(ingresoXmlId);
            recibo.setIngresoUuid(ingresoUuid);
            this.feedback.appendText("Comprobante timbrado satisfactoriamente con el UUID: " + ingresoUuid );
          }        
          final PersonaDto persona = this.panel.getPersonaService().findPersona( 
              FilterBuilder.filterById( recibo.getPersonaId() ) );
          // The address comes from the persona's sales email, trimmed. If that is blank, the
          // default contact's email is used. If both are blank, the receipt fails with an error
          // naming the employee.
          String email = StringUtils.trimToNull(persona. getClienteCorreoVentas() );
          if (  email == null ) {
            email = StringUtils.trimToNull( this.panel.getPersonaService().findContacto( 
                Arrays.asList (
                    new Filter[] { 
                        FilterFactory.eq("e.persona_id", recibo.getPersonaId() ),
                        FilterFactory.eq("e.predeterminado", Boolean.TRUE )
                    }) ).getCorreoElectronico() );
            if ( email == null )
              throw new RuntimeException ( "El empleado: " + persona.getNombre() + " no posee correo electrónico" );              
          }
          this.feedback.appendText("Enviando el CFDI de nómina a la dirección: " + email );
          this.panel.getNominaService().sendByEmail(this.opcion, recibo.getIngresoId(), email, null, null);
          // Only the first address a receipt was sent to is recorded; a later send to another
          // address leaves it unchanged.
          if ( recibo.getIngresoEnviado() == null )
            recibo.setIngresoEnviado(email);
        } catch ( Exception ex ) {
          this.feedback.appendText("ERROR. " + MonthNames.getMessage(ex) );
          bad+=1;
          continue;
        } finally {
          this.feedback.appendText("TERMINADO");
          this.feedback.appendText("-------------------------------------------------------------------------------");          
        }
        // Reached only when the receipt went through without an exception or a continue.
        ok+=1;
      }        
    } finally {
      // Failures while closing sessions are only printed, so the summary lines are still written.
      try {
        if ( sessionCfdi33 != null ) {
          this.feedback.appendText("Deconectando v3.3...");
          this.panel.getNominaService().closeSession(sessionCfdi33);
        }
        if ( sessionCfdi40 != null ) {
          this.feedback.appendText("Deconectando v4.0...");
          this.panel.getNominaService().closeSession(sessionCfdi40);
        }          
      } catch ( Exception e1 ) {
        e1.printStackTrace();
      }
      // Reports the list size as the total, whether or not each receipt was sent; the success and
      // error counts follow.
      this.feedback.appendText ( "Total de comprobantes enviados: " + this.recibos.size() );
      this.feedback.appendText ( "Exitosamente: " + ok );
      this.feedback.appendText ( "Erróneas: " + bad );
      this.feedback.clearArea();
    }
  }
}
