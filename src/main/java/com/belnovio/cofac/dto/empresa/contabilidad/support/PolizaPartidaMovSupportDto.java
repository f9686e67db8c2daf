/*
 * Pairs a PolizaMovimientoDto with a PolizaPartidaDto and adds an accion, a monto and a count of
 * comprobantes. Its id is not a field of its own but the movement's numero.
 */
package com.belnovio.cofac.dto.empresa.contabilidad.support;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaPartidaDto;
import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;

public class PolizaPartidaMovSupportDto extends AbstractDto {

  PolizaMovimientoDto mov;
  PolizaPartidaDto par;
  String accion;
  BigDecimal monto;
  int comprobantes;

  public PolizaPartidaMovSupportDto(PolizaMovimientoDto mov, PolizaPartidaDto par) {
    this.mov = mov;
    this.par = par;
  }

  /**
   * Reads through to mov, so changing the movement's numero elsewhere changes this id, and a null
   * mov throws NullPointerException.
   */
  public int getId() {
    return mov.getNumero();
  }

  /**
   * Writes into the shared movement object, so every holder of that PolizaMovimientoDto sees the
   * new numero.
   */
  public void setId(int i) {
    mov.setNumero(i);
  }

  public String getAccion() {
    return accion;
  }

  public void setAccion(String accion) {
    this.accion = accion;
  }

  public BigDecimal getMonto() {
    return monto;
  }

  public void setMonto(BigDecimal monto) {
    this.monto = monto;
  }

  public int getComprobantes() {
    return comprobantes;
  }

  public void setComprobantes(int comprobantes) {
    this.comprobantes = comprobantes;
  }

  public PolizaMovimientoDto getMov() {
    return mov;
  }

  public void setMov(PolizaMovimientoDto mov) {
    this.mov = mov;
  }

  public PolizaPartidaDto getPar() {
    return par;
  }

  public void setPar(PolizaPartidaDto par) {
    this.par = par;
  }
}
