/*
 * Cell colorer for the company table that paints rows of inactive companies red and all other rows
 * white, always with black text.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class InactiveCompanyColorer implements PojoTableCellColorer {

  InactiveCompanyColorer(EmpresasView view, FilterableTableDialog dialog) {

    this.view = view;
    this.dialog = dialog;
  }

  public void colorIt(Component comp, boolean isSelected, int row, int column) {

    // Selected rows return early and keep the table's own selection colors.
    if (isSelected) {
      return;
    }

    // The row index is passed straight to the pojo model as a model index. The cast requires every
    // row in the model to be an EmpresaDto.
    EmpresaDto pojo = (EmpresaDto) dialog.getTable().getPojoModel().getPojo(row);
    if (pojo.isInactiva()) {
      comp.setForeground(Color.black);
      comp.setBackground(Color.red);
    } else {

      comp.setForeground(Color.black);
      comp.setBackground(Color.white);
    }
  }

  final FilterableTableDialog dialog;
  final EmpresasView view;
}
