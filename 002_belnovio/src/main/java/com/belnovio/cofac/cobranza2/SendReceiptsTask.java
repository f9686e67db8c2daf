package com.belnovio.cofac.cobranza2;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Background job that stamps, where needed, and emails each receipt in dtos, writing progress to
 * the dialog.
 */
class SendReceiptsTask implements Runnable {
    final CobroPanel owner;
    final List dtos;
    final TextDialog progress;
    final int mode;
    final Map pdfsByCobro;
    final int emailType;

    SendReceiptsTask(CobroPanel owner, List dtos, TextDialog progress, int mode, Map pdfsByCobro, int emailType) {
        this.owner = owner;
        this.dtos = dtos;
        this.progress = progress;
        this.mode = mode;
        this.pdfsByCobro = pdfsByCobro;
        this.emailType = emailType;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int validos = 0;
        int invalidos = 0;

        // Stamping sessions are opened lazily, at most one per CFDI version, and reused for every
        // receipt of that version. The outer finally closes them.
        String session33 = null;
        String session40 = null;
        try {
            for (final IngresoDto dto : (List<IngresoDto>) dtos) {
                try {
                    progress.appendText("Enviando comprobante " + StringUtils.trimToEmpty(dto.getSerie()) + StringUtils.trimToEmpty(dto.getFolio()) + " a " + dto.getPersonaNombre());
                    // An xml id of zero means the receipt is not stamped yet, so it is stamped
                    // before sending.
                    if (dto.getXmlId() == 0) {
                        progress.appendText("Timbrando comprobante para: " + dto.getPersonaNombre() + "...");
                        String sessionId = null;
                        // Sessions are resolved only in mode 1. Otherwise stamp receives a null
                        // session id.
                        if (mode == 1) {
                            if ("CFDI 3.3".equals(dto.getModalidad())) {
                                if (session33 == null) {
                                    progress.appendText("Conectando v3.3...");
                                    session33 = CfdiSatHelper.resolveSessionId(owner.getService(), progress, "CFDI 3.3");
                                }
                                sessionId = session33;
                            } else {
                                if (session40 == null) {
                                    progress.appendText("Conectando v4.0...");
                                    session40 = CfdiSatHelper.resolveSessionId(owner.getService(), progress, "CFDI 4.0");
                                }
                                sessionId = session40;
                            }
                        }
                        progress.appendText("Folio: " + CurrencyUtils.formatFolio(dto));
                        Object[] result = null;
                        try {
                            result = owner.getService().stamp(dto.getId(), sessionId);
                        } catch (SatGeneralError ex) {
                            final CalculoTask calculo = new CalculoTask(owner.getClient());
                            SwingInvoker.invokeAndWait(new CalculoRunnable(this, calculo));
                            if (!calculo.isCancelled()) {
                                File file = calculo.getFile();
                                try {
                                    byte[] bytes = FileUtils.readFileToByteArray(file);
                                    result = owner.getService().stampFromFile(dto.getId(), bytes);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                        if (result != null) {
                            int xml_id = ((Number) result[0]).intValue();
                            String uuid = result[1].toString();
                            // Marks the related collections as stamped on the event thread and
                            // waits, so the table is updated before the email is sent.
                            SwingInvoker.invokeAndWait(new MarkCobrosEmitidoTask(this, dto, xml_id, uuid));
                            progress.appendText("Comprobante timbrado satisfactoriamente con el UUID: " + uuid);
                        } else {
                            progress.appendText("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
                            return;
                        }
                    }
                    String emailAddress = null;
                    // The address comes from the receipt's domicile first, then from the client's
                    // payment address. trimToNull treats blank values as missing.
                    if (dto.getDomicilioId() > 0) {
                        emailAddress = StringUtils.trimToNull(owner.getCatalogService().findDomicilio(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", dto.getDomicilioId())})).getCorreoElectronico());
                    }
                    if (emailAddress == null) {
                        emailAddress = StringUtils.trimToNull(owner.getCatalogService().findCliente(FilterBuilder.filterById(dto.getPersonaId())).getClienteCorreoPagos());
                    }
                    if (emailAddress == null)
                        throw new RuntimeException("El cliente no posee un correo para notificación de pagos");
                    progress.appendText("Enviando el comprobante a la dirección: " + emailAddress);
                    owner.getService().sendEmail(emailType, dto.getId(), emailAddress, null, null);
                    // Only the first address used is kept as the sent marker.
                    if (dto.getEnviado() == null) dto.setEnviado(emailAddress);
                } catch (Exception e) {
                    progress.appendText("ERROR. " + MonthNames.describe(e));
                    invalidos++;
                    continue;
                } finally {
                    progress.appendText("TERMINADO");
                    progress.appendText("-------------------------------------------------------------------------------");
                }
                validos++;
            }
        } finally {
            // Disconnect errors are only printed, so the totals below are always reported.
            try {
                if (session33 != null) {
                    progress.appendText("Deconectando v3.3...");
                    owner.getService().disconnect(session33);
                }
                if (session40 != null) {
                    progress.appendText("Deconectando v4.0...");
                    owner.getService().disconnect(session40);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            progress.appendText("Total de comprobantes enviados: " + dtos.size());
            progress.appendText("Exitosamente: " + validos);
            progress.appendText("Erróneas: " + invalidos);
            progress.clearArea();
        }
    }
}
