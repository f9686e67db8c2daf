/*
 * Builds the "Contabilizar" drop-down menu of the receipts editor, which groups the income,
 * policy, display, delete and print actions that act on the editor's table. The menu is enabled
 * only while the calculation model is licensed and at least one row is selected. It rechecks this
 * whenever the editor notifies its observers or the table selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class AccountingMenuAction2 extends
        ShowDropDownMenuAction implements Observer {
    final CobroRealizadoEditor owner;

    AccountingMenuAction2(CobroRealizadoEditor owner) {
        this.owner = owner;
        // The array order is the order in which the menu receives the actions. The null entry is
        // passed as is between the policy-editing and policy-viewing groups. ImprimirAction
        // appears twice, once with false and once with true.
        super(new Action[]{new CrearIngresoAction(owner),
                new MassPolicyAction(owner),
                new CreatePolizaAction(owner),
                new ModificarPolizaAction(owner),
                null,
                new ShowPolizaAction(owner),
                new DeletePolizaAction(owner), new ImprimirAction(owner, false),
                new ImprimirAction(owner, true)
        });
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Contabilizar");
        putValue(Action.SHORT_DESCRIPTION, "Contabilizar el ingreso");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application.png"));
        setEnabled(checkEnabled());
        owner.addObserver(this);
        owner.getTable().getSelectionModel().addListSelectionListener(new EnabledOnSelection4(this));
    }

    protected boolean checkEnabled() {
        return owner.getCalculoModel().isLicensed() && owner.getTable().getSelectedRowCount() > 0;
    }

    public void update(Observable obs, Object obj) {
        setEnabled(checkEnabled());
    }

}
