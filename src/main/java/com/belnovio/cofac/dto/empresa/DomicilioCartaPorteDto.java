/*
 * Extends the base address with the party's RFC, a foreign tax id, a residence country and a
 * numero.
 */
package com.belnovio.cofac.dto.empresa;

import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomicilioCartaPorteDto extends DomicilioBaseDto {
    String identificacionFiscal;
    int numero;
    String paisResidencia;
    String persona;
    String rfc;
}
