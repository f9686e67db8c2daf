/*
 * Action labelled "Layout" that asks the savings delivery dialog to export its Excel template when
 * triggered.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ExportExcelAction2 extends DefaultAction {

    ExportExcelAction2(final SavingsDeliveryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void init() {
        // Only the captions and the icon are set here; enablement is not recomputed.
        this.putValue(NAME, "Layout");
        this.putValue(SHORT_DESCRIPTION, "Genera una plantilla en excel para la carga de intereses");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        dialog.exportExcel();
    }

    final SavingsDeliveryDialog dialog;
}
