/*
 * A drop-down action titled "PDF" that groups show, print and delete entries for the selected
 * sale's files. It uses the same enable rule as SendEmailAction2: an enabled context, one selected
 * row, and getIngresoXmlId() above zero. The rule runs again on panel notifications and on
 * table-row-selection events through ShowPdfMenuSelectionListener.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ShowPdfMenuAction extends ShowDropDownMenuAction implements Observer  {

    final TicketSalesPanel view;
    
    public ShowPdfMenuAction(TicketSalesPanel view) {
        // All the entries share this panel, so each one acts on the same selection the menu was
        // enabled for.
        super(new Action[] {
            new ShowPdfAction(view),
            new PrintPdfAction(view),
            null,
            new DeletePdfAction(view)
        });
        this.view = view;
    }
    
    @Override
    public void init() {
        setEnabled(checkEnabled());
        view.registerObserver(this);
        putValue(NAME, "PDF");
        putValue(SHORT_DESCRIPTION, "Acciones con los archivos PDF");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
        view.addListener("TABLE_ROW_SELECTION", new ShowPdfMenuSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        if (!view.getAppContext().isEnabled() || view.getTable() == null
                || (view.getTable().getSelectedRowCount() != 1)) {
            return false;
        }
        VentaDto dto = view.getTable().getSelectedPojo();
        // When this is false, the print and delete entries cannot be reached through the menu
        // either.
        return dto.getIngresoXmlId() > 0;
    }    
    
    
    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

}
