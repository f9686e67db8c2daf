/*
 * PDF drop-down button on the issued-income panel whose menu array holds ShowPreviewAction,
 * PrintAction, a null slot, and DeletePdfAction2, all built over the same panel. The button is
 * enabled only while the session is active, a table exists and at least one row is selected. Both
 * panel observer notifications and TABLE_ROW_SELECTION events recompute that state.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PdfDropDownAction extends ShowDropDownMenuAction implements Observer {
    final IngresosEmitidosPanel owner;

    public PdfDropDownAction(IngresosEmitidosPanel com) {
        this.owner = com;
        super(
            new Action[] {
                new ShowPreviewAction(com),
                new PrintAction(com),
                null,
                new DeletePdfAction2(com)
            });
    }

    public void init() {
        // Setting enablement before subscribing means the button is correct from the start, even
        // before any event arrives.
        setEnabled(checkEnabled());
        owner.registerObserver(this);

        putValue(NAME, "PDF");
        putValue(SHORT_DESCRIPTION, "Acciones con los archivos PDF");
        putValue(SMALL_ICON,  ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));

        owner.addListener("TABLE_ROW_SELECTION", new PropertyEnableListener4(this));
    }

    protected boolean checkEnabled() {
        return owner.getSession().isActive()
            && owner.getTable() != null
            && owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable o, Object obj) {
        setEnabled(checkEnabled());
    }
}
