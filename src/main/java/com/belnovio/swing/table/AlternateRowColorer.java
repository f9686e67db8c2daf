/*
 * Paints table cells in alternating bands: even rows get the configured colours, odd rows get the
 * look-and-feel table colours read from UIManager at construction. Selected cells are left alone,
 * so the table's selection colours show through.
 */
package com.belnovio.swing.table;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.UIManager;

public class AlternateRowColorer implements PojoTableCellColorer {

   Color defForeground;
   Color defBackground;
   Color foreground;
   Color background;

   public AlternateRowColorer() {
      defForeground = UIManager.getColor("Table.foreground");
      defBackground = UIManager.getColor("Table.background");
      this.foreground = UIManager.getColor("Table.foreground");
      this.background = new Color(230, 230, 255);
   }


   public AlternateRowColorer(Color foreground, Color background) {
      defForeground = UIManager.getColor("Table.foreground");
      defBackground = UIManager.getColor("Table.background");
      this.foreground = foreground;
      this.background = background;
   }


   /**
    * Odd rows are reset explicitly because Swing reuses one renderer component across rows, which
    * would otherwise keep the band colours last set on it.
    */
   public void colorIt(Component component, boolean isSelected, int row, int column) {
      if (isSelected) {
         return;
      }
      if (row % 2 == 0) {
         component.setForeground(foreground);
         component.setBackground(background);
      } else {
         component.setForeground(defForeground);
         component.setBackground(defBackground);
      }
   }

}
