/*
 * Icon-only action with a tooltip that moves the whole selected product from SplitTicketDialog's
 * target table back to the source side. It starts disabled, and its enabled state is then driven
 * by the target table's selection.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class MoveAllLeftAction extends DefaultAction {

	final SplitTicketDialog owner;

	MoveAllLeftAction(SplitTicketDialog parent) {
		super();
		this.owner = parent;
	}

	@Override
	public void init() {
		putValue(Action.NAME, "");
		putValue(Action.SHORT_DESCRIPTION, "Mover todo el producto a la izquierda");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/32x32/actions/go-first.png"));
		setEnabled(false);
		// The state is recomputed only once a selection change has settled, so intermediate events
		// fired while the selection is still adjusting are skipped.
		owner.targetTable.getSelectionModel().addListSelectionListener(evt -> {
			if (!evt.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// Enabled only for exactly one selected row whose product has no subproducto JSON; no
		// selection or several rows disable it.
		if (owner.targetTable.getSelectedRowCount() == 1) {
			return ((ProductoVentaInfoSupportDto) owner.targetTable.getSelectedPojo()).getSubproductoJson() == null;
		}
		return false;
	}

	@Override
	protected void doAction(ActionEvent evt) {
		owner.moveSelectedToSource();
	}

}
