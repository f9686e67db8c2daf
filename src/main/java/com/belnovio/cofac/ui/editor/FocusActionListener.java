/*
 * Returns keyboard focus to the form's text pane on every action event it receives, ignoring the
 * event's contents.
 */
package com.belnovio.cofac.ui.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FocusActionListener implements ActionListener {
	final ContactForm editor;
	FocusActionListener( ContactForm editor ) {
		this.editor = editor;
	}
	public void actionPerformed( ActionEvent e ) {
		editor.textPane.requestFocus();
	}
}
