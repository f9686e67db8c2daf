/*
 * Swing action built on LicensedAction with the given license that shows a "Guardar" button with a
 * disk icon. When triggered it hands off to the panel's saveFormula, which stores the trimmed
 * editor text under the type's key and confirms with a dialog.
 */
package com.belnovio.cofac.Con.auX.payroll.formulas;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SaveFormulaAction extends LicensedAction {
    
    final FormulaEditorPanel panel;

    SaveFormulaAction(FormulaEditorPanel panel, LicenciaDto licen) {
        super(licen);
        this.panel = panel;
    }

    @Override
    public void initialize() {
        // The enabled state comes from the inherited isEnabledAfterAction check;
        // DownloadFormulaAction's initialize does not change its enabled state.
        setEnabled(isEnabledAfterAction());
        putValue(Action.NAME, "Guardar");
        putValue(Action.SHORT_DESCRIPTION, "Guardar cambios en la f\u00f3rmula");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    @Override
    protected void perform(ActionEvent ae) {        
        panel.saveFormula();
    }    
}
