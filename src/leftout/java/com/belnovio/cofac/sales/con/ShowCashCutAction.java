/*
 * Toolbar action "Mostrar Corte" that opens the detail dialog of the selected cut through the
 * panel's showCashCut. It is enabled only while the panel's filter state is enabled and exactly
 * one row is selected. That check is re-run on every settled table selection change through
 * ShowCashCutSelectionListener, and whenever an Observable calls update.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.ListSelectionModel;

class ShowCashCutAction extends DefaultAction implements Observer {

    final CashCutReportPanel owner;

    ShowCashCutAction(final CashCutReportPanel aOwner) {
        super();
        owner = aOwner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        // Registers with the owning panel, then attaches a selection listener so the enabled state
        // follows the table selection.
        owner.registerAction(this);
        putValue(Action.NAME, "Mostrar Corte");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar el corte seleccionado");
        putValue(Action.SMALL_ICON,
                ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"));

        final ListSelectionModel selectionModel = owner.getTable().getSelectionModel();
        selectionModel.addListSelectionListener(new ShowCashCutSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Exactly one row, because showCashCut reads a single selected pojo. Zero or several
        // selected rows disable the action.
        return owner.getFilterState().isEnabled() && (owner.getTable().getSelectedRowCount() == 1);
    }

    public void doAction(ActionEvent evt) {
        owner.showCashCut();
    }

    public void update(final Observable o, final Object arg) {
        setEnabled(checkEnabled());
    }
}
