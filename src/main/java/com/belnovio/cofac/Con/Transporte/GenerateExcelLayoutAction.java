/*
 * Swing action that asks the goods panel to export an Excel template for importing goods. It sets
 * only its label, tooltip and icon and has no enabling rule, so its enabled state is left as
 * DefaultAction sets it.
 */
package com.belnovio.cofac.Con.Transporte;

import static com.belnovio.common.util.ResourceUtils.getImage;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class GenerateExcelLayoutAction extends DefaultAction {

    final CartaPorteMercanciasPanel parent;

    GenerateExcelLayoutAction(CartaPorteMercanciasPanel parent) {
        this.parent = parent;
    }

    @Override
    public void init() {
        putValue(NAME, "Generar Layout en Excel");
        putValue(SHORT_DESCRIPTION, "Genera una plantilla en excel para la importación de mercancias");
        putValue(SMALL_ICON, getImage("com/famfamfam/silk/layout.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        parent.exportExcel();
    }
}
