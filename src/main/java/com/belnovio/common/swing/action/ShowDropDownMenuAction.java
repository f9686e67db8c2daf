/*
 * Fills one popup menu from its constructor arguments and, when fired, opens that menu under the
 * component that triggered it. init() from DefaultAction is still left to subclasses.
 */
package com.belnovio.common.swing.action;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * Action whose button shows a drop-down menu with the given actions; a null action stands for a
 * separator.
 */
public abstract class ShowDropDownMenuAction extends DefaultAction {

    /**
     * The menu is built once and reused on every firing, so its items are fixed at construction.
     */
    private final JPopupMenu menu = new JPopupMenu();

    public ShowDropDownMenuAction(Action... actions) {
        for (Action action : actions) {
            if (action == null) {
                menu.addSeparator();
            } else {
                menu.add(action);
            }
        }
        // This runs after the menu is filled but before the subclass constructor body, so subclass
        // fields are still unset inside the hook.
        init(actions);
    }

    /**
     * Hook for subclasses that label this action from the actions of its menu; it runs in the
     * constructor and takes the actions as given there.
     */
    protected void init(Action... actions) {
    }

    /**
     * Shows the menu under the component that fired the event.
     */
    @Override
    protected void doAction(ActionEvent e) {
        // A source that is not a Component gives no place to anchor the menu, so nothing is shown.
        if (e.getSource() instanceof Component) {
            Component source = (Component) e.getSource();
            menu.show(source, 0, source.getHeight());
        }
    }
}
