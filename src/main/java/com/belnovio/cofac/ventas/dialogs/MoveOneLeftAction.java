/*
 * Icon-only action with a tooltip that moves a single unit of the selected product from
 * SplitTicketDialog's target table back to the source side. It is disabled at first and follows
 * the target table's selection afterwards.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class MoveOneLeftAction extends DefaultAction {

	final SplitTicketDialog owner;

	MoveOneLeftAction(SplitTicketDialog parent) {
		super();
		this.owner = parent;
	}

	@Override
	public void init() {
		putValue(Action.NAME, "");
		putValue(Action.SHORT_DESCRIPTION, "Mover un solo producto a la izquierda");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/32x32/actions/go-previous.png"));
		setEnabled(false);
		// Waiting until getValueIsAdjusting is false avoids recomputing the enabled state on every
		// intermediate selection event.
		owner.targetTable.getSelectionModel().addListSelectionListener(evt -> {
			if (!evt.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// A single selected row is required, and that row's product must have a null subproducto
		// JSON; every other selection leaves the action disabled.
		if (owner.targetTable.getSelectedRowCount() == 1) {
			return ((ProductoVentaInfoSupportDto) owner.targetTable.getSelectedPojo()).getSubproductoJson() == null;
		}
		return false;
	}

	@Override
	protected void doAction(ActionEvent evt) {
		owner.moveOneToSource();
	}

}
