/*
 * Swing action built on LicensedAction with the given license that shows a "Descargar" button with
 * a down-arrow icon. When triggered it hands off to the owning panel's downloadFormula, which
 * fetches the default formula, puts it in the editor and saves it.
 */
package com.belnovio.cofac.Con.auX.payroll.formulas;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DownloadFormulaAction extends LicensedAction {
    
    final FormulaEditorPanel panel;

    DownloadFormulaAction(FormulaEditorPanel panel, LicenciaDto licen) {
        super(licen);
        this.panel = panel;
    }

    @Override
    public void initialize() {        
        putValue(Action.NAME, "Descargar");
        putValue(Action.SHORT_DESCRIPTION, "Descargar la f\u00f3rmula predeterminada para la n\u00f3mina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    @Override
    protected void perform(ActionEvent ae) {        
        // The panel only creates this action when it has an AppService, so the service call inside
        // downloadFormula has a service to use.
        panel.downloadFormula();
    }    
}
