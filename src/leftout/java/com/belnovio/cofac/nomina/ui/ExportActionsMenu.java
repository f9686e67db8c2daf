/*
 * Drop-down toolbar entry labelled "Exportar" that holds two export sub-actions built from the
 * settlement view. Its enabled state follows edit permission and row selection. It is refreshed
 * both when the view notifies observers and when the view fires "TABLE_ROW_SELECTION".
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportActionsMenu extends ShowDropDownMenuAction
        implements Observer {
    final SettlementCalcView panel;

    protected ExportActionsMenu(SettlementCalcView panel2) {
        super(new Action[]{
                new ShowExcelAction2(panel2),
                new SendExcelByMailAction(panel2)
        });
        panel = panel2;
    }

    protected void init() {
        setEnabled(checkEnabled());
        panel.addObserver(this);
        putValue(Action.NAME, "Exportar");
        putValue(Action.SHORT_DESCRIPTION, "Exportar los finiquitos a excel");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
        // Selection changes arrive through ReportEnabledListenerTwo and view notifications through
        // update; both end up in checkEnabled.
        panel.addListener("TABLE_ROW_SELECTION", new ReportEnabledListenerTwo(this));
    }

    protected boolean checkEnabled() {
        // Short-circuit order matters: the table is checked for null before its selection count is
        // read.
        return panel.getPermissions().canEdit() &&
                panel.getTable() != null &&
                panel.getTable().getSelectedRowCount() > 0;
    }

    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
