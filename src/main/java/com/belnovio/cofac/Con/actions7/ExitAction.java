/*
 * Shuts the application down by closing the Spring context, which must be an
 * AbstractApplicationContext for the cast, and then ending the JVM with status zero.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.ui2.MainFrame;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

public class ExitAction extends MenuAction {

    public ExitAction(ApplicationContext context, MainFrame screenManager, String label) {
        super(context, screenManager, label, null);
    }

    @Override
    public void execute() {
        AbstractApplicationContext ctx = (AbstractApplicationContext) context;
        // Closing first lets the context's shutdown run before System.exit stops the JVM.
        ctx.close();
        System.exit(0);
    }

}
