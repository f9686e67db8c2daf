/*
 * Shows received CFDI line items in a read-only, sortable, multi-select table with a close button
 * and an "Importe:" header label. TotalAmountListener updates that label from the table selection.
 * setSelectedItems builds the layout, loads the given list through a local data source and then
 * shows the dialog, so it is the entry point that callers use.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class PartidasDialog extends FormDialog {
	PojoTable partidasTable;

	public PartidasDialog(Window parent) {
		super(parent);
		setTitle("Partidas de Comprobantes Recibidos");

		setFormTitle("Partidas de Comprobantes Recibidos");
	}

	@Override
	protected JComponent createContent() {
		// The table row grows with the dialog, and the fixed 10dlu row separates it from the
		// button row below.
		FormLayout layout = new FormLayout("600dlu:grow", "150dlu:grow, 10dlu, p");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		builder.setDefaultDialogBorder();

		LabelWithValueHeaderLabel label;
		PojoColumn[] columns;

		// There are fourteen columns, and each one binds a PartidaEgresoDto property name to a
		// header and tooltip. Quantity, price, discount and amount share a six-decimal number
		// renderer, and the issue date uses a full date-time renderer.
		columns = new PojoColumn[14];
		columns[0] = new DefaultPojoColumn("status", "Status",
			"Status del CFDI");
		columns[1] = new DefaultPojoColumn("personaNombre", "Proveedor",
			"Nombre del Proveedor");
		columns[2] = new DefaultPojoColumn("personaRfc", "RFC",
			"RFC del Proveedor");
		columns[3] = new DefaultPojoColumn("fechaExpedicion", "Expedición",
			"Fecha de Expedición", CellRendererFactory.of(FormatUtils.FullDateTimeSecsFormat));
		columns[4] = new DefaultPojoColumn("serie", "Serie",
			"Serie del comprobante");
		columns[5] = new DefaultPojoColumn("folio", "Folio",
			"Folio del comprobante");
		columns[6] = new DefaultPojoColumn("uuid", "UUID",
			"Folio Fiscal del UUID");
		columns[7] = new DefaultPojoColumn("codigo", "Código",
			"Número de identificación");
		columns[8] = new DefaultPojoColumn("cantidad", "Cantidad",
			CellRendererFactory.of(FormatUtils.MillionFormatSixDigits));
		columns[9] = new DefaultPojoColumn("unidad", "Unidad");
		columns[10] = new DefaultPojoColumn("descripcion", "Descripción");
		columns[11] = new DefaultPojoColumn("costoUnitario", "Precio",
			"Precio Unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits));
		columns[12] = new DefaultPojoColumn("descuento", "Descuento",
			"Descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits));
		columns[13] = new DefaultPojoColumn("importe", "Importe",
			"Importe total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits));

		// Rows are PartidaEgresoDto objects that are read through the property names given in the
		// columns.
		partidasTable = new PojoTable(PartidaEgresoDto.class, columns, false, true);
		partidasTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The small preferred viewport size lets the layout's 600dlu by 150dlu cell set the real
		// size of the table.
		partidasTable.setPreferredScrollableViewportSize(new Dimension(50, 120));
		partidasTable.setSortingType(PojoTable.SORTING_ENABLED);
		// INTERNAL sorting means the model orders the rows it already holds, and the local list
		// source fits that.
		partidasTable.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
		label = new LabelWithValueHeaderLabel("Importe:", "0");
		partidasTable.addHeaderLabel(label);
		// The listener gets both this dialog and the label, so the shown amount follows the rows
		// the user selects and starts at "0".
		partidasTable.getSelectionModel().addListSelectionListener(new TotalAmountListener(this, label));
		builder.add(new JScrollPane(partidasTable), cc.xy(1, 1, "f, f"));
		builder.add(createCloseOnlyPanel(), cc.xy(1, 3, "c, c"));

		// The scroll pane's viewport is the table's parent, and painting it white keeps the area
		// below the last row from showing the default grey.
		partidasTable.getParent().setBackground(java.awt.Color.white);
		return builder.getPanel();
	}

	/**
	 * count is used only in the description text and is not checked against items.size().
	 * buildLayout runs before the data source is set because partidasTable is only created inside
	 * createContent.
	 */
	public void setSelectedItems(int count, java.util.List<PartidaEgresoDto> items) {
		buildLayout();
		setFormDescription(count + " comprobantes seleccionados");
		partidasTable.getPojoModel().setDataSource(new LocalListPojoDataSource<PartidaEgresoDto>(items));
		showDialog();
	}
}
