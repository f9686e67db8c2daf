/*
 * Action that, when triggered, delegates to its AttendanceEditorPanel's applyTypeToSelected, and
 * configure sets its label, tooltip and 16x16 icon.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AssignAttendanceAction extends BaseAction {
    final AttendanceEditorPanel host;

    AssignAttendanceAction(AttendanceEditorPanel panel) {
        // The action configuration comes from the panel's context, so that context must be
        // available when the action is built.
        super(panel.getContext().getActionConfig());
        host = panel;
    }

    @Override
    protected void configure() {
        putValue(NAME, "Asignar Asistencia");
        putValue(SHORT_DESCRIPTION, "Asignar la asistencia a todos los dias seleccionados");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/format-indent-more.png"));
    }

    @Override
    protected void performAction(ActionEvent evt) {
        host.applyTypeToSelected();
    }
}
