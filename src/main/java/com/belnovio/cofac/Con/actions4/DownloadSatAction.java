/*
 * Action that starts the SAT download through ConstanciaPanel.confirmDownload. init registers it
 * as an Observer of the panel, and each notification recomputes the enabled state from whether the
 * panel's session reports a connection.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Downloads the constancia de situación fiscal from the SAT; enabled while the session is
 * connected.
 */
final class DownloadSatAction extends DefaultAction implements Observer {
	final ConstanciaPanel owner;

	DownloadSatAction(final ConstanciaPanel owner) {
		this.owner = owner;
	}

	public void init() {
		owner.registerObserver(this);
		this.putValue(Action.NAME, "Descargar");
		this.putValue(Action.SHORT_DESCRIPTION, "Descargar constancia de situación fiscal");
		this.putValue(Action.SMALL_ICON, ResourceUtils
				.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/sat_go.png"));
		this.setEnabled(checkEnabled());
	}

	protected void doAction(final ActionEvent e) {
		owner.confirmDownload();
	}

	@Override
	protected boolean checkEnabled() {
		// getSession() must not return null here, since both init and every update call this.
		return owner.getSession().isConnected();
	}

	public void update(final Observable o, final Object arg) {
		this.setEnabled(checkEnabled());
	}
}
