/*
 * Swing action that shows the Asignar Asistencia label, tooltip and icon and, when run, asks the
 * owning AttendancePage to apply the attendance type to the selected days. It takes its license
 * from the page's context.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AssignAttendanceAction extends LicensedAction {
    final AttendancePage owner;

    AssignAttendanceAction(AttendancePage owner) {
        super(owner.getContext().getLicense());
        this.owner = owner;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Asignar Asistencia");
        putValue(Action.SHORT_DESCRIPTION, "Asignar la asistencia a todos los dias seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/format-indent-more.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        // All the work happens in the page, and this action only forwards the click.
        owner.setTypeForSelected();
    }
}
