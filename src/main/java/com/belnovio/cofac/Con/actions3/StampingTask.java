/*
 * Background job that stamps a batch of issued CFDIs and reports its progress line by line to a
 * TextAreaDialog. Each unstamped DTO is sent to the panel's record service to generate its XML. On
 * success the DTO is updated and an UpdatePojoTask is queued through SwingInvoker.invokeLater.
 * Failures are logged per document and the loop moves on to the next one. The finally block always
 * writes a closing message and calls enableClose on the dialog.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.NumericUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class StampingTask implements Runnable {
    StampingTask(IngresosEmitidosPanel src, TextAreaDialog log, List<IngresoDto> dtos) {
        this.panel = src;
        this.log = log;
        this.dtos = dtos;
    }

    @Override
    public void run() {
        // Pauses for half a second before the first message. An interrupt is only printed, and
        // stamping continues.
        try { Thread.sleep(500); } catch (InterruptedException e2) { e2.printStackTrace(); }
        try {
            log.onMessage("Comenzando timbrado de " + dtos.size() + " comprobantes");
            log.onMessage("-------------------------------------------------------------------------------");
            for (var dto : dtos) {
                try {
                    log.onMessage("Timbrando comprobante para: " + dto.getPersonaNombre() + "...");
                    // An xml id of zero marks a document that is not yet stamped. Any other value
                    // is reported as already stamped and is left unchanged.
                    if (dto.getXmlId() == 0) {
                        log.onMessage("Folio: " + CfdiReportUtils.ingresoLabel(dto));
                        var xml = panel.getRecordService().generarXmlCfdi(dto.getId());
                        // A null result means the document exists stamped but must be assigned by
                        // hand. The continue skips the separator line for that document.
                        if (xml != null) {
                            dto.setStatus("Vigente");
                            dto.setXmlId(xml.getXmlId());
                            dto.setUuid(xml.getUuid());
                            // The bank status and document type are copied only when the service
                            // returned a bank status.
                            if (xml.getStatusBanco() != null) {
                                dto.setStatusBanco(xml.getStatusBanco());
                                dto.setTipoDocumento(xml.getTipoDocumento());
                            }
                            log.onMessage("Comprobante timbrado satisfactoriamente con el UUID: " + xml.getUuid());

                            // Warns that no receivable was created for a deferred-payment ingreso
                            // with a positive total outside CFDI modality. The returned document
                            // type is given as the reason.
                            if (xml.getStatusBanco() == null && !"CFDI".equals(dto.getModalidad())) {
                                if ("ingreso".equals(dto.getTipoComprobante())) {
                                    if (dto.getMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())) {
                                        if (NumericUtils.gtZero(dto.getTotal())) {
                                            log.onMessage("ADVERTENCIA: no se creó la CXC debido a: " + xml.getTipoDocumento());
                                        }
                                    }
                                }
                            }
                            SwingInvoker.invokeLater(new UpdatePojoTask(this, dto));
                        } else{ log.onMessage("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente"); continue;}
                    } else {
                        log.onMessage("Folio: " + StringUtils.trimToEmpty(dto.getSerie()) + StringUtils.trimToEmpty(dto.getFolio()));
                        log.onMessage("El comprobante ya fue timbrado");
                    }
                    log.onMessage("---------------------------------------------------------------");

                } catch (Exception e) {
                    e.printStackTrace();
                    log.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
                    log.onMessage("---------------------------------------------------------------");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
            log.onMessage("---------------------------------------------------------------");
        } finally {
            log.onMessage("Timbrado terminado");
            log.enableClose();
        }
    }

    final TextAreaDialog log;
    final List<IngresoDto> dtos;
    final IngresosEmitidosPanel panel;
}
