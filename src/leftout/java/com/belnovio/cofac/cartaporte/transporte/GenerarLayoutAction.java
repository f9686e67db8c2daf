/*
 * Action that asks the owning editor panel to export an Excel template for importing merchandise;
 * unlike the location actions, it sets no enabling rule of its own.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class GenerarLayoutAction extends DefaultAction {
    final CartaPorteEditorPanel owner;

    GenerarLayoutAction(CartaPorteEditorPanel owner) {
        this.owner = owner;
        super();
    }

    public void init() {
        putValue(NAME, "Generar Layout en Excel");
        putValue(SHORT_DESCRIPTION, "Genera una plantilla en excel para la importación de mercancias");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
    }

    /**
     * The whole export is delegated to the owning panel.
     */
    protected void doAction(ActionEvent evt) {
        owner.exportarMercanciasExcel();
    }

}
