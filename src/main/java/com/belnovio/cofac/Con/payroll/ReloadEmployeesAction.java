package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Button that runs employee identification for PTU in the owning dialog. Its enabled state is set
 * only once, in init, from checkEnabled.
 */
final class ReloadEmployeesAction extends DefaultAction {


    ReloadEmployeesAction(final PtuOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void init() {
        this.setEnabled(this.checkEnabled());
        this.putValue(NAME, "Identificar");
        this.putValue(SHORT_DESCRIPTION, "Realiza el proceso de identificación de empleados que recibirán PTU");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-next.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        dialog.reloadIdentifiedEmployees();
    }

    final PtuOptionsDialog dialog;
}
