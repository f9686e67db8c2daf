/*
 * Drop-down action holding the client and payment-method modifiers; its constructor builds both
 * entries over the same panel. It is enabled only when permission is granted and exactly one
 * selected row has status Vigente. That check is refreshed on panel observer notifications and on
 * TABLE_ROW_SELECTION events through a ModifySelectionListener.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ModifyMenuAction extends ShowDropDownMenuAction implements Observer {

	final RemisionTicketsPanel panel;

	ModifyMenuAction(final RemisionTicketsPanel panel) {
		this.panel = panel;
		super(new Action[] { new ModifyClienteAction(panel), new ModifyPaymentAction(panel) });
	}

	public void init() {
		this.setEnabled(this.checkEnabled());
		this.panel.registerObserver(this);
		this.putValue(Action.NAME, "Modificar");
		this.putValue(Action.SHORT_DESCRIPTION, "Modificar información de la venta");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/pencil.png"));
		this.panel.addListener("TABLE_ROW_SELECTION", new ModifySelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		if (this.panel.getPermissions().isGranted()
				&& this.panel.getTable() != null
				&& this.panel.getTable().getSelectedRowCount() == 1) {
			// Because exactly one row is selected, getSelectedPojo refers to that row. Any status
			// other than Vigente disables the whole menu, including the entry point to both
			// entries.
			return "Vigente".equals(((VentaDto) this.panel.getSelectedPojo()).getStatus());
		}
		return false;
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
