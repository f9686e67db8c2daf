/*
 * Background job that emails the payroll CFDI of each severance record to its employee and logs
 * progress to a dialog. For each record it looks up the employee and picks an address. It stores
 * that address on the income through the record service, and fills the record's sent field if that
 * field is empty. An error on one record is logged and counted without stopping the loop. The
 * closing summary always runs and enables the dialog's close button.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.FilterBuilders;

class SendCfdiTask implements Runnable  {
    SendCfdiTask(FiniquitoNominaView panel, List items, TextAreaDialog log, int empresaId) {
        this.panel = panel;
        this.items = items;
        this.log = log;
        this.empresaId = empresaId;
    }

    @Override
    public void run() {
        // Half-second pause before starting. An interrupt is printed and otherwise ignored.
        try{Thread.sleep(500);}catch(InterruptedException e) { e.printStackTrace(); }
        int size = items.size();
        int errors = 0;
        int oks = 0;
        try {
            for(int i = 0; i < items.size(); i++) {
                final CalculoFiniquitoDto dto = (CalculoFiniquitoDto) items.get(i);

                try {
                    log.onMessage(Integer.toString(i + 1) + " de " + Integer.toString(size) + ". Ejecutando para: " +
                            dto.getEmpleadoNumero() + " - " + dto.getPersonaNombre());
                    final PersonaDto empleado = panel.getCatalogoDao().findPersona(FilterBuilders.byId(dto.getPersonaId()));
                    // The employee's sales email is tried first. trimToNull turns blank or
                    // whitespace-only values into null.
                    String correoElectronico = StringUtils.trimToNull(empleado.getClienteCorreoVentas());
                    // Falls back to the email on the employee's default fiscal address, matched by
                    // persona_id with predeterminado true.
                    if (correoElectronico == null)
                        correoElectronico = StringUtils.trimToNull(panel.getCatalogoDao().findDomicilioFiscal(CollectionUtils.toList(new Filter[] {
                        FilterFactory.eq("e.persona_id", Integer.valueOf(dto.getPersonaId())),
                        FilterFactory.eq("e.predeterminado", Boolean.TRUE)
                })).getCorreoElectronico());
                    if (correoElectronico == null) {
                        // A missing address fails only this record. The catch below logs it and
                        // counts it as an error.
                        throw new RuntimeException("El empleado: " + empleado.getNombre() + " no posee correo electr\u00f3nico");
                    } else {
                        log.onMessage("Enviando el CFDI de n\u00f3mina a la direcci\u00f3n: " + correoElectronico);
                        panel.getRecordService().updateIngresoSeries(empresaId, dto.getIngresoId(), correoElectronico, null, null);
                        // Only an empty sent field on the in-memory record is filled. An address
                        // already there is kept, even though the new one was just stored on the
                        // income.
                        if (StringUtils.trimToNull(dto.getIngresoEnviado()) == null) {
                            log.onMessage("Actualizando direcci\u00f3n de envio en el comprobante...");
                            dto.setIngresoEnviado(correoElectronico);
                        }
                        ++oks;
                    }
                }catch(Exception e) {
                    log.onMessage("ERROR. " + CatalogConstants.errorMessage(e));
                    ++errors;
                }finally {
                    log.onMessage("TERMINADO");
                    log.onMessage("-------------------------------------------------------------------------------");
                }
            }
        }finally {
            // This total is the list size, not the number actually sent. For example, 5 items with
            // 1 missing email log 5, then 4 and 1.
            log.onMessage("Total de comprobantes enviados: " + size);
            log.onMessage("Exitosamente: " + oks);
            log.onMessage("Err\u00f3neas: " + errors);
            log.enableClose();
        }
    }

    final FiniquitoNominaView panel;

    final List items;

    final TextAreaDialog log;

    final int empresaId;
}
