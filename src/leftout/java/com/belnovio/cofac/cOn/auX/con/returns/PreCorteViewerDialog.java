/*
 * Dialog listing the pre-cuts (precortes) recorded for one cash-register shift, held in a
 * fixed-width table ordered by hour. buildContent queries them through the DataService and lays
 * out the table under new and open buttons, with the commit panel below. addPreCorte opens the
 * ticket printer, runs PreCorteCaptureDialog, appends the saved record as the last row, selects it
 * and opens it. openSelectedPreCorte shows a PrintAction for whichever row is selected.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.AppHelpers.SalesDocumentUtils;
import com.belnovio.cofac.devices.printer.PrinterDevice;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.gui.base.BaseDialog;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.springframework.context.ApplicationContext;

public class PreCorteViewerDialog extends BaseDialog {

	/**
	 * Spring context; addPreCorte takes the AppContext bean from it for the printer lookup, and it
	 * is passed on to each PrintAction.
	 */
	ApplicationContext context;
	
	/**
	 * Supplies the pre-cut list and the single-record lookup after a capture, and is also handed
	 * to the capture dialog and PrintAction.
	 */
	DataService service;
	
	/**
	 * Passed unchanged to PreCorteCaptureDialog and PrintAction; this class makes no calls on it.
	 */
	CrudFacade printer;
	
	ReportService2 reporter;

	/**
	 * Shift whose id filters the listed pre-cuts; it is also passed to the capture dialog.
	 */
	VentaCajaDto ventaCaja;
	
	/**
	 * Forwarded only to PrintAction; the capture dialog is opened with a literal true.
	 */
	boolean editable;

	public PreCorteViewerDialog(
		final Window mainWindow, 
		final ApplicationContext context,
		final DataService service, 
		final CrudFacade printer,
		final ReportService2 reporter,
		final VentaCajaDto ventaCaja,
		final boolean editable
	) {
		super(mainWindow);
		this.context = context;
		this.service = service;
		this.printer = printer;
		this.reporter = reporter;
		this.ventaCaja = ventaCaja;
		this.editable = editable;
		this.setTitle("Visor de Pre Cortes");
		this.setHeaderTitle("Consulta de Pre Cortes del Turno");
		this.setHeaderDescription("Muestra el listado de los precortes realizados");

	}
	/**
	 * Built in buildContent; addPreCorte and openSelectedPreCorte both read it, so they rely on
	 * buildContent having run first.
	 */
	PojoTable table;

	@Override
	protected JComponent buildContent() {
		/* se consulta la lista de los pre cortes realizados */
		final List pojos = service.findPreCortes(
			FilterFactory.toList(FilterFactory.eq("e.ventacaja_id", ventaCaja.getId())), 
			Order.toList(Order.asc("e.hora")),
			-1, -1);
		
		// The order of additions fixes the column-model indices used below: 0 number, 1 hour, 2
		// cashier, 3 to 9 amounts, 10 notes. Inserting or reordering a column shifts all those
		// width settings.
		final List columns = new ArrayList();
		/* No. */
		columns.add(new DefaultPojoColumn("numero",	"No.", "N\u00famero de precorte"));
		/* Hora */
		columns.add(new DefaultPojoColumn("hora",	"Hora", "Hora del precorte", FormatUtils.HourMinuteFormat));
		/* Cajero */
		columns.add(new DefaultPojoColumn("cajero", "Cajero", "Persona que realizo la venta"));
		/* +Fondo */
		columns.add(new DefaultPojoColumn("ventaCajaFondoFijo",	"+Fondo Fijo", "Saldo de inicio en caja", FormatUtils.MillionFormatSixDigits));
		/* +efectivo*/
		columns.add(new DefaultPojoColumn("totalEfectivo",	"+Efectivo", "Total de ventas en efectivo", FormatUtils.MillionFormatSixDigits));
		/* +entradas */
		columns.add(new DefaultPojoColumn("totalEntradas", "+Entradas", "Total de entradas varias en efectivo a la caja", FormatUtils.MillionFormatSixDigits));
		/* +salidas */
		columns.add(new DefaultPojoColumn("totalSalidas", "-Salidas", "Total de salidas varias en efetivo de la caja", FormatUtils.MillionFormatSixDigits));
		/* total */
		columns.add(new DefaultPojoColumn("totalSistema", "=Sistema", "Total por sistema", FormatUtils.MillionFormatSixDigits));		
		/* total de caja */ 
		columns.add(new DefaultPojoColumn("totalCaja", "Caja", "Importe total que hab\u00eda en caja", FormatUtils.MillionFormatSixDigits));		
		/* diferencia */
		columns.add(new DefaultPojoColumn("diferencia", "Diferencia", "Diferencia entre sistema y caja", FormatUtils.MillionFormatSixDigits));
		/* observaciones */ 
		columns.add(new DefaultPojoColumn("observaciones", "Observaciones", "Observaciones"));
		table = new PojoTable(PreCorteDto.class, (PojoColumn[])columns.toArray(new PojoColumn[columns.size()]), false, false);
		// With sorting off, a newly inserted pre-cut shows as the last row, which is the row
		// addPreCorte selects.
		table.setSortingType(PojoTable.SORTING_DISABLED);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// This small preferred viewport is not the real size; the layout constraints below fix the
		// list's visible height at 200.
		table.setPreferredScrollableViewportSize(new Dimension(50, 10));
		table.getPojoModel().setDataSource(new LocalListPojoDataSource(pojos));
		final JScrollPane scrollPane = new JScrollPane(table);
		// getParent is the scroll pane's viewport only after the table has been wrapped on the
		// previous line, so the white fill for the space under the last row must come after it.
		table.getParent().setBackground(Color.white);
		
		/* no */
		table.getColumnModel().getColumn(0).setMinWidth(30);
		table.getColumnModel().getColumn(0).setPreferredWidth(30);
		table.getColumnModel().getColumn(0).setMaxWidth(30);
		/* hora */
		table.getColumnModel().getColumn(1).setMinWidth(40);
		table.getColumnModel().getColumn(1).setPreferredWidth(40);
		table.getColumnModel().getColumn(1).setMaxWidth(40);
		/* fondo */
		table.getColumnModel().getColumn(3).setMinWidth(80);
		table.getColumnModel().getColumn(3).setPreferredWidth(80);
		table.getColumnModel().getColumn(3).setMaxWidth(80);
		/* + efectivo */
		table.getColumnModel().getColumn(4).setMinWidth(80);
		table.getColumnModel().getColumn(4).setPreferredWidth(80);
		table.getColumnModel().getColumn(4).setMaxWidth(80);
		/* +entradas */
		table.getColumnModel().getColumn(5).setMinWidth(80);
		table.getColumnModel().getColumn(5).setPreferredWidth(80);
		table.getColumnModel().getColumn(5).setMaxWidth(80);
		/* -salidas */
		table.getColumnModel().getColumn(6).setMinWidth(80);
		table.getColumnModel().getColumn(6).setPreferredWidth(80);
		table.getColumnModel().getColumn(6).setMaxWidth(80);
		/* -total de sistema */
		table.getColumnModel().getColumn(7).setMinWidth(80);
		table.getColumnModel().getColumn(7).setPreferredWidth(80);
		table.getColumnModel().getColumn(7).setMaxWidth(80);
		/* caja */
		table.getColumnModel().getColumn(8).setMinWidth(80);
		table.getColumnModel().getColumn(8).setPreferredWidth(80);
		table.getColumnModel().getColumn(8).setMaxWidth(80);
		/* diferencai */
		table.getColumnModel().getColumn(9).setMinWidth(80);
		table.getColumnModel().getColumn(9).setPreferredWidth(80);
		table.getColumnModel().getColumn(9).setMaxWidth(80);
		/* se configuran los colores */
		final Color defaultColor = UIManager.getColor("Table.background");
		final Color alternateColor = new Color(230, 230, 255);
		// Rows alternate between a light blue tint and the look-and-feel's table background.
		table.setCellColorer(new AlternateRowColorer(this, alternateColor, defaultColor));
		
		// Two layout columns, the second fixed at 750 pixels, and three rows: the buttons, the
		// list fixed at 200 high, and the commit panel after a 15-pixel gap.
		final JPanel contentPanel = new JPanel(new MigLayout("insets 10", "[]10[750!]", "[]10[200!]15[]"));
		/* panel de botones de acción */
		contentPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new NewPreCorteAction(this))));
		// The wrap ends the button row so the list starts on the next one.
		contentPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new OpenPreCorteAction(this))), "wrap");
		/* se añade el listado */
		contentPanel.add(scrollPane, "span, grow, wrap");
		// The commit panel spans both columns and is centred.
		contentPanel.add(buildCommitPanel(), "span, al c");
		return contentPanel;
	}
	
	final void addPreCorte() {
		/* se abre el acceso a la impresora */
		final PrinterDevice printerDevice = SalesDocumentUtils.openTicketPrinterFromSpring(this, context.getBean(AppContext.class), service);
		if(printerDevice!=null) {
			printerDevice.open();
		}
		final PreCorteCaptureDialog dialog = new PreCorteCaptureDialog(this, service, printer, ventaCaja, true);
		// Only a confirmed capture adds a row; otherwise the table is left unchanged.
		if(dialog.showDialog()) {
			final int[] selected = dialog.getIds();
			// Only the first id is used, so the capture must return at least one; the record is
			// re-read to get the full DTO for the table.
			final PreCorteDto preCorteDto = service.findPreCorte(FilterFactory.toList(FilterFactory.eq("e.id", selected[0])));
			table.getPojoModel().insertPojo(preCorteDto);
			// The new row is the last one, and it is selected and scrolled into view before
			// openSelectedPreCorte runs, because that method reads the selection.
			final int selectedRow = table.getRowCount() - 1;
			table.setRowSelectionInterval(selectedRow, selectedRow);
			table.scrollRectToVisible(new Rectangle(table.getCellRect(selectedRow, 0, true)));
			/* se abre el reporte del precorte */
			openSelectedPreCorte();
		}
	}
	
	final void openSelectedPreCorte() {
		// Reads the current selection, so a row must be selected; its id, a 0 and the editable
		// flag go to a new PrintAction whose dialog is shown.
		PreCorteDto preCorteDto = (PreCorteDto)table.getSelectedPojo();
		new PrintAction(this, context, service, printer, reporter, preCorteDto.getId(), 0, editable).showDialog();
	}
	
}
