/*
 * Captures free text in a scrollable area and returns it trimmed. When required, it refuses to
 * confirm while the text is blank.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class TextCaptureDialog extends FormDialog {

	public JTextArea getTextArea(){
		return textArea;
	}

	public TextCaptureDialog(Window owner) {
	    this(owner,true);
	}

	public TextCaptureDialog(Window owner,boolean required) {
	    super(owner);
	    this.required=required;
	    setTitle("Capturar Texto");
	    setFormTitle("Capturar Texto");
	    setFormDescription("Proporcione la información solicitada");
	}

	@Override
	protected JComponent createContent() {
		textArea=GuiUtils.createTextArea();

        // A single filling column whose middle row grows, so resizing the dialog enlarges the text
        // area.
        JPanel panel=new JPanel(new MigLayout("insets 5","[fill,grow]","[][fill,grow][]"));
        panel.add(GuiUtils.createSimpleLabel("Texto:"),"wrap");
        panel.add(new JScrollPane(textArea),"grow, wmin 50, hmin 12, wrap 15");
        panel.add(createAcceptCancelPanel(),"grow 0, align c");
	// Enter navigation from the area to the accept button is linked only when text is required.
	if(required) {
	    bindEnterNavigation(textArea, getAcceptButton());
	}
        return panel;
	}

	public boolean showWithText(String text){
	    buildLayout();
	    textArea.setText(text);
	    return showDialog();
	}

	public String getText(){
		// Trimmed, so input of only spaces or newlines reads as "".
		return textArea.getText().trim();
	}

	@Override
	protected void onConfirm(){
		if(required) {
			// Blank text such as "   " trims to length 0 and is rejected.
			if( getText().length()==0) {
				throw new RuntimeException("El texto es requerido");
			}
		}
	}

	JTextArea textArea;
	boolean required;
}
