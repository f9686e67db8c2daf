/*
 * Pairs a generacion timestamp with two lists of ValorParaGraficaDto, valoresUno and valoresDos.
 * The class keeps no relation between the lists, such as equal length, and every field is null
 * until set.
 */
package com.belnovio.cofac.dto.empresa.support;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ResumenParaGraficaDto implements Serializable {

  /**
   * java.util.Date is mutable, and the getter returns this same instance rather than a copy.
   */
  Date generacion;

  List<ValorParaGraficaDto> valoresUno;

  List<ValorParaGraficaDto> valoresDos;

  public Date getGeneracion() {
    return generacion;
  }

  public void setGeneracion(Date generacion) {
    this.generacion = generacion;
  }

  public List<ValorParaGraficaDto> getValoresUno() {
    return valoresUno;
  }

  public void setValoresUno(List<ValorParaGraficaDto> valoresUno) {
    this.valoresUno = valoresUno;
  }

  public List<ValorParaGraficaDto> getValoresDos() {
    return valoresDos;
  }

  public void setValoresDos(List<ValorParaGraficaDto> valoresDos) {
    this.valoresDos = valoresDos;
  }
}
