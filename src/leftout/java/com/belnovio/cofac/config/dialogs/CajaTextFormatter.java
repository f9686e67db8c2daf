/*
 * Renders a CajaDto as one display line: its name, its type in parentheses, and SI or NO for
 * whether it is pre-sale only.
 */
package com.belnovio.cofac.config.dialogs;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;

class CajaTextFormatter implements TextFormatter {

  final CajaFormatterHost owner;

  CajaTextFormatter(CajaFormatterHost owner) {
    this.owner = owner;
  }

  /**
   * Example: name "Caja 1", type "A" and soloPreventa true give "Caja 1 (A) - Solo Preventa: SI".
   */
  public String format(CajaDto item) {
    return item.getNombre() + " (" + item.getTipo() + ") - Solo Preventa: " + (item.isSoloPreventa()
                                                                               ?"SI":"NO");
  }

  @Override
  public String text(Object item) {
    // The cast means any item that is not a CajaDto throws ClassCastException.
    return format((CajaDto) item);
  }
}
