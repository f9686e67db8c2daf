/*
 * Extends the base address DTO with one location on a version 2.0 route: type, identifier, party,
 * RFC or foreign tax data, date and distance.
 */
package com.belnovio.cofac.dto.empresa.support.extra.cartaporte20;

import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import lombok.Getter;
import lombok.Setter;

/**
 * Jackson omits null and empty properties of this class when writing JSON, so unset fields are
 * absent from the output.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Getter
@Setter
public class CartaPorte20UbicacionExtra extends DomicilioBaseDto {
    BigDecimal distancia;
    LocalDateTime fecha;
    String identificacionFiscal;
    String identificador;
    String persona;
    String residenciaFiscal;
    String rfc;
    String tipo;
}
