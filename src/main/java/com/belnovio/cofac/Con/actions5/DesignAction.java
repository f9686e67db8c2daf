/*
 * Licensed action that opens the bulk button-design assignment for the selected products through
 * the owning catalog. It is enabled with write access and at least one selected table row. The
 * state is checked again on catalog observer notifications and on row selection events wired in
 * initialize.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DesignAction extends LicensedAction implements Observer {
    final ProductoCatalogo owner;

    DesignAction(ProductoCatalogo owner) {
        super(owner.getLicenseManager().getLicense());
        this.owner = owner;
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Diseño");
        putValue(Action.SHORT_DESCRIPTION, "Asignar un diseño a los botones de manera masiva (aplica solo a restaurantes)");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/palette.png"));
        // Row selection events re-run the enable check so the button follows the selection.
        owner.addListener("TABLE_ROW_SELECTION", new PageEnabler(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Unlike the single-row actions, any positive count enables this one: selecting 5 rows
        // enables it, while 0 rows or a missing table disables it.
        if (!owner.getAccessControl().isWritable() || owner.getTable() == null
                || owner.getTable().getSelectedRowCount() <= 0) {
            return false;
        }
        return true;
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.showDesign();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
