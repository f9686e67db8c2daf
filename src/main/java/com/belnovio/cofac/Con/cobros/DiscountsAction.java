/*
 * Shows the accounts to which the selected payable was applied as a discount. Its enabled state is
 * computed by isEnabledAfterAction in initialize, on panel notifications via update, and on
 * selection changes via SelectionEnabledListener.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class DiscountsAction extends LicensedAction implements Observer {

	@Override
	public void initialize() {
		putValue(NAME, "Descuentos");
		putValue(SHORT_DESCRIPTION, "Muestra el listado de las cuentas a las que se aplicó como descuento la cuenta seleccionada");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"));

		setEnabled(isEnabledAfterAction());
		panel.registerObserver(this);
		panel.getTable().getSelectionModel().addListSelectionListener(new SelectionEnabledListener(this));
	}

	protected void perform(ActionEvent e) {
		panel.showDiscounts();
	}

	/**
	 * Requires edit permission and exactly one selected row whose CFDI comprobante type is
	 * "egreso". An "ingreso" row, or two selected rows, disables the action. A null type also
	 * yields false because the constant is on the left of equals.
	 */
	protected boolean isEnabledAfterAction() {
		if(panel.getPermissions().canEdit() && panel.getTable().getSelectedRowCount() == 1) {
			CuentaPorPagarDto c = panel.getSelectedDto();
			return "egreso".equals(c.getCfdiTipoComprobante());
		}
		else return false;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}

	final PayableAccountsPanel panel;

	DiscountsAction(PayableAccountsPanel panel) {
		super(panel.getSession().getLicense());
		this.panel = panel;
	}

}
