/*
 * Swing action that calls the owner panel's recalculateSelectedCoeficiente. It is enabled only
 * while the owner's context is editable, personaMoralGeneral is selected and exactly one
 * coefficient row is selected. init sets the starting state and then keeps it current from three
 * sources: observer updates from the owner, selection changes in coeficientesTable, and an
 * EditActionPropertyListener registered for the "PersonaMoralEnGeneral" property.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class EditAction extends DefaultAction implements Observer{

    final TaxRegimePanel owner;

    EditAction(TaxRegimePanel owner){
        super();
        this.owner  =  owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Editar");
        putValue(SHORT_DESCRIPTION, "Modificar el valor del coeficiente de utilidad seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));

        // Changing the selection changes the row count that checkEnabled tests, so each change
        // recomputes the state.
        owner.coeficientesTable.getSelectionModel().addListSelectionListener(e -> setEnabled(checkEnabled()));

        owner.addListener("PersonaMoralEnGeneral",
                new EditActionPropertyListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // A selected row count of 0 or 2 disables the action, so doAction only runs with one
        // selected row.
        return owner.getContext().isEditable() &&
                owner.personaMoralGeneral.isSelected() && owner.coeficientesTable.getSelectedRowCount()  == 1;
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        owner.recalculateSelectedCoeficiente();
    }

    @Override
    public void update(Observable observable, Object o) {
        setEnabled(checkEnabled());
    }
}
