/*
 * Supplies the file name, recipient, subject and body for emailing a corte de caja. The date and
 * number come from the VentaCajaDto, and the recipient is a value looked up by a fixed key through
 * CatalogoDao.
 */
package com.belnovio.cofac.Con.mail.con.content;

import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.common.util.FormatUtils;

public class CorteMailContent implements MailContent {

    VentaCajaDto corte;
    
    public CorteMailContent(VentaCajaDto corte) {
        // Keeps the given VentaCajaDto. fileName and subject read its fecha and numero when they
        // are called, so changes made to the object later show up in their output.
        this.corte = corte;
    }
    
    @Override
    public String fileName(CatalogoDao dataService) {
        // The date pattern differs from the subject's. For corte number 3 the name ends in "_3".
        return String.format("corte_%s_%s", FormatUtils.SimpleDateFormatGuion.format(corte.getFecha()), corte.getNumero());
    }

    @Override
    public String recipientEmail(CatalogoDao dataService) {
        // The recipient comes from a fixed parameter, not from a client.
        return dataService.nombrePorClave("__018__");
    }

    @Override
    public String subject(CatalogoDao dataService) {
        // Uses SimpleDateFormat, while the file name uses SimpleDateFormatGuion.
        return String.format("Envío de Corte de Caja del Día %s, No. %s", FormatUtils.SimpleDateFormat.format(corte.getFecha()), corte.getNumero());
    }

    @Override
    public String body(CatalogoDao dataService) {
        return "Se adjunta corte de caja.";
    }

    
}
