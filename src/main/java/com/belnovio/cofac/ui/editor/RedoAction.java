/*
 * Redo command that replays the form's undo manager, then re-evaluates its own enabled state and
 * refreshes the form's state listener.
 */
package com.belnovio.cofac.ui.editor;

import com.metaphaseeditor.MetaphaseEditorException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.CannotRedoException;

class RedoAction extends AbstractAction {
	final ContactForm editor;
	public RedoAction( ContactForm editor ) {
		super("Redo");
		this.editor = editor;
		// Starts disabled; updateEnabled has to be called once the undo manager has something to
		// redo.
		setEnabled( false );
	}
	public void actionPerformed( ActionEvent e ) {
		try {
			editor.undoManager.redo();
		} catch( CannotRedoException cre ) {
			// A failed redo surfaces as MetaphaseEditorException, skipping the enabled-state
			// update and the refresh.
			throw new MetaphaseEditorException( cre.getMessage(), cre );
		}
		updateEnabled();
		editor.stateListener.refresh();
	}
	protected void updateEnabled() {
		if( editor.undoManager.canRedo() ) {
			setEnabled( true );
		} else {
			setEnabled( false );
		}
	}
}
