/*
 * Licensed action that opens the situation settings of products in a ProductoCatalogo. It is
 * enabled for editable permissions with at least one selected row, and it checks this again on
 * catalog notifications and on table row selection changes.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class SituationsAction extends LicensedAction
        implements Observer {
    final ProductoCatalogo owner;

    /**
     * The license handed to the superclass comes from the catalog's context. The field is set
     * before super() so that it already holds the catalog if the superclass constructor calls
     * initialize.
     */
    SituationsAction(ProductoCatalogo owner) {
        this.owner = owner;
        super(owner.getContext().getLicense());
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue("Name", "Situaciones");
        putValue("ShortDescription", "Configurar la situación aplicable al producto (aplica solo a restaurantes)");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/sitemap.png"));
        owner.addListener("TABLE_ROW_SELECTION", new EnabledListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Any non-empty selection enables the action, not just a single row. The null check on the
        // table comes before the selection count is read.
        return owner.getPermissions().isEditable() && owner.getTable() != null && owner
                .getTable().getSelectedRowCount() > 0;
    }

    @Override
    protected void perform(ActionEvent event) {
        owner.showSituations();
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        setEnabled(isEnabledAfterAction());
    }
}
