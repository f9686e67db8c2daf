/*
 * Action labelled Timbrar, with an icon, that asks the view to stamp the selected severance
 * calculations. It recomputes its enabled state from checkEnabled at three points: in init, on
 * each TABLE_ROW_SELECTION event through a lambda, and whenever the view notifies it as a
 * registered Observer.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Stamps the payroll CFDI of the selected severance calculations.
 */
final class StampAction extends DefaultAction implements Observer {
    final FiniquitoNominaView panel;

    StampAction(FiniquitoNominaView panel) {
        this.panel = panel;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(Action.NAME, "Timbrar");
        putValue(Action.SHORT_DESCRIPTION, "Realizar el timbrado del recibo de finiquito");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));
        panel.addListener("TABLE_ROW_SELECTION", evt -> setEnabled(checkEnabled()));
    }

    /**
     * Unlike the show actions, one or more selected rows enable stamping, so several calculations
     * can be stamped at once. A null table disables the action before the row count is read.
     */
    @Override
    protected boolean checkEnabled() {
        return panel.getCalculoModel().isEmpresaSelected() && panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent evt) {
        panel.timbrarFiniquitos();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
