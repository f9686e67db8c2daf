package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.AlternateRowColorer;
import com.belnovio.swing.table.PojoTable;

import java.awt.Color;
import java.awt.Component;

/**
 * Colorea la columna de diferencia según su signo
 * y alterna el color de fondo de los renglones.
 */
class DifferenceRowColorer extends AlternateRowColorer {
  final PojoTable table;
  final Color evenRowColor;
  final Color oddRowColor;
  final CashCutPanel owner;

  /**
   * Iniciar variables
   */
  DifferenceRowColorer(CashCutPanel owner, PojoTable table,
    Color evenRowColor, Color oddRowColor) {
    this.owner = owner;
    this.table = table;
    this.evenRowColor = evenRowColor;
    this.oddRowColor = oddRowColor;
  }

  //Metodo para pintar un componente (JLabel) de la tabla
  @Override
  public void colorIt(Component c, boolean isSelected, int row, int column) {
    // Reads the row's DTO by view row index and uses it to set the sign colour.
    VentaCajaDto dto = (VentaCajaDto) table.getPojoModel().getPojo(row);
    // The column is fixed at index 14. Reordering the column array in CashCutPanel.createTable
    // moves which column gets coloured.
    if (column == 14 && NumericUtils.ltZero(dto.getDiferencia())) { //Color Rojo
      c.setForeground(Color.red);
    } else if (column == 14 && NumericUtils.gtZero(dto.getDiferencia())) { //Color azul
      c.setForeground(Color.blue);
    } else {
      c.setForeground(Color.black);
    }
    // Selected rows keep the renderer's background and only force white text.
    if (isSelected) { //Si esta seleccionado:
      c.setForeground(Color.white);
      return;
    }//Applicar colores de "rayado"
    // For example, rows 0, 2 and 4 use evenRowColor, and rows 1, 3 and 5 use oddRowColor.
    if (row % 2 == 0) {
      c.setBackground(evenRowColor);
    } else {
      c.setBackground(oddRowColor);
    }
  }
}
