package com.belnovio.cofac.ui.editor;

import com.metaphaseeditor.MetaphaseEditorException;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLDocument;

/**
 * <p>Class which refreshes HTML in a tag.</p> <p>The class finds the anchor or content element
 * enclosing the selection start and replaces that element with its own text, which is parsed again
 * as HTML.</p>
 */
public class RefreshHtmlElementAction extends StyledEditorKit.StyledTextAction {
    private ContactForm editor;

    /**
     * Creates a <samp>RefreshHtmlElementAction</samp> instance.
     *
     * @param pane a <code>ContactForm</code> property representing
     *             the current editor
     * @param name the name for the action
     */
    public RefreshHtmlElementAction( ContactForm pane, String name ) {
        super( name );
        this.editor = pane;
    }

    /**
     * The action performed method.
     *
     * @param e the <code>ActionEvent</code> instance delivered when the
     *          action is performed
     */
    public void actionPerformed( ActionEvent e ) {
        JTextPane textPane = editor.getTextPane();
        // The pane's document must be an HTMLDocument, otherwise ClassCastException is thrown.
        HTMLDocument htmlDoc = ( HTMLDocument )textPane.getDocument();
        int offset = textPane.getSelectionStart();
        Element elem = htmlDoc.getCharacterElement( offset );
        Element returnElem = null;
        // Walks up from the character element to the first "a" or "content" element. If neither is
        // found, nothing changes.
        while( elem != null ) {
            String name = elem.getName();
            if( name.equals( "a" ) || name.equals( "content" ) ) {
                returnElem = elem;
                break;
            }
            elem = elem.getParentElement();
        }

        if( returnElem != null ) {
            try {
                // The element is replaced by its plain text, parsed again as HTML, so markup
                // characters in that text become tags.
                htmlDoc.setOuterHTML( returnElem, htmlDoc.getText( returnElem.getStartOffset(), returnElem.getEndOffset() - returnElem.getStartOffset() ) );
                // The editor is refreshed only after a successful replacement.
                editor.refreshEditor();
            } catch( IOException e2 ) {
                // Checked errors are rethrown wrapped in MetaphaseEditorException.
                throw new MetaphaseEditorException( e2.getMessage(), e2 );
            } catch( BadLocationException e2 ) {
                throw new MetaphaseEditorException( e2.getMessage(), e2 );
            }
        }
    }
}
