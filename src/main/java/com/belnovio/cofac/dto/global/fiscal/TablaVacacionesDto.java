/*
 * A vacation-table row: a name, a seniority range from antiguedadInicial to antiguedadFinal, the
 * vacation days granted and a prima amount. It can be built empty and filled by setters, or built
 * with only days and prima through the second constructor.
 */
package com.belnovio.cofac.dto.global.fiscal;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;

public class TablaVacacionesDto extends AbstractDto {
    int id;
    String nombre;
    int antiguedadInicial;
    int antiguedadFinal;
    int diasVacaciones;
    BigDecimal prima;

    public TablaVacacionesDto() {
    }

    /**
     * Sets only days and prima. For example, new TablaVacacionesDto(12, prima) leaves id,
     * antiguedadInicial and antiguedadFinal at 0 and nombre null.
     */
    public TablaVacacionesDto(int diasVacaciones, BigDecimal prima) {
        this.diasVacaciones = diasVacaciones;
        this.prima = prima;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getAntiguedadInicial() {
        return antiguedadInicial;
    }

    public void setAntiguedadInicial(int antiguedadInicial) {
        this.antiguedadInicial = antiguedadInicial;
    }

    public int getAntiguedadFinal() {
        return antiguedadFinal;
    }

    public void setAntiguedadFinal(int antiguedadFinal) {
        this.antiguedadFinal = antiguedadFinal;
    }

    public int getDiasVacaciones() {
        return diasVacaciones;
    }

    public void setDiasVacaciones(int diasVacaciones) {
        this.diasVacaciones = diasVacaciones;
    }

    public BigDecimal getPrima() {
        return prima;
    }

    public void setPrima(BigDecimal prima) {
        this.prima = prima;
    }
}
