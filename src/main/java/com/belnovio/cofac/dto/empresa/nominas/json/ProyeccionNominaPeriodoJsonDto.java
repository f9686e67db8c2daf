/*
 * Groups a period number, three dates and an amount in package-private fields without accessors.
 */
package com.belnovio.cofac.dto.empresa.nominas.json;

import java.math.BigDecimal;
import java.time.LocalDate;

public class ProyeccionNominaPeriodoJsonDto {
    int numero;
    LocalDate desde;
    LocalDate hasta;
    LocalDate pago;
    BigDecimal baseIsr;
}
