/*
 * Gives one quantity of a goods line, with the origin and destination it moves between.
 */
package com.belnovio.cofac.dto.empresa.support.extra.cartaporte20;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CartaPorte20MercanciaCantidadExtra implements Serializable {
    BigDecimal cantidad;
    String destino;
    String origen;
}
