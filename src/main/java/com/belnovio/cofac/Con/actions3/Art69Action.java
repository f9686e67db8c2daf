/*
 * Wires a Swing action to the host panel: perform hands off to the host's article 69 display, and
 * the enabled flag follows the host session, set in initialize and recomputed in update.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Runs the host's article 69 query. It is enabled only while the host session is active.
 */
final class Art69Action extends LicensedAction implements Observer {

	final ComprobantesRecibidosPanel host;

	Art69Action(ComprobantesRecibidosPanel host) {
		// The license is read from the host's context before the field is assigned, so a null host
		// fails here with a NullPointerException.
		super(host.getContext().getLicense());
		this.host = host;
	}

	@Override
	public void initialize() {
		this.setEnabled(this.isEnabledAfterAction());
		this.putValue(Action.NAME, "Articulo 69");
		this.putValue(Action.SHORT_DESCRIPTION,
				"Validar que los proveedores no se encuentren en el listado del artículo 69");
		this.putValue(Action.SMALL_ICON,
				ResourceUtils.getImage("com/famfamfam/silk/application_form_magnify.png"));
	}

	@Override
	protected void perform(ActionEvent e) {
		this.host.mostrarArticulo69();
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Asks the host on every call and caches nothing, so the result reflects the session at
		// that moment.
		return this.host.getSession().isActive();
	}

	/**
	 * Re-checks the session state whenever an observed object notifies.
	 */
	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.isEnabledAfterAction());
	}
}
