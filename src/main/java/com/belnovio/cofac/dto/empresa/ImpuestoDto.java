/*
 * Serializable tax catalogue entry with its siglas, rate, category, an ordering posicion and flags
 * for where it applies.
 */
package com.belnovio.cofac.dto.empresa;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ImpuestoDto implements Serializable {
    boolean aplicaFisica;
    boolean aplicaMoral;
    String categoria;
    String dependeDe;
    String descripcion;
    boolean local;
    String nombreUnico;
    /**
     * Stays null until set; nothing here enforces a scale or a range.
     */
    BigDecimal porcentaje;
    int posicion;
    boolean predeterminadoEnPartidas;
    String siglas;
    String tipo;
}
