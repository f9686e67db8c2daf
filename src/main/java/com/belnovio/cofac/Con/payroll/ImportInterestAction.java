/*
 * Toolbar or menu action with an Excel icon that, when fired, hands control to its
 * SavingsDeliveryDialog's importExcel method.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ImportInterestAction extends DefaultAction {
    final SavingsDeliveryDialog owner;

    ImportInterestAction(SavingsDeliveryDialog o) {
        super();
        this.owner = o;
    }

    @Override
    protected void init() {
        this.putValue(Action.NAME, "Importar");
        this.putValue(Action.SHORT_DESCRIPTION, "Realiza la asignación de intereses desde un archivo de excel");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The event is ignored, and the owner performs the whole import, so this action holds no
        // state beyond the dialog reference.
        this.owner.importExcel();
    }
}
