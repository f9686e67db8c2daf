/*
 * Builds an HTML editor pane and its two tool bars once, in the constructor, and hands out the
 * same components through the create*Panel methods for the caller to place. The combos, the color
 * button and the key listener each get a listener object built with this form. The package-private
 * handlers below read those same combos and apply the choice to textPane through StyledEditorKit
 * actions, then call refreshEditor. All edits of document flow into undoManager, which UndoAction
 * and RedoAction read, and every path that changes the history calls refreshUndoState so their
 * enabled state follows.
 */
package com.belnovio.cofac.ui.editor;

import com.belnovio.common.util.ResourceUtils;
import com.metaphaseeditor.EditorMouseMotionListener;
import com.metaphaseeditor.MetaphaseEditorException;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.UndoManager;

/**
 * Rich text (HTML) editor for the body of a mail: two tool bars (paragraph format, font, size and
 * character styles; alignment, indent, color, clearing and undo) over the text. The text is read
 * and written as HTML with getData and setData.
 */
public class ContactForm {
	/**
	 * Point sizes listed after the size combo's heading entry, in ascending order.
	 */
	private static final int[] FONT_SIZES = { 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 36 };

	JTextPane textPane;
	HTMLDocument document;
	HTMLEditorKit editorKit;
	/**
	 * Collects every undoable edit of document. UndoAction calls undo on it directly, and setData
	 * discards its history.
	 */
	UndoManager undoManager = new UndoManager();
	/**
	 * Holds the UndoAction. The undo button, Ctrl+Z and refreshUndoState all go through this
	 * field.
	 */
	UndoAction stateListener;
	RedoAction redoAction;
	List<EditorMouseMotionListener> mouseMotionListeners = new ArrayList<>();

	JComboBox paragraphCombo;
	JComboBox fontCombo;
	JComboBox sizeCombo;
	JButton colorButton;
	JToolBar headerBar;
	JToolBar addressBar;
	JScrollPane detailsPane;

	public ContactForm() {
		editorKit = new HTMLEditorKit();
		textPane = new JTextPane();
		textPane.setEditorKit( editorKit );
		// Created by the kit, so it is an HTMLDocument with the kit's style sheet. The undo
		// listener below is attached to this instance, and setText later fills this same document.
		document = ( HTMLDocument )editorKit.createDefaultDocument();
		textPane.setDocument( document );
		stateListener = new UndoAction( this );
		redoAction = new RedoAction( this );
		// Every edit is recorded and the undo buttons are refreshed at once, so Undo becomes
		// enabled with the first change.
		document.addUndoableEditListener( e -> {
			undoManager.addEdit( e.getEdit() );
			refreshUndoState();
		} );
		textPane.addKeyListener( new EditorKeyAdapter( this ) );
		textPane.addMouseMotionListener( new EditorMouseMotionAdapter( this ) );
		detailsPane = new JScrollPane( textPane );

		paragraphCombo = new JComboBox( ParagraphStyle.all() );
		paragraphCombo.addActionListener( new ActionDispatchListener( this ) );
		fontCombo = new JComboBox();
		// Index 0 of the font and size combos is a heading entry, with a null family or size -1.
		// The handlers skip index 0 and reset to it after applying, so each list works as a
		// one-shot command and the same choice can be picked twice in a row.
		fontCombo.addItem( new FontFamilyOption( "Fuente", null ) );
		// One entry per font family installed on this machine, read once when the form is built.
		for( String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames() ) {
			fontCombo.addItem( new FontFamilyOption( family, family ) );
		}
		fontCombo.setRenderer( new FontFamilyCellRenderer( this ) );
		fontCombo.addActionListener( new ActionHandlerListener( this ) );
		sizeCombo = new JComboBox();
		sizeCombo.addItem( new FontSizeOption( "Tamaño", -1 ) );
		for( int size : FONT_SIZES ) {
			sizeCombo.addItem( new FontSizeOption( Integer.toString( size ), size ) );
		}
		sizeCombo.setRenderer( new FontSizeCellRenderer( this ) );
		sizeCombo.addActionListener( new EditorActionListener( this ) );

		headerBar = createToolBar();
		headerBar.add( paragraphCombo );
		headerBar.add( fontCombo );
		headerBar.add( sizeCombo );
		headerBar.addSeparator();
		// These are the kit's toggle actions: they switch the style on the selection, or for the
		// next typed text when nothing is selected.
		addButton( headerBar, new StyledEditorKit.BoldAction(), "text_bold.png", "Negrita" );
		addButton( headerBar, new StyledEditorKit.ItalicAction(), "text_italic.png", "Cursiva" );
		addButton( headerBar, new StyledEditorKit.UnderlineAction(), "text_underline.png", "Subrayado" );

		addressBar = createToolBar();
		addButton( addressBar, new StyledEditorKit.AlignmentAction( "Izquierda", StyleConstants.ALIGN_LEFT ), "text_align_left.png", "Alinear a la Izquierda" );
		addButton( addressBar, new StyledEditorKit.AlignmentAction( "Centro", StyleConstants.ALIGN_CENTER ), "text_align_center.png", "Centrar" );
		addButton( addressBar, new StyledEditorKit.AlignmentAction( "Derecha", StyleConstants.ALIGN_RIGHT ), "text_align_right.png", "Alinear a la Derecha" );
		addButton( addressBar, new StyledEditorKit.AlignmentAction( "Justificar", StyleConstants.ALIGN_JUSTIFIED ), "text_align_justify.png", "Justificar" );
		addButton( addressBar, new IndentIncreaseAction( "Aumentar Sangría", this ), "text_indent.png", "Aumentar Sangría" );
		addressBar.addSeparator();
		colorButton = new JButton( ResourceUtils.getImage( "com/famfamfam/silk/palette.png" ) );
		colorButton.setToolTipText( "Color del Texto" );
		colorButton.setFocusable( false );
		colorButton.addActionListener( new RelayActionListener( this ) );
		addressBar.add( colorButton );
		addButton( addressBar, new ClearFormatAction( this, "Quitar Formato" ), "text_replace.png", "Quitar Formato" );
		addButton( addressBar, new RefreshHtmlElementAction( this, "Actualizar HTML" ), "arrow_refresh.png", "Volver a leer el HTML del elemento" );
		addressBar.addSeparator();
		addButton( addressBar, stateListener, "arrow_undo.png", "Deshacer" );
		addButton( addressBar, redoAction, "arrow_redo.png", "Rehacer" );
	}

