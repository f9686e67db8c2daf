/*
 * Cell colorer for a fixed-asset PojoTable that paints each unselected cell's background by its
 * row's status: one color for Activo, one for Baja, and a fallback for any other value including
 * null, always with black text.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class StatusRowColorer implements PojoTableCellColorer {
    final FixedAssetPanel owner;
    final PojoTable table;
    final Color activeColor;
    final Color retiredColor;
    final Color otherColor;

    StatusRowColorer(FixedAssetPanel fixedAssetPanel, PojoTable pojoTable, Color active, Color retired, Color other) {
        owner = fixedAssetPanel;

        table = pojoTable;
        activeColor = active;
        retiredColor = retired;
        otherColor = other;
    }

    public void colorIt(Component component, boolean selected, int row, int column) {
        // Selected cells return untouched so the table's own selection colors stay visible.
        if (selected) {
            return;
        }

        ActivoFijoDto fixedAsset = (ActivoFijoDto) table.getPojoModel().getPojo(row);

        component.setForeground(Color.black);
        if ("Activo".equals(fixedAsset.getStatus())) {
            component.setBackground(activeColor);
        } else if ("Baja".equals(fixedAsset.getStatus())) {
            component.setBackground(retiredColor);
        } else {
            component.setBackground(otherColor);
        }
    }
}
