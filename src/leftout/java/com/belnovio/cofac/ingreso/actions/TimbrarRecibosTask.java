/*
 * Background job that creates any payroll receipts not yet created and stamps those with no XML
 * id. It reports progress to the feedback dialog and refreshes each stamped row in the table on
 * the Swing event thread. Unlike the emailing task, the first exception stops the whole loop,
 * while receipts already processed keep their ids. Sessions opened per CFDI version are closed in
 * finally, and the outer finally resets panel.processing under processLock.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.empresa.nominas.support.ReciboImportacion;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class TimbrarRecibosTask implements Runnable {

  final NominaImportacionPanel panel;
  final TextDialog feedback;
  final List recibos;
  final boolean useCfdi40;
  /**
   * A value of 1 uses shared sessions opened per CFDI version; any other value stamps with a null
   * session id.
   */
  final int modo;

  TimbrarRecibosTask(NominaImportacionPanel panel, TextDialog feedback, List recibos, boolean useCfdi40, int modo) {
    this.panel = panel;
    this.feedback = feedback;
    this.recibos = recibos;
    this.useCfdi40 = useCfdi40;
    this.modo = modo;
  }

  @Override public void run() {
    try {
      // An interrupt during the half-second pause is only printed, and stamping goes ahead.
      Thread.sleep(500);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    try {
      this.feedback.appendText("Iniciando timbrado de los recibos de nómina...");
      this.feedback.appendText("-------------------------------------------------------------------------------");
    
      String sessionCfdi33 = null;
      String sessionCfdi40 = null;
      try {
        for(int i = 0; i < this.recibos.size(); i++) {
          final ReciboImportacion recibo = (ReciboImportacion) recibos.get ( i );
          if ( recibo.getIngresoId() == 0 ) {
            this.feedback.appendText( (i + 1) + " de " + this.recibos.size() +  ". Creando recibo de nómina para: " + recibo.getNombre() );
            final List hexList = new ArrayList();
            if ( recibo.getHorasExtrasDobles() != null ) {
              recibo.getHorasExtrasDobles().setTipo("Dobles");
              hexList.add(recibo.getHorasExtrasDobles());
            }
            if ( recibo.getHorasExtrasTriples() != null ) {
              recibo.getHorasExtrasTriples().setTipo("Triples");
              hexList.add(recibo.getHorasExtrasTriples());
            }
            // The expedition date is the current time here, whereas EnviarComprobantesTask passes
            // the receipt's own date.
            final Object arr[] = this.panel.getNominaService().createReciboNomina(
                this.useCfdi40,
                recibo.getPersonaId(), 
                recibo.getSerie(),
                new Date(),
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
            final String sessionId;
            if ( this.modo == 1 ) {
              // The stored modality decides the session, so a receipt created earlier as CFDI 3.3
              // still uses a 3.3 session even when useCfdi40 is true.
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
            this.feedback.appendText("Timbrando el recibo de nómina...");
            // There is no fallback on a stamping failure: any exception jumps to the catch below
            // and ends the loop. Index 0 of the result is the XML id and index 1 the UUID.
            final Object arr[] = this.panel.getNominaService().timbrar(recibo.getIngresoId(), sessionId);
            final int ingresoXmlId = ((Number)arr[0]).intValue();
            final String ingresoUuid = arr[1].toString();
            recibo.setIngresoXmlId(ingresoXmlId);
            recibo.setIngresoUuid(ingresoUuid);
            this.feedback.appendText("Comprobante timbrado satisfactoriamente con el UUID: " + ingresoUuid );
            // The table model is updated through runOnEdt rather than from this thread.
            SwingInvoker.runOnEdt(new ActualizarReciboTask ( this, recibo ) );
          } else {
            // Example: a rerun after a partial failure skips receipts whose XML id is already set
            // and only prints this line for them.
            this.feedback.appendText("El comprobante ya fue timbrado");
          }
        }        
      } catch ( Exception e ) {
        e.printStackTrace();
        this.feedback.appendText( "ERROR: " + MonthNames.getMessage(e));
        this.feedback.appendText("---------------------------------------------------------------");
      } finally {
        try {
          if ( sessionCfdi33 != null ) {
            this.feedback.appendText("Deconectando v3.3...");
            this.panel.getNominaService().closeSession(sessionCfdi33);
          }
          if ( sessionCfdi40 != null ) {
            this.feedback.appendText("Deconectando v4.0...");
            this.panel.getNominaService().closeSession(sessionCfdi40);
          }          
        } finally {
          this.feedback.appendText( "Timbrado terminado" );
          this.feedback.clearArea();
        }
      }
      
    } catch ( Exception ex ) {
      ex.printStackTrace();
      this.feedback.appendText( "Error: " + MonthNames.getMessage(ex));
    } finally {
      this.feedback.clearArea();
      // The processing flag is reset under processLock on every path, including after errors.
      synchronized(this.panel.processLock ) {
        this.panel.processing = false;
      }
    }
  }
}
