/*
 * Pairs a nombre label with a BigDecimal suma. Both start null, so code that adds sumas must
 * handle a missing value.
 */
package com.belnovio.cofac.dto.empresa.support;

import java.io.Serializable;
import java.math.BigDecimal;

public class ValorParaGraficaDto implements Serializable {

  String nombre;
  BigDecimal suma;

  public String getNombre() {
    return nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public BigDecimal getSuma() {
    return suma;
  }

  public void setSuma(BigDecimal suma) {
    this.suma = suma;
  }
}
