/*
 * Drop-down toolbar entry labelled "Enviar" that groups two email sub-actions, each built from the
 * same settlement view. Like the other settlement menus, it observes the view and listens for row
 * selection, and both paths recompute its enabled state through checkEnabled.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EmailActionsMenu extends ShowDropDownMenuAction implements Observer {
    protected EmailActionsMenu(SettlementCalcView panel) {
        super(new Action[]{
                new SendToEmployeesAction(panel),
                new SendCfdiToCompanyAction(panel)
        });
        // The field is set after super; the sub-actions never use it, because they get the view
        // directly.
        this.panel = panel;
    }

    final SettlementCalcView panel;

    protected void init() {
        setEnabled(checkEnabled());
        panel.addObserver(this);
        putValue(Action.NAME, "Enviar");
        putValue(Action.SHORT_DESCRIPTION, "Enviar por correo los CFDI's seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
        panel.addListener("TABLE_ROW_SELECTION", new ToggleEnabledListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Requires edit permission and a non-null table with at least one selected row; otherwise
        // the menu is disabled.
        return panel.getPermissions().canEdit() &&
                panel.getTable() != null &&
                panel.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
