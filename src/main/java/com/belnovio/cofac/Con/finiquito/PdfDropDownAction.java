/*
 * PDF drop-down for FiniquitoNominaView whose menu holds a ShowPdfAction, a SavePdfAction and a
 * PrintAction for the same panel. init() registers it as a panel observer and adds a
 * TABLE_ROW_SELECTION listener, and both routes recompute the enabled state from checkEnabled().
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

// Acciones siguientes depende de la selección del usuario
final class PdfDropDownAction extends ShowDropDownMenuAction implements Observer {
    final FiniquitoNominaView panel;

    public PdfDropDownAction(FiniquitoNominaView panel) {
        this.panel = panel;
        super(new Action[] {
           new ShowPdfAction(panel),
           new SavePdfAction(panel),
           new PrintAction(panel)
        });
    }

    public void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(Action.NAME, "PDF");
        putValue(Action.SHORT_DESCRIPTION,"Acciones con los archivos PDF");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));

        panel.addListener("TABLE_ROW_SELECTION", new EnabledOnChangeListener4(this));
    }

    protected boolean checkEnabled() {
        // Requires a selected company, an existing table and at least one selected row; e.g.
        // selecting 2 rows enables it, clearing the selection disables it.
        return this.panel.getCalculoModel().isEmpresaSelected() && this.panel.getTable() != null && this.panel.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
