/*
 * Toolbar action, with an icon but no text, that asks a ProductTransferDialog to move a whole
 * product to the left. Its enabled state follows the selection in the dialog's productsTable
 * through a listener added in init.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.event.ListSelectionEvent;

final class MoveAllLeftAction extends DefaultAction {

	public void init() {
		putValue(Action.NAME, "");
		putValue(Action.SHORT_DESCRIPTION, "Mover todo el producto a la izquierda");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/32x32/actions/go-first.png"));
		// Starts disabled, since it is only enabled once a qualifying row is selected.
		setEnabled(false);
		// Re-evaluates the enabled state only when a selection change has settled, skipping the
		// intermediate events fired while the user is still dragging.
		owner.productsTable.getSelectionModel().addListSelectionListener((ListSelectionEvent event) -> {
			if (!event.getValueIsAdjusting()) {
				this.setEnabled(checkEnabled());
			}
		});
	}
	
	/**
	 * 
	 * @param ventasDialog Dialogo que contiene esta acción
	 */
	MoveAllLeftAction(final ProductTransferDialog ventasDialog) {
		// the owner is needed by init(), which the super constructor runs
		this.owner = ventasDialog;
		super();
	}
	final ProductTransferDialog owner;
	@Override
	protected boolean checkEnabled() {
		// Enabled only for exactly one selected row whose product has no subproduct JSON; no
		// selection or several rows give false.
		if(owner.productsTable.getSelectedRowCount() == 1) {
			final ProductoVentaInfoSupportDto pvisd = (ProductoVentaInfoSupportDto)owner.productsTable.getSelectedPojo();
			return pvisd.getSubproductoJson()==null;
		} else {
			return false;
		}
	}
	protected void doAction(final ActionEvent actionEvent) {
		owner.moveAllToLeft();
	}
}
