/*
 * Draws each row of the return table as a two-line cell: the product description, and below it in
 * red, warnings when the item has a discount or is perishable. The table must be a PojoTable whose
 * rows hold DevolverFila objects.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.DevolverFila;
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
 * One panel instance serves every cell, so each call resets both labels' text and the warning's
 * visibility instead of relying on the previous row's state.
 */
final class ReturnRowRenderer extends JPanel implements TableCellRenderer {
    JLabel nameLabel;
    JLabel warningLabel;
    final ExchangeReturnDialog owner;

    ReturnRowRenderer(ExchangeReturnDialog owner) {
        super();
        nameLabel = GuiUtils.createSimpleLabel();
        warningLabel = GuiUtils.createColoredSimpleLabel("", Color.red);
        this.owner = owner;

        // The push rows centre the labels vertically, so when the warning is hidden the name sits
        // alone in the middle.
        setLayout(new MigLayout("insets 0", "[fill,grow]", "push[]0[]push"));
        add(nameLabel, "gapleft 5, growx, wrap 0");
        add(warningLabel, "gapleft 20, growx");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        DevolverFila pojo = (DevolverFila) ((PojoTable) table).getPojoModel().getPojo(row);

        nameLabel.setFont(table.getFont());
        nameLabel.setText(pojo.getSupport().getProductoDescripcion());

        // Example: a discounted perishable item shows "(Tiene Descuento)  (Es Perecedero)" with
        // two spaces between them. With neither flag set, the label is empty and hidden.
        StringBuilder warningPart = new StringBuilder();

        if (NumericUtils.gtZero(pojo.getSupport().getDescuento())) {
            warningPart.append("(Tiene Descuento)");
        }

        if (pojo.getSupport().isProductoPerecedero()) {
            if (warningPart.length() > 0) warningPart.append("  ");
            warningPart.append("(Es Perecedero)");
        }

        warningLabel.setText(warningPart.toString());
        warningLabel.setVisible(warningPart.length() > 0);

        return this;
    }
}
