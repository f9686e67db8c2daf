/*
 * Forwards every action event unchanged to the form's dispatchAction, keeping no state beyond the
 * ContactForm it was built with.
 */
package com.belnovio.cofac.ui.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionDispatchListener implements ActionListener {
	final ContactForm editor;
	ActionDispatchListener( ContactForm editor ) {
		this.editor = editor;
	}
	public void actionPerformed( ActionEvent e ) {
		editor.dispatchAction( e );
	}
}
