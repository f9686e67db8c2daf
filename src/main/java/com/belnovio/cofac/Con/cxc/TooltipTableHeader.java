/*
 * Table header for the license tree table whose tooltip is the description of the column under the
 * mouse, read from the owner's cofacModel columns. Outside any column it returns null, so no
 * tooltip appears.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.swing.table.model.PojoColumn;

import java.awt.event.MouseEvent;

import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTableHeader;

class TooltipTableHeader extends JXTableHeader {
    final LicenseTreeTable owner;

    TooltipTableHeader(LicenseTreeTable licenseTreeTable, TableColumnModel model) {
        super(model);
        owner = licenseTreeTable;

    }

    @Override
    public String getToolTipText(MouseEvent evt) {
        int col = columnAtPoint(evt.getPoint());
        if (col > -1) {
            return (owner.cofacModel.getColumns().get(col)).getDescription();
        }
        return null;
    }
}
