/*
 * Action that removes the selected clients from BlacklistPanel's list model; the change stays in
 * memory until the panel saves. It is enabled while the user may edit and at least one list entry
 * is selected. That state is re-evaluated on owner notifications and on list-selection changes
 * once they settle.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para remover un cliente de la lista negra.
 * 
 */
final class RemoveBlacklistAction extends DefaultAction implements Observer {

    //~ Instance fields --------------------------------------------------------

    final BlacklistPanel owner;

    //~ Constructors -----------------------------------------------------------

    /**
     * Crea una nueva instancia de
     * <code>RemoveBlacklistAction</code> para el panel
     * <code>owner</code>.
     *
     *
     * @param  owner panel dueño de esta acción.
     */
    RemoveBlacklistAction(BlacklistPanel owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Quitar");
        putValue(Action.SHORT_DESCRIPTION,
                "Quitar cliente de la lista negra");
        putValue(Action.SMALL_ICON,
                ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
        // Events with getValueIsAdjusting set to true, sent while a selection is still changing
        // such as during a drag, are skipped. The check therefore runs once, when the selection
        // settles.
        owner.list.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    /**
     * getSelectedIndex returns -1 when nothing is selected, which disables the action.
     */
    @Override
    protected boolean checkEnabled() {
        return owner.getPermissions().canEdit()
               && owner.list.getSelectedIndex() >= 0;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.removeSelectedClients();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
