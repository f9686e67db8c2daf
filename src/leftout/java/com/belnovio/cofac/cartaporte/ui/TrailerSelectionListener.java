/*
 * Forwards each action event to the form's onRemolqueChanged, which refills the trailer plate
 * choices.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TrailerSelectionListener implements ActionListener {

	TrailerSelectionListener(CartaPorteForm form_) {
		form=form_;
	}

	final CartaPorteForm form;

	@Override
	public void actionPerformed(ActionEvent e) {
		form.onRemolqueChanged();
	}

}
