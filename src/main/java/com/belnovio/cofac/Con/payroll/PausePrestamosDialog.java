/*
 * Asks whether the selected loans should be paused, using a single checkbox. The caller passes the
 * current state to showWithSelection and then reads the answer from isPausado once the dialog has
 * been confirmed.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PausePrestamosDialog extends FormDialog {
	
	JCheckBox pausadoCheck;

	public PausePrestamosDialog(Window owner) {
		super(owner);
		setTitle("Asignar Pausado");
		setFormTitle("Asignar Pausado");
		setFormDescription("Proporcione la información");
	}

	@Override
	protected JComponent createContent() {
		pausadoCheck = GuiUtils.createCheckBox("¿Desea Pausar los Préstamos?");
		JPanel panel = new JPanel(new MigLayout("insets 10","[300!]"));
		panel.add(pausadoCheck, "growx, wrap 15");
		panel.add(createAcceptCancelPanel(),"span, al c");
		
		bindEnterNavigation(pausadoCheck, createAcceptCancelPanel());
		return panel;
	}
	
	public boolean showWithSelection(boolean value) {
		// The layout is built first so that pausadoCheck exists before it is preset.
		buildLayout();
		pausadoCheck.setSelected(value);
		// Returns the result of showDialog; isPausado holds the chosen value afterwards.
		return showDialog();
	}
	
	public boolean isPausado() {
		return pausadoCheck.isSelected();
	}

}
