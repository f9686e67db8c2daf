/*
 * Calls the owner's exportToExcel with a fixed name, tooltip and icon, and is enabled while the
 * owner's session reports isEnabled. It observes the owner and rechecks enablement on each update.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;

final class LayoutAction extends DefaultAction implements Observer {
	final IncidenciaNominaPanel owner;

	LayoutAction(IncidenciaNominaPanel owner) {
		// The owner is set before super() so that it is available if the superclass constructor
		// runs init().
		this.owner = owner;
		super();
	}

	@Override
	protected void init() {
		this.setEnabled(this.checkEnabled());
		owner.registerObserver(this);
		putValue(AbstractAction.NAME, "Layout");
		putValue(AbstractAction.SHORT_DESCRIPTION, "Generar el layout de importación de incidencias");
		putValue(AbstractAction.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/window-new.png"));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getSession().isEnabled();
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.exportToExcel();
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
