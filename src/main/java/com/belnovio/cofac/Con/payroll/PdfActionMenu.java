/*
 * Dropdown action labelled "PDF" that groups employee selection, save PDF, print PDF and delete
 * XML actions for a PayrollCfdiDialog. init sets the label, tooltip and icon and registers
 * listeners on the tab pane and on both tables' selection models. checkEnabled turns the menu on
 * when the table of the current tab has at least one selected row.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import javax.swing.Action;

final class PdfActionMenu extends ShowDropDownMenuAction {
    final PayrollCfdiDialog owner;

    public PdfActionMenu(PayrollCfdiDialog owner) {
        super(new Action[]{
                new EmployeeSelectionAction(owner),
                new SavePdfAction(owner),
                new PrintPdfAction(owner),
                null,
                new DeleteXmlAction(owner)
        });
        this.owner = owner;
    }

    public void init() {
        // init reads the owner's tabs and tables, so it must be called after they exist.
        setEnabled(checkEnabled());
        this.putValue(Action.NAME, "PDF");
        this.putValue(Action.SHORT_DESCRIPTION, "Acciones con los archivos PDF");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));

        owner.getTabs().addChangeListener(new PdfMenuStateListener(this));
        owner.getVigentesTable().getSelectionModel().addListSelectionListener(new SelectionEnableListener(this));
        owner.getCanceladosTable().getSelectionModel().addListSelectionListener(new EnabledTableSelectionListener(this));
    }

    /**
     * Tab 0 is checked against the vigentes table and tab 1 against the cancelados table; any
     * other tab disables the menu.
     */
    protected boolean checkEnabled() {
        if (owner.getTabs().getSelectedIndex() == 0) {
            return owner.getVigentesTable().getSelectedRowCount() > 0;
        } else if (owner.getTabs().getSelectedIndex() == 1) {
            return owner.getCanceladosTable().getSelectedRowCount() > 0;
        }
        return false;
    }
}
