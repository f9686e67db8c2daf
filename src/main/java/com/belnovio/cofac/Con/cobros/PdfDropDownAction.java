/*
 * Drop-down button that groups the PDF actions for a payment: ShowPdfAction, PrintPdfAction and
 * PdfFileAction, with a null entry before the last. init() sets the first enabled state and
 * registers the action as an observer of the panel. It also adds a PdfDropDownSelectionListener,
 * so checkEnabled() runs again on panel notifications and on settled selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PdfDropDownAction extends ShowDropDownMenuAction implements Observer {

    final EgresosRealizadosPanel controller;

    public PdfDropDownAction(EgresosRealizadosPanel controller) {
        // the superclass constructor calls init(), which needs the controller
        this.controller = controller;
        super(new Action[]{new ShowPdfAction(controller), new PrintPdfAction(controller), null, new PdfFileAction(controller)});
    }

    public void init() {
        setEnabled(checkEnabled());
        controller.registerObserver(this);
        putValue(Action.NAME, "PDF");
        putValue(Action.SHORT_DESCRIPTION, "Acciones con los archivos PDF");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
        controller.getTable().getSelectionModel().addListSelectionListener(new PdfDropDownSelectionListener(this));
    }

    protected boolean checkEnabled() {
        // The action needs access, exactly one selected row and a positive recibido id on that
        // row. The row count is tested first, so getSelectedDto() is reached only when a single
        // row is selected.
        return controller.getAccessControl().isAllowed() && controller.getTable().getSelectedRowCount() == 1 && controller.getSelectedDto().getRecibidoId() > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
