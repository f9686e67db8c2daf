/*
 * Drop-down action built from an array of five tax actions and one null entry, all bound to the
 * same ImpuestosFoliosPanel. Its enabled state comes from checkEnabled and is recomputed from two
 * sources: the panel's observer notifications and the panel's genera_cfdi listener. A permission
 * change or a toggle of the CFDI option therefore updates it without a reload.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Drop-down of the federal tax rates that can be added. It is enabled only while the user can edit
 * and the panel's CFDI option is checked.
 */
final class AddFederalTaxMenuAction extends ShowDropDownMenuAction implements Observer {

    final ImpuestosFoliosPanel owner;

    AddFederalTaxMenuAction(ImpuestosFoliosPanel owner) {
        super(new Action[] {
            new AddTaxRateAction(owner),
            new AddIepsTransferredRateAction(owner),
            null,
            new AddIsrRetainedAction(owner),
            new AddLocalTaxAction(owner),
            new AddIepsRetainedAction(owner)
        });
        this.owner = owner;
    }

    @Override
    public void init() {
        // The state is computed before registering, so the action starts correct even if no
        // notification ever arrives.
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Agregar Impuesto Federal");
        putValue(SHORT_DESCRIPTION, "Agregar Impuesto Federal");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_gear.png"));
        owner.addListener("genera_cfdi", new EnabledOnChangeListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getPermissions().canEdit() && owner.isCheckBoxSelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
