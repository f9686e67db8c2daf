/*
 * Drop-down PDF menu on an OrdenServicioPanel, built from the preview, print and delete actions
 * for the same panel. It is enabled only when three things hold: the CFDI state is enabled,
 * exactly one row is selected, and the selected order has an XML id above zero. init sets the
 * labels and hooks the panel's observer list and its row-selection listener. Without init the
 * enabled state is never recomputed after construction.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PdfMenuAction extends ShowDropDownMenuAction implements Observer {

    final OrdenServicioPanel owner;

    public PdfMenuAction(OrdenServicioPanel owner) {
        super(new Action[]{new ShowPreviewAction(owner),
            new PrintAction2(owner),
            null,
            new DeletePdfAction2(owner)});
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "PDF");
        putValue(Action.SHORT_DESCRIPTION, "Acciones con los archivos PDF");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
        owner.addListener("TABLE_ROW_SELECTION", new ViewStateListener(this));
    }

    protected boolean checkEnabled() {
        if (!owner.getCfdiState().isEnabled()
                || owner.getTable() == null
                || owner.getTable().getSelectedRowCount() != 1) {
            return false;
        }
        OrdenServicioDto dto = owner.getSelectedDto();
        return dto.getIngresoXmlId() > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
