/*
 * Bundles three lists that are only stored and returned: emitidos of IngresoDto, relaciones of
 * CfdiRelacionadoDto and pagados of MovimientoPagoIngresoDto. Nothing here links the lists to one
 * another, and each is null until its setter is called.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;

import java.io.Serializable;
import java.util.List;

public class ResumenCfdiRelacionadosDto implements Serializable {

  /**
   * For Java serialization of this object to succeed, the lists given to the setters and their
   * elements must themselves be serializable.
   */
  List<IngresoDto> emitidos;
  List<CfdiRelacionadoDto> relaciones;
  List<MovimientoPagoIngresoDto> pagados;


  public List<IngresoDto> getEmitidos() {
    return emitidos;
  }

  public void setEmitidos(List<IngresoDto> emitidos) {
    this.emitidos = emitidos;
  }

  public List<CfdiRelacionadoDto> getRelaciones() {
    return relaciones;
  }

  public void setRelaciones(List<CfdiRelacionadoDto> relaciones) {
    this.relaciones = relaciones;
  }

  public List<MovimientoPagoIngresoDto> getPagados() {
    return pagados;
  }

  public void setPagados(List<MovimientoPagoIngresoDto> pagados) {
    this.pagados = pagados;
  }
}
