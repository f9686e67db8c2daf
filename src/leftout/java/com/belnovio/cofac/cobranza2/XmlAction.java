/*
 * Action that asks the panel to export the XML of the selected cobro, passing along whether Ctrl
 * and Alt were held. Call init after construction: it sets the labels and icon, observes the panel
 * so update re-checks the enabled state, and adds a ConciliarSelectionListener built around this
 * action to the table's selection model.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class XmlAction extends DefaultAction implements Observer {

	XmlAction(CobroPanel panel) {
		super();
		this.panel = panel;

	}

	public void init() {
		this.setEnabled(checkEnabled());
		panel.addObserver(this);
		this.putValue(Action.NAME, "XML");
		this.putValue(Action.SHORT_DESCRIPTION, "Mostrar archivo XML");
		this.putValue(Action.SMALL_ICON,
				ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));

		panel.getTable().getSelectionModel().addListSelectionListener(new ConciliarSelectionListener(this));
	}

	final CobroPanel panel;

	@Override
	protected void doAction(ActionEvent ae) {
		// The first flag passed to exportXml is true when Ctrl is held, and the second is true
		// when Alt is held.
		boolean shiftDown = (ae.getModifiers() & Event.CTRL_MASK) == Event.CTRL_MASK;
		boolean altDown = (ae.getModifiers() & Event.ALT_MASK) == Event.ALT_MASK;
		panel.exportXml(shiftDown, altDown);
	}

	@Override
	protected boolean checkEnabled() {
		// Requires edit permission, exactly one selected row and an emitido id above zero. Because
		// of short-circuit evaluation, getSelectedPojo is cast only when exactly one row is
		// selected.
		return panel.getPermissions().isEditable() && panel.getTable().getSelectedRowCount() == 1
				&& (((CobroRealizadoDto) panel.getSelectedPojo()).getEmitidoId() > 0);
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(checkEnabled());
	}
}
