/*
 * Action that edits the risk premium selected in ConfiguracionImssPanel's primasTable through
 * editPrima. It is enabled only for users who may edit and only when exactly one table row is
 * selected. It re-evaluates on observer notifications from the owner and attaches a
 * SelectionEnablerListener2 to the table's selection model.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EditPrimaAction extends DefaultAction implements Observer {

    //~ Instance fields --------------------------------------------------------

    final ConfiguracionImssPanel owner;

    //~ Constructors -----------------------------------------------------------

    EditPrimaAction(ConfiguracionImssPanel owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION,
                "Modificar el valor de la prima de "
                + "riesgo seleccionada");
        putValue(Action.SMALL_ICON,
                ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        // primasTable must already exist when init runs, because its selection model is read here.
        owner.primasTable.getSelectionModel().addListSelectionListener(
                new SelectionEnablerListener2(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Zero or several selected rows disable the action; for example, two selected rows give
        // false.
        return owner.getPermissions().canEdit()
               && owner.primasTable.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.editPrima();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
