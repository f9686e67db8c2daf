package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

/**
 * Colors rows by invoice status, with striping for the remaining statuses.
 */
class InvoiceRowColorer implements PojoTableCellColorer
{
    final PojoTable table;
    final Color pendingColor, cancelledColor, invalidColor, inProcessColor, evenRowColor, oddRowColor;
    final IngresosEmitidosPanel owner;

    InvoiceRowColorer(IngresosEmitidosPanel owner,
                      PojoTable table,
                      Color pendingColor,
                      Color cancelledColor,
                      Color invalidColor,
                      Color inProcessColor,
                      Color evenRowColor,
                      Color oddRowColor)
    {
        this.owner = owner;
        this.table = table;
        this.pendingColor = pendingColor;
        this.cancelledColor = cancelledColor;
        this.invalidColor = invalidColor;
        this.inProcessColor = inProcessColor;
        this.evenRowColor = evenRowColor;
        this.oddRowColor = oddRowColor;
    }

    /**
     * @see PojoTableCellColorer#colorIt(Component, boolean, int, int)
     */
    public void colorIt(Component c, boolean selected, int rowIndex, int columnIndex)
    {
        // Selected rows keep the table's selection colors.
        if(selected)
        {
            return;
        }
        IngresoDto dto = (IngresoDto) this.table.getPojoModel().getPojo(rowIndex);
        // Status colors take precedence over striping; only rows with other statuses, such as
        // "Vigente", alternate.
        if("Pendiente".equals(dto.getStatus()))
        {
            c.setForeground(Color.black);
            c.setBackground(this.pendingColor);
        }
        else if("Cancelado".equals(dto.getStatus()))
        {
            c.setForeground(Color.black);
            c.setBackground(this.cancelledColor);
        }
        else if("Invalido".equals(dto.getStatus()))
        {
            c.setForeground(Color.black);
            c.setBackground(this.invalidColor);
        }
        else if("En Proceso".equals(dto.getStatus()))
        {
            c.setForeground(Color.black);
            c.setBackground(this.inProcessColor);
        }
        else if(rowIndex % 2 == 0)
        {
            c.setForeground(Color.black);
            c.setBackground(this.evenRowColor);
        }
        else
        {
            c.setForeground(Color.black);
            c.setBackground(this.oddRowColor);
        }
    }
}
