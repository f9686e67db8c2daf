/*
 * Key listener that relays pressed, released and typed events, one for one, to the matching
 * handler methods on the ContactForm it was built with.
 */
package com.belnovio.cofac.ui.editor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EditorKeyAdapter extends KeyAdapter {
	final ContactForm editor;
	EditorKeyAdapter( ContactForm editor ) {
		this.editor = editor;
	}
	public void keyPressed( KeyEvent e ) {
		editor.keyPressedHandler( e );
	}
	public void keyReleased( KeyEvent e ) {
		editor.keyReleasedHandler( e );
	}
	public void keyTyped( KeyEvent e ) {
		editor.keyTypedHandler( e );
	}
}
