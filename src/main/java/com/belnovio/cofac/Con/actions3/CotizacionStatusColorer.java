/*
 * Paints table cells of quotation rows by each row's status string and leaves selected cells
 * untouched. The table's pojo model supplies the row object, and the five colors fixed at
 * construction decide the fill, with invoiced rows striped by row parity.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class CotizacionStatusColorer implements PojoTableCellColorer {
  final PojoTable table;
  final Color facturadaColor;
  final Color facturadaAltColor;
  final Color pendienteColor;
  final Color enviadaColor;
  final Color defaultColor;
  final QuotationPanel owner;

  CotizacionStatusColorer(final QuotationPanel _owner, final PojoTable _table,
                          final Color _facturadaColor,
                          final Color _facturadaAltColor,
                          final Color _pendienteColor,
                          final Color _enviadaColor,
                          final Color _defaultColor) {
    owner = _owner;
    table = _table;
    facturadaColor = _facturadaColor;
    facturadaAltColor = _facturadaAltColor;
    pendienteColor = _pendienteColor;
    enviadaColor = _enviadaColor;
    defaultColor = _defaultColor;
  }

  @Override
  public void colorIt(final Component cmp, final boolean selected, final int row,
                      final int column) {
    // Returning before any change keeps whatever selection colors the cell already has.
    if (selected) return;
    final CotizacionDto pojo =
        (CotizacionDto) table.getPojoModel().getPojo(row);
    cmp.setForeground(Color.black);
    // Because the constant comes first in each equals, a null status matches no branch and ends in
    // defaultColor.
    if ("Facturada".equals(pojo.getStatus())) {
      // Even rows get facturadaColor and odd rows the alternate: row 4 gives 4 % 2 == 0 and the
      // main color, while row 5 gives the alternate.
      cmp.setBackground(row % 2 == 0 ? facturadaColor : facturadaAltColor);
    } else if ("Pendiente".equals(pojo.getStatus())) {
      cmp.setBackground(pendienteColor);
    } else if ("Enviada".equals(pojo.getStatus())) {
      cmp.setBackground(enviadaColor);
    } else {
      cmp.setBackground(defaultColor);
    }
  }
}
