package com.belnovio.cofac.ui.mesas.correo;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.report.DataService;

public class CfdiEmailContent implements EmailContent{

    IngresoDto ingreso;
    
    public CfdiEmailContent(IngresoDto ingreso) {
        this.ingreso = ingreso;
    }
    
    @Override
    public String fileName(DataService dataService) {
        // The same identifier appears in the subject, so the file and the message match.
        return "cfdi_"+CurrencyUtils.getIdentifier(ingreso);
    }

    @Override
    public String recipientEmail(DataService dataService) {
        // The persona is always looked up here, with no check on the id.
        return dataService.getPersona(FilterBuilder.filterById(ingreso.getPersonaId())).getClienteCorreoVentas();
    }

    @Override
        public String subject(DataService dataService) {
        return "Envío de CFDI "+CurrencyUtils.getIdentifier(ingreso);
    }

    @Override
    public String body(DataService dataService) {
        return "Se adjunta representación impresa de CFDI";
    }
    
}
