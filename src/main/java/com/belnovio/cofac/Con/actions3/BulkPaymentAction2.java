/*
 * Action that asks the received-CFDI panel to create bulk payments; BulkPaymentEnabledListener
 * recomputes its enabled state whenever the panel fires a table row selection event.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

class BulkPaymentAction2 extends DefaultAction {

	BulkPaymentAction2(ComprobantesRecibidosPanel paramComprobantesRecibidosPanel) {
		owner = paramComprobantesRecibidosPanel;
		super();
	}

	protected void init() {
		putValue("Name", "Realizar Pagos Masivamente");
		putValue("ShortDescription", "Realiza el pagos con las cantidades que indicadas en el CFDI");
		owner.addListener("TABLE_ROW_SELECTION", new BulkPaymentEnabledListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Enabled only with permission, a table, at least one selected row and a selected DTO of
		// type "ingreso"; the && chain stops before reading the row count of a null table.
		return (owner.getPermissions().isAllowed()) && (owner.getTable() != null)
				&& (owner.getTable().getSelectedRowCount() > 0)
				&& ("ingreso".equals(owner.getSelectedDto().getTipoComprobante()));
	}

	public void doAction(ActionEvent evt) {
		this.owner.crearPagosMasivos();
	}
	final ComprobantesRecibidosPanel owner;
}
