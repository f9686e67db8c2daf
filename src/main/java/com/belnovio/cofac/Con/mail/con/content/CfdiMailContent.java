/*
 * Supplies the file name, recipient, subject and body for emailing one sale's CFDI. Everything
 * comes from the VentaDto given at construction, except the client's sales address, which is
 * looked up through CatalogoDao.
 */
package com.belnovio.cofac.Con.mail.con.content;

import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.report.CatalogoDao;

import org.apache.commons.lang3.StringUtils;

public class CfdiMailContent implements MailContent{

    VentaDto venta;
    
    public CfdiMailContent(VentaDto venta) {
        this.venta = venta;
    }

    /**
     * The sale's invoice by serie and folio, or by UUID when it has none.
     */
    String identifier() {
        return StringUtils.defaultIfBlank(venta.getIngresoSerieFolio(), StringUtils.trimToEmpty(venta.getIngresoUuid()));
    }
    
    @Override
    public String fileName(CatalogoDao dataService) {
        // The same identifier appears in the subject, so the file and the message match.
        return "cfdi_"+identifier();
    }

    @Override
    public String recipientEmail(CatalogoDao dataService) {
        // The persona is always looked up here, with no check on the id.
        return dataService.findPersona(FilterBuilders.byId(venta.getClienteId())).getClienteCorreoVentas();
    }

    @Override
        public String subject(CatalogoDao dataService) {
        return "Envío de CFDI "+identifier();
    }

    @Override
    public String body(CatalogoDao dataService) {
        return "Se adjunta representación impresa de CFDI";
    }
    
}
