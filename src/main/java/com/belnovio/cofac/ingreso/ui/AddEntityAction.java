/*
 * Swing action that asks the owning IngresoPanel to add an INE entity. Its enabled state comes
 * from the panel's ineCheck, procesoCombo and comiteCombo. It is computed once in init and
 * re-checked by a listener on the panel's "ine" property.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddEntityAction extends DefaultAction {
    final IngresoPanel owner;

    protected AddEntityAction(IngresoPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Agregar");
        putValue(SHORT_DESCRIPTION, "Agregar entidad");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
        owner.addPropertyChangeListener("ine", new ActionRefreshListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Enabled only when ineCheck is selected. For "Ordinario", a committee other than
        // "Ejecutivo Nacional" must be chosen, and a null committee disables it. Any other process
        // must be "Precampaña" or "Campaña", so a null process also disables it.
        if (owner.ineCheck.isSelected()) {
            String proceso = (String) owner.procesoCombo.getSelectedItem();
            if ("Ordinario".equals(proceso)) {
                String comite = (String) owner.comiteCombo.getSelectedItem();
                return comite != null && !"Ejecutivo Nacional".equals(comite);
            } else {
                return "Precampa\u00f1a".equals(proceso) || "Campa\u00f1a".equals(proceso);
            }
        }
        return false;
    }

    protected void doAction(ActionEvent e) {
        owner.agregarEntidadIne();
    }
}
