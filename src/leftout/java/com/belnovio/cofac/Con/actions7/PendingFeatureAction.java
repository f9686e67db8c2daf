/*
 * Menu entry with no target controller; choosing it only shows a fixed informational message
 * dialog over the main frame instead of opening any screen.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.ui2.MainFrame;

import javax.swing.JOptionPane;

import org.springframework.context.ApplicationContext;

public class PendingFeatureAction extends MenuAction {

    public PendingFeatureAction(ApplicationContext context, MainFrame screenManager, String label) {
        super(context, screenManager, label, null);
    }

    @Override
    public void execute() {
        JOptionPane.showMessageDialog(screenManager, "Pendiente de Implementar", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

}
