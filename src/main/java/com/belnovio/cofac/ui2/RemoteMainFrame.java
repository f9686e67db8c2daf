/*
 * MainFrame variant that replaces only the help menu. The menu is described as an ordered list of
 * action objects and a "separator" marker, which the inherited buildMenu turns into the JMenu.
 */
package com.belnovio.cofac.ui2;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.Con.actions.AboutPanel;
import com.belnovio.cofac.Con.actions7.ExitAction;
import com.belnovio.cofac.Con.actions7.LoginAction;
import com.belnovio.cofac.Con.actions7.LogoutAction;
import com.belnovio.cofac.Con.actions7.MenuAction;
import com.belnovio.cofac.Con.actions7.MenuContainerAction;
import com.belnovio.cofac.Con.actions7.OpenUrlAction;
import com.belnovio.cofac.Con.actions7.PublishEventAction;
import com.belnovio.cofac.Con.actions7.RustDeskLaunchAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;

import org.springframework.context.ApplicationContext;

public class RemoteMainFrame extends MainFrame {

    public RemoteMainFrame(ApplicationContext ctx) {
        super(ctx);
    }

    @Override
    protected JMenu buildHelpMenu(LicenciaDto licencia) {
        // The element type is Object because the separator string shares the list with actions;
        // the order of the adds is the order of the list.
        List<Object> actions = new ArrayList<>();
        actions.add(new MenuContainerAction(applicationContext, this, "&Ayuda"));
        // The about, login and logout actions are also stored in inherited fields, so the frame
        // keeps references to them after the menu is built.
        actions.add(this.aboutItem = new MenuAction(applicationContext, this, "Acerca de", AboutPanel.class));
        actions.add(new OpenUrlAction("https://manual.example", "Ir al Manual de Usuario"));
        actions.add(new RustDeskLaunchAction(applicationContext, this, "Ejecutar RustDesk para Soporte ExampleCorp"));
        // A plain string entry rather than an action; buildMenu receives it in this position.
        actions.add("separator");
        actions.add(new PublishEventAction(applicationContext, this, "Seleccionar Empresa"));
        actions.add(this.loginItem = new LoginAction(applicationContext, this, "Iniciar Sesión"));
        actions.add(this.logoutItem = new LogoutAction(applicationContext, this, "Cerrar Sesión"));
        actions.add(new ExitAction(applicationContext, this, "Salir"));
        return buildMenu(actions);
    }

}
