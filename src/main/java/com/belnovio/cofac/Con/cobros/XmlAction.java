/*
 * Opens the XML file of the selected payment on EgresosRealizadosPanel by calling openXml. The
 * enabled state is recomputed both when the panel notifies its observers and, through
 * XmlSelectionListener, when the table selection settles.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class XmlAction extends DefaultAction implements Observer {
	final EgresosRealizadosPanel controller;

	XmlAction(EgresosRealizadosPanel controller) {
		this.controller = controller;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		controller.registerObserver(this);
		putValue(NAME, "XML");
		putValue(SHORT_DESCRIPTION, "Mostrar archivo XML");

		putValue(SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));

		controller.getTable().getSelectionModel().addListSelectionListener(new XmlSelectionListener(this));
	}

	@Override
	protected void doAction(ActionEvent e) {
		controller.openXml();
	}

	@Override
	protected boolean checkEnabled() {

		// The context is checked first, so no selected row is looked up when no context is
		// available.
		if (!controller.getContext().isAvailable())
			return false;

		// Example: one selected row with recibidoId 12 enables the action, while recibidoId 0 or
		// two selected rows disable it.
		if (controller.getTable().getSelectedRowCount() == 1) {
			PagoRealizadoDto cobro = controller.getSelectedDto();
			return cobro.getRecibidoId() > 0;
		}

		return false;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
