/*
 * Calls refresh on the given CalculosForm each time the watched component loses focus, whichever
 * component receives focus next.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostRefreshListener extends FocusAdapter {
	
	final CalculosForm target;
	
	FocusLostRefreshListener(CalculosForm target) {
		super();
		this.target = target;
	}
	
	@Override
	public void focusLost(FocusEvent ignore) {
		target.refresh();
	}

} // FocusLostRefreshListener
