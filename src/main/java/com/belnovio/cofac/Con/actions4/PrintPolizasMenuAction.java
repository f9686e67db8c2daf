/*
 * Builds the "Imprimir" drop-down for a PolizaListPanel from four PrintPolizasAction variants, one
 * for each combination of the two boolean flags. init labels the button and registers it as an
 * Observer of the panel. Every update then re-reads whether the panel's context has a company,
 * which enables or disables the whole menu.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Drop-down "Imprimir" menu with the print actions for the selected polizas, shown on screen or
 * printed directly, each with or without signatures. Enabled while the context has a company.
 */
public class PrintPolizasMenuAction extends ShowDropDownMenuAction implements Observer {
    final PolizaListPanel owner;

    /**
     * owner is assigned before the super call, so the field is already set if the superclass
     * constructor runs an overridden method such as init or checkEnabled.
     */
    public PrintPolizasMenuAction(PolizaListPanel owner) {
        this.owner = owner;

        super(new Action[] {
                new PrintPolizasAction(owner, false, false),
                new PrintPolizasAction(owner, false, true),
                null,
                new PrintPolizasAction(owner, true, false),
                new PrintPolizasAction(owner, true, true)
        });
    }

    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Imprimir");
        putValue(Action.SHORT_DESCRIPTION, "Imprimir pólizas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    protected boolean checkEnabled() {
        return owner.getContext().hasCompany();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
