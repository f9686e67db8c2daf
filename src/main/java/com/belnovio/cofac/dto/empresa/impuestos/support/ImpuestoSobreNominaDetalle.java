/*
 * Mutable Lombok bean holding a payment date, string-keyed BigDecimal maps of percepciones and
 * deducciones, plus base and isn amounts.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import lombok.Getter;
import lombok.Setter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

@Getter
@Setter
public class ImpuestoSobreNominaDetalle {
    LocalDate fechaPago;
    Map<String, BigDecimal> percepciones;
    Map<String, BigDecimal> deducciones;
    BigDecimal base;
    BigDecimal isn;
}
