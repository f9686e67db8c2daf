/*
 * Action that asks the editor to edit the concept of the selected movements, enabled only while
 * the movements table has at least one selected row. init sets its name, tooltip and icon and
 * attaches a ConceptSelectionListener to the table's selection model.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ModifyConceptAction extends DefaultAction {

    final PolizaEditor owner;

    ModifyConceptAction(PolizaEditor owner) {
        this.owner = owner;
    }

    protected void init() {
        this.setEnabled(this.checkEnabled());
        this.putValue("Name", "Concepto");
        this.putValue("ShortDescription", "Modificar el concepto de los movimientos seleccionados");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/overlays.png"));
        this.owner.movimientosTable.getSelectionModel().addListSelectionListener(new ConceptSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.movimientosTable.getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent ev) {
        this.owner.editConcepto();
    }
}
