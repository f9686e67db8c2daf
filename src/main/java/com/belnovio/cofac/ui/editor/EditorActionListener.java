/*
 * Passes every action event straight to the form's handleEditorAction; the listener keeps no state
 * besides the form it serves.
 */
package com.belnovio.cofac.ui.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditorActionListener implements ActionListener {
	final ContactForm editor;
	EditorActionListener( ContactForm editor ) {
		this.editor = editor;
	}
	public void actionPerformed( ActionEvent e ) {
		editor.handleEditorAction( e );
	}
}
