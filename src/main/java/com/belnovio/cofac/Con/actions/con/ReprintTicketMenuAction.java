/*
 * A drop-down action titled "Reimprimir" that groups the ticket and CFDI reprint entries, both
 * built on the same panel. Its own rule only needs an enabled application context and exactly one
 * selected row. Stricter conditions, such as the positive id that ReprintCfdiAction checks, belong
 * to the entries. The rule runs again on panel notifications and on table-row-selection events.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ReprintTicketMenuAction extends ShowDropDownMenuAction implements Observer  {

    final TicketSalesPanel view;
    
    ReprintTicketMenuAction(TicketSalesPanel view) {
        super(new Action[] {
            new ReprintTicketAction(view),
            new ReprintCfdiAction(view)
        });
        this.view = view;
    }
    
    @Override
    public void init() {
        setEnabled(checkEnabled());
        view.registerObserver(this);
        putValue(NAME, "Reimprimir");
        putValue(SHORT_DESCRIPTION, "Reimprimir ticket de venta");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
        view.addListener("TABLE_ROW_SELECTION", new ReprintTicketMenuSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // The table is null-checked before getSelectedRowCount, and && short-circuits, so a
        // missing table gives false instead of an exception.
        return (view.getAppContext().isEnabled() && view.getTable() != null
                && (view.getTable().getSelectedRowCount() == 1));
    }    
    
    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

}
