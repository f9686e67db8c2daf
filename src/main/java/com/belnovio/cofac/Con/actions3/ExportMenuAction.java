/*
 * Drop-down export button on the received-vouchers panel whose menu holds ExportXmlAction and
 * ExportXmlPdfAction, each given the same panel. It is enabled while the session is active and one
 * or more table rows are selected. Observer notifications from the panel and TABLE_ROW_SELECTION
 * events both trigger a fresh check.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportMenuAction
    extends ShowDropDownMenuAction
    implements Observer {

    final ComprobantesRecibidosPanel owner;

    ExportMenuAction(ComprobantesRecibidosPanel owner) {
        this.owner = owner;
        super(
            new Action[] {
                new ExportXmlAction(owner),
                new ExportXmlPdfAction(owner)
            });
    }

    public void init() {
        // The initial state is set before registering, so the button is correct even if no
        // notification or selection event ever arrives.
        setEnabled(checkEnabled());
        owner.registerObserver(this);

        putValue(NAME, "Exportar");
        putValue(SHORT_DESCRIPTION, "Exportar los CFDI's seleccionados");
        putValue(SMALL_ICON,  ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));

        owner.addListener("TABLE_ROW_SELECTION", new ExportEnabledListener(this));
    }

    protected boolean checkEnabled() {
        return owner.getSession().isActive()
            && owner.getTable() != null
            && owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable o, Object obj) {
        setEnabled(checkEnabled());
    }
}
