/*
 * "Timbrar" action for a PayrollCfdiDialog that is enabled only on the first tab and only while at
 * least one vigentes row is selected. It listens to tab changes and to the vigentes selection. On
 * use, it reads the modifier keys to choose between stamping the selection and assigning the XML
 * by hand.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class StampAction extends DefaultAction {
    final PayrollCfdiDialog owner;

    StampAction(PayrollCfdiDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        this.setEnabled(checkEnabled());
        this.putValue(Action.NAME, "Timbrar");
        this.putValue(Action.SHORT_DESCRIPTION, "Timbrar los CFDI's seleccionados");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));

        // No listener goes on the cancelados table, since checkEnabled only looks at tab 0.
        owner.getTabs().addChangeListener(new StampStateListener(this));
        owner.getVigentesTable().getSelectionModel().addListSelectionListener(new AbonoSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getTabs().getSelectedIndex() == 0 && owner.getVigentesTable().getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent event) {
        // Each flag tests its mask bit; Ctrl alone or Alt alone still leads to timbrarSelected.
        final boolean control = (event.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
        final boolean alt = (event.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK;

        // Ctrl+Alt assigns the XML by hand instead of stamping
        if (control && alt) {
            owner.assignXmlManually();
        } else {
            owner.timbrarSelected();
        }
    }
}
