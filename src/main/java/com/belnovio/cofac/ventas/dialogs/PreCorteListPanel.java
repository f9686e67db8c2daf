/*
 * Dialog that lists the pre-cuts recorded for one VentaCajaDto shift and lets the user create a
 * new one or open one's detail. createContent loads the records through CatalogoDao, builds a
 * single-selection PojoTable and adds two buttons whose actions receive this dialog.
 * createPreCorte runs a CashCutDialog, appends the resulting record to the table, selects it and
 * opens its detail through showSelectedDetail. Most constructor arguments are kept so they can be
 * forwarded to those child dialogs.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.springframework.context.ApplicationContext;

public class PreCorteListPanel extends FormDialog {

	/**
	 * Used to look up AppContext for the ticket printer and passed on to PaymentsPanel.
	 */
	ApplicationContext context;

	CatalogoDao catalogoDao;

	RecordService recordService;

	ReportService2 reportService;

	/**
	 * Passed unchanged to PaymentsPanel when a detail is shown.
	 */
	EmpresaDto empresa;

	/**
	 * The shift whose id filters the listed pre-cuts; it is also given to CashCutDialog.
	 */
	VentaCajaDto ventaCaja;

	/**
	 * Forwarded to PaymentsPanel as its read-only flag.
	 */
	boolean soloLectura;

	/**
	 * Created in createContent, so createPreCorte and showSelectedDetail depend on createContent
	 * having run first.
	 */
	PojoTable preCorteTable;

	public PreCorteListPanel(Window parent, ApplicationContext context, CatalogoDao catalogoDao,
			RecordService recordService, ReportService2 reportService, EmpresaDto empresa, VentaCajaDto ventaCaja,
			boolean soloLectura) {
		super(parent);
		this.context = context;
		this.catalogoDao = catalogoDao;
		this.recordService = recordService;
		this.reportService = reportService;
		this.empresa = empresa;
		this.ventaCaja = ventaCaja;
		this.soloLectura = soloLectura;

		setTitle("Visor de Pre Cortes");
		setFormTitle("Consulta de Pre Cortes del Turno");
		setFormDescription("Muestra el listado de los precortes realizados");
	}

	@Override
	protected JComponent createContent() {
		// Loads every pre-cut whose e.ventacaja_id equals this shift's id, ordered by e.hora
		// ascending, so rows appear in time order.
		var preCortes = this.catalogoDao.findPreCortes(
				CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.ventacaja_id", this.ventaCaja.getId()) }),
				CollectionUtils.toList(new Order[] { Order.asc("e.hora") }), -1, -1);
		// Column order matters because the fixed widths below address columns by index. Index 0 is
		// numero, 1 is hora, 2 is cajero, 3 through 9 run from fondo fijo to diferencia, and 10 is
		// observaciones; columns 2 and 10 get no width limits.
		var columns = new ArrayList<PojoColumn>();
		columns.add(new DefaultPojoColumn("numero", "No.", "Número de precorte"));
		columns.add(
				new DefaultPojoColumn("hora", "Hora", "Hora del precorte", CellRendererFactory.of(FormatUtils.HourMinuteFormat)));
		columns.add(new DefaultPojoColumn("cajero", "Cajero", "Persona que realizo la venta"));
		columns.add(new DefaultPojoColumn("ventaCajaFondoFijo", "+Fondo Fijo", "Saldo de inicio en caja",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("totalEfectivo", "+Efectivo", "Total de ventas en efectivo",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("totalEntradas", "+Entradas", "Total de entradas varias en efectivo a la caja",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("totalSalidas", "-Salidas", "Total de salidas varias en efectivo de la caja",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("totalSistema", "=Sistema", "Total por sistema",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("totalCaja", "Caja", "Importe total que había en caja",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("diferencia", "Diferencia", "Diferencia entre sistema y caja",
				CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("observaciones", "Observaciones", "Observaciones"));
		preCorteTable = new PojoTable(PreCorteDto.class,
				columns.toArray(new PojoColumn[columns.size()]),
				false, false);
		// With sorting disabled, view rows follow the model order, which createPreCorte relies on
		// when it selects the last row after an insert.
		preCorteTable.setSortingType(PojoTable.SORTING_DISABLED);
		preCorteTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The tiny preferred viewport size lets the fixed MigLayout constraints below decide how
		// large the scroll pane is.
		preCorteTable.setPreferredScrollableViewportSize(new Dimension(50, 10));

		preCorteTable.getPojoModel().setDataSource(new LocalListPojoDataSource(preCortes));

		var scrollPane = new JScrollPane(preCorteTable);
		// getParent() is the scroll pane's viewport only once the JScrollPane above exists, so
		// this line must stay after it; it paints the empty area below the last row white.
		preCorteTable.getParent().setBackground(Color.white);

		// Setting min, preferred and max to the same value pins each width: 30 pixels for the
		// number, 40 for the hour and 80 for each amount column.
		preCorteTable.getColumnModel().getColumn(0).setMinWidth(30);
		preCorteTable.getColumnModel().getColumn(0).setPreferredWidth(30);
		preCorteTable.getColumnModel().getColumn(0).setMaxWidth(30);
		preCorteTable.getColumnModel().getColumn(1).setMinWidth(40);
		preCorteTable.getColumnModel().getColumn(1).setPreferredWidth(40);
		preCorteTable.getColumnModel().getColumn(1).setMaxWidth(40);

		preCorteTable.getColumnModel().getColumn(3).setMinWidth(80);
		preCorteTable.getColumnModel().getColumn(3).setPreferredWidth(80);
		preCorteTable.getColumnModel().getColumn(3).setMaxWidth(80);
		preCorteTable.getColumnModel().getColumn(4).setMinWidth(80);
		preCorteTable.getColumnModel().getColumn(4).setPreferredWidth(80);
		preCorteTable.getColumnModel().getColumn(4).setMaxWidth(80);
		preCorteTable.getColumnModel().getColumn(5).setMinWidth(80);
		preCorteTable.getColumnModel().getColumn(5).setPreferredWidth(80);
		preCorteTable.getColumnModel().getColumn(5).setMaxWidth(80);

		preCorteTable.getColumnModel().getColumn(6).setMinWidth(80);
		preCorteTable.getColumnModel().getColumn(6).setPreferredWidth(80);
		preCorteTable.getColumnModel().getColumn(6).setMaxWidth(80);
		preCorteTable.getColumnModel().getColumn(7).setMinWidth(80);
		preCorteTable.getColumnModel().getColumn(7).setPreferredWidth(80);
		preCorteTable.getColumnModel().getColumn(7).setMaxWidth(80);
		preCorteTable.getColumnModel().getColumn(8).setMinWidth(80);
		preCorteTable.getColumnModel().getColumn(8).setPreferredWidth(80);
		preCorteTable.getColumnModel().getColumn(8).setMaxWidth(80);
		preCorteTable.getColumnModel().getColumn(9).setMinWidth(80);
		preCorteTable.getColumnModel().getColumn(9).setPreferredWidth(80);
		preCorteTable.getColumnModel().getColumn(9).setMaxWidth(80);
		// Rows picked by DifferenceRowColorer are painted light blue (230, 230, 255); all other
		// rows keep the look-and-feel table background.
		var normalRow = UIManager.getColor("Table.background");
		var differentRow = new Color(230, 230, 255);
		preCorteTable.setCellColorer(new DifferenceRowColorer(this, differentRow, normalRow));

		// The layout has two buttons side by side on the first row, then the table spanning both
		// columns at a fixed 200 pixels high, then the close panel centered below.
		var panel = new JPanel(new MigLayout("insets 10", "[]10[750!]", "[]10[200!]15[]"));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RealizarPreCorteAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowPreCorteAction(this))), "wrap");
		panel.add(scrollPane, "span, grow, wrap");
		panel.add(createCloseOnlyPanel(), "span, al c");
		return panel;
	}

	/**
	 * Beeps the ticket printer if one could be created, then opens a CashCutDialog for this shift.
	 * On confirmation it fetches the pre-cut for the first returned id, appends it to the table,
	 * selects it, scrolls to it and opens its detail. If the dialog is cancelled, the table is
	 * left unchanged.
	 */
	final void createPreCorte() {
		var appContext = this.context.getBean(AppContext.class);
		var printer = VentaCfdiHelper.createTicketPrinter(this, appContext, catalogoDao);
		// createTicketPrinter can return null, and in that case the cut goes ahead without a beep.
		if (printer != null) {
			printer.beep();
		}

		var dialog = new CashCutDialog(this, catalogoDao, recordService, ventaCaja, true);
		if (dialog.showDialog()) {
			var ids = dialog.getResultIds();
			// Only ids[0] is looked up; any further ids from the dialog are not used here.
			var crit = CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.id", ids[0]) });
			var preCorte = catalogoDao.findPreCorte(crit);
			preCorteTable.getPojoModel().insertPojo(preCorte);
			// The new pre-cut is expected as the last row because insertPojo adds it and sorting
			// is disabled.
			var row = preCorteTable.getRowCount() - 1;
			preCorteTable.setRowSelectionInterval(row, row);
			// Scrolling to column 0 of the new row brings it into view when the list is taller
			// than the 200-pixel viewport.
			var rect = preCorteTable.getCellRect(row, 0, true);
			preCorteTable.scrollRectToVisible(new Rectangle(rect));
			showSelectedDetail();
		}
	}

	/**
	 * Opens a PaymentsPanel for the selected pre-cut's id, passing 0 and the read-only flag, and
	 * blocks until it closes. It expects a selected row; createPreCorte sets one before calling
	 * it.
	 */
	final void showSelectedDetail() {
		var selected = (PreCorteDto) preCorteTable.getSelectedPojo();
		var dialog = new PaymentsPanel(this, context, catalogoDao, recordService, reportService, empresa,
				selected.getId(), 0, soloLectura);
		dialog.showDialog();
	}

}
