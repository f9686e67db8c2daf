/*
 * The caller opens the dialog with showForProduct, which stores the product id before showDialog.
 * createContent builds the date picker and four numeric fields and chains Enter through them to
 * Accept. On confirm, onConfirm sends all values with the stored product id to the service's
 * addInventarioAjuste. The service is the only place the detail is saved; the dialog keeps nothing
 * afterwards.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Captures by hand one output detail of a product: the entry and output movements it links, its
 * date, cost and quantity.
 */
public class NewInventoryDetailDialog extends FormDialog {

	RecordService ajusteService;

	/**
	 * Holds 0 until showForProduct sets it. onConfirm sends whatever value it holds at that
	 * moment.
	 */
	int productoId;

	JXDatePicker fechaPicker;

	BigDecimalTextField entradaField;

	BigDecimalTextField salidaField;

	BigDecimalTextField costoField;

	BigDecimalTextField cantidadField;

	public NewInventoryDetailDialog(Window parent, RecordService ajusteService) {
		super(parent);
		this.ajusteService = ajusteService;
		setTitle("Detalle de Salida");
		setFormTitle("Crear Detalle de Salida");
		setFormDescription("Indique la entrada y la salida que se relacionan, la fecha, el costo y la cantidad");
	}

	@Override
	protected JComponent createContent() {
		// Starts at today's date.
		fechaPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
		entradaField = GuiUtils.createBigDecimal(9, 0, FormatUtils.OneDigitFormat);
		salidaField = GuiUtils.createBigDecimal(9, 0, FormatUtils.OneDigitFormat);
		costoField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
		cantidadField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
		JPanel panel = new JPanel(new MigLayout("insets 10", "[]10[150!]", "[]"));
		panel.add(new JLabel("Fecha"));
		panel.add(fechaPicker, "growx, wrap");
		panel.add(new JLabel("Id de la entrada"));
		panel.add(entradaField, "growx, wrap");
		panel.add(new JLabel("Id de la salida"));
		panel.add(salidaField, "growx, wrap");
		panel.add(new JLabel("Costo"));
		panel.add(costoField, "growx, wrap");
		panel.add(new JLabel("Cantidad"));
		panel.add(cantidadField, "growx, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, al c");
		// The Enter chain starts at the entry id. The date picker is left out of it.
		bindEnterNavigation(entradaField, salidaField);
		bindEnterNavigation(salidaField, costoField);
		bindEnterNavigation(costoField, cantidadField);
		bindEnterNavigation(cantidadField, getAcceptButton());
		return panel;
	}

	/**
	 * True when the detail was saved.
	 */
	public boolean showForProduct(int productoId) {
		// Must be set before showDialog, because onConfirm reads it while the dialog is open.
		this.productoId = productoId;
		buildLayout();
		return showDialog();
	}

	@Override
	protected void onConfirm() {
		// The two ids go through intValue, which drops any fraction. Cost and quantity are passed
		// as the fields hold them.
		ajusteService.addInventarioAjuste(productoId, fechaPicker.getDate(),
				NumericUtils.safeBg(entradaField.getValue()).intValue(),
				NumericUtils.safeBg(salidaField.getValue()).intValue(),
				costoField.getValue(), cantidadField.getValue());
	}
}
