/*
 * Swing action that adds a coefficient for the current year to a TaxRegimePanel through
 * addCurrentYearCoeficiente. It is enabled only while the user may edit and the owner's
 * personaMoralGeneral control is selected. It recomputes that state whenever the owner notifies
 * its observers, and it also hands itself to a PropertyEnablerListener that is registered for the
 * PersonaMoralEnGeneral property.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AddCoeficienteAction extends DefaultAction implements Observer {

    //~ Instance fields --------------------------------------------------------

    final TaxRegimePanel owner;

    //~ Constructors -----------------------------------------------------------

    AddCoeficienteAction(TaxRegimePanel owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    protected void init() {
        // The enabled state is set before the owner is observed, so the owner's permissions and
        // personaMoralGeneral must already exist when init runs.
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION,
                "Agregar coeficiente de utlidad");
        putValue(Action.SMALL_ICON,
                ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
        owner.addListener("PersonaMoralEnGeneral", new PropertyEnablerListener(
                this));
    }

    /**
     * Both conditions must hold; for example, an editor with personaMoralGeneral unselected gets
     * false.
     */
    @Override
    protected boolean checkEnabled() {
        return owner.getPermissions().canEdit()
               && owner.personaMoralGeneral.isSelected();
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.addCurrentYearCoeficiente();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
