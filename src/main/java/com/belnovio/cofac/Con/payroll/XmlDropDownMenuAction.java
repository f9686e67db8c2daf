/*
 * Drop-down action grouping the show and save XML actions of a payroll CFDI dialog, enabled when
 * the table on the visible tab has a selection.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import javax.swing.Action;

final class XmlDropDownMenuAction extends ShowDropDownMenuAction {

    final PayrollCfdiDialog owner;

    public XmlDropDownMenuAction(PayrollCfdiDialog owner) {
        this.owner = owner;
        // Both menu actions are built from the constructor argument, not from the field.
        super(new Action[] { new ShowXmlAction(owner), new SaveXmlAction(owner) });
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "XML");
        putValue(SHORT_DESCRIPTION, "Acciones con los archivos XML");
        putValue(
                SMALL_ICON,
                ResourceUtils.getImage(
                        "com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));

        // Tab switches and selection changes in either table are each routed to their own
        // listener, with this action as owner.
        owner.getTabs().addChangeListener(new ButtonStateListener(this));
        owner.getVigentesTable()
                .getSelectionModel()
                .addListSelectionListener(new XmlSelectionEnabledListener(this));
        owner.getCanceladosTable()
                .getSelectionModel()
                .addListSelectionListener(new PaymentDateSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Tab 0 uses the vigentes table and tab 1 the cancelados table; any other index disables
        // the action.
        if (owner.getTabs().getSelectedIndex() == 0) {
            return owner.getVigentesTable().getSelectedRowCount() > 0;
        } else if (owner.getTabs().getSelectedIndex() == 1) {
            return owner.getCanceladosTable().getSelectedRowCount() > 0;
        }

        return false;
    }
}
