/*
 * Collects a disposal date and a reason for one fixed asset and records them in a single
 * setEjercicioFecha call with the asset's id. confirmDate must be used to show the dialog: it
 * builds the layout, stores the earliest allowed date and preselects it. onConfirm then checks
 * that a date is present, that it is not before the minimum, and that the reason is not blank, in
 * that order. The service is called only after all three checks pass.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

/**
 * Simple disposal (baja simple) of a fixed asset: asks for the date and the reason, and records
 * both through setEjercicioFecha.
 */
public class BajaActivoFijoDialog extends FormDialog {

	RecordService activoFijoService;
	ActivoFijoDto activoFijo;
	/**
	 * Lower bound set by confirmDate. onConfirm compares against it, so it must be set before the
	 * dialog is confirmed.
	 */
	Date fechaMinima;

	JXDatePicker fechaPicker;
	JTextField motivoField;

	public BajaActivoFijoDialog(Window owner, RecordService activoFijoService, ActivoFijoDto activoFijo) {
		super(owner);
		this.activoFijoService = activoFijoService;
		this.activoFijo = activoFijo;

		setTitle("Baja Simple");
		// The alias is added in parentheses only when it is not null. For example, folio 12 with
		// alias Van gives "Activo 12 (Van)".
		setFormTitle("Activo " + activoFijo.getFolio() + (activoFijo.getAlias() != null ? " (" + activoFijo.getAlias() + ")" : ""));
		setFormDescription("Indique la fecha y el motivo de la baja del activo fijo");
	}

	@Override
	protected JComponent createContent() {
		this.fechaPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		this.motivoField = GuiUtils.createTextField();

		// Three columns: labels, a fixed 120px date column, and a fixed 200px column that only the
		// reason field spans into.
		JPanel p = new JPanel(new MigLayout("insets 10", "[]5[120!]0[200!]"));
		p.add(GuiUtils.createBoldLabel("Fecha (*)"), "right");
		p.add(this.fechaPicker, "growx, wrap");
		p.add(GuiUtils.createBoldLabel("Motivo (*)"), "right");
		p.add(this.motivoField, "span 2, growx, wrap 15");
		p.add(createAcceptCancelPanel(), "span, al c");
		return p;
	}

	/**
	 * Shows the dialog proposing fechaMinima, the first date the disposal is allowed on. True when
	 * the disposal was recorded.
	 */
	public boolean confirmDate(Date fechaMinima) {
		buildLayout();
		this.fechaMinima = fechaMinima;
		this.fechaPicker.setDate(fechaMinima);
		return showDialog();
	}

	@Override
	protected void onConfirm() {
		Date fecha = this.fechaPicker.getDate();
		if (fecha == null) {
			throw new RuntimeException("La fecha es requerida");
		}
		// before is strict, so the minimum date itself is accepted.
		if (fecha.before(this.fechaMinima)) {
			throw new RuntimeException("La fecha de baja debe ser igual o mayor a " + FormatUtils.SimpleDateFormat.format(this.fechaMinima));
		}
		// A reason made only of spaces counts as missing.
		String motivo = StringUtils.trimToNull(this.motivoField.getText());
		if (motivo == null) {
			throw new RuntimeException("El motivo es requerido");
		}
		this.activoFijoService.setEjercicioFecha(this.activoFijo.getId(), fecha, motivo);
	}
}
