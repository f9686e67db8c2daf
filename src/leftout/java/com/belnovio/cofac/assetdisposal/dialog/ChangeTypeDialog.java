/*
 * Dialog that changes a póliza's type and number. It shows the current póliza in the subtitle,
 * preselects its type in a three-entry combo and puts its number in a text field. On accept it
 * sends the póliza id, the chosen type and the entered number to registerEjercicio of the given
 * CrudFacade. Accepting with the unchanged type throws instead of calling the service.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.main.dialog.BaseDialog;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ChangeTypeDialog extends BaseDialog {
	CrudFacade polizaService;
	PolizaDto poliza;
	JComboBox typeBox;
	JTextField numberField;

	public ChangeTypeDialog(Window owner, CrudFacade polizaService, PolizaDto poliza) {
		super(owner);
		this.polizaService = polizaService;
		this.poliza = poliza;
		setTitle("Modificar Tipo");
		// The subtitle reads tipo string, a comma, then ejercicio, a dash, periodo passed through
		// TwoDigitsFormat, a colon and the número.
		setSubtitle((new StringBuilder()).append("P\u00f3liza Actual: ").append(poliza.getTipoString()).append(", ").append(poliza.getEjercicio()).append("-").append(FormatUtils.TwoDigitsFormat.format(poliza.getPeriodo())).append(":").append(poliza.getNumero()).toString());
		setInstructions("Indique el nuevo tipo y el nuevo n\u00famero");
	}

	@Override
	protected JComponent createContent() {
		typeBox = GuiUtils.createComboBox();
		numberField = GuiUtils.createTextField();
		typeBox.addItem(new NamedObject(1, "Ingreso"));
		typeBox.addItem(new NamedObject(2, "Egreso"));
		typeBox.addItem(new NamedObject(3, "Diario"));
		// Ids 1, 2 and 3 sit at indices 0, 1 and 2, so tipo minus one selects the matching entry;
		// for example, tipo 2 selects Egreso at index 1. Tipo 0 gives -1 and leaves nothing
		// selected, while a tipo above 3 or below 0 makes setSelectedIndex throw.
		typeBox.setSelectedIndex(poliza.getTipo() - 1);
		numberField.setText(Integer.toString(poliza.getNumero()));
		JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[50!]0[100!][50!]"));
		panel.add(GuiUtils.createBoldLabel("Tipo"), "al r");
		panel.add(typeBox, "span, growx, wrap");
		panel.add(GuiUtils.createBoldLabel("N\u00famero"), "al r");
		panel.add(numberField, "growx, wrap 15");
		panel.add(createButtonPanel(), "span, al c");
		numberField.addKeyListener(new SoloNumerosKeyListener());
		// Focus passes from the type combo to the number field, then on to the accept button.
		linkFocus(typeBox, numberField);
		linkFocus(numberField, getAcceptButton());
		return panel;
	}

	@Override
	protected void setInitialFocus() {
		typeBox.requestFocus();
	}

	/**
	 * Returns 1 for Ingreso, 2 for Egreso or 3 for Diario.
	 */
	public int selectedType() {
		return ((NamedObject)typeBox.getSelectedItem()).getId();
	}

	/**
	 * Surrounding blanks are trimmed before CurrencyUtils parses the text.
	 */
	public int parseNumber() {
		return CurrencyUtils.parseInt(numberField.getText().trim());
	}

	@Override
	protected void onAccept() {
		int selectedType = selectedType();
		if (selectedType == poliza.getTipo())
			throw new RuntimeException("El nuevo tipo de la p\u00f3liza es el mismo que el actual");
		int selectedNumber = parseNumber();
		// Changing an Ingreso to Diario with number 15 sends the póliza id, 3 and 15.
		polizaService.registerEjercicio(poliza.getId(), selectedType, selectedNumber);
	}
}
