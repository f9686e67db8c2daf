/*
 * Action that reprints the ticket of the single selected remission. Login state and a one-row
 * selection enable it, and owner notifications and row-selection events keep that state current.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ReprintTicketAction2 extends DefaultAction implements Observer {
    final RemisionTicketReport owner;

    ReprintTicketAction2(RemisionTicketReport owner) {
        this.owner = owner;
        super();
    }

    @Override
    public void init() {
        this.setEnabled(checkEnabled());
        owner.registerObserver(this);
        this.putValue(NAME, "Reimprimir");
        this.putValue(SHORT_DESCRIPTION, "Reimprimir ticket de remisión");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
        owner.addListener("TABLE_ROW_SELECTION", new ReprintSelectionListener(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        // Passes true when the Ctrl modifier was held during the action event and false otherwise.
        // A Ctrl-click sets CTRL_MASK, so the masked value equals the mask; the owner's showTicket
        // decides what the flag changes.
        owner.showTicket((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getSessionState().isAuthenticated() &&
                owner.getTable()!=null &&
                owner.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
