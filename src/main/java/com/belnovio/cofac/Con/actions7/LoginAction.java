/*
 * Menu action that opens the login dialog. On success it stores the authentication in the Spring
 * Security context and publishes a LoginEvent. It listens to security events itself, disabling
 * after a login and enabling again after a logout. Both role setters discard their argument, so
 * roles stays null and role checks never apply to it.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.Con.dialogs2.LoginDialog;
import com.belnovio.cofac.spring.events.LoginEvent;
import com.belnovio.cofac.spring.events.LogoutEvent;
import com.belnovio.cofac.spring.events.SecurityEvent;
import com.belnovio.cofac.ui2.MainFrame;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class LoginAction extends MenuAction {

    public LoginAction(ApplicationContext context, MainFrame screenManager, String label) {
        super(context, screenManager, label, null);
        AbstractApplicationContext ctx = (AbstractApplicationContext) context;
        // Subscribes at construction, whereas the base class subscribes only when a role is
        // registered.
        ctx.addApplicationListener(this);
    }

    @Override
    public void execute() {
        LoginDialog dialog = new LoginDialog(screenManager, context);
        if (dialog.showDialog()) {
            Authentication authentication = dialog.getAuthentication();
            SecurityContextHolder.getContext().setAuthentication(authentication);
            // The event reaches every subscribed MenuAction, including this one, so menu states
            // are switched from here.
            context.publishEvent(new LoginEvent(authentication));
        }
    }

    /**
     * Accepts and drops the role; both registerRole and setRole route here.
     */
    public LoginAction skipRole(String role) {
        return this;
    }

    @Override
    public void handleAuthEvent(SecurityEvent event) {
        if (event instanceof LoginEvent) {
            setEnabled(false);
        } else if (event instanceof LogoutEvent) {
            setEnabled(true);
        }
    }

    @Override
    public MenuAction registerRole(String role) {
        return skipRole(role);
    }

    @Override
    public BaseAction setRole(String role) {
        return skipRole(role);
    }

}
