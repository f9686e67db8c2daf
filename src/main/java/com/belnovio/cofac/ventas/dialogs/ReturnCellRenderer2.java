/*
 * Renders a return table cell as the returned quantity, a slash and the real quantity, both read
 * from the row's DevolverFila rather than from the cell value. Colors mark rows with zero real
 * quantity and rows with a pending return.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.DevolverFila;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Implementa el contenido visual de la celda que muestra la cantidad real a devolver sobre la cantidad real de la
 * fila.
 */
final class ReturnCellRenderer2 extends JPanel implements TableCellRenderer {
    JLabel devolverLabel = GuiUtils.createSimpleLabel();
    JLabel separatorLabel;
    JLabel realLabel = GuiUtils.createSimpleLabel();
    final ExchangeReturnDialog salesPanel;

    ReturnCellRenderer2(final ExchangeReturnDialog jsalesPanel) {
        this.salesPanel = jsalesPanel;
        // The push constraints center the three labels both across and down the cell.
        setLayout(new MigLayout("insets 0", "push []2[]2[] push", "push[]push"));
        add(devolverLabel, "growx");
        add(separatorLabel = GuiUtils.createSimpleLabel("/"), "growx");
        add(realLabel, "growx");
    }

    /**
     * One panel instance serves every cell, so colors, fonts and text are all reset on each call.
     * The table must be a PojoTable whose row objects are DevolverFila, or the casts throw, and
     * row is passed straight to getPojo.
     */
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                   final boolean isSelected, final boolean hasFocus, final int row,
                                                   final int column) {
        final PojoTable jtable = (PojoTable) table;
        final DevolverFila pojo = (DevolverFila) jtable.getPojoModel().getPojo(row);
        // A zero real quantity grays both numbers. Otherwise a returned quantity above zero shows
        // in red, and zero or less leaves both in black. For example, 2 / 5 shows 2 in red, 0 / 5
        // is all black and 0 / 0 is all gray.
        if (NumericUtils.eqZero(pojo.getSupport().getReal())) {
            this.devolverLabel.setForeground(Color.gray);
            this.realLabel.setForeground(Color.gray);
        } else {
            if (NumericUtils.gtZero(pojo.getDevolverReal())) {
                this.devolverLabel.setForeground(Color.red);
                this.realLabel.setForeground(Color.black);
            } else {
                this.devolverLabel.setForeground(Color.black);
                this.realLabel.setForeground(Color.black);
            }
        }
        devolverLabel.setFont(table.getFont());
        separatorLabel.setFont(table.getFont());
        realLabel.setFont(table.getFont());
        devolverLabel.setText(FormatUtils.MillionFormatSixDigits.format(pojo.getDevolverReal()));
        realLabel.setText(FormatUtils.MillionFormatSixDigits.format(pojo.getSupport().getReal()));
        return this;
    }
}
