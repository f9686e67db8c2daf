/*
 * Read-only table dialog that shows a caller-supplied PojoTable with only a close button beneath
 * it. showWithItems installs a new local data source for the given list and then shows the dialog.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class SingleTableDialog extends FormDialog {
    
    PojoTable table;
    
    public SingleTableDialog(Window owner, PojoTable table) {
        super(owner);
        this.table = table;
    }
    
    @Override
    protected JComponent createContent() {
        // One column and a table row, each at least 50dlu and growing, then a 5dlu gap and the
        // close button row at preferred height.
        FormLayout layout = new FormLayout(
                "50dlu:grow",
                "50dlu:grow, 5dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        JScrollPane tableScroll = new JScrollPane(table);
        builder.add(tableScroll, cc.xy(1, 1, "f, f"));
        builder.add(createCloseOnlyPanel(), cc.xy(1, 3, "c, c"));
        add(builder.getPanel());
        pack();
        // This runs after the table is in the scroll pane, so getParent is the viewport. Painting
        // it white fills the space below the rows.
        table.getParent().setBackground(Color.WHITE);
        return builder.getPanel();
    }
    
    public void showWithItems(List dataSource) {
        // A fresh source per call replaces any rows shown before.
        LocalListPojoDataSource source = new LocalListPojoDataSource(dataSource);
        table.getPojoModel().setDataSource(source);
        // Nothing is returned, because the only choice offered is closing.
        showDialog();
    }
    
}
