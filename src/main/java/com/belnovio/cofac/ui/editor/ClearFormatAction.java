package com.belnovio.cofac.ui.editor;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;

/**
 * <p>Class for clearing text formatting attributes.</p> <p>The paragraph attributes at the caret
 * are removed, then the character attributes of each character of the selection (or of the
 * character at the caret) are removed, except the <code>NAME</code> attribute. A character that
 * carries an image attribute (<code>SRC</code>, <code>BORDER</code>, <code>WIDTH</code>,
 * <code>HEIGHT</code> or <code>ALT</code>) keeps its formatting.</p>
 */
public class ClearFormatAction extends StyledEditorKit.StyledTextAction {
    private ContactForm editor;

    /**
     * Creates a <code>ClearFormatAction</code> instance.
     *
     * @param pane a <code>ContactForm<code> property representing
     *             the current editor
     * @param name the name for the action
     */
    public ClearFormatAction( ContactForm pane, String name ) {
        super( name );
        this.editor = pane;
    }

    /**
     * <p>Action performed method.</p> <p>This method performs the formatting removal action. The
     * paragraph attributes are removed first, then a loop over the text selection removes the
     * character attributes of each character and applies the result to that character.</p>
     *
     * @param e the <code>ActionEvent</code> instance delivered when the
     *          action is performed
     */
    public void actionPerformed( ActionEvent e ) {
        JTextPane textPane = editor.getTextPane();
        /*
         * these are attributes that will not be removed by the action
         */
        Vector<String> noChange = new Vector();
        noChange.add( HTML.Attribute.SRC.toString() );
        noChange.add( HTML.Attribute.BORDER.toString() );
        noChange.add( HTML.Attribute.WIDTH.toString() );
        noChange.add( HTML.Attribute.HEIGHT.toString() );
        noChange.add( HTML.Attribute.ALT.toString() );

        // getSelectedText returns null when nothing is selected, which gives a length of 0.
        String selectedText = textPane.getSelectedText();
        int startOffset = textPane.getSelectionStart();
        SimpleAttributeSet paragraphAttributes;
        SimpleAttributeSet characterAttributes;

        paragraphAttributes = new SimpleAttributeSet( textPane.getParagraphAttributes() );

        /*
         * paragraph
         */
        Enumeration<?> paragraphAttNames = new SimpleAttributeSet( paragraphAttributes ).getAttributeNames();
        while( paragraphAttNames.hasMoreElements() ) {
            Object o = paragraphAttNames.nextElement();
            Object attribute = paragraphAttributes.getAttribute( o );
            // NAME holds the paragraph's tag; removing it turns the paragraph into another body.
            if( !o.toString().equals( HTML.Attribute.NAME.toString() ) ) {
                paragraphAttributes.removeAttribute( o );
            }
        }
        textPane.setParagraphAttributes( paragraphAttributes, true );

        int selLen;
        if( selectedText != null ) {
            selLen = selectedText.length();
        } else {
            selLen = 0;
        }

        /*
         * characters
         */
        for( int ii = startOffset; ii < startOffset + Math.max( selLen, 1 ); ii++ ) {
            // getCharacterAttributes reports the attributes at the caret, so the caret is moved to
            // each offset before reading.
            textPane.setCaretPosition( ii );
            // Works on a copy, so removals do not touch the document's own attribute set until it
            // is applied.
            characterAttributes = new SimpleAttributeSet( textPane.getCharacterAttributes().copyAttributes() );

            Enumeration<?> characterAttNames = new SimpleAttributeSet( characterAttributes ).getAttributeNames();
            boolean keepIt = false;
            // stops at the first attribute that must be kept
            while( !keepIt && characterAttNames.hasMoreElements() ) {
                Object o = characterAttNames.nextElement();
                for( int jj = 0; jj < noChange.size(); jj++ ) {
                    if( o.toString().equals( noChange.get( jj ) ) ) {
                        keepIt = true;
                        break;
                    }
                }
                // NAME is never removed, even when no image attribute is present.
                if( !keepIt && !o.toString().equals( HTML.Attribute.NAME.toString() ) ) {
                    characterAttributes.removeAttribute( o );
                }
            }

            /*
             * set character formatting
             */
            if( !keepIt ) {
                // Applying with replace=true to a one-character selection leaves the last visited
                // character selected afterwards.
                textPane.select( ii, ii + 1 );
                textPane.setCharacterAttributes( characterAttributes, true );
            }
        }
        editor.refreshEditor();
    }
}
