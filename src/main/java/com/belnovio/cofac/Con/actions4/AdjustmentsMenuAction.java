/*
 * Builds the "Ajustes" drop-down for a PolizaListPanel from three sub-actions that each get the
 * same panel. init labels the button and registers it as an Observer of the panel. Every update
 * then re-reads whether the panel's context has a company, which enables or disables the whole
 * menu at once.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Drop-down with the numbering and type adjustments of the selected polizas. Enabled while the
 * context has a company, rechecked on each observer notification.
 */
public class AdjustmentsMenuAction extends ShowDropDownMenuAction implements Observer {
    final PolizaListPanel owner;

    /**
     * owner is assigned before the super call, so the field is already set if the superclass
     * constructor runs an overridden method such as init or checkEnabled.
     */
    public AdjustmentsMenuAction(PolizaListPanel owner) {
        this.owner = owner;

        super(new Action[] {
                new ChangeTypeAction(owner),
                new TraverseNumberAction(owner),
                null,
                new ResetearNumeracionAction(owner)
        });
    }

    /**
     * The enabled state is set before registering, so the button is correct even before the panel
     * sends its first notification.
     */
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Ajustes");
        putValue(Action.SHORT_DESCRIPTION, "Ajustar tipo y numeración de las pólizas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/wrench.png"));
    }

    protected boolean checkEnabled() {
        return owner.getContext().hasCompany();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
