/*
 * A mouse listener that calls the owning ProgressPanel's cancel method on each click of the
 * component it is attached to.
 */
package com.belnovio.cofac.articulo69;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickHandler extends MouseAdapter {
	@Override
	public void mouseClicked(MouseEvent event)
	{
		this.owner.cancel();
	}
	ClickHandler(ProgressPanel owner) {
		this.owner = owner;
	}
	final ProgressPanel owner;
}
