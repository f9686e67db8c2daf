/*
 * Colors PojoTable cells by the status text of the CuentaPorCobrarDto in each row. colorIt fetches
 * the row's pojo from the table model, forces black text and picks a background: one color for
 * "Por Descontar", one shared by "Por Cobrar" and "Abonada", one for "Cancelada", and alternating
 * even and odd colors for any other status.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class CuentaCellColorer implements PojoTableCellColorer {
   final PojoTable table;
   final CuentaPorCobrarPanel owner;
   final Color descontarColor;
   final Color porCobrarColor;
   final Color canceladaColor;
   final Color evenRowColor;
   final Color oddRowColor;

   CuentaCellColorer(
         CuentaPorCobrarPanel owner,
         PojoTable table,
         Color descontarColor,
         Color porCobrarColor,
         Color canceladaColor,
         Color evenRowColor,
         Color oddRowColor) {
      this.owner = owner;
      this.table = table;
      this.descontarColor = descontarColor;
      this.porCobrarColor = porCobrarColor;
      this.canceladaColor = canceladaColor;
      this.evenRowColor = evenRowColor;
      this.oddRowColor = oddRowColor;
   }

   @Override
   public void colorIt(Component component, boolean selected, int row, int column) {
      // Selected cells keep the table's own selection colors untouched.
      if ( selected ) {
         return;
      }
      CuentaPorCobrarDto pojo = (CuentaPorCobrarDto) table.getPojoModel().getPojo(row);
      component.setForeground(Color.black);
      // The comparisons are exact and case-sensitive, and are written constant-first, so a null
      // status falls through to the striped rows.
      if ( "Por Descontar".equals(pojo.getStatus()) ) {
         component.setBackground(descontarColor);
      } else if ( "Por Cobrar".equals(pojo.getStatus()) || "Abonada".equals(pojo.getStatus()) ) {
         component.setBackground(porCobrarColor);
      } else if ( "Cancelada".equals(pojo.getStatus()) ) {
         component.setBackground(canceladaColor);
      } else {
         // Striping uses the row index passed in, e.g. row 0 gets evenRowColor and row 3 gets
         // oddRowColor.
         if ( row % 2 == 0 ) {
            component.setBackground(evenRowColor);
         } else {
            component.setBackground(oddRowColor);
         }
      }
   }
}
