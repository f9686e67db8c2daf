/*
 * Save button for TemplateConfigPanel that calls saveSelectedTemplate. It is enabled only while
 * the controller can edit, and it re-checks this whenever the owner notifies its registered
 * observers. It does not look at any selection.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class SaveChangesAction2 extends DefaultAction implements Observer {

    final TemplateConfigPanel owner;

    SaveChangesAction2(final TemplateConfigPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guardar los cambios");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getController().canEdit();
    }

    @Override
    protected void doAction(ActionEvent ae) {
        // The owner decides which template counts as selected.
        owner.saveSelectedTemplate();
    }

    @Override
    public void update(Observable o, Object o1) {
        setEnabled(checkEnabled());
    }

}
