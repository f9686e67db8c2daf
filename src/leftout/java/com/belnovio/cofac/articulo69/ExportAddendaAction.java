/*
 * Action that exports the selected addenda template definition to a text file through
 * Addenda.export; it is enabled only while the template combo has a selected item.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ExportAddendaAction extends DefaultAction {
    final Addenda owner;
    ExportAddendaAction(Addenda owner){this.owner=owner;super();}

    public void init() {
        super.setEnabled(this.checkEnabled());
        putValue(Action.NAME, "Exportar");
        putValue(Action.SHORT_DESCRIPTION, "Exporta la definición de la addenda a un archivo de texto");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
        // Each combo action event re-evaluates checkEnabled, so the button follows the combo's
        // selection.
        owner.templateCombo.addActionListener(ev -> setEnabled(checkEnabled()));
    }
    @Override
    protected boolean checkEnabled() {
        return owner.templateCombo.getSelectedItem() != null;
    }
    protected void doAction(ActionEvent e) {
        owner.export();
    }
}
