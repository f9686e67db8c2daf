package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Esta acción elimina el archivo PDF de la retención seleccionada si ya fue generado.
 */
final class DeleteRetentionPdfAction extends DefaultAction {
	/**
	 * Panel para las retenciones de pago recibidas.
	 */
	final RetencionPagoRecibidaView panel;

	/**
	 * Constructor para esta acción.
	 *
	 * @param owner Panel para las retenciones de pago recibidas.
	 */
	DeleteRetentionPdfAction(final RetencionPagoRecibidaView owner) {
		super();
		panel = owner;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Elimina el pdf si ya fue generado");
		panel.addListener("TABLE_ROW_SELECTION", new DeleteRetentionPdfListener(this));
	}


	@Override
	protected boolean checkEnabled() {
		// Only a single selected row counts. The action is enabled when that row's XML id is
		// positive, and disabled for zero or negative ids or any other selection size.
		if (panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1) {
			final RetencionPagoRecibidoDto dto = panel.getSelectedDto();
			return dto.getXmlId() > 0;
		}
		return false;
	}


	@Override
	protected void doAction(final ActionEvent event) {
		panel.deleteCachedPdf();
	}
}
