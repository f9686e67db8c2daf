/*
 * Action shown as "Guardar" with a disk icon; its effect is to call TaxRegimePanel.saveData. It is
 * enabled only for users who may edit, and it checks that again on each notification from the
 * owner.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ShowHelpAction extends DefaultAction implements Observer {

    //~ Instance fields --------------------------------------------------------

    final TaxRegimePanel owner;

    //~ Constructors -----------------------------------------------------------

    ShowHelpAction(TaxRegimePanel owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void init() {
        // The enabled state is computed before the action registers as an observer, so a user
        // without edit rights sees it disabled from the start.
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Guardar");
        putValue(Action.SHORT_DESCRIPTION, "Guardar los cambios");
        putValue(Action.SMALL_ICON,
                ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getPermissions().canEdit();
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.saveData();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
