/*
 * A mutable bean for one provisional ISR bracket row. It carries the same four bracket values as
 * IsrAnualDto, plus aplicaPara and periodicidad strings alongside the year. The overridden getters
 * let it be read through the same supertype as the annual rows. The extra fields are reachable
 * only through this class, and nothing here is computed or validated.
 */
package com.belnovio.cofac.dto.global.fiscal;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;

public class IsrProvisionesDto extends AbstractDto implements IsrDto {
    int id;
    /**
     * Free-form strings: this class accepts any text, including null, for both aplicaPara and
     * periodicidad.
     */
    String aplicaPara;
    String periodicidad;
    /**
     * Primitive int, so an unset year reads 0 rather than null.
     */
    int anio;
    BigDecimal limiteInferior;
    BigDecimal limiteSuperior;
    BigDecimal cuotaFija;
    BigDecimal porcentajeExcedente;

    public IsrProvisionesDto() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAplicaPara() {
        return aplicaPara;
    }

    public void setAplicaPara(String aplicaPara) {
        this.aplicaPara = aplicaPara;
    }

    public String getPeriodicidad() {
        return periodicidad;
    }

    public void setPeriodicidad(String periodicidad) {
        this.periodicidad = periodicidad;
    }

    public int getAnio() {
        return anio;
    }

    public void setAnio(int anio) {
        this.anio = anio;
    }

    @Override
    public BigDecimal getLimiteInferior() {
        return limiteInferior;
    }

    public void setLimiteInferior(BigDecimal limiteInferior) {
        this.limiteInferior = limiteInferior;
    }

    @Override
    public BigDecimal getLimiteSuperior() {
        return limiteSuperior;
    }

    public void setLimiteSuperior(BigDecimal limiteSuperior) {
        this.limiteSuperior = limiteSuperior;
    }

    @Override
    public BigDecimal getCuotaFija() {
        return cuotaFija;
    }

    public void setCuotaFija(BigDecimal cuotaFija) {
        this.cuotaFija = cuotaFija;
    }

    @Override
    public BigDecimal getPorcentajeExcedente() {
        return porcentajeExcedente;
    }

    public void setPorcentajeExcedente(BigDecimal porcentajeExcedente) {
        this.porcentajeExcedente = porcentajeExcedente;
    }
}
