/*
 * A CloseAction built around a DoubleClickListener owner that keeps all of the parent's setup from
 * super.init() and only replaces the displayed name afterwards.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.cofac.ui.base.CloseAction;

@SuppressWarnings("unused")
public class CloseWithoutSavingAction extends CloseAction {
	final DoubleClickListener owner;

	protected CloseWithoutSavingAction(DoubleClickListener owner) {
		super(owner);
		this.owner=owner;
	}

	@Override
	protected void init() {
		super.init();
		putValue(NAME, "Cerrar (No hacer nada)");
	}
}
