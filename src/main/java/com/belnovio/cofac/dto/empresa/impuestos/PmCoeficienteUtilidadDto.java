/*
 * Holds a coeficiente valid from desde to hasta for one anio; instances sort by anio alone.
 */
package com.belnovio.cofac.dto.empresa.impuestos;

import java.math.BigDecimal;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PmCoeficienteUtilidadDto implements Comparable<PmCoeficienteUtilidadDto> {
    int anio;
    BigDecimal coeficiente;
    LocalDate desde;
    LocalDate hasta;

    public PmCoeficienteUtilidadDto(int anio, LocalDate desde, LocalDate hasta, BigDecimal coeficiente) {
        this.anio = anio;
        this.desde = desde;
        this.hasta = hasta;
        this.coeficiente = coeficiente;
    }

    @Override
    public int compareTo(PmCoeficienteUtilidadDto other) {
        return Integer.compare(anio, other.anio);
    }
}
