/*
 * Extends an issued retention-payment record with the issuer and receiver as PersonaDto objects,
 * plus the certificate, certificate number and seal strings.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FacturacionRetencionPagoEmitidoDto extends RetencionPagoEmitidoDto {
    String certificado;
    PersonaDto emisor;
    String noCertificado;
    PersonaDto receptor;
    String sello;
}
