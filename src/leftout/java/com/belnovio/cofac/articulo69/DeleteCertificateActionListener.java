/*
 * Keeps a DeleteCertificateAction's enabled state in step with a list selection by re-running its
 * checkEnabled once each change settles, ignoring adjusting events.
 */
package com.belnovio.cofac.articulo69;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DeleteCertificateActionListener implements ListSelectionListener {
	final DeleteCertificateAction owner;

	DeleteCertificateActionListener(final DeleteCertificateAction owner) {
		this.owner = owner;
	}

	@Override
	public void valueChanged(final ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			this.owner.setEnabled(this.owner.checkEnabled());
		}
	}
}
