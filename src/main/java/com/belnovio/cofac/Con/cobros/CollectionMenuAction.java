/*
 * Builds the "Cobrar" drop-down over the receivables panel. It holds per-account collection,
 * massive collection, single combined collection, and Excel/template imports. Its enabled state is
 * set in init and refreshed both by panel notifications through update and by
 * SelectionEnableListenerD on selection changes. Its checkEnabled applies the same rule as
 * CollectAction and SingleCollectAction, so the menu opens only when those would accept the
 * selection.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class CollectionMenuAction extends ShowDropDownMenuAction implements Observer {

	public void init() {
		putValue(Action.NAME, "Cobrar");
		putValue(Action.SHORT_DESCRIPTION, "Crear cobro sobre las cuentas por cobrar seleccionadas");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_add.png"));
		this.setEnabled(checkEnabled());
		panel.registerObserver(this);
		panel.getTable().getSelectionModel().addListSelectionListener(new SelectionEnableListenerD(this));
	}

	protected boolean checkEnabled() {
		// Edit permission and at least one selected row are required. Any selected account that is
		// an "egreso" comprobante or already "Cobrada" disables the whole menu, even if the other
		// rows are fine.
		if(panel.getPermissions().canEdit() && panel.getTable().getSelectedRowCount() > 0) {
			// Disabled when any selected account is an egreso or already collected
			for(CuentaPorCobrarDto cuentaPorCobrar: panel.getSelectedDtos()) {
				if("egreso".equals(cuentaPorCobrar.getIngresoTipoComprobante())
					|| "Cobrada".equals(cuentaPorCobrar.getStatus()))
					return false;
			}
			return true;
		} else return false;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

	final ReceivablesPanel panel;

	CollectionMenuAction(ReceivablesPanel panel) {
		// The null entries split the items into the per-account and massive collections, the
		// single combined collection, and the Excel and template imports.
		super(new Action[]{
			new CollectAction(panel),
			new CobroMasivoAction(panel),
			null,
			new SingleCollectAction(panel),
			null,
			new VariosCobrosExcelAction(panel),
			new PlantillaCobrosAction(panel)
		});
		this.panel = panel;
	}
}
