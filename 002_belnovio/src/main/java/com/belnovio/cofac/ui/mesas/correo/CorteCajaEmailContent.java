package com.belnovio.cofac.ui.mesas.correo;

import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.util.FormatUtils;

public class CorteCajaEmailContent implements EmailContent {

    VentaCajaDto corte;
    
    public CorteCajaEmailContent(VentaCajaDto corte) {
        this.corte = corte;
    }
    
    @Override
    public String fileName(DataService dataService) {
        // The date pattern differs from the subject's. For corte number 3 the name ends in "_3".
        return String.format("corte_%s_%s", FormatUtils.SimpleDateFormatGuion.format(corte.getFecha()), corte.getNumero());
    }

    @Override
    public String recipientEmail(DataService dataService) {
        // The recipient comes from a fixed parameter, not from a client.
        return dataService.getParametro("__018__");
    }

    @Override
    public String subject(DataService dataService) {
        // Uses SimpleDateFormat, while the file name uses SimpleDateFormatGuion.
        return String.format("Envío de Corte de Caja del Día %s, No. %s", FormatUtils.SimpleDateFormat.format(corte.getFecha()), corte.getNumero());
    }

    @Override
    public String body(DataService dataService) {
        return "Se adjunta corte de caja.";
    }

    
}
