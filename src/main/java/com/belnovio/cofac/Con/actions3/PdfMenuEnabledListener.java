/*
 * Forwards each property change to PdfMenuAction4 by recomputing its checkEnabled and setting the
 * action's enabled flag from it.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PdfMenuEnabledListener implements PropertyChangeListener {

	PdfMenuEnabledListener(PdfMenuAction4 paramPdfMenuAction) {
		this.owner = paramPdfMenuAction;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}
	final PdfMenuAction4 owner;
}
