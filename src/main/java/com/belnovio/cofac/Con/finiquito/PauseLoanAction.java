/*
 * Swing action that pauses or resumes the selected loans of a PrestamosPanel by calling its
 * pauseLoans method. The enabled state is recomputed by isEnabledAfterAction both on each finished
 * table selection change and on each Observer update call, and it stays disabled until the first
 * such event.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

//Pausa/reanuda el préstamo
class PauseLoanAction extends LicensedAction implements Observer {
    final PrestamosPanel owner;

    PauseLoanAction(PrestamosPanel owner) {
        super(owner.getContext().getLicense());
        this.owner = owner;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Pausar");
        putValue(Action.SHORT_DESCRIPTION, "Pausar o reanudar el préstamo");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disconnect.png"));
        setEnabled(false);
        owner.getTable().getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                setEnabled(isEnabledAfterAction());
            }
        });
    }

    @Override
    public boolean isEnabledAfterAction() {
        // The action is enabled only with edit permission and one or more selected rows, so a
        // multi-row selection is accepted.
        return owner.getPermissions().canEdit() && owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }

    @Override
    public void perform(ActionEvent e) {
        owner.pauseLoans();
    }
}
