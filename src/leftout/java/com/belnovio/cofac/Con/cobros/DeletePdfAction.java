/*
 * Swing action that tells the owning panel to delete a payment's generated PDF. It is enabled only
 * with an active session, exactly one selected row and a positive received-XML id on that row.
 * init adds a DeletePdfListener so this check runs again as the table selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class DeletePdfAction extends DefaultAction {

	final EgresosRealizadosPanel owner;

	DeletePdfAction(EgresosRealizadosPanel owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Eliminar");
		putValue(SHORT_DESCRIPTION, "Elimina el pdf si ya fue generado");
		owner.getTable().getSelectionModel().addListSelectionListener(new DeletePdfListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// The cast treats the panel's selected object as a PagoRealizadoDto.
		return owner.getSession().isActive() && owner.getTable().getSelectedRowCount() == 1 && ((PagoRealizadoDto) owner.getSelectedDto()).getRecibidoXmlId() > 0;
	}

	protected void doAction(ActionEvent e) {
		owner.deletePdf();
	}
}
