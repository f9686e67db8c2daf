package com.belnovio.cofac.ui.editor;

import com.metaphaseeditor.MetaphaseEditorException;

import java.awt.event.ActionEvent;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLDocument;

/**
 * <p>Class for inserting text.</p> <p>This Class inserts a fixed text into the document of the
 * text pane at the caret position.</p>
 */
public class InsertTextAction extends StyledEditorKit.StyledTextAction {
    private ContactForm editor;
    private String text; // text to insert as new content

    /**
     * Creates an <code>InsertTextAction</code> instance.
     *
     * @param pane the editor whose text pane receives the text
     * @param name the name for the action
     * @param text the text to insert
     */
    public InsertTextAction( ContactForm pane, String name, String text ) {
        super( name );
        this.editor = pane;
        this.text = text;
    }

    /**
     * <p>Action performed method.</p> This method inserts the new content.
     *
     * @param e the <code>ActionEvent</code> instance delivered when the
     *          action is performed
     */
    public void actionPerformed( ActionEvent e ) {
        try {
            JTextPane textPane = editor.getTextPane();
            HTMLDocument htmlDoc = ( HTMLDocument )textPane.getDocument();
            // The text is inserted at the caret without attributes. Any selected text is kept, not
            // replaced.
            htmlDoc.insertString( textPane.getCaretPosition(), text, null );
            editor.refreshEditor();
        } catch( BadLocationException e2 ) {
            // An invalid caret offset is rethrown wrapped in MetaphaseEditorException.
            throw new MetaphaseEditorException( e2.getMessage(), e2 );
        }
    }
}
