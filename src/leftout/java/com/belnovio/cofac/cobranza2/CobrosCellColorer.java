/*
 * Colors the cells of a PojoTable of CobroRealizadoDto rows, alternating backgrounds by row
 * parity. Column 6 of a CFDI row is highlighted when the document's issue month differs from its
 * payment month. That result is stored on the parent CobroPanel as a flag, which the column 7
 * branch reads and then resets.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.util.DateUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;
import java.util.Calendar;

class CobrosCellColorer implements PojoTableCellColorer {
  final PojoTable tabla;
  final Color colorPar;
  final Color colorAlterno;
  final Color colorFondoNoConciliado;
  final Color colorTexto;
  final CobroPanel parent;

  CobrosCellColorer(
    final CobroPanel parent, final PojoTable tabla, final Color colorPar, final Color colorAlterno,
    final Color colorFondoNoConciliado, final Color colorTexto
  ) {
    this.parent = parent;
    this.tabla = tabla;
    this.colorPar = colorPar;
    this.colorAlterno = colorAlterno;
    this.colorFondoNoConciliado = colorFondoNoConciliado;
    this.colorTexto = colorTexto;
  }

  public void colorIt(final Component component, final boolean isSelected, final int row, final int column) {
    // Selected cells are left untouched and keep the table's selection colors.
    if (isSelected) {
      return;
    }
    final CobroRealizadoDto pojo = (CobroRealizadoDto) tabla.getPojoModel().getPojo(row);
    Color fondo = colorPar;
    // Even rows get colorAlterno and odd rows colorPar; for example, row 0 is colorAlterno and row
    // 1 is colorPar.
    if (row % 2 == 0) {
      fondo = colorAlterno;
    }
    // Only CfdiEmitido and CfdiRecibido rows are compared by date; every other document type falls
    // through to the plain branch.
    if (column == 6 && ("CfdiEmitido".equals(pojo.getTipoDocumento()) ||
        "CfdiRecibido".equals(pojo.getTipoDocumento()))) {
      final Calendar calendar = DateUtils.getCalendar();
      calendar.setTime(pojo.getCfdiFechaExpedicion());
      final int anioDoc = calendar.get(Calendar.YEAR);
      final int mesDoc = calendar.get(Calendar.MONTH);
      calendar.setTime(pojo.getFechaPago());
      final int anioPago = calendar.get(Calendar.YEAR);
      final int mesPago = calendar.get(Calendar.MONTH);
      // Year and month must both match: a document issued in month 3 of one year and paid in month
      // 3 of the next year still counts as a different month.
      if (anioDoc == anioPago && mesDoc == mesPago) {
        // Si el cobro se pago en el mismo mes del documento
        component.setForeground(colorTexto);
        component.setBackground(fondo);
        parent.setShowAccumulable(false);
      } else {
        // Si el cobro se pago en diferente mes al del documento
        component.setForeground(Color.black);
        component.setBackground(colorFondoNoConciliado);
        parent.setShowAccumulable(true);
      }
    } else if (column == 7 && parent.getShowAccumulable()) {
      component.setForeground(Color.black);
      component.setBackground(colorFondoNoConciliado);
      parent.setShowAccumulable(false);
    } else {
      component.setForeground(colorTexto);
      component.setBackground(fondo);
    }
  }

}
