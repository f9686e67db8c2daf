/*
 * Colors cells of the owner's employee table from each row's IdentificacionPtuDto. Rows whose DTO
 * does not receive are given the unstamped color. Other rows alternate between the even and odd
 * colors, and the text is always black.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class IdentificacionRowColorer implements PojoTableCellColorer {
    final Color unstampedColor;
    final Color evenColor;
    final Color oddColor;
    final PtuOptionsDialog owner;

    IdentificacionRowColorer(PtuOptionsDialog owner, Color unstampedColor, Color evenColor, Color oddColor) {
        this.owner = owner;
        this.unstampedColor = unstampedColor;
        this.evenColor = evenColor;
        this.oddColor = oddColor;
    }

    public void colorIt(Component comp, boolean selected, int row, int column) {
        // Selected cells are left alone and keep the table's selection colors.
        if (selected) {
            return;
        }

        // The view row index is used directly as the model index, so the model's pojo order must
        // match the displayed order.
        final IdentificacionPtuDto dto = (IdentificacionPtuDto) owner.getEmployeeTable().getPojoModel().getPojo(row);

        if (!dto.isRecibe()) {
            comp.setForeground(Color.black);
            comp.setBackground(unstampedColor);
        } else {
            // Stripes follow row parity: row 0 gets evenColor and row 1 gets oddColor.
            if ((row % 2) == 0) {
                comp.setForeground(Color.black);
                comp.setBackground(evenColor);
            } else {
                comp.setForeground(Color.black);
                comp.setBackground(oddColor);
            }
        }
    }
}
