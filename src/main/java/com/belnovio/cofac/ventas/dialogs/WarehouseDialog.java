/*
 * Collects a warehouse's key, description and consignment flag, either blank or prefilled from an
 * existing AlmacenProductoDto, and hands the record to almacenDao on confirm. editWarehouse lays
 * out and shows the form, and onConfirm validates the key before building the DTO. getAlmacenId
 * then reports the id kept by the dialog.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog to get warehouse information.
 */
public class WarehouseDialog extends com.belnovio.cofac.Con.base.FormDialog {

	com.belnovio.cofac.report.RecordService almacenDao;
	JTextField claveField;
	JTextField descripcionField;
	JCheckBox consignacionCheck;
	/**
	 * Zero for a new warehouse; set from the DTO being edited or from the id returned when a new
	 * one is saved.
	 */
	int almacenId;

	public WarehouseDialog(Window w, com.belnovio.cofac.report.RecordService almacenDao) {
		super(w);
		this.almacenDao = almacenDao;
		this.setTitle("Almacén");
		this.setFormTitle("displayName");
		this.setFormDescription("Los campos con asterisco (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		this.claveField = GuiUtils.createTextField();
		this.descripcionField = GuiUtils.createTextField();
		this.consignacionCheck = GuiUtils.createCheckBox("Es de Consignación");

		JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[150!]0[150!]"));
		panel.add(GuiUtils.createBoldLabel("Clave (*)"), "r");
		panel.add(this.claveField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Descripción"), "r");
		panel.add(this.descripcionField, "span, growx, wrap");
		panel.add(this.consignacionCheck, "skip 1, span, growx, wrap 15");
		panel.add(this.createAcceptCancelPanel(), "span, align center");

		this.bindEnterNavigation(this.claveField, this.descripcionField);
		this.bindEnterNavigation(this.descripcionField, this.consignacionCheck);
		this.bindEnterNavigation(this.consignacionCheck, this.getAcceptButton());
		return panel;
	}

	public boolean editWarehouse(AlmacenProductoDto dto) {
		this.buildLayout();
		// With a null DTO nothing is prefilled, and almacenId is not reset here.
		if (dto != null) {
			this.almacenId = dto.getId();
			this.claveField.setText(dto.getClave());
			this.descripcionField.setText(dto.getDescripcion());
			this.consignacionCheck.setSelected(dto.isConsignacion());
		}

		this.claveField.requestFocus();
		return this.showDialog();
	}

	public int getAlmacenId() {
		return this.almacenId;
	}

	@Override
	public void onConfirm() {
		// The key is required after trimming, so blank or whitespace-only input is refused; the
		// description is optional and is stored as an empty string when left blank.
		String clave = StringUtils.trimToNull(this.claveField.getText());
		String descripcion = StringUtils.trimToEmpty(this.descripcionField.getText());

		if (clave == null) { throw new RuntimeException("La clave es requerida"); }

		AlmacenProductoDto dto = new AlmacenProductoDto();
		dto.setId(this.almacenId);
		dto.setClave(clave);
		dto.setDescripcion(descripcion);
		dto.setConsignacion(this.consignacionCheck.isSelected());

		if (dto.getId() == 0) {
			this.almacenId = this.almacenDao.saveAlmacenProducto(dto);
		} else {
			this.almacenDao.deleteAlmacenProducto(dto);
		}
	}
}
