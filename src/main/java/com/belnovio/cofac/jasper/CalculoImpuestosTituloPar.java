/*
 * Mutable holder for a titled section of the tax report, with an optional description and lists of
 * subtitles and value pairs.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalculoImpuestosTituloPar implements Serializable {
    String titulo;
    String descripcion;
    List<CalculoImpuestosSubtituloPar> subtitulos;
    List<CalculoImpuestosPar> pares;

    /**
     * Delegates to the two-argument constructor with a null description.
     */
    public CalculoImpuestosTituloPar(String titulo) {
        this(titulo, null);
    }

    public CalculoImpuestosTituloPar(String titulo, String descripcion) {
        this.titulo = titulo;
        this.descripcion = descripcion;
        // Both lists start as empty ArrayLists, so callers can add through the getters without a
        // null check until a setter replaces them.
        this.subtitulos = new ArrayList<>();
        this.pares = new ArrayList<>();
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public List<CalculoImpuestosSubtituloPar> getSubtitulos() {
        return subtitulos;
    }

    /**
     * Replaces the list reference outright, including with null.
     */
    public void setSubtitulos(List<CalculoImpuestosSubtituloPar> subtitulos) {
        this.subtitulos = subtitulos;
    }

    public List<CalculoImpuestosPar> getPares() {
        return pares;
    }

    public void setPares(List<CalculoImpuestosPar> pares) {
        this.pares = pares;
    }
}
