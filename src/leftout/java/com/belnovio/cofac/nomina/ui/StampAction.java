/*
 * Menu action that stamps the selected settlement receipts through its SettlementCalcView. It is
 * enabled only for an editable session with at least one selected table row. It checks that rule
 * again when the view notifies its observers and on TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class StampAction extends BaseAction implements Observer { 
        
    final SettlementCalcView owner;
    
    StampAction(SettlementCalcView owner) {
        super(owner.getActionContext().getMenuGroup());
        this.owner = owner;
    }

    @Override
    protected void configure() {
        // The observer and the row-selection listener are registered here, so configure must run
        // for the enabled state to follow the view.
        this.setEnabled(checkEnabled());
        this.owner.addObserver(this);
        this.putValue(Action.NAME, "Timbrar");
        this.putValue(Action.SHORT_DESCRIPTION, "Realizar el timbrado del recibo de finiquito");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));
        this.owner.addListener(
            "TABLE_ROW_SELECTION", 
                new ToolStateListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // The null check on getTable comes before getSelectedRowCount, so a view with no table
        // leaves the action disabled.
        return this.owner.getSession().isEditable() && 
            this.owner.getTable() != null && 
                this.owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    protected void doAction(ActionEvent evt) {
        this.owner.stampSettlements();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(checkEnabled());
    }

}
