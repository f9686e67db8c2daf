/*
 * Action that marks the selected quotation as cancelled through QuotationPanel.cancelQuotation.
 * After init registers it as an observer and selection listener, each panel notification or
 * row-selection change re-runs checkEnabled. checkEnabled needs both access permission and at
 * least one selected row.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class CancelQuoteAction extends DefaultAction implements Observer {
    final QuotationPanel quotePanel;

    protected CancelQuoteAction(QuotationPanel quotePanel) {
        this.quotePanel = quotePanel;
    }


    public void init() {
        this.setEnabled(checkEnabled());
        quotePanel.registerObserver(this);
        putValue(Action.NAME, "Cancelar");
        putValue(Action.SHORT_DESCRIPTION, "Marcar como cancelada una cotizacion");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
        quotePanel.addListener("TABLE_ROW_SELECTION", new ActionEnablerListenerUpper(this));
    }

    protected void doAction(ActionEvent e) { quotePanel.cancelQuotation(); }

    @Override
    protected boolean checkEnabled() {
        // Each failing test returns false. For example, allowed access with a null table, or with
        // zero selected rows, leaves the action disabled.
        if (quotePanel.getAccessControl().isAllowed()) {
            var table = quotePanel.getTable();
            if (table != null) {
                var selected = table.getSelectedRowCount();
                if (selected > 0) {
                    return true;
                } else{ return false;}
            } else{ return false;}
        } else{ return false;}
    }

    @Override
    public void update(Observable o, Object arg) { setEnabled(checkEnabled()); }
}
