/*
 * Action that starts a new quotation on a QuotationPanel. It is enabled only while the panel's
 * access control allows it. init must run before use: it registers this action as a panel observer
 * and hooks a row-selection listener, so both kinds of change re-run checkEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AddQuoteAction extends DefaultAction implements Observer {
    final QuotationPanel quotePanel;

    AddQuoteAction(QuotationPanel panel) {
        this.quotePanel = panel;
    }

    protected void init() {
        setEnabled(checkEnabled());
        quotePanel.registerObserver(this);
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva cotización");
        putValue(Action.SMALL_ICON, quotePanel.getEditIcon());
        quotePanel.addListener("TABLE_ROW_SELECTION", new ActionEnablerListenerN(this));
    }

    @Override
    protected boolean checkEnabled() { return quotePanel.getAccessControl().isAllowed(); }

    protected void doAction(ActionEvent e) { quotePanel.onAdd(); }

    @Override
    public void update(Observable o, Object arg) { setEnabled(checkEnabled()); }
}
