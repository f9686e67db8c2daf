/*
 * Background job that collects, for each calculation DTO, its XML from the catalog DAO and its PDF
 * from ReportCache, then sends them all in one saveRecordWithList call. Sending is all-or-nothing:
 * a DTO whose processing throws is logged and counted, and any count above zero skips the mail.
 * The TextAreaDialog gets a numbered line per DTO and enableClose() runs at the end.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ReportCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

class SendPayrollEmailTask implements Runnable {
    final IndemnizacionView panel;
    final List dtos;
    final TextAreaDialog log;
    final int empresaId;
    final String destinatario;
    final String asunto;
    final String mensaje;

    SendPayrollEmailTask(IndemnizacionView panel, List dtos, TextAreaDialog log, int empresaId, String destinatario, String asunto, String mensaje) {
        this.panel = panel;
        this.dtos = dtos;
        this.log = log;
        this.empresaId = empresaId;
        this.destinatario = destinatario;
        this.asunto = asunto;
        this.mensaje = mensaje;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500l);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int total = dtos.size();
        int errors = 0;
        List< Pair<String, byte[]> > pairs = new ArrayList< Pair<String, byte[]> >();

        try {
            for(int i = 0; i < dtos.size(); i++) {
                // The cast sits outside the per-DTO try, so an element that is not a
                // CalculoFiniquitoDto ends the loop rather than being counted as an error.
                CalculoFiniquitoDto dto = (CalculoFiniquitoDto)dtos.get(i);

                try {
                    log.onMessage(Integer.toString(i + 1) + " de " + Integer.toString(total) + ". " + "Verificando archivos para: " + dto.getEmpleadoNumero() + " - " + dto.getPersonaNombre());

                    byte[] xmlContent = this.panel.getCatalogoDao().getArchivoData(dto.getIngresoXmlId());
                    // The PDF lookup uses the model's company id, while the final send uses the
                    // empresaId field from the constructor.
                    byte[] pdfContent = ReportCache.cachedBytes(this.panel.getCatalogoDao(), this.panel.getCalculoModel().getEmpresaId(), dto.getIngresoId(), dto.getIngresoUuid());

                    // Both pairs are added only after both reads succeed, so a DTO whose PDF fails
                    // adds no XML either; spaces become underscores, e.g. "A B" gives
                    // A_B_Liquidacion.xml and A_B_Liquidacion.pdf.
                    pairs.add(Pair.of(StringUtils.replace(dto.getPersonaNombre(), " ", "_") + "_Liquidacion.xml", xmlContent));
                    pairs.add(Pair.of(StringUtils.replace(dto.getPersonaNombre(), " ", "_") + "_Liquidacion.pdf", pdfContent));

                } catch (Exception e) {
                    this.log.onMessage("ERROR. " + CatalogConstants.errorMessage(e));
                    errors++;
                }
            }

            // Example: 3 DTOs with one failure leave errors = 1 and send nothing; with none
            // failing, 6 attachments are sent.
            if(errors == 0) {
                this.log.onMessage("Enviando los archivos correo electrónico...");

                List attachments = new ArrayList();

                for(Pair<String, byte[]> pair :pairs) {
                    attachments.add(this.panel.getCompanyService().buildFileToken(pair.getLeft(), pair.getRight()));
                }

                this.panel.getCompanyService().saveRecordWithList(this.empresaId, destinatario, asunto, mensaje, attachments);
            }
        } finally {
            // The outer try has no catch, so an exception while building tokens or sending leaves
            // run() after this block logs TERMINADO and enables closing.
            this.log.onMessage("TERMINADO");
            this.log.onMessage("-------------------------------------------------------------------------------");
            this.log.enableClose();
        }
    }
}
