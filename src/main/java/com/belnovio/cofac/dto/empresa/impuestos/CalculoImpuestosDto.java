/*
 * Mutable holder for one stored tax calculation record: its kind, what it applies to, year,
 * periodicity, an identifier, the times of the last change and last calculation, and the computed
 * values as one string.
 */
package com.belnovio.cofac.dto.empresa.impuestos;

import com.belnovio.common.dto.AbstractDto;

import java.util.Date;

public class CalculoImpuestosDto extends AbstractDto {
    /**
     * As primitives, id and anio read 0 until set, so a stored 0 cannot be told apart from an
     * unset value.
     */
    int id;
    String tipo;
    String aplicaPara;
    int anio;
    String periodicidad;
    String identificador;
    /**
     * Both dates start null and hold the same Date objects passed to the setters.
     */
    Date ultimoCambio;
    Date ultimoCalculo;
    /**
     * The values are kept as one opaque string; this class neither parses nor checks it.
     */
    String valores;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getAplicaPara() {
        return aplicaPara;
    }

    public void setAplicaPara(String aplicaPara) {
        this.aplicaPara = aplicaPara;
    }

    public int getAnio() {
        return anio;
    }

    public void setAnio(int anio) {
        this.anio = anio;
    }

    public String getPeriodicidad() {
        return periodicidad;
    }

    public void setPeriodicidad(String periodicidad) {
        this.periodicidad = periodicidad;
    }

    public String getIdentificador() {
        return identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

    public Date getUltimoCambio() {
        return ultimoCambio;
    }

    public void setUltimoCambio(Date ultimoCambio) {
        this.ultimoCambio = ultimoCambio;
    }

    public Date getUltimoCalculo() {
        return ultimoCalculo;
    }

    public void setUltimoCalculo(Date ultimoCalculo) {
        this.ultimoCalculo = ultimoCalculo;
    }

    public String getValores() {
        return valores;
    }

    public void setValores(String valores) {
        this.valores = valores;
    }
}
