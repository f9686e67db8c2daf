/*
 * Turns mouse drags and moves over the form's text pane into EditorMouseEvents that carry the
 * attributes of the paragraph under the pointer, and passes them to each listener in the form's
 * mouseMotionListeners list. Both methods take the same steps and differ only in the callback they
 * invoke.
 */
package com.belnovio.cofac.ui.editor;

import com.metaphaseeditor.EditorMouseEvent;
import com.metaphaseeditor.EditorMouseMotionListener;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;

class EditorMouseMotionAdapter implements MouseMotionListener {
	final ContactForm editor;
	EditorMouseMotionAdapter( ContactForm editor ) {
		this.editor = editor;
	}
	public void mouseDragged( MouseEvent e ) {
		// viewToModel gives a negative offset when the point maps to no text position; such events
		// are dropped without notifying any listener.
		int offset = editor.textPane.viewToModel( e.getPoint() );
		if( offset >= 0 ) {
			Element paragraph = editor.document.getParagraphElement( offset );
			// Listeners receive a copy of the paragraph's attributes, not the element's own set.
			SimpleAttributeSet paragraphAttributes = new SimpleAttributeSet( paragraph.getAttributes() );
			EditorMouseEvent editorMouseEvent = new EditorMouseEvent();
			editorMouseEvent.setNearestParagraphAttributes( paragraphAttributes );
			// Listeners are called in list order, on the thread that delivered the mouse event.
			for( int ii = 0; ii < editor.mouseMotionListeners.size(); ii++ ) {
				EditorMouseMotionListener listener = editor.mouseMotionListeners.get( ii );
				listener.mouseDragged( editorMouseEvent );
			}
		}
	}
	public void mouseMoved( MouseEvent e ) {
		int offset = editor.textPane.viewToModel( e.getPoint() );
		if( offset >= 0 ) {
			Element paragraph = editor.document.getParagraphElement( offset );
			SimpleAttributeSet paragraphAttributes = new SimpleAttributeSet( paragraph.getAttributes() );
			EditorMouseEvent editorMouseEvent = new EditorMouseEvent();
			editorMouseEvent.setNearestParagraphAttributes( paragraphAttributes );
			for( int ii = 0; ii < editor.mouseMotionListeners.size(); ii++ ) {
				EditorMouseMotionListener listener = editor.mouseMotionListeners.get( ii );
				listener.mouseMoved( editorMouseEvent );
			}
		}
	}
}
