/*
 * Undo action behind a tool bar button and Ctrl+Z in ContactForm, working on the form's
 * undoManager directly. After undoing, it checks canUndo again for itself and asks the redo action
 * to update, since an undo makes a redo available. A failed undo is rethrown as the unchecked
 * MetaphaseEditorException.
 */
package com.belnovio.cofac.ui.editor;

import com.metaphaseeditor.MetaphaseEditorException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.CannotUndoException;

/**
 * Undoes the last edit of the editor's document; refresh keeps it enabled only while there is
 * something to undo.
 */
class UndoAction extends AbstractAction {
	final ContactForm editor;

	public UndoAction( ContactForm editor ) {
		super( "Undo" );
		this.editor = editor;
		// Stays disabled until refresh finds something in undoManager to undo.
		setEnabled( false );
	}

	public void actionPerformed( ActionEvent e ) {
		try {
			editor.undoManager.undo();
		} catch( CannotUndoException cue ) {
			throw new MetaphaseEditorException( cue.getMessage(), cue );
		}
		refresh();
		editor.redoAction.updateEnabled();
	}

	protected void refresh() {
		setEnabled( editor.undoManager.canUndo() );
	}
}
