/*
 * Asks the user to choose between updating information and showing an information listing. Two
 * radio buttons sit in one button group above the accept/cancel panel from FormDialog. The caller
 * reads the choice through isUpdateSelected, which needs createContent to have created the
 * buttons.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ActionChoiceDialog extends FormDialog {

	ButtonGroup group;
	JRadioButton updateRadio;
	JRadioButton listRadio;

	public ActionChoiceDialog(Window windowsParent) {
		super(windowsParent);
		setTitle("Confirmación");
		setFormTitle("Indicar Acción");
		setFormDescription("Seleccione una acción a realizar");
	}

	@Override
	protected JComponent createContent() {
		group = new ButtonGroup();
		updateRadio = GuiUtils.createRadioButton("Actualizar información");
		listRadio = GuiUtils.createRadioButton("Mostrar listado de información");

		JPanel panel = new JPanel(new MigLayout("insets 10"));
		panel.add(updateRadio, "wrap");
		panel.add(listRadio, "wrap 15");
		panel.add(createAcceptCancelPanel(), "center");

		// The listing option starts selected, so isUpdateSelected returns false if the user
		// changes nothing. The button is selected before it joins the group, and the group adopts
		// that selection when the button is added.
		listRadio.setSelected(true);
		group.add(updateRadio);
		group.add(listRadio);

		return panel;
	}

	public boolean isUpdateSelected() {
		return updateRadio.isSelected();
	}
}
