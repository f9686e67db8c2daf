package com.belnovio.cofac.ui.editor;

import java.awt.event.ActionEvent;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.CSS;

/**
 * <p>Class for managing indentation. This class increases the left indentation of the current
 * paragraph by 30.</p>
 */
public class IndentIncreaseAction extends StyledEditorKit.StyledTextAction {

    private Float marginLeft = null;
    private int indent = 0;
    private ContactForm editor;

    /**
     * Creates an <code>IndentIncreaseAction</code> instance.
     *
     * @param nm   the name of the action for the button or menu icon
     * @param pane a <code>ContactForm</code> property representing
     *             the current editor
     */
    public IndentIncreaseAction( String nm, ContactForm pane ) {
        super( nm );
        this.editor = pane;
    }

    /**
     * <p>Action performed method.</p> <p>First the current left margin is read from the CSS
     * margin-left attribute of the paragraph. If it is missing the new indentation is 30, else it
     * is the current margin plus 30, never less than zero. The CSS margin-left attribute is then
     * replaced by a left indent with the new value.</p> <p>Nothing happens while the action is
     * disabled.</p>
     *
     * @param e the <code>ActionEvent</code> instance delivered when the
     *          action is performed
     */
    public void actionPerformed( ActionEvent e ) {

        // Disabled actions can still be invoked directly, so the state is checked here.
        if( !isEnabled() ) {
            return;
        }
        JTextPane textPane = editor.getTextPane();
        SimpleAttributeSet atts = new SimpleAttributeSet( textPane.getParagraphAttributes() );

        marginLeft = null;
        if( atts.getAttribute( CSS.Attribute.MARGIN_LEFT ) != null ) {
            // A trailing unit such as "px" is dropped; the remaining number must parse as a
            // float, otherwise NumberFormatException is thrown.
            marginLeft = new Float( atts.getAttribute( CSS.Attribute.MARGIN_LEFT ).toString()
                    .replaceAll( "[a-zA-Z%\\s]+$", "" ).trim() );
        }
        if( marginLeft == null ) {
            indent = 30;
        } else {
            // intValue truncates, so margin "12.7" gives 12 + 30 = 42.
            indent = marginLeft.intValue() + 30;
            marginLeft = new Float( indent );
        }
        // A negative margin is clamped, so "-50" gives -20, which becomes 0.
        if( indent < 0 ) {
            indent = 0;
            marginLeft = new Float( indent );
        }
        // The CSS margin is swapped for a LeftIndent so both do not apply at once.
        atts.removeAttribute( CSS.Attribute.MARGIN_LEFT );
        atts.addAttribute( StyleConstants.LeftIndent, new Float( indent ) ); // Indent modification
        // replace=true makes this set replace the paragraph's attributes.
        setParagraphAttributes( textPane, atts, true );
    }
}
