/*
 * JXTreeTable for licenses that keeps its owning LicenseTreePanel and a second CofacTreeTableModel
 * next to the model handed to super. It replaces the default header with a TooltipTableHeader.
 */
package com.belnovio.cofac.Con.cxc;

import javax.swing.table.JTableHeader;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;

import com.belnovio.cofac.partidas.table.CofacTreeTableModel;

class LicenseTreeTable extends JXTreeTable {
    final CofacTreeTableModel cofacModel;
    
    LicenseTreeTable(LicenseTreePanel licensePanel, TreeTableModel model, CofacTreeTableModel cofacTreeModel){
        panel = licensePanel;
        cofacModel = cofacTreeModel;
        super(model);
    }
    
    /**
     * JTable's constructor calls this, so it runs inside super(model) and uses the column model
     * already in place.
     */
    protected JTableHeader createDefaultTableHeader() {
        return new TooltipTableHeader(this, columnModel);
    }
    
    final LicenseTreePanel panel;
}
