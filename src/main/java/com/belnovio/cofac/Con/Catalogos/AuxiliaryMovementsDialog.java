/*
 * Collects the options for the auxiliary movements report. createContent builds the radios, combos
 * and date fields, joins the two radios in one button group and sets the initial enabled state.
 * showForm builds the layout and shows the dialog. Afterwards, buildParameters reads either the
 * chosen accounting period or the explicit date range, validates it and returns the report
 * parameter map. updateEnabledState keeps only the controls of the selected mode editable.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Window;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Captura los parámetros para el reporte de movimientos auxiliares
 * 
 */
public class AuxiliaryMovementsDialog extends FormDialog {
	ButtonGroup periodModeGroup;
	JRadioButton periodRadio;
	JRadioButton rangeRadio;
	JComboBox	 periodCombo;
	JComboBox	 monthCombo;
	DateField	 fromDate;
	DateField	 toDate;
	JComboBox	 movementTypeCombo;

	public AuxiliaryMovementsDialog(Window parent, CuentaContableDto selectedAccountDto) {
		super(parent);
		
		setTitle("Movimientos Auxiliares");
		setFormTitle("Reporte de Movimientos Auxiliares");
	}

	@Override
	protected JComponent createContent() {
		periodModeGroup = new ButtonGroup();
		
		periodRadio = GuiUtils.createRadioButton("Periodo Contable Específico");
		rangeRadio = GuiUtils.createRadioButton("Entre Rango de Fechas");
	
		periodCombo = GuiUtils.createComboBox();
		monthCombo = GuiUtils.createComboBox();
		fromDate = GuiUtils.createDateField();
		toDate = GuiUtils.createDateField();
		movementTypeCombo = GuiUtils.createComboBox();
		
		periodRadio.setSelected(true);
		
		periodModeGroup.add(periodRadio);
		periodModeGroup.add(rangeRadio);
		
		// These two combos are the ones FormUtils.selectedDates reads back in buildParameters when
		// period mode is on.
		FormUtils.fillYears(periodCombo, false);
		FormUtils.fillMonths(monthCombo);
		fromDate.setDate(new Date());
		toDate.setDate(new Date());
		
		movementTypeCombo.addItem(new NamedObject(1, "Todas"));
		movementTypeCombo.addItem(new NamedObject(2, "Con movimientos"));
		movementTypeCombo.addItem(new NamedObject(3, "Saldo actual no igual a cero"));
		movementTypeCombo.addItem(new NamedObject(4, "Movimientos y saldo no cero"));
		movementTypeCombo.addItem(new NamedObject(5, "Movimientos o saldo no cero"));
		// Index 4 is the fifth item, so the default filter is id 5, Movimientos o saldo no cero.
		movementTypeCombo.setSelectedIndex(4);
		
		JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));
		JComponent separator = DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generación del reporte");
		mainPanel.add(separator, "span, width 100%, growx, wrap");
		
		mainPanel.add(periodRadio, "align right");
		mainPanel.add(periodCombo, "gapleft 10, growx");
		mainPanel.add(monthCombo, "gapleft 10, growx, wrap");
		
		mainPanel.add(rangeRadio, "align right");
		mainPanel.add(fromDate, "gapleft 10, growx");
		mainPanel.add(toDate, "gapleft 10, growx, wrap 15px");
		
		mainPanel.add(GuiUtils.createSimpleLabel("Tipo de Movimientos y Saldos"), "align right");
		mainPanel.add(movementTypeCombo, "gapleft 10, span 2, growx, wrap 15px");
		
		// Buttons
		mainPanel.add(createAcceptCancelPanel(), "span, growx 0, al c");
		
		// Both radios share one listener object, which is registered only after the group is set
		// up.
		ButtonActionListener buttonListener = new ButtonActionListener(this);
		periodRadio.addActionListener(buttonListener);
		rangeRadio.addActionListener(buttonListener);
		
		// Runs once here so the initial state matches periodRadio being selected: period and month
		// combos are enabled, and both date fields are disabled.
		updateEnabledState();
		
		return mainPanel;
	}

	final void updateEnabledState() {
		boolean period = periodRadio.isSelected();
		boolean range = rangeRadio.isSelected();
		
		periodCombo.setEnabled(period);
		monthCombo.setEnabled(period);
		
		fromDate.setEnabled(range);
		toDate.setEnabled(range);
	}

	public boolean showForm() {
		buildLayout();
		return showDialog();
	}


	public Map<String, Object> buildParameters() {
		// These locals shadow the date-field members, which is why the field values are read
		// through this.
		Date[]	 range = null;
		Date	 fromDate = null;
		Date	 toDate = null;
		
		if(periodRadio.isSelected()) {
			// In period mode the range comes from the selected year and month: index 0 is the
			// start and index 1 is the end.
			range = FormUtils.selectedDates(periodCombo, monthCombo);
			fromDate = range[0];
			toDate = range[1];
		}
		else {
			// In range mode, the start is normalized with DateUtils.trimDate and the end with
			// DateUtils.dateEndDay before validation.
			fromDate = DateUtils.trimDate(this.fromDate.getDate());
			toDate = DateUtils.dateEndDay(this.toDate.getDate());
		}
		
		// A missing date from either mode stops here with an exception instead of returning a
		// partial map.
		if(fromDate == null || toDate == null)
			throw new RuntimeException("El rango de fechas es inválido");
		
		// Only a Hasta date earlier than Desde is rejected; equal dates pass.
		if(DateUtils.lt(toDate, fromDate))
			throw new RuntimeException("La fecha 'Hasta' debe ser mayor o igual que la fecha 'Desde'");
		
		
		// The stored id, 1 to 5, goes into the map rather than the label text.
		int tipoMov = ((NamedObject)movementTypeCombo.getSelectedItem()).getId();
		
		Map<String, Object> params = new HashMap<String, Object>();
		// The map holds exactly three entries, under the keys desde, hasta and tipoMov.
		params.put("desde", fromDate);
		params.put("hasta", toDate);
		params.put("tipoMov", tipoMov);
		
		return params;
	}

	/**
	 * Confirming performs no checks here; date problems surface only when buildParameters is
	 * called.
	 */
	@Override
	public void onConfirm() {
		
	}
}
