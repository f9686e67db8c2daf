/*
 * Hands every action event to ContactForm.relay unchanged; it holds no state besides the form.
 */
package com.belnovio.cofac.ui.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RelayActionListener implements ActionListener {
	final ContactForm editor;
	RelayActionListener( ContactForm editor ) {
		this.editor = editor;
	}
	public void actionPerformed( ActionEvent e ) {
		editor.relay( e );
	}
}
