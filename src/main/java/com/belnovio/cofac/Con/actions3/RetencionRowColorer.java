/*
 * Colors each non-selected cell of the retention table by its row's status. Pending and cancelled
 * rows get their own backgrounds, other rows alternate between the even and odd colors, and text
 * is always black.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class RetencionRowColorer implements PojoTableCellColorer {
   final  PojoTable table;
   final  Color pendingColor;
   final Color cancelledColor;
   final  Color evenRowColor;
   final  Color oddRowColor;
   final RetencionPagoRecibidaView owner;

   RetencionRowColorer(RetencionPagoRecibidaView owner, PojoTable table,  Color pendingColor, final Color cancelledColor, final Color evenRowColor, final Color oddRowColor) {
      this.owner = owner;
      this.table=table;
      this.pendingColor = pendingColor;
      this.cancelledColor = cancelledColor;
      this.evenRowColor = evenRowColor;
      this.oddRowColor = oddRowColor;


   }

   @Override
   public void colorIt(Component cell, boolean isSelected, int row, int col) {
      if (isSelected) {
         // Returning early leaves the table's own selection colors untouched.
         return;
      }
      RetencionPagoRecibidoDto dto = (RetencionPagoRecibidoDto) table.getPojoModel().getPojo(row);
      // Status checks come before striping, so a pending or cancelled row keeps its color whatever
      // its position.
      if ("Pendiente".equals(dto.getStatus())) {
         cell.setForeground(Color.black);
         cell.setBackground(pendingColor);
      } else if ("Cancelado".equals(dto.getStatus())) {
         cell.setForeground(Color.black);
         cell.setBackground(cancelledColor);
      } else if ((row % 2) == 0) {
         cell.setForeground(Color.black);
         cell.setBackground(evenRowColor);
      } else {
         cell.setForeground(Color.black);
         cell.setBackground(oddRowColor);
      }
   }

}
