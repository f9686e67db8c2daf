/*
 * Holds one tax entry with base, siglas, tipo and valor; valor is not derived from base here.
 */
package com.belnovio.cofac.dto.empresa.extra;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ImpuestoExtra implements Serializable {
    BigDecimal base;
    String siglas;
    String tipo;
    BigDecimal valor;
}
