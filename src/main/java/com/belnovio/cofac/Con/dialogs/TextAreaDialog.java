/*
 * Read-only text dialog that also receives streamed messages as a Notifier and ScriptSink.
 * showMessage sets the whole text and the close action's enabled state before showing; onMessage
 * appends each message after a platform line separator and hands the new text to the Swing thread,
 * waiting for it. enableClose queues an EnableAddButtonTask on the Swing thread without waiting.
 * The window frame's close box is ignored.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.metadata.index.ScriptSink;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class TextAreaDialog extends FormDialog implements Notifier, ScriptSink {

	JTextArea	textArea;

	String lineSeparator;

	public TextAreaDialog(Window window) {
		super(window);

		// The platform separator joins messages, so lines break natively on each system.
		lineSeparator = System.getProperty("line.separator");
		// Closing from the window frame does nothing, so a running message stream cannot be
		// dismissed that way.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	@Override
	protected JComponent createContent() {

		textArea = GuiUtils.createTextArea();

		FormLayout formLayout = new FormLayout("50dlu:grow", "12dlu:grow, 10dlu, p");
		PanelBuilder panelBuilder = new PanelBuilder(formLayout);
		CellConstraints cellContraints = new CellConstraints();

		panelBuilder.setDefaultDialogBorder();

		panelBuilder.add(new JScrollPane(GuiUtils.setReadOnly(textArea)),
				cellContraints.xy(1, 1, "f, f"));

		panelBuilder.add(createCloseOnlyPanel(),
				cellContraints.xy(1, 3, "c, c"));

		return panelBuilder.getPanel();
	}

	@Override
	public void afterLayout() {
		// Fixed 650 by 450 pixel size, applied after the layout is built.
		setSize(650, 450);
	}

	public JTextArea getTextArea() {
		return textArea;
	}

	public void resetAndShow() {
		buildLayout();
		// Null text clears the area, and the one-argument form shows it with the close action
		// disabled.
		showMessage((String) null);
	}

	public void showMessage(String message) {

		showMessage(message, false);
	}

	/**
	 * closeState is applied to the close action before showing; the one-argument form passes
	 * false.
	 */
	public void showMessage(String message, boolean closeState) {
		buildLayout();

		getTextArea().setText(message);
		getCloseAction().setEnabled(closeState);

		showDialog();
	}

	@Override
	public void onMessage(String message) {
		// The current text is read here and set on the Swing thread before the next message reads
		// it, so messages sent one after another all stay.
		StringBuilder builder = new StringBuilder(textArea.getText());

		// Separator only between messages: with text "a", message "b" gives "a", separator, "b";
		// on an empty area just "b".
		if (builder.length() > 0) {
			builder.append(lineSeparator);
		}

		builder.append(message);

		SwingInvoker.invokeAndWait(new TextSetterTask(this, builder));
	}

	public void enableClose() {
		SwingInvoker.invokeLater(new EnableAddButtonTask(this));
	}
}
