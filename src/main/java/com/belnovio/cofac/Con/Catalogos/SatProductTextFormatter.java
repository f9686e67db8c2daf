/*
 * Turns a SAT product/service entry into a display label made of its clave, a spaced hyphen and
 * its descripcion, handed out through the TextProvider text callback.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.ui.TextProvider;

/**
 * Builds the "clave - descripcion" label for SAT product/service entries.
 */
class SatProductTextFormatter implements TextProvider {
  final FormDialog owner;

  SatProductTextFormatter(FormDialog dialog) {
    this.owner = dialog;
  }

  public String formatLabel(ProductoServicioSatDto pv) {
    StringBuilder sb = new StringBuilder();

    sb.append(pv.getClave());
    sb.append(" - ");
    sb.append(pv.getDescripcion());

    return sb.toString();
  }

  @Override
  public String text(Object o) {
    // A non-null object that is not a ProductoServicioSatDto fails this cast with
    // ClassCastException; null passes the cast but then fails on getClave().
    return formatLabel((ProductoServicioSatDto)o);
  }
}
