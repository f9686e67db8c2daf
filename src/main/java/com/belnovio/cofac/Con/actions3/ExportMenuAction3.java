/*
 * Drop-down action offering ExportXmlAction2 and ExportarXmlPdfAction, both built on the same
 * panel. It is enabled while the session is connected and at least one row is selected, and
 * re-evaluates that on the panel's Observer notifications and on its TABLE_ROW_SELECTION event
 * through an ActionEnabledListener2.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportMenuAction3 extends ShowDropDownMenuAction implements Observer {
    ExportMenuAction3(IngresosEmitidosPanel owner1) {
        // The menu entries are fixed at construction and appear in this order.
        super(new Action[]{new ExportXmlAction2(owner1),new ExportarXmlPdfAction(owner1)});
        this.owner = owner1;
    }

    @Override
    public void init() {
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(NAME, "Exportar");
        this.putValue(SHORT_DESCRIPTION, "Exportar los CFDI's seleccionados");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
        this.owner.addListener("TABLE_ROW_SELECTION", new ActionEnabledListener2(this));
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.getSession().isConnected() && this.owner.getTable() != null && this.owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }

    final IngresosEmitidosPanel owner;
}
