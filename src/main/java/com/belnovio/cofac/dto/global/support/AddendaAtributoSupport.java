/*
 * Serializable holder of one attribute's nombre, prefijo, valor, tipoDato and formato, all plain
 * strings with Lombok accessors.
 */
package com.belnovio.cofac.dto.global.support;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AddendaAtributoSupport implements Serializable {
    String formato;
    String nombre;
    String prefijo;
    String tipoDato;
    String valor;
}
