/*
 * Action that updates the timbres of the license selected in LicenseTreePanel's tree table. It
 * starts disabled and is enabled from the table's selection listener only when a single row
 * directly below the root is chosen. When triggered, it passes which of Shift, Ctrl and Alt were
 * held to updateLicenseTimbres.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;
import javax.swing.tree.TreePath;

final class UpdateStampAction extends DefaultAction {

    UpdateStampAction(LicenseTreePanel owner1) {
        owner = owner1;
        super();
    }

    @Override
    public void init() {
        putValue(NAME, "Actualizar");
        putValue(SHORT_DESCRIPTION, "Actualizar timbrado de la licencia seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/server_go.png"));
        // The action stays disabled until the first completed selection change runs checkEnabled.
        setEnabled(false);
        owner.licenseTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting())
                setEnabled(checkEnabled());
        });
    }

    @Override
    protected boolean checkEnabled() {
        // only a single selected license node (path depth 2) can be updated
        if (owner.licenseTable.getSelectedRowCount() == 1) {
            TreePath path = owner.licenseTable.getPathForRow(owner.licenseTable.getSelectedRow());
            // A path count of 2 is the root plus one child. Rows nested deeper give 3 or more and
            // keep the action off.
            return path.getPathCount() == 2;
        }
        return false;
    }

    protected void doAction(ActionEvent e) {
        // Each flag tests only its own mask bit, so a Ctrl+Shift click gives shift=true, ctrl=true
        // and alt=false.
        boolean shift = (e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK;
        boolean ctrl = (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
        boolean alt = (e.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK;
        owner.updateLicenseTimbres(shift, ctrl, alt);
    }

    final LicenseTreePanel owner;
}
