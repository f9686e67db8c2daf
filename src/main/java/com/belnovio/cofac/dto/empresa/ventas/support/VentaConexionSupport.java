/*
 * Holds the connection settings for a store's sales database: server, instance, port, database
 * name, user and clave.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VentaConexionSupport implements Serializable {
    int id;
    String base;
    String clave;
    String instancia;
    int puerto;
    String servidor;
    String tienda;
    String usuario;
}
