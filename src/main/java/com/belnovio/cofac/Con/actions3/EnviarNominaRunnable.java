/*
 * Background job that walks a list of imported payroll receipts and takes each one through up to
 * three steps, logging every step to a TextAreaDialog. First it creates the payroll income record
 * if the receipt has no income id. Next it stamps the CFDI if there is no XML id. Then it finds an
 * email address and calls updateIngresoSeries with it. The receipt objects are updated in place
 * with the new ids, folio and UUID, so running again over the same list skips the steps already
 * done. A summary is written and log.enableClose() is called however the loop ends.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ReciboImportacion;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class EnviarNominaRunnable implements Runnable
{
    final TextAreaDialog log;
    final List importaciones;
    /**
     * Company id; it is passed to updateIngresoSeries for every receipt.
     */
    final int empresaId;
    final PayrollImportPanel owner;
    
    EnviarNominaRunnable(PayrollImportPanel pt, TextAreaDialog con, List list, int i)
    {
        owner = pt;
        log = con;
        importaciones = list;
        empresaId = i;
    }

    @Override
    public void run()
    {
        try
        {
            // Waits half a second before the first log line. An interrupt is only printed, and the
            // run carries on.
            Thread.sleep(500L);
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
        log.onMessage("Comenzando el envio de comprobantes.");
        int enviados = 0;
        int errores = 0;
        try
        {
            // Each receipt has its own try, so a failure is counted in errores and the loop moves on to
            // the next receipt.
            for(int k = 0; k < importaciones.size(); k++)
            {
                ReciboImportacion reciboimportacion = (ReciboImportacion)importaciones.get(k);
                try
                {
                    // Progress line such as "3 de 10". The position comes from the loop index plus
                    // one, and the total from the owner's table row count.
                    log.onMessage((new StringBuilder()).append(k + 1).append(" de ").append(owner.table.getRowCount()).append(". Enviando a ").append(reciboimportacion.getNombre()).toString());
                    // Income id 0 means no record exists yet, so one is built from the receipt's
                    // fields.
                    if(reciboimportacion.getIngresoId() == 0)
                    {
                        log.onMessage("Creando recibo de nómina en el sistema...");
                        // Double and triple overtime entries are optional. Each present one is
                        // tagged "Dobles" or "Triples" before being added to the list sent to
                        // buildNominaCfdi.
                        List horasExtras = new ArrayList();
                        if(reciboimportacion.getHorasExtrasDobles() != null)
                        {
                            reciboimportacion.getHorasExtrasDobles().setTipo("Dobles");
                            horasExtras.add(reciboimportacion.getHorasExtrasDobles());
                        }
                        if(reciboimportacion.getHorasExtrasTriples() != null)
                        {
                            reciboimportacion.getHorasExtrasTriples().setTipo("Triples");
                            horasExtras.add(reciboimportacion.getHorasExtrasTriples());
                        }
                        Object resultado[] = owner.getRecordService().buildNominaCfdi(reciboimportacion.getPersonaId(), reciboimportacion.getSerie(), reciboimportacion.getFechaExpedicion(), reciboimportacion.getLugarTrabajo(), reciboimportacion.getSubtotal(), reciboimportacion.getDescuento(), reciboimportacion.getTotal(), reciboimportacion.getNomina(), reciboimportacion.getPercepciones(), reciboimportacion.getDeducciones(), reciboimportacion.getIncapacidades(), horasExtras, reciboimportacion.getMetadatos(), reciboimportacion.getCompensacion());
                        // Result slot 0 holds the new income id, read as a Number, and slot 2
                        // holds its folio. Both are stored on the receipt together with the "CFDI
                        // 4.0" modality.
                        int ingresoId = ((Number)resultado[0]).intValue();
                        String folio = (String)resultado[2];
                        reciboimportacion.setIngresoId(ingresoId);
                        reciboimportacion.setIngresoModalidad("CFDI 4.0");
                        reciboimportacion.setIngresoFolio(folio);
                    }
                    // XML id 0 means the CFDI is not stamped yet. The XML id and UUID returned by
                    // generarXmlCfdi are written back to the receipt.
                    if(reciboimportacion.getIngresoXmlId() == 0)
                    {
                        log.onMessage((new StringBuilder()).append("Timbrando cfdi con serie/folio: ").append(CfdiReportUtils.buildDocumentLabel(reciboimportacion.getSerie(), reciboimportacion.getIngresoFolio(), null)).toString());
                        CrearXmlCfdi crearxmlcfdi = owner.getRecordService().generarXmlCfdi(reciboimportacion.getIngresoId());
                        reciboimportacion.setIngresoXmlId(crearxmlcfdi.getXmlId());
                        reciboimportacion.setIngresoUuid(crearxmlcfdi.getUuid());
                        log.onMessage((new StringBuilder()).append("Comprobante timbrado satisfactoriamente con el UUID: ").append(crearxmlcfdi.getUuid()).toString());
                    }
                    PersonaDto personadto = owner.getCatalogoDao().findPersona(FilterBuilders.byId(reciboimportacion.getPersonaId()));
                    // The sales email is trimmed to null when blank. If it is null, the email on
                    // the person's default fiscal address is tried, filtered by persona_id with
                    // predeterminado true.
                    String correo = StringUtils.trimToNull(personadto.getClienteCorreoVentas());
                    if(correo == null)
                        correo = StringUtils.trimToNull(owner.getCatalogoDao().findDomicilioFiscal(CollectionUtils.toList(new Filter[] {
                            FilterFactory.eq("e.persona_id", Integer.valueOf(reciboimportacion.getPersonaId())), FilterFactory.eq("e.predeterminado", Boolean.TRUE)
                        })).getCorreoElectronico());
                    // A missing address throws. The catch below counts it as an error and the loop
                    // moves on, while any record created and stamped earlier in this pass stays on
                    // the receipt.
                    if(correo == null)
                        throw new RuntimeException((new StringBuilder()).append("El empleado: ").append(personadto.getNombre()).append(" no posee correo electr\363nico").toString());
                    log.onMessage((new StringBuilder()).append("Enviando el CFDI de nómina a la dirección: ").append(correo).toString());
                    owner.getRecordService().updateIngresoSeries(empresaId, reciboimportacion.getIngresoId(), correo, null, null);
                    // The sent-to address is only recorded the first time, so a later run keeps
                    // the earlier address.
                    if(reciboimportacion.getIngresoEnviado() == null)
                        reciboimportacion.setIngresoEnviado(correo);
                    enviados++;
                }
                catch(Exception exception)
                {
                    // For example, five receipts where two employees lack an email end with
                    // enviados 3 and errores 2.
                    log.onMessage((new StringBuilder()).append("ERROR. ").append(CatalogConstants.errorMessage(exception)).toString());
                    errores++;
                }
                finally
                {
                    // Runs after success and after failure alike, closing each receipt's block in
                    // the log.
                    log.onMessage("TERMINADO");
                    log.onMessage("-------------------------------------------------------------------------------");
                }
                
            }

        }
        finally
        {
            // The reported total is the list size, not enviados plus errores, so the two can
            // differ if the loop exits early.
            log.onMessage((new StringBuilder()).append("Total de comprobantes enviados: ").append(importaciones.size()).toString());
            log.onMessage((new StringBuilder()).append("Exitosamente: ").append(enviados).toString());
            log.onMessage((new StringBuilder()).append("Erróneas: ").append(errores).toString());
            log.enableClose();
        }
    }
}