	private JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable( false );
		return toolBar;
	}

	// The button shows only the icon (the action's name goes to the tooltip) and gives the focus
	// back to the text after acting.
	private void addButton( JToolBar toolBar, Action action, String icon, String tooltip ) {
		AbstractButton button = toolBar.add( action );
		button.setText( null );
		button.setIcon( ResourceUtils.getImage( "com/famfamfam/silk/" + icon ) );
		button.setToolTipText( tooltip );
		button.setFocusable( false );
		button.addActionListener( new FocusActionListener( this ) );
	}

	/**
	 * The first tool bar: paragraph format, font, size and character styles.
	 */
	public JComponent createHeaderPanel() {
		// Returns the same instance on every call. A Swing component has one parent, so adding it
		// a second time moves it.
		return headerBar;
	}

	/**
	 * The second tool bar: alignment, indent, color, clearing and undo.
	 */
	public JComponent createAddressPanel() {
		return addressBar;
	}

	/**
	 * The text being edited, in its scroll pane.
	 */
	public JComponent createDetailsPanel() {
		return detailsPane;
	}

	public JTextPane getTextPane() {
		return textPane;
	}

	/**
	 * The text as HTML.
	 */
	public String getData() {
		// The kit writes the whole document, including its html, head and body wrapper.
		return textPane.getText();
	}

	/**
	 * Replaces the text with the given HTML; what was there cannot be undone back.
	 */
	public void setData( String html ) {
		textPane.setText( html );
		// Loading through setText produces edits in the same document, and these reach
		// undoManager. Discarding them keeps Undo from emptying the freshly loaded text.
		undoManager.discardAllEdits();
		refreshUndoState();
		// Puts the caret at the start so the pane shows the top of the loaded text.
		textPane.setCaretPosition( 0 );
	}

	/**
	 * Turns editing, and with it the tool bars, on or off.
	 */
	public void setEditable( boolean editable ) {
		textPane.setEditable( editable );
		// Every child of both bars, combos and buttons alike, follows the editable state.
		for( java.awt.Component component : headerBar.getComponents() ) {
			component.setEnabled( editable );
		}
		for( java.awt.Component component : addressBar.getComponents() ) {
			component.setEnabled( editable );
		}
		// When enabling, the undo actions are checked again against the history.
		if( editable ) {
			refreshUndoState();
		}
	}

	private void refreshUndoState() {
		// UndoAction.refresh enables it only while undoManager.canUndo() is true.
		stateListener.refresh();
		redoAction.updateEnabled();
	}

	/**
	 * Called after an action changed the document: the undo state follows and the text gets the
	 * focus back.
	 */
	void refreshEditor() {
		refreshUndoState();
		textPane.repaint();
		textPane.requestFocus();
	}

	/**
	 * The paragraph format list: the chosen tag is applied to the paragraphs of the selection and
	 * the list goes back to its heading.
	 */
	void dispatchAction( ActionEvent e ) {
		// setSelectedIndex(0) below fires this listener again, and this check makes that second
		// call return at once. It also ignores -1, which means nothing is selected.
		if( paragraphCombo.getSelectedIndex() <= 0 ) {
			return;
		}
		ParagraphStyle style = ( ParagraphStyle )paragraphCombo.getSelectedItem();
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		attributes.addAttribute( StyleConstants.NameAttribute, style.getTag() );
		int start = textPane.getSelectionStart();
		// The length is at least 1, so a bare caret still reaches the paragraph it sits in.
		// Replace is false, so only the tag name changes and the paragraph keeps its other
		// attributes. E.g. with the caret at 120 and no selection, the attributes are set on (120,
		// 1).
		document.setParagraphAttributes( start, Math.max( 1, textPane.getSelectionEnd() - start ), attributes, false );
		paragraphCombo.setSelectedIndex( 0 );
		refreshEditor();
	}

	/**
	 * The font list: the chosen family is applied to the selection.
	 */
	void handleAction( ActionEvent e ) {
		if( fontCombo.getSelectedIndex() <= 0 ) {
			return;
		}
		String family = ( ( FontFamilyOption )fontCombo.getSelectedItem() ).getFamily();
		// The kit action finds its pane from the event source. With textPane as the source it
		// takes the family from the action command, which here is the family again, matching the
		// constructor.
		new StyledEditorKit.FontFamilyAction( family, family ).actionPerformed( new ActionEvent( textPane, ActionEvent.ACTION_PERFORMED, family ) );
		fontCombo.setSelectedIndex( 0 );
		refreshEditor();
	}

	/**
	 * The size list: the chosen size is applied to the selection.
	 */
	void handleEditorAction( ActionEvent e ) {
		if( sizeCombo.getSelectedIndex() <= 0 ) {
			return;
		}
		int size = ( ( FontSizeOption )sizeCombo.getSelectedItem() ).getSize();
		// With a null command the kit action uses the size it was built with.
		new StyledEditorKit.FontSizeAction( Integer.toString( size ), size ).actionPerformed( new ActionEvent( textPane, ActionEvent.ACTION_PERFORMED, null ) );
		sizeCombo.setSelectedIndex( 0 );
		refreshEditor();
	}

	/**
	 * The color button: the color picked is applied to the selection.
	 */
	void relay( ActionEvent e ) {
		// Modal picker that starts from the pane's foreground color. Null means the user
		// cancelled, and then neither the text nor the focus changes.
		Color color = JColorChooser.showDialog( textPane, "Color del Texto", textPane.getForeground() );
		if( color != null ) {
			new StyledEditorKit.ForegroundAction( "Color", color ).actionPerformed( new ActionEvent( textPane, ActionEvent.ACTION_PERFORMED, "" ) );
			refreshEditor();
		}
	}

	/**
	 * Ctrl+Z undoes, Ctrl+Y redoes and Shift+Enter breaks the line inside the paragraph.
	 */
	void keyPressedHandler( KeyEvent e ) {
		// Each shortcut acts only while its action is enabled. Otherwise the event is not
		// consumed, and the pane's own key handling still sees it.
		boolean ctrl = ( e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK ) != 0;
		if( ctrl && e.getKeyCode() == KeyEvent.VK_Z && stateListener.isEnabled() ) {
			// A null event is enough, since UndoAction.actionPerformed never reads it.
			stateListener.actionPerformed( null );
			e.consume();
		} else if( ctrl && e.getKeyCode() == KeyEvent.VK_Y && redoAction.isEnabled() ) {
			redoAction.actionPerformed( null );
			e.consume();
		} else if( e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_ENTER && textPane.isEditable() ) {
			try {
				// insertHTML with pop and push depth 0 places a BR element at the caret inside the
				// current paragraph. Consuming the event keeps the pane from also handling the
				// Enter as a new paragraph.
				editorKit.insertHTML( document, textPane.getCaretPosition(), "<br>", 0, 0, HTML.Tag.BR );
			} catch( BadLocationException | IOException ex ) {
				// Rethrown as the unchecked MetaphaseEditorException, because a key handler cannot
				// declare checked exceptions.
				throw new MetaphaseEditorException( ex.getMessage(), ex );
			}
			e.consume();
		}
	}

	/**
	 * Keys that delete or move text change what can be undone.
	 */
	void keyReleasedHandler( KeyEvent e ) {
		refreshUndoState();
	}

	void keyTypedHandler( KeyEvent e ) {
		refreshUndoState();
	}
}
