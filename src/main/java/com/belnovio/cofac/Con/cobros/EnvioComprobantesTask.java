/*
 * Background job that walks a list of IngresoDto records and sends each one by email, writing
 * every step to a TextAreaDialog. A receipt with no xml id is first stamped through the record
 * service. The result is pushed into the table on the event thread before sending continues. An
 * email address is then resolved and passed to the record service with the given email type.
 * Failures are counted per receipt without stopping the loop. The summary and enableClose always
 * run at the end.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Background job that stamps, where needed, and emails each receipt in dtos, writing progress to
 * the dialog.
 */
class EnvioComprobantesTask implements Runnable {
    final CobroRealizadoEditor panel;
    /**
     * Raw list whose elements are cast to IngresoDto in run. An element of another type fails
     * outside the per-receipt catch, which ends the loop but still reaches the summary.
     */
    final List dtos;
    final TextAreaDialog progress;
    final Map opciones;
    /**
     * Passed unchanged as the first argument of updateIngresoSeries for every receipt.
     */
    final int emailType;

    EnvioComprobantesTask(CobroRealizadoEditor panel, List dtos, TextAreaDialog progress, Map opciones, int emailType) {
        this.panel = panel;
        this.dtos = dtos;
        this.progress = progress;
        this.opciones = opciones;
        this.emailType = emailType;
    }

    @Override
    public void run() {
        try {
            // Short pause before the first message. An interrupt only prints the stack trace, and
            // the work goes on.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // validos counts receipts that finished without an exception, and invalidos those that
        // threw. For example, five receipts with one missing address give 4 and 1.
        int validos = 0;
        int invalidos = 0;

        try {
            for (final IngresoDto dto : (List<IngresoDto>) dtos) {
                try {
                    progress.onMessage("Enviando comprobante " + StringUtils.trimToEmpty(dto.getSerie()) + StringUtils.trimToEmpty(dto.getFolio()) + " a " + dto.getPersonaNombre());
                    // An xml id of zero means the receipt is not stamped yet, so it is stamped
                    // before sending.
                    if (dto.getXmlId() == 0) {
                        progress.onMessage("Timbrando comprobante para: " + dto.getPersonaNombre() + "...");
                        progress.onMessage("Folio: " + CfdiReportUtils.ingresoLabel(dto));
                        final CrearXmlCfdi result = panel.getRecordService().generarXmlCfdi(dto.getId());
                        // Marks the related collections as stamped on the event thread and waits,
                        // so the table is updated before the email is sent.
                        SwingInvoker.invokeAndWait(new StampedCobroUpdater(this, dto, result));
                        progress.onMessage("Comprobante timbrado satisfactoriamente con el UUID: " + result.getUuid());
                    }
                    String emailAddress = null;
                    // The address comes from the receipt's domicile first, then from the client's
                    // payment address. trimToNull treats blank values as missing.
                    if (dto.getDomicilioId() > 0) {
                        emailAddress = StringUtils.trimToNull(panel.getCatalogoDao().findDomicilioFiscal(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getDomicilioId()))).getCorreoElectronico());
                    }
                    if (emailAddress == null) {
                        emailAddress = StringUtils.trimToNull(panel.getCatalogoDao().findPersona(FilterBuilders.byId(dto.getPersonaId())).getClienteCorreoPagos());
                    }
                    // With no address from either source the receipt fails here and is counted in
                    // invalidos, and no send is attempted.
                    if (emailAddress == null)
                        throw new RuntimeException("El cliente no posee un correo para notificación de pagos");
                    progress.onMessage("Enviando el comprobante a la dirección: " + emailAddress);
                    // The send goes to the record service with the resolved address; the two
                    // trailing arguments are passed as null.
                    panel.getRecordService().updateIngresoSeries(emailType, dto.getId(), emailAddress, null, null);
                    // Only the first address used is kept as the sent marker.
                    if (dto.getEnviado() == null) dto.setEnviado(emailAddress);
                } catch (Exception e) {
                    progress.onMessage("ERROR. " + CatalogConstants.errorMessage(e));
                    invalidos++;
                    // The finally block still prints the footer before continue skips validos++,
                    // so a failed receipt is counted only once, as an error.
                    continue;
                } finally {
                    progress.onMessage("TERMINADO");
                    progress.onMessage("-------------------------------------------------------------------------------");
                }
                validos++;
            }
        } finally {
            // The total is the size of the input list, not the number sent successfully. For
            // example, five inputs with one error print 5, then 4 and 1.
            progress.onMessage("Total de comprobantes enviados: " + dtos.size());
            progress.onMessage("Exitosamente: " + validos);
            progress.onMessage("Erróneas: " + invalidos);
            // Placed in the outer finally, so the dialog can be closed even when an exception
            // outside the per-receipt catch ends the loop.
            progress.enableClose();
        }
    }
}
