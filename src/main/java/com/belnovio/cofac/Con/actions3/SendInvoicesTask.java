package com.belnovio.cofac.Con.actions3;

import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Stamps where needed, then emails each invoice, writing progress and a final summary to the sink.
 */
class SendInvoicesTask implements Runnable
{
    final IngresosEmitidosPanel owner;
    final List dtos;
    final TextAreaDialog sink;
    final int sendMode;

    SendInvoicesTask(IngresosEmitidosPanel owner, List dtos, TextAreaDialog sink, int sendMode)
    {
        this.owner = owner;
        this.dtos = dtos;
        this.sink = sink;
        this.sendMode = sendMode;
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run()
    {
        try
        {
            // Short pause before starting; an interrupt is only printed, and sending still
            // proceeds.
            Thread.sleep(500);
        }
        catch(InterruptedException exc1)
        {
            exc1.printStackTrace();
        }
        int success = 0;
        int errors = 0;
        try
        {
            IngresoDto dto;
            CrearXmlCfdi cfdi;
            String email;
            for(Object item : this.dtos)
            {
                // The cast is outside the per-invoice try, so a non-IngresoDto element ends the
                // loop instead of counting as an error.
                dto = (IngresoDto) item;
                try
                {
                    // Display the information.
                    this.sink.onMessage("Enviando comprobante " + StringUtils.trimToEmpty(dto
                            .getSerie()) + StringUtils.trimToEmpty(dto.getFolio()) + " a " + dto
                            .getPersonaNombre());
                    // Stamp the invoice if it has not been stamped already.
                    if(dto.getXmlId() == 0)
                    {
                        // Display the information.
                        this.sink.onMessage("Timbrando comprobante para: " + dto
                                .getPersonaNombre() + "...");
                        this.sink.onMessage("Folio: " + CfdiReportUtils.ingresoLabel(dto));
                        cfdi = this.owner.getRecordService().generarXmlCfdi(dto.getId());
                        // The invoice is already stamped, but it must be assigned manually.
                        if(cfdi == null)
                        {
                            this.sink.onMessage("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
                            // Only this invoice fails, as an error; the batch goes on.
                            ++errors;
                            continue;
                        }
                        // Update the invoice with the stamp data.
                        dto.setStatus("Vigente");
                        dto.setXmlId(cfdi.getXmlId());
                        dto.setUuid(cfdi.getUuid());
                        // Bank status and document type are copied only when the stamp result
                        // carries a bank status.
                        if(cfdi.getStatusBanco() != null)
                        {
                            dto.setStatusBanco(cfdi.getStatusBanco());
                            dto.setTipoDocumento(cfdi.getTipoDocumento());
                        }
                        // Display the information.
                        this.sink.onMessage("Comprobante timbrado satisfactoriamente con el UUID: " + cfdi
                                .getUuid());
                        // Warn about the CXC.
                        if(cfdi.getStatusBanco() == null && !"CFDI".equals(dto.getModalidad())
                        && "ingreso".equals(dto.getTipoComprobante())
                        && dto.getMetodoPago()
                                .startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName()) && NumericUtils
                                .gtZero(dto.getTotal()))
                        {
                            this.sink.onMessage("ADVERTENCIA: no se creó la CXC debido a: " + cfdi
                                    .getTipoDocumento());
                        }
                    }
                    // Get the email that will be used.
                    email = null;
                    // 1. Try to get it from the address that was used in the sale.
                    if(dto.getDomicilioId() > 0)
                    {
                        email = StringUtils
                                .trimToNull(this.owner.getCatalogoDao()
                                        .findDomicilioFiscal(CollectionUtils
                                                .toList(new Filter[]{FilterFactory
                                                        .eq("e.id", dto.getDomicilioId())}))
                                        .getCorreoElectronico());
                    }
                    // 2. Try to get it from the default sales email.
                    if(email == null)
                    {
                        email = StringUtils.trimToNull(this.owner.getCatalogoDao()
                                .findPersona(FilterBuilders.byId(dto.getPersonaId()))
                                .getClienteCorreoVentas());
                    }
                    // 3. For payroll, try the person's default address.
                    if(email == null && "Nómina".equals(dto.getCategoria()))
                    {
                        email = StringUtils
                                .trimToNull(this.owner.getCatalogoDao()
                                        .findDomicilioFiscal(CollectionUtils
                                                .toList(new Filter[]{FilterFactory
                                                                .eq("e.persona_id", dto.getPersonaId()),
                                                        FilterFactory
                                                                .eq("e.predeterminado", Boolean.TRUE)}))
                                        .getCorreoElectronico());
                    }
                    // We have no idea where to send the email.
                    if(email == null)
                    {
                        // Thrown inside the per-invoice try, so it counts as an error and the
                        // batch continues.
                        throw new RuntimeException("El cliente no tiene asignado correo en el domicilio ni predeterminado");
                    }
                    // Display the information.
                    this.sink.onMessage("Enviando el comprobante a la dirección: " + email);
                    // Send the invoice.
                    this.owner.getRecordService()
                            .updateIngresoSeries(this.sendMode, dto.getId(), email, null, null);
                    // Update the sent email.
                    if(dto.getEnviado() == null)
                    {
                        this.sink.onMessage("Actualizando dirección de envio en el comprobante...");
                        dto.setEnviado(email);
                    }
                }
                catch(Exception exc) // Something went wrong.
                {
                    exc.printStackTrace();
                    // Display the error.
                    this.sink.onMessage("ERROR. " + CatalogConstants.errorMessage(exc));
                    // Keep track.
                    ++errors;
                    // Skips ++success, so a failed invoice counts once, as an error.
                    continue;
                }
                finally
                {
                    // Mark the end of this invoice.
                    this.sink.onMessage("TERMINADO");
                    this.sink.onMessage("-------------------------------------------------------------------------------");
                }
                // Keep track.
                ++success;
            }
        }
        finally
        {
            // Show summary.
            this.sink.onMessage("Total de comprobantes enviados: " + this.dtos.size());
            this.sink.onMessage("Exitosamente: " + success);
            this.sink.onMessage("Erróneas: " + errors);
            this.sink.enableClose();
        }
    }
}
