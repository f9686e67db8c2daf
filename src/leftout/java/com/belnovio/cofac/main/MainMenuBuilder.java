/*
 * MainFrame variant that supplies its own help menu. buildHelpMenu collects the help, about,
 * support link, company selection, session and exit entries into one list and hands that list to
 * the inherited buildMenu.
 */
package com.belnovio.cofac.main;

import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.cofac.empresa.ui.AboutDialog;
import com.belnovio.cofac.main.actions.AnyDeskAction;
import com.belnovio.cofac.main.actions.AboutAction;
import com.belnovio.cofac.main.actions.ExitAction;
import com.belnovio.cofac.main.actions.LogoutAction;
import com.belnovio.cofac.main.actions.HyperlinkMenuItem;
import com.belnovio.cofac.main.actions.HelpMenu;
import com.belnovio.cofac.main.actions.LoginAction;
import com.belnovio.cofac.main.actions.SelectCompanyItem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;

import org.springframework.context.ApplicationContext;

public class MainMenuBuilder extends MainFrame {
   public MainMenuBuilder(ApplicationContext applicationContext) {
      super(applicationContext);
   }

   @Override
   protected JMenu buildHelpMenu(LicenseInfo licenseInfo) {
      // Typed as List<Object> because it mixes action and menu-item objects with the plain
      // "separator" string; the list order is the order in which buildMenu receives the entries.
      List<Object> items = new ArrayList<Object>();
      items.add(new HelpMenu(applicationContext, this, "&Ayuda"));
      // The assignments inside add store the about, login and logout entries in the frame's
      // fields, so the frame keeps direct references to them after the menu is built.
      items.add(aboutItem = new AboutAction(applicationContext, this, "Acerca de", AboutDialog.class));
      items.add(new HyperlinkMenuItem("https://manual.example/usuario", "Ir al Manual de Usuario"));
      items.add(new HyperlinkMenuItem("https://soporte.example/grupo", "Ir al Grupo de Soporte"));
      items.add(new AnyDeskAction(applicationContext, this, "Ejecutar AnyDesk para Soporte Acme"));
      items.add("separator");
      items.add(new SelectCompanyItem(applicationContext, this, "Seleccionar Empresa"));
      items.add(loginItem = new LoginAction(applicationContext, this, "Iniciar Sesión"));
      items.add(logoutItem = new LogoutAction(applicationContext, this, "Cerrar Sesión"));
      items.add(new ExitAction(applicationContext, this, "Salir"));
      return buildMenu(items);
   }
}
