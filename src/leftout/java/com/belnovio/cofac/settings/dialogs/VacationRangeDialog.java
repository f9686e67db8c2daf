/*
 * Edits one row of the vacation table: a name, a starting and ending seniority, a number of
 * vacation days and a premium percentage. load fills the form from an existing row, or leaves it
 * blank for a new row, and records the row id. commit validates the fields and then inserts or
 * updates the row through ConfigService. After an insert, getId returns the new id.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class VacationRangeDialog extends BaseDialog {
	ConfigService service;
	JTextField nombreField;
	JTextField inicioField;
	JTextField finField;
	JTextField diasField;
	BigDecimalTextField primaField;
	/**
	 * Zero means the row does not exist yet. After an insert, this holds the id returned by the
	 * service.
	 */
	int id;

	public VacationRangeDialog(Window owner, ConfigService service) {
		super(owner);
		this.service = service;
		setTitle("Rango de Vacaciones");
		setHint("Los campos con asterico (*) son obligatorios");
	}

	@Override
	protected JComponent buildContent() {
		nombreField = GuiUtils.createTextField();
		inicioField = GuiUtils.createTextField();
		finField = GuiUtils.createTextField();
		diasField = GuiUtils.createTextField();
		primaField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		JPanel jPanel1 = new JPanel(new MigLayout("insets 10", "[][200!]"));
		jPanel1.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
		jPanel1.add(nombreField, "growx, wrap");
		jPanel1.add(GuiUtils.createBoldLabel("Antigüedad Inicial (*)"), "r");
		jPanel1.add(inicioField, "w 80!, wrap");
		jPanel1.add(GuiUtils.createBoldLabel("Antigüedad Final (*)"), "r");
		jPanel1.add(finField, "w 80!, wrap");
		jPanel1.add(GuiUtils.createBoldLabel("Días de Vacaciones (*)"), "r");
		jPanel1.add(diasField, "w 80!, wrap");
		jPanel1.add(GuiUtils.createBoldLabel("% de Prima (*)"), "r");
		jPanel1.add(primaField, "w 80!, wrap 15");
		jPanel1.add(createButtonPanel(), "span, c");
		// Chains the fields in form order, ending at the OK button.
		linkFields(nombreField, inicioField);
		linkFields(inicioField, finField);
		linkFields(finField, diasField);
		linkFields(diasField, primaField);
		linkFields(primaField, createOkButton());
		// Only the three integer fields get SoloNumerosKeyListener; the premium uses its own
		// BigDecimal field.
		inicioField.addKeyListener(new SoloNumerosKeyListener());
		finField.addKeyListener(new SoloNumerosKeyListener());
		diasField.addKeyListener(new SoloNumerosKeyListener());
		return jPanel1;
	}

	public boolean load(TablaVacacionesDto config) {
		resetFields();
		// With a null config, id is 0 so commit inserts a new range.
		id = 0;
		if (config != null) {
			id = config.getId();
			nombreField.setText(config.getNombre());
			inicioField.setText(Integer.toString(config.getAntiguedadInicial()));
			finField.setText(Integer.toString(config.getAntiguedadFinal()));
			diasField.setText(Integer.toString(config.getDiasVacaciones()));
			primaField.setValue(config.getPrima());
		}
		nombreField.requestFocus();
		return showDialog();
	}

	public int getId() {
		return id;
	}

	@Override
	protected void commit() {
		String nombre = nombreField.getText().trim();
		if (nombre.length() == 0) {
			throw new RuntimeException("El nombre es requerido");
		}
		int inicio = CofacUtils.parseIntField(inicioField);
		int fin = CofacUtils.parseIntField(finField);
		// Equal values are allowed, so a start and end of 3 is accepted, while a start of 5 with
		// an end of 3 is rejected.
		if (inicio > fin) {
			throw new RuntimeException("La antiguedad inicial debe ser menor o igual que la final");
		}
		int dias = CofacUtils.parseIntField(diasField);
		// Only zero is rejected here.
		if (dias == 0) {
			throw new RuntimeException("Los dias de vacaciones deben ser mayor que cero");
		}
		BigDecimal prima = NumericUtils.safeBg((BigDecimal) primaField.getValue());
		// A missing or non-positive premium is rejected.
		if (NumericUtils.lteZero(prima)) {
			throw new RuntimeException("El porcentaje de prima debe ser mayor que cero");
		}
		// save
		TablaVacacionesDto dto = new TablaVacacionesDto();
		dto.setId(id);
		dto.setNombre(nombre);
		dto.setAntiguedadInicial(inicio);
		dto.setAntiguedadFinal(fin);
		dto.setDiasVacaciones(dias);
		dto.setPrima(prima);
		// Inserting stores the new id, so a later commit from the same dialog updates that row
		// instead of adding another one.
		if (dto.getId() == 0) {
			id = service.insertTablaVacaciones(dto);
		} else {
			service.updateTablaVacaciones(dto);
		}
	}

}
