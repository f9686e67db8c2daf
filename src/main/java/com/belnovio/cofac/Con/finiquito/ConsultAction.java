/*
 * Action that opens the indemnity calculation dialog from the indemnity view. Its enabled state is
 * refreshed on view notifications and on table row selection changes.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ConsultAction extends DefaultAction implements Observer {
    ConsultAction(IndemnizacionView panel) {
        this.panel = panel;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(NAME, "Consultar");
        putValue(SHORT_DESCRIPTION, "Consultar el cálculo de indemnización");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-select-all.png"));
        panel.addListener("TABLE_ROW_SELECTION", new ActionEnableListener(this));
    }

    @Override
    protected boolean checkEnabled() {
         // Unlike the export and cancel actions, this needs exactly one selected row rather than
         // one or more. No selected rows, or several, disable it.
         return panel.getCalculoModel().isReady() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent e) {
        panel.showCalculoDialog();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    final IndemnizacionView panel;
}
