/*
 * Describes a subproduct by name and description, with its options held as a JSONObject.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;
import org.json.JSONObject;

@Getter
@Setter
public class SubproductoSupport implements Serializable {
    String descripcion;
    String nombre;
    JSONObject opciones;
}
