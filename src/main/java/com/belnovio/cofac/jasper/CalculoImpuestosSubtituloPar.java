/*
 * Groups the lines of one report subtitle as a Serializable bean whose list is created in the
 * constructor, so a new instance never returns a null list from getPares.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A subtitle of a report title, with its own lines.
 */
public class CalculoImpuestosSubtituloPar implements Serializable {
    String subtitulo;
    List<CalculoImpuestosPar> pares;

    /**
     * The list starts empty and mutable, so callers add through getPares.
     */
    public CalculoImpuestosSubtituloPar(String subtitulo) {
        this.subtitulo = subtitulo;
        this.pares = new ArrayList<>();
    }

    public String getSubtitulo() {
        return subtitulo;
    }

    public void setSubtitulo(String subtitulo) {
        this.subtitulo = subtitulo;
    }

    public List<CalculoImpuestosPar> getPares() {
        return pares;
    }

    /**
     * Replaces the list outright, so passing null undoes the non-null list the constructor
     * provides.
     */
    public void setPares(List<CalculoImpuestosPar> pares) {
        this.pares = pares;
    }
}
