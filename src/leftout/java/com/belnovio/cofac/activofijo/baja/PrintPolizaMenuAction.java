/*
 * Drop-down print menu for polizas whose two PrintPolizaAction items share one PolizaPage
 * controller. It observes the controller and is enabled whenever the session is logged in, with no
 * dependence on selection.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class PrintPolizaMenuAction extends ShowDropDownMenuAction implements Observer {

	final PolizaPage controller;

	public PrintPolizaMenuAction(PolizaPage controller) {
		this.controller = controller;
		// The null entry sits between the two print variants, which differ only in their first
		// boolean flag.
		super(new Action[] { new PrintPolizaAction(controller, false, false), null, new PrintPolizaAction(controller, true, false) });
	}

	protected void init() {
		setEnabled(checkEnabled());
		controller.addObserver(this);
		putValue(Action.NAME, "Imprimir");
		putValue(Action.SHORT_DESCRIPTION, "Imprimir pólizas");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
	}

	@Override
	protected boolean checkEnabled() {
		// The only condition is an active login; update recomputes it on every controller
		// notification.
		return controller.getSesion().isLoggedIn();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
