/*
 * Colors cells of PolizaFormPanel's movements table. An unselected row gets the debit color when
 * its cargo is nonzero and the credit color otherwise, always with black text. Column 2 switches
 * to red text when the row's account id is 0.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class MovimientoCellColorer implements PojoTableCellColorer {

  final Color colorCargo;
  final Color colorAbono;

  final PolizaFormPanel panel;

  MovimientoCellColorer(PolizaFormPanel panel, Color colorCargo, Color colorAbono) {
    this.panel = panel;
    this.colorCargo = colorCargo;
    this.colorAbono = colorAbono;
  }

  @Override
  public void colorIt(Component c, boolean isSelected, int row, int column) {
    // Selected cells keep the table's own selection colors.
    if (isSelected) {
      return;
    }
    PolizaMovimientoDto mov = panel.movimientosTable.getPojoModel().getPojo(row);
    if (!NumericUtils.eqZero(mov.getCargo())) {
      c.setForeground(Color.black);
      c.setBackground(colorCargo);
    } else {
      c.setForeground(Color.black);
      c.setBackground(colorAbono);
    }
    if (mov.getCuentaContableId() == 0 && column == 2) {
      c.setForeground(Color.red);
    }
  }
}
