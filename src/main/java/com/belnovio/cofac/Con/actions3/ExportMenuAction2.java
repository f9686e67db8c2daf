package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para exportar los CFDI's que el usuario haya seleccionado.
 */
final class ExportMenuAction2 extends ShowDropDownMenuAction implements Observer {
	/**
	 * Panel para las retenciones recibidas.
	 */
	final RetencionPagoRecibidaView panel;

	/**
	 * Constructor.
	 *
	 * @param owner Panel para las retenciones recibidas.
	 */
	ExportMenuAction2(final RetencionPagoRecibidaView owner) {
		// Both child actions share this owner and are passed to the drop-down base class in this
		// order, XML only first.
		super(new Action[]{new ExportXmlOnlyAction(owner), new ExportXmlAndPdfAction(owner)});
		panel = owner;
	}

	/**
	 * Inicializa esta acción.
	 */
	public void init() {
		// The initial state is computed before registering as observer, so it is correct before
		// the first session notification.
		this.setEnabled(checkEnabled());
		panel.registerObserver(this);
		this.putValue(Action.NAME, "Exportar");
		this.putValue(Action.SHORT_DESCRIPTION, "Exportar los CFDI's seleccionados");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
		panel.addListener("TABLE_ROW_SELECTION", new ExportMenuListener(this));
	}

	/**
	 * Indica si esta acción se encuentra habilitada.
	 *
	 * @return TRUE si hay conexión y al menos un renglón seleccionado.
	 */
	protected boolean checkEnabled() {
		final var s = panel.getSession();
		// Needs a connected session and at least one selected row; a null table disables it.
		return s.isConnected() && (panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0);
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}
}
