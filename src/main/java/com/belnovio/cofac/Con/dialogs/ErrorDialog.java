/*
 * Modal dialog that shows an error in large white text on a red panel, with a close button
 * beneath. The constructor builds the whole layout once; showError only swaps the message text,
 * repacks so the window fits it, centers it, beeps and then blocks in setVisible until the dialog
 * is hidden. The root pane maps the Escape key, anywhere in the window, to a DialogAcceptAction
 * bound to this dialog.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocationUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class ErrorDialog extends JDialog {
	JLabel messageLabel;

	public ErrorDialog(Window owner) {
		super(owner);
		setModal(true);

		JLabel captionLabel = new JLabel("ERROR");
		captionLabel.setFont(new Font(null, Font.BOLD, 80));
		captionLabel.setForeground(Color.white);

		messageLabel = new JLabel();
		messageLabel.setFont(new Font(null, Font.BOLD, 16));
		messageLabel.setForeground(Color.white);

		JPanel closePanel = new JPanel();
		closePanel.setLayout(new BoxLayout(closePanel, BoxLayout.X_AXIS));
		closePanel.add(GuiUtils.createButton(new CloseAction(this)));

		// The red block is 150dlu tall with the caption centered in it; the message sits below it
		// after a 10dlu gap.
		FormLayout formLayout = new FormLayout("400dlu:grow", "150dlu, 10dlu, p");
		PanelBuilder panelBuilder = new PanelBuilder(formLayout);
		CellConstraints cellContraints = new CellConstraints();

		panelBuilder.add(captionLabel,
				cellContraints.xy(1, 1, "c, c"));

		panelBuilder.add(messageLabel,
				cellContraints.xy(1, 3, "c, c"));

		JPanel messagePanel = panelBuilder.getPanel();
		messagePanel.setBackground(Color.red);

		FormLayout formLayoutMain = new FormLayout("p:grow", " p, 15dlu, p");
		PanelBuilder panelBuilderMain = new PanelBuilder(formLayoutMain);

		panelBuilderMain.add(messagePanel, cellContraints.xy(1, 1, "f, f"));

		panelBuilderMain.add(closePanel, cellContraints.xy(1, 3, "c, c"));

		JPanel contentPanel = panelBuilderMain.getPanel();

		// Only an 8-pixel bottom margin, so the close button does not touch the window edge.
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

		getContentPane().add(contentPanel);
	}

	@Override
	protected JRootPane createRootPane() {
		// JDialog calls createRootPane during its own construction, so the Escape binding exists
		// before the constructor body runs; it must not touch fields set there.
		JRootPane jRootPane = super.createRootPane();

		KeyStroke stroke = KeyStroke.getKeyStroke("pressed ESCAPE");

		InputMap inputMap = jRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(stroke, "cancelarAction");
		jRootPane.getActionMap().put("cancelarAction", new DialogAcceptAction(this));
		return jRootPane;
	}

	public void showError(String message) {
		messageLabel.setText(message);

		// pack is redone on each call because the label's preferred size changes with each
		// message.
		pack();
		LocationUtils.centerToScreen(this);
		Toolkit.getDefaultToolkit().beep();
		setVisible(true);
	}

	final void hideDialog() {
		setVisible(false);
	}
}
