/*
 * Holds a single metadato name and its String valor as a mutable, Serializable pair; both start as
 * null, and the setters accept any text without checks.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import java.io.Serializable;

public class MetadatoNominaDto implements Serializable {
    String metadato;
    String valor;

    public MetadatoNominaDto() {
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
