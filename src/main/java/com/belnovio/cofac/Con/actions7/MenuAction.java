/*
 * Core menu action. It lazily builds and caches a Swing menu item from its label, runs execute
 * when the item is clicked, and by default opens the tab for its controller class. The enabled
 * flag is copied onto the item once the item exists. Assigning a role subscribes the action to
 * Spring security events; after that, a login enables it only if the user holds one of its roles,
 * and any other security event disables it.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.cofac.spring.events.LoginEvent;
import com.belnovio.cofac.spring.events.SecurityEvent;
import com.belnovio.cofac.ui2.MainFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JMenuItem;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.security.core.GrantedAuthority;

public class MenuAction extends BaseAction implements ActionListener, ApplicationListener<SecurityEvent> {

    protected MainFrame screenManager;
    String label;
    Class<? extends AbstractController> actionClass;
    JMenuItem menuItem;

    public MenuAction(ApplicationContext context, MainFrame screenManager, String label,
                      Class<? extends AbstractController> actionClass) {
        // The main frame also serves as the window kept by BaseAction.
        super(context, screenManager);
        this.screenManager = screenManager;
        this.label = label;
        this.actionClass = actionClass;
    }

    @Override
    public void execute() {
        screenManager.openTab(actionClass);
    }

    protected JMenuItem createMenuItem() {
        JMenuItem menuItem = new JMenuItem(label);
        // The item starts in the action's current state; later changes are pushed to it by
        // setEnabled.
        menuItem.setEnabled(isEnabled());
        menuItem.addActionListener(this);
        return menuItem;
    }

    public JMenuItem getMenuItem() {
        // Built once and cached. setEnabled updates only this cached item, so changes made before
        // the first call affect only the item's initial state.
        if (menuItem == null) {
            menuItem = createMenuItem();
            setMenuText(menuItem, label);
        }
        return menuItem;
    }

    /**
     * Only labels containing & are changed: the position of the first & picks the mnemonic
     * character, and every & is removed. For example, "&Archivo" gives index 0, the text "Archivo"
     * and the mnemonic A.
     */
    protected void setMenuText(JMenuItem menuItem, String menuText) {
        if (menuText.contains("&")) {
            int underscoreIndex = menuText.indexOf("&");
            menuText = menuText.replace("&", "");
            menuItem.setMnemonic((int) menuText.charAt(underscoreIndex));
            menuItem.setText(menuText);
        }
    }

    public MenuAction registerRole(String role) {
        // setRole on BaseAction fills roles and disables the action; the listener added next
        // enables it again on a matching login.
        super.setRole(role);
        AbstractApplicationContext ctx = (AbstractApplicationContext) getContext();
        ctx.addApplicationListener(this);
        return this;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (menuItem != null) {
            // The Swing item is touched only when its state differs from the action's.
            if (menuItem.isEnabled() != isEnabled()) {
                menuItem.setEnabled(isEnabled());
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        execute();
    }

    public void handleAuthEvent(SecurityEvent event) {
        boolean flag = false;
        if (event instanceof LoginEvent) {
            // Authorities are compared by their string names against roles, which always include
            // ROL_TODO when set through setRole.
            Collection<? extends GrantedAuthority> authorities = event.getAuthentication().getAuthorities();
            for (GrantedAuthority authority : authorities) {
                if (roles.contains(authority.getAuthority())) {
                    flag = true;
                    break;
                }
            }
        }
        // Logout and any other non-login security event leave flag false, which disables the
        // action.
        setEnabled(flag);
    }

    @Override
    public BaseAction setRole(String role) {
        // Routes BaseAction's setter through registerRole, so every role assignment also
        // subscribes the action to security events.
        return registerRole(role);
    }

    @Override
    public void onApplicationEvent(SecurityEvent event) {
        handleAuthEvent(event);
    }

}
