package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Action;

public final class InvoiceActionsMenu extends ShowDropDownMenuAction implements Observer
{
    final CfdiActionsBase owner;
    Consumer<Observer> observerCallback;
    Supplier<Boolean> enabledSupplier;
    /**
     * Keyed by class name, so of two actions with the same class only the last one is kept.
     */
    Map<String, Action> actionsByClass;

    public InvoiceActionsMenu(CfdiActionsBase owner,
                              Consumer observerCallback,
                              Supplier enabledSupplier,
                              Action... actions)
    {
        // Set before super() so the owner is available during base construction.
        this.owner = owner;
        super(actions);
        // The callback and supplier are only assigned after super(), so the setup that needs them
        // runs in initialize().
        this.observerCallback = observerCallback;
        this.enabledSupplier = enabledSupplier;
        this.actionsByClass = new HashMap<>();
        for(Action action : actions)
        {
            // Null entries are accepted in the array but left out of the map.
            if(action != null)
            {
                this.actionsByClass.put(action.getClass().getName(), action);
            }
        }
        // Initialize.
        this.initialize();
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#init()
     */
    public void init()
    {
        // No-op here.
    }

    /**
     * Perform initialization tasks.
     */
    private void initialize()
    {
        // enabledSupplier must return a non-null Boolean; it is unboxed here.
        this.setEnabled(this.checkEnabled());
        // Register to get notified when the data changes.
        this.observerCallback.accept(this);
        // Set it's properties.
        this.putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/famfamfam/silk/table_add.png"));
    }

    /**
     * Checks if the action is enabled.
     *
     * @return
     */
    protected boolean checkEnabled()
    {
        // The enabled rule belongs entirely to whoever built the menu.
        return this.enabledSupplier.get();
    }

    /**
     * @see Observer#update(Observable, Object)
     */
    @Override
    public void update(Observable o, Object arg)
    {
        this.setEnabled(this.checkEnabled());
    }
}
