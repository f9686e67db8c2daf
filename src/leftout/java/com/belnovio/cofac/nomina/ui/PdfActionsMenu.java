/*
 * Drop-down toolbar entry labelled "PDF" that groups three sub-actions built from the settlement
 * view, one of them SavePdfAction. It stays enabled only with edit permission and a selected row.
 * It is refreshed both as an Observer of the view and through ActionEnabledListener on the
 * "TABLE_ROW_SELECTION" event.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PdfActionsMenu extends ShowDropDownMenuAction implements Observer {
    final SettlementCalcView panel;

    public PdfActionsMenu(SettlementCalcView panel) {
        super(new Action[]{
                new ShowPdfAction2(panel),
                new SavePdfAction(panel),
                new PrintAction(panel)
        });
        this.panel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        panel.addObserver(this);
        putValue(Action.NAME, "PDF");
        putValue(Action.SHORT_DESCRIPTION, "Acciones con los archivos PDF");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
        panel.addListener("TABLE_ROW_SELECTION", new ActionEnabledListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // If the user lacks edit permission, the menu stays disabled whatever the selection; with
        // no rows selected it is disabled too.
        return panel.getPermissions().canEdit() &&
                panel.getTable() != null &&
                panel.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
