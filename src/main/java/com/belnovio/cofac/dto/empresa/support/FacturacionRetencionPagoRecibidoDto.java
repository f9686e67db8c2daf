/*
 * Extends a received retention-payment record with the issuer and receiver as PersonaDto objects,
 * plus the certificate, certificate number and seal strings.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FacturacionRetencionPagoRecibidoDto extends RetencionPagoRecibidoDto {
    String certificado;
    PersonaDto emisor;
    String noCertificado;
    PersonaDto receptor;
    String sello;
}
