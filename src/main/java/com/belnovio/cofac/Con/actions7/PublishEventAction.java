/*
 * Inherits LogoutAction's enable-on-login and disable-on-logout behaviour and its role skipping,
 * but executing it only publishes a ShowScreenEvent with this action as the source.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.spring.events.ShowScreenEvent;
import com.belnovio.cofac.ui2.MainFrame;

import org.springframework.context.ApplicationContext;

public class PublishEventAction extends LogoutAction {

    public PublishEventAction(ApplicationContext context, MainFrame screenManager, String label) {
        super(context, screenManager, label);
    }

    @Override
    public void execute() {
        context.publishEvent(new ShowScreenEvent(this));
    }

}
