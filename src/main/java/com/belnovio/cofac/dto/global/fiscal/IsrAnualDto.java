/*
 * A mutable bean for one annual ISR bracket row: a year, a lower and an upper limit, a fixed fee
 * and an excess percentage. The four bracket getters are marked @Override, so a supertype declares
 * them. Callers can read an annual bracket and a provisional one (IsrProvisionesDto) through that
 * supertype.
 */
package com.belnovio.cofac.dto.global.fiscal;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;

public class IsrAnualDto extends AbstractDto implements IsrDto {
    int id;
    int anio;
    /**
     * No check keeps limiteInferior at or below limiteSuperior, and any of the four BigDecimal
     * fields may stay null until set.
     */
    BigDecimal limiteInferior;
    BigDecimal limiteSuperior;
    BigDecimal cuotaFija;
    BigDecimal porcentajeExcedente;

    public IsrAnualDto() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
