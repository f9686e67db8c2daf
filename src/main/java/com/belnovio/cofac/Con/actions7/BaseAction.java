/*
 * Base for user actions tied to a Spring context and an AWT window. Each action carries an enabled
 * flag, which starts true, and an optional role list. Subclasses supply execute(), while setRole
 * and checkRoles switch the enabled flag according to the roles a user holds.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.common.util.CollectionUtils;

import java.awt.Window;
import java.util.List;

import org.springframework.context.ApplicationContext;

public abstract class BaseAction {

    ApplicationContext context;
    Window window;
    /**
     * Null means no role restriction, and checkRoles then leaves the enabled flag as it is.
     */
    List<String> roles;
    boolean enabled;

    protected BaseAction(ApplicationContext context, Window window) {
        this.context = context;
        this.window = window;
        this.enabled = true;
    }

    public abstract void execute();

    public ApplicationContext getContext() {
        return context;
    }

    public Window getWindow() {
        return window;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public BaseAction setRole(String role) {
        // The fixed role ROL_TODO is always accepted alongside the given one; assigning a role
        // disables the action until checkRoles or a subclass enables it again.
        this.roles = CollectionUtils.toList(new String[]{"ROL_TODO", role});
        setEnabled(false);
        return this;
    }

    /**
     * Enables the action if any configured role appears in authorities. For example, roles
     * [ROL_TODO, X] with authorities [X] enables it, and an empty authorities list disables it.
     */
    public void checkRoles(List<String> authorities) {
        if (roles == null) {
            return;
        }
        boolean flag = false;
        for (String role : this.roles) {
            if (authorities.contains(role)) {
                flag = true;
                break;
            }
        }
        setEnabled(flag);
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
        }
    }

}
