/*
 * Button action bound to one concept text field of a PayrollSettingsPanel. Triggering it runs
 * normalizeConceptField on that field, which opens the concept selection dialog and may replace
 * the field's text. The values tab creates one instance per concept field.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JTextField;

final class SaveDefaultsAction extends DefaultAction {
    final PayrollSettingsPanel panel;
    JTextField field;

    SaveDefaultsAction(final PayrollSettingsPanel panel, final JTextField field) {
        this.panel = panel;
        this.field = field;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Seleccionar");
        putValue(Action.SHORT_DESCRIPTION, "Guardar valores predeterminados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/package_go.png"));
    }

    protected void doAction(final ActionEvent e) {
        panel.normalizeConceptField(field);
    }

}
