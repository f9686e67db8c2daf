/*
 * Schedules when vacation is taken: the user picks a date, a type from the list given to the
 * constructor, and either sequential or fixed date assignment. showDialog resets the form with
 * sequential chosen and no date, and buildPanel attaches a listener to the picker's date property.
 * updateEnabled makes the type and radios usable only while a date is set. Callers read the result
 * through getFecha, getTipo and isSecuencial.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.nomina.dialog.BaseDialog;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class VacationScheduleDialog extends BaseDialog {
	JXDatePicker fechaField;

	JComboBox tipoComboBox;

	/**
	 * The group makes the two radios mutually exclusive.
	 */
	ButtonGroup tipoGroup;
	JRadioButton secuencialRadio;

	JRadioButton fijaRadio;

	List<String> tipos;

	public VacationScheduleDialog(Window parent, List<String> tipos) {
		super(parent);

		this.tipos = tipos;

		setTitle("Tomar Vacaciones");
		setHeader("Tomar Vacaciones");
		setDescription("Programar vacaciones para tomarse");
	}

	@Override
	protected JComponent buildPanel() {
		fechaField = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		// The combo is editable, so the selected item may be typed text that is not in tipos.
		tipoComboBox = GuiUtils.createEditableAutocompletableComboBox();

		tipoGroup = new ButtonGroup();

		secuencialRadio = GuiUtils.createRadioButton("Asignación de Fecha Secuencial");

		fijaRadio = GuiUtils.createRadioButton("Asignación de Fecha Fija");

		tipoGroup.add(secuencialRadio);
		tipoGroup.add(fijaRadio);

		for (String item : tipos) {
			tipoComboBox.addItem(item);
		}

		JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[150!]"));

		panel.add(GuiUtils.createSimpleLabel("Fecha para Tomarlas"));
		panel.add(fechaField, "growx");
		panel.add(GuiUtils.createSimpleLabel("Tipo para Tomarlas"));
		panel.add(tipoComboBox, "growx, wrap 15");

		panel.add(secuencialRadio, "span");
		panel.add(fijaRadio, "span, wrap 15");
		panel.add(buttonPanel(), "span, align center");

		fechaField.addPropertyChangeListener("date", new ValuePropertyListener(this));

		return panel;
	}

	/**
	 * With no date, the type and both radios are cleared or disabled. With a date, the first type
	 * is selected, if tipos has one.
	 */
	final void updateEnabled() {
		if (fechaField.getDate() == null) {
			tipoComboBox.setSelectedIndex(-1);
			tipoComboBox.setEnabled(false);

			secuencialRadio.setEnabled(false);
			fijaRadio.setEnabled(false);
		} else {
			tipoComboBox.setSelectedIndex(tipoComboBox.getItemCount() > 0 ? 0 : -1);
			tipoComboBox.setEnabled(true);

			secuencialRadio.setEnabled(true);
			fijaRadio.setEnabled(true);
		}
	}

	public boolean showDialog() {
		clearFields();

		// Selecting the radio before clearing the date keeps a defined choice even while
		// updateEnabled disables both radios.
		secuencialRadio.setSelected(true);
		fechaField.setDate(null);
		updateEnabled();

		return accepted();
	}

	public Date getFecha() {
		return fechaField.getDate();
	}

	/**
	 * Blank or whitespace-only text, and no selection at all, come back as null.
	 */
	public String getTipo() {
		return StringUtils.trimToNull((String) tipoComboBox.getSelectedItem());
	}

	public boolean isSecuencial() {
		return secuencialRadio.isSelected();
	}

	@Override
	public void validateFields() {
		// An empty date means removing the scheduled date, and the user is asked to confirm it.
		// Any answer other than OK leads to setAllowEmpty(true), and no exception is thrown either
		// way.
		if (getFecha() == null) {
			int r = JOptionPane.showConfirmDialog(this, "¿Desea eliminar la fecha para tomar las vacaciones?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (r != JOptionPane.OK_OPTION) {
				setAllowEmpty(true);
			}
		}
	}
}
