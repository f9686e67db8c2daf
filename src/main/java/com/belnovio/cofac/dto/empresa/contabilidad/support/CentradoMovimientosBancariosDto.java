/*
 * Bundles three lists of SaldoDtoSupport under the names flujo, banco and conta so they travel
 * together as one Serializable object.
 */
package com.belnovio.cofac.dto.empresa.contabilidad.support;

import com.belnovio.cofac.dto.empresa.ventas.support.SaldoDtoSupport;

import java.io.Serializable;
import java.util.List;

public class CentradoMovimientosBancariosDto implements Serializable {

  List<SaldoDtoSupport> flujo;
  List<SaldoDtoSupport> banco;
  List<SaldoDtoSupport> conta;

  public CentradoMovimientosBancariosDto() {
  }

  /**
   * Stores the three list references as given, without copying, so later changes to a caller's
   * list show up here. The no-argument constructor leaves all three null.
   */
  public CentradoMovimientosBancariosDto(List<SaldoDtoSupport> flujo,
      List<SaldoDtoSupport> banco, List<SaldoDtoSupport> conta) {
    this.flujo = flujo;
    this.banco = banco;
    this.conta = conta;
  }

  public List<SaldoDtoSupport> getFlujo() {
    return flujo;
  }

  public void setFlujo(List<SaldoDtoSupport> flujo) {
    this.flujo = flujo;
  }

  public List<SaldoDtoSupport> getBanco() {
    return banco;
  }

  public void setBanco(List<SaldoDtoSupport> banco) {
    this.banco = banco;
  }

  public List<SaldoDtoSupport> getConta() {
    return conta;
  }

  public void setConta(List<SaldoDtoSupport> conta) {
    this.conta = conta;
  }
}
