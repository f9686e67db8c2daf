package com.belnovio.common.swing.systemtry;

import java.awt.MenuItem;
import java.awt.TrayIcon;
import java.awt.event.MouseListener;

import javax.swing.Action;

/**
 * Access to the system tray: mouse handling, menu actions and pop-up messages shown from it.
 */
public interface SystemTryService {
	/**
	 * Define el manejador de eventos del raton del system tray
	 */
	public void setMouseListener(MouseListener mouseListener);
	
	/**
	 * Agrega un conjunto de acciones al menu del system tray
	 */
	public MenuItem[] addActions(Action[] action);
	
	/**
	 * Muestra un mensaje en el SystemTray
	 */
	public void showMessage(String caption, String message,TrayIcon.MessageType messageType);

}
