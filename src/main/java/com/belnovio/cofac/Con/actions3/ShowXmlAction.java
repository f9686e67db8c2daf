/*
 * Opens the XML of the selected retention/payment voucher through the panel. It is enabled only
 * for an active session with exactly one selected row whose XML id is positive, and that condition
 * is recomputed on TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ShowXmlAction extends DefaultAction {

    final RetencionPagoEmitidasPanel owner;

    ShowXmlAction(RetencionPagoEmitidasPanel pt) {
        this.owner = pt;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());

        putValue(NAME, "XML");
        putValue(SHORT_DESCRIPTION, "Mostrar archivo XML");
        putValue(SMALL_ICON,  ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));

        owner.addListener("TABLE_ROW_SELECTION", new PropertyEnableListener9(this));
    }

    @Override
    protected boolean checkEnabled() {
        // The && chain short-circuits from left to right, so getSelectedPojo() is reached only
        // once exactly one row is selected; an XML id of 0 or below then disables the action.
        return owner.getSession().isActive()
            && owner.getTable() != null
            && owner.getTable().getSelectedRowCount() == 1
            && owner.getTable().getSelectedPojo().getXmlId() > 0;
    }

    protected void doAction(ActionEvent ae) {
        owner.openXml();
    }
}
