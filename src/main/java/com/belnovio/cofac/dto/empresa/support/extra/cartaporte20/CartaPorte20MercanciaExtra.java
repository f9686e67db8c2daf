/*
 * Describes one goods line of a version 2.0 carta porte: SAT codes, weight, value, currency,
 * packaging, hazard data, customs entries and optional per-route quantities.
 */
package com.belnovio.cofac.dto.empresa.support.extra.cartaporte20;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CartaPorte20MercanciaExtra implements Serializable {
    BigDecimal cantidad;
    List<CartaPorte20MercanciaCantidadExtra> cantidades;
    String codigoSat;
    /**
     * Marks whether the cantidades list is in use. The flag and the list have separate setters,
     * and nothing here keeps them consistent.
     */
    boolean conCantidades;
    String descripcion;
    String dimensiones;
    String embalajeSat;
    String fraccionArancelariaSat;
    String materialPeligroso;
    String materialPeligrosoSat;
    String moneda;
    List<String> pedimentos;
    BigDecimal peso;
    String unidad;
    String unidadSat;
    BigDecimal valor;
}
