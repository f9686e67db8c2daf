/*
 * Action that starts the compliance-opinion download through the owning panel. It observes the
 * panel and recomputes its enabled state, which depends only on the session being connected, on
 * every notification.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DownloadOpinionAction extends DefaultAction implements Observer {

	final OpinionCumplimientoPanel owner;

	DownloadOpinionAction(final OpinionCumplimientoPanel controller) {
		this.owner = controller;
	}

	public void init() {
		owner.registerObserver(this);
		this.putValue(Action.NAME, "Descargar");
		this.putValue(Action.SHORT_DESCRIPTION, "Descargar opinión de cumplimiento");
		this.putValue(Action.SMALL_ICON, ResourceUtils
				.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/sat_go.png"));
		this.setEnabled(checkEnabled());
	}

	protected void doAction(final ActionEvent e) {
		// Holding Ctrl while triggering the action passes true to startDownload. A plain click or
		// key press passes false.
		owner.startDownload((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getSession().isConnected();
	}

	/**
	 * Called by the panel's observable on any change. The argument is ignored and only the
	 * connection check is redone.
	 */
	public void update(final Observable o, final Object arg) {
		this.setEnabled(checkEnabled());
	}

}
