/*
 * Pairs a metadato name with a String valor, tagged with calculo and employee ids, as a mutable
 * object whose getters return the fields and whose setters overwrite them.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import java.io.Serializable;

/**
 * It implements Serializable itself rather than extending AbstractDto, and since no field is
 * transient, default Java serialization writes all five.
 */
public class MetadatoCalculoNominaDto implements Serializable {
    int calculoId;
    int empleadoId;
    int empleadoNumero;
    String metadato;
    String valor;

    public MetadatoCalculoNominaDto() {
    }

    public int getCalculoId() {
        return calculoId;
    }

    public void setCalculoId(int calculoId) {
        this.calculoId = calculoId;
    }

    public int getEmpleadoId() {
        return empleadoId;
    }

    public void setEmpleadoId(int empleadoId) {
        this.empleadoId = empleadoId;
    }

    public int getEmpleadoNumero() {
        return empleadoNumero;
    }

    public void setEmpleadoNumero(int empleadoNumero) {
        this.empleadoNumero = empleadoNumero;
    }

    public String getMetadato() {
        return metadato;
    }

    public void setMetadato(String metadato) {
        this.metadato = metadato;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
