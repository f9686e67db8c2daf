/*
 * Action that triggers ExportFormatPanel.copyGlobalFormat. Its enabled state depends only on the
 * owner's edit permission; it is computed in init and again on each notification from the owner.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Copia el formato global.
 */
final class CopyGlobalFormatAction extends DefaultAction implements Observer {

    //~ Instance fields --------------------------------------------------------

    final ExportFormatPanel owner;

    //~ Constructors -----------------------------------------------------------

    CopyGlobalFormatAction(ExportFormatPanel owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    protected void init() {
        // The enabled state is set before the action registers as an observer, so the owner's
        // permissions must be available when init runs.
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Global");
        putValue(Action.SHORT_DESCRIPTION, "Copiar el formato global");
        putValue(Action.SMALL_ICON,
                ResourceUtils.getImage("com/famfamfam/silk/page_copy.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getPermissions().canEdit();
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.copyGlobalFormat();
    }

    /**
     * The observable and its argument are ignored; only the permission is checked again.
     */
    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
