// Stand-in for com.metaphaseeditor.EditorMouseMotionListener (the Metaphase HTML editor, served by
// no registry): listens to pointer moves over the editor's paragraphs.
package com.metaphaseeditor;

public interface EditorMouseMotionListener {
	void mouseDragged(EditorMouseEvent event);

	void mouseMoved(EditorMouseEvent event);
}
