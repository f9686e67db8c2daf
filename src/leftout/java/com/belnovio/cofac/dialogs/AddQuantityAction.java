/*
 * A Swing action labelled "Agregar" with a table-add icon whose only work is to call addQuantity
 * on the quantities dialog that owns it, keeping no state besides that owner.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddQuantityAction extends DefaultAction {
	final CartaPorteQuantitiesDialog2 owner;

	AddQuantityAction(CartaPorteQuantitiesDialog2 owner) {
		this.owner = owner;
	}

			public void init() {
				putValue(Action.NAME, "Agregar");
				putValue(Action.SHORT_DESCRIPTION, "Agregar cantidad");
				putValue(Action.SMALL_ICON, ResourceUtils
						.getImage("com/famfamfam/silk/table_add.png"));
			}

			protected void doAction(ActionEvent ev) {
				owner.addQuantity();
			}
		}
