/*
 * Menu action that serves as a submenu: its item is a JMenu with the label and no click listener,
 * and executing it does nothing.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.ui2.MainFrame;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.springframework.context.ApplicationContext;

public class MenuContainerAction extends MenuAction {

    public MenuContainerAction(ApplicationContext context, MainFrame screenManager, String label) {
        super(context, screenManager, label, null);
    }

    @Override
    public void execute() {

    }

    /**
     * Agregar este Componente como una entrada de menú
     * @return Menú
     */
    @Override
    public JMenuItem createMenuItem() {
        // No action listener is attached, unlike the parent's item, so selecting the submenu never
        // triggers execute.
        JMenu menu = new JMenu(label);
        menu.setEnabled(isEnabled());
        return menu;
    }

}
