/*
 * Supplies the file name, recipient, subject and body for emailing a cobro ticket, reading the
 * values from the wrapped CobroRealizadoDto and, for the address, the client's persona record.
 */
package com.belnovio.cofac.ui.mesas.correo;

import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.report.DataService;

import org.apache.commons.lang3.StringUtils;

public class CobroEmailContent implements EmailContent {

    CobroRealizadoDto cobro;
    
    public CobroEmailContent(CobroRealizadoDto cobro) {
        this.cobro = cobro;
    }
    
    @Override
    public String fileName(DataService dataService) {
        // trimToEmpty turns a null operation number into an empty string, giving just "cobro_".
        return "cobro_"+StringUtils.trimToEmpty(cobro.getNumeroOperacion());
    }

    @Override
    public String recipientEmail(DataService dataService) {
        // Looks up the client by id and returns that persona's sales email address.
        return dataService.getPersona(FilterBuilder.filterById(cobro.getClienteId())).getClienteCorreoVentas();
    }

    @Override
    public String subject(DataService dataService) {
        return "Envío de Ticket de Cobro/Abono para "+cobro.getConcepto();
    }

    @Override
    public String body(DataService dataService) {
        return "Se adjunta ticket de cobro";
    }

    
}
