/*
 * Non-resizable dialog with default modality that shows one bold label of the given text at the
 * given size. pack sizes it in the constructor, and showCentered centres it on its parent before
 * making it visible.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocationUtils;

import javax.swing.JDialog;

import net.miginfocom.swing.MigLayout;

public class MessageDialog extends JDialog {

	public MessageDialog(String windowTitle, String text, int size) {
		super();
		this.setTitle(windowTitle);
		setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		setResizable(false);
		// The window's close button does nothing, so closing the dialog is left to code that holds
		// a reference to it.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		MigLayout layout = new MigLayout("insets");
		setLayout(layout);
		add(GuiUtils.createBoldSizedLabel(text, size));
		pack();
	}

	public void showCentered() {
		// Centring comes before setVisible because, for a modal dialog, setVisible does not return
		// until the dialog is hidden.
		LocationUtils.centerToParent(this);
		setVisible(true);
	}
}
