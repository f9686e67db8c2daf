// Stand-in for com.metaphaseeditor.EditorMouseEvent (the Metaphase HTML editor, served by no
// registry): the event that carries the paragraph attributes under the pointer.
package com.metaphaseeditor;

import javax.swing.text.SimpleAttributeSet;

public class EditorMouseEvent {
	private SimpleAttributeSet nearestParagraphAttributes;

	public SimpleAttributeSet getNearestParagraphAttributes() {
		return nearestParagraphAttributes;
	}

	public void setNearestParagraphAttributes(SimpleAttributeSet nearestParagraphAttributes) {
		this.nearestParagraphAttributes = nearestParagraphAttributes;
	}
}
