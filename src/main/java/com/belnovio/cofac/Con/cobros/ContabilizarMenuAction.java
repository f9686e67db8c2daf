/*
 * Builds the "Contabilizar" drop-down for the payable-accounts panel. It groups the actions that
 * create, reverse, edit, show, delete and print policies under one button, and each of them
 * receives the same panel. The button's enabled state is set in init. It is then recomputed
 * whenever the panel notifies it through update, and a selection listener is also attached to the
 * table.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class ContabilizarMenuAction extends ShowDropDownMenuAction implements Observer {

    final PayableAccountsPanel panel;

    ContabilizarMenuAction(PayableAccountsPanel panel) {
        super(new Action[]{
            new CreatePayableLiabilityAction(panel),
            new CreateLiabilityPolicyAction(panel),
            new CrearPasivoUnicoPagarAction(panel),
            new InvertirPasivoAction2(panel),
            new ModificarPolizaAction3(panel),
            null,
            new MostrarPolizaAction(panel),
            new EliminarContabilizacionAction(panel),
            new ImprimirPolizaAction(panel, false),
            new ImprimirPolizaAction(panel, true)
        });
        // The panel is stored only after super(...) because Java requires the super call first.
        // The sub-actions get the panel directly as constructor arguments instead.
        this.panel = panel;
    }

    protected void init() {
        putValue(NAME, "Contabilizar");
        putValue(SHORT_DESCRIPTION, "Contabilizar la cuenta por cobrar");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application.png"));
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        panel.getTable().getSelectionModel().addListSelectionListener(
                new AdjustingCheckSelectionListener(this)
        );
    }

    /**
     * The button needs only a connected session and at least one selected row. Unlike the grouped
     * sub-actions, it does not inspect the contents of the selected rows.
     */
    protected boolean checkEnabled() {
        return panel.getSession().isConnected()
                && panel.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
