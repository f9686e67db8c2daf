/*
 * Search-text dialog: a text field plus two grouped radio buttons choosing exact ("Es Igual") or
 * substring ("Contiene") matching. The constructor's exactMatch flag picks the initially selected
 * radio when the content is built. clearAndFocus builds the layout, empties and focuses the field
 * and returns showDialog's result; callers then read getText and the radio state.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class TextRadioDialog extends FormDialog {

	boolean					exactMatch;

	JTextField			textField;
	JRadioButton		equalsRadio;
	JRadioButton		containsRadio;

	ButtonGroup			radioGroup;

	public TextRadioDialog(Window host, boolean exactMatch) {
		super(host);

		this.exactMatch = exactMatch;
	}

	@Override
	protected JComponent createContent() {

		textField = GuiUtils.createTextField();
		equalsRadio = GuiUtils.createRadioButton("Es Igual");
		containsRadio = GuiUtils.createRadioButton("Contiene");

		// Grouping makes the radios mutually exclusive, and the two setSelected calls below leave
		// exactly one selected.
		radioGroup = new ButtonGroup();
		radioGroup.add(equalsRadio);
		radioGroup.add(containsRadio);

		equalsRadio.setSelected(exactMatch);
		containsRadio.setSelected(!exactMatch);

		// Two columns: the text field and the button panel span both, while each radio sits in the
		// first column on its own row.
		FormLayout formLayout = new FormLayout("p, 100dlu", "p, 3dlu, p, 3dlu, p, 10dlu, p");
		PanelBuilder panelBuilder = new PanelBuilder(formLayout);
		CellConstraints cellContraints = new CellConstraints();

		panelBuilder.setDefaultDialogBorder();

		panelBuilder.add(textField,
				cellContraints.xyw(1, 1, 2));

		panelBuilder.add(equalsRadio,
				cellContraints.xy(1, 3));

		panelBuilder.add(containsRadio,
				cellContraints.xy(1, 5));

		panelBuilder.add(createAcceptCancelPanel(),
				cellContraints.xyw(1, 7, 2, "c, c"));

		return panelBuilder.getPanel();
	}

	public boolean clearAndFocus() {
		buildLayout();

		textField.setText(null);
		textField.requestFocus();

		return showDialog();
	}

	public String getText() {
		return textField.getText().trim();
	}

	public boolean isEqualsSelected() {
		return equalsRadio.isSelected();
	}

	public boolean isContainsSelected() {
		return containsRadio.isSelected();
	}

	@Override
	protected void onConfirm() {

		// Text is trimmed first, so blank input is refused with a RuntimeException.
		if (getText().length() == 0) {
			throw new RuntimeException("Escriba una cadena");
		}
	}
}
