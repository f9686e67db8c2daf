/*
 * Menu action that ends the session. When neither isRemoteMethod nor isVendeMethod holds, it
 * refuses unless a catalog entry is present, telling the user to enable security. It also refuses
 * while any screen cannot exit. Otherwise it clears the Spring Security authentication, publishes
 * a LogoutEvent and runs the frame's login item again. The action starts disabled and is enabled
 * on login and disabled on logout.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.events.LogoutEvent;
import com.belnovio.cofac.spring.events.LoginEvent;
import com.belnovio.cofac.spring.events.SecurityEvent;
import com.belnovio.cofac.ui2.MainFrame;
import com.belnovio.cofac.util2.CfdiReportUtils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class LogoutAction extends MenuAction {

    public LogoutAction(ApplicationContext context, MainFrame screenManager, String label) {
        super(context, screenManager, label, null);
        setEnabled(false);
        AbstractApplicationContext ctx = (AbstractApplicationContext) context;
        ctx.addApplicationListener(this);
    }

    @Override
    public void execute() {
        DataAccess dao = context.getBean(DataAccess.class);
        if (!CfdiReportUtils.isRemoteMethod() && !CfdiReportUtils.isVendeMethod()) {
            if (!dao.existsByName("__064__")) {
                // Refusals are thrown as RuntimeException with a user-facing message before
                // anything is changed, so the session stays as it was.
                throw new RuntimeException("Para proteger con contraseña debe habilitar la seguridad en Global->Configuraciones->Seguridad");
            }
        }
        if (!screenManager.canExit()) {
            throw new RuntimeException("No puede terminar la sesión debido a que hay alguna pantalla con un trabajo en proceso");
        }
        // The current authentication is captured before it is cleared so the LogoutEvent can carry
        // it.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        SecurityContextHolder.getContext().setAuthentication(null);
        context.publishEvent(new LogoutEvent(authentication));
        // Runs the login item directly, so the user is prompted again right after the logout event
        // has been published.
        screenManager.getLoginItem().execute();
    }

    /**
     * Drops the role so this action and its subclasses stay outside role checks.
     */
    public LogoutAction skipRole(String role) {
        return this;
    }

    @Override
    public void handleAuthEvent(SecurityEvent event) {
        if (event instanceof LoginEvent) {
            setEnabled(true);
        } else if (event instanceof LogoutEvent) {
            setEnabled(false);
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
