/*
 * Button action on the DispMag batch panel, labelled as rehires (08), that writes its file through
 * the panel's generateAltas. It is enabled whenever the panel is connected and needs no selection,
 * and it recomputes its state on every panel notification.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ReentryAction extends DefaultAction implements Observer {

	private final DispMagBatchPanel panel;

	ReentryAction(final DispMagBatchPanel panel) {
		this.panel = panel;
	}

	public void init() {
		this.setEnabled(this.checkEnabled());
		this.panel.addObserver(this);
		this.putValue(Action.NAME, "Generar Reingresos (08)");
		this.putValue(Action.SHORT_DESCRIPTION, "Generar formato de reingresos (08)");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		// The rehires label maps to generateAltas, so the suggested file name starts with "Altas".
		this.panel.generateAltas();
	}

	@Override
	protected boolean checkEnabled() {
		return this.panel.getContext().isConnected();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
