/*
 * Serializable pair of name and value strings with Lombok getters and setters.
 */
package com.belnovio.cofac.dto.common;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfiguracionDto implements Serializable {
    String nombre;
    String valor;
}
