/*
 * Dialog for reassigning póliza movements from one accounting account to another. createContent
 * builds two date pickers, two account pickers fed by one list of afectable accounts, and two
 * movement tables, then attaches listeners that trigger the loads. cargar fills a table with one
 * account's movements inside the date range. trasladar sends the ids of the selected rows to
 * RecordService.transferMovimientosCuentaContable, removes those rows from their table and reloads
 * the other side. Both tables read the same pair of date pickers, so one range governs both sides.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Moves póliza movements from one account to another within a date range: origin movements on the
 * left, destination movements on the right.
 */
public class TraspasarDialog extends FormDialog {
	/**
	 * Source of the account list and of the movements shown in both tables.
	 */
	CatalogoDao catalogoDao;
	/**
	 * Receives the transfer of the selected movements to their new account.
	 */
	RecordService recordService;
	/**
	 * desdePicker and hastaPicker bound the range for both tables; cargar loads nothing while
	 * either of them is empty.
	 */
	JXDatePicker desdePicker;
	JXDatePicker hastaPicker;
	/**
	 * Account whose movements fill movimientosOrigenTable, and the target account of
	 * trasladarAlOrigen.
	 */
	AutoCompletePanel<CuentaContableDto> cuentaOrigenPanel;
	/**
	 * Account whose movements fill movimientosDestinoTable, and the target account of
	 * trasladarAlDestino.
	 */
	AutoCompletePanel<CuentaContableDto> cuentaDestinoPanel;
	/**
	 * Both tables come from createMovimientosTable, so they share columns and differ only in the
	 * account they show.
	 */
	PojoTable<PolizaMovimientoConsultaDto> movimientosOrigenTable;
	PojoTable<PolizaMovimientoConsultaDto> movimientosDestinoTable;

	/**
	 * Only stores the collaborators and sets the titles; the pickers and tables are built in
	 * createContent.
	 */
	public TraspasarDialog(Window owner, CatalogoDao catalogoDao, RecordService recordService) {
		super(owner);
		this.catalogoDao = catalogoDao;
		this.recordService = recordService;
		setTitle("Traspasar");
		setFormTitle("Traspasar Movimientos");
		setFormDescription("Indique la cuenta de origen, destino y los movimientos que desea traspasar");
	}

	@Override
	protected JComponent createContent() {
		// Only afectable accounts can receive movements; both pickers share the list.
		List<CuentaContableDto> cuentas = catalogoDao.findCuentasContables(FilterFactory.toList(FilterFactory.eq("afectable", Boolean.TRUE)), Order.toList(Order.asc("cuenta")), -1, -1);
		// Columns shown by both account pickers; CSG gets size "0" while the others get fixed
		// widths.
		PojoColumn[] columns = new PojoColumn[]{
				new DefaultPojoColumn(false, "cuentaSinGuiones", "CSG", "Cuenta sin Guiones").setSize("0"),
				new DefaultPojoColumn("afectable", "A", "Afectable").setSize("20"),
				new DefaultPojoColumn("naturaleza", "N", "Naturaleza").setSize("70"),
				new DefaultPojoColumn("cuenta", "Cuenta").setSize("80"),
				new DefaultPojoColumn("nombre", "Nombre").setSize("420"),
				new DefaultPojoColumn("subcuentaDeCuenta", "Subcuenta de").setSize("80"),
				new DefaultPojoColumn("subcuentaDeNombre", "Nombre").setSize("220")};
		// One formatter instance is shared by both account pickers.
		CuentaContableTextFormatter formatter = new CuentaContableTextFormatter(this);
		// Both date pickers start on the current date.
		desdePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
		hastaPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
		// Both panels receive the same list object and choose from it independently.
		cuentaOrigenPanel = new AutoCompletePanel<>(CuentaContableDto.class, cuentas, columns, formatter);
		cuentaDestinoPanel = new AutoCompletePanel<>(CuentaContableDto.class, cuentas, columns, formatter);
		movimientosOrigenTable = createMovimientosTable();
		movimientosDestinoTable = createMovimientosTable();

		JPanel botonesPanel = new JPanel(new MigLayout("insets 0"));
		botonesPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MoverAsientosAction(this))), "wrap 20");
		botonesPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MoveEntriesBackAction(this))));

		// Five columns: label, 420-pixel origin picker, middle column, label, 420-pixel
		// destination picker. Each table spans two columns, so the origin table covers the first
		// two, botonesPanel sits in the middle and the destination table covers the last two.
		JPanel panel = new JPanel(new MigLayout("insets 10", "[]2[420!]5[]5[]2[420!]"));
		panel.add(GuiUtils.createSimpleLabel("Desde"), "al r");
		panel.add(desdePicker, "w 100!, wrap");
		panel.add(GuiUtils.createSimpleLabel("Hasta"), "al r");
		panel.add(hastaPicker, "w 100!, wrap");
		panel.add(GuiUtils.createSimpleLabel("Cuenta Origen"), "al r");
		panel.add(cuentaOrigenPanel, "growx");
		// skip 1 leaves the middle column empty on this row, so the destination label and picker
		// line up over the destination table.
		panel.add(GuiUtils.createSimpleLabel("Cuenta Destino"), "al r, skip 1");
		panel.add(cuentaDestinoPanel, "growx, wrap");
		panel.add(new JScrollPane(movimientosOrigenTable), "span 2, h 350!, grow");
		panel.add(botonesPanel, "al c");
		panel.add(new JScrollPane(movimientosDestinoTable), "span 2, h 350!, grow, wrap 15");
		// Spans the whole row and is centred; the only exit is a close button, because each
		// transfer is sent to the service as soon as its button is used.
		panel.add(createCloseOnlyPanel(), "span, al c");
		// The viewports exist only once the tables are wrapped in their scroll panes.
		movimientosOrigenTable.getParent().setBackground(Color.white);
		// Both viewports are painted white so an empty or short table shows no grey area.
		movimientosDestinoTable.getParent().setBackground(Color.white);

		// One listener instance serves both date pickers.
		DialogActionListener fechaListener = new DialogActionListener(this);
		desdePicker.addActionListener(fechaListener);
		hastaPicker.addActionListener(fechaListener);
		// Each account picker has its own listener on its "elemento" property.
		cuentaOrigenPanel.addPropertyChangeListener("elemento", new PolizaChangeListener(this));
		cuentaDestinoPanel.addPropertyChangeListener("elemento", new PolizaPropertyListener(this));
		return panel;
	}

	/**
	 * Builds one movements table: the date uses SimpleDateFormat, and cargo and abono use
	 * MillionFormatSixDigits. Both tables are created with the same trailing flags, false and
	 * true.
	 */
	private PojoTable<PolizaMovimientoConsultaDto> createMovimientosTable() {
		return new PojoTable<>(PolizaMovimientoConsultaDto.class, new PojoColumn[]{
				new DefaultPojoColumn("polizaFecha", "Fecha", "Fecha de la póliza", FormatUtils.SimpleDateFormat),
				new DefaultPojoColumn("polizaTipoString", "Tipo", "Indica si es póliza de diario, ingresos o egresos"),
				new DefaultPojoColumn("polizaNumero", "Póliza", "Número de la póliza"),
				new DefaultPojoColumn("cargo", "Cargo", "Monto cargado", FormatUtils.MillionFormatSixDigits),
				new DefaultPojoColumn("abono", "Abono", "Monto abonado", FormatUtils.MillionFormatSixDigits)}, false, true);
	}

	/**
	 * A date change reloads both sides; an error is shown instead of thrown.
	 */
	final void refrescarOrigen() {
		// The origin loads first; if it throws, the destination is not reloaded and the message
		// goes to an error dialog instead of propagating.
		try {
			cargarOrigen();
			cargarDestino();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	final void cargarOrigen() {
		// getValue may be null when no account is chosen, and cargar then empties the table.
		cargar(movimientosOrigenTable, cuentaOrigenPanel.getValue());
	}

	final void cargarDestino() {
		cargar(movimientosDestinoTable, cuentaDestinoPanel.getValue());
	}

	/**
	 * Loads the account's movements between both dates, by date and póliza number; without both
	 * dates and an account the table is emptied.
	 */
	private void cargar(PojoTable<PolizaMovimientoConsultaDto> table, CuentaContableDto cuenta) {
		Date desde = desdePicker.getDate();
		Date hasta = hastaPicker.getDate();
		// All three inputs are required. For example, with an account chosen but hasta cleared,
		// the table is emptied rather than loaded with an open-ended range.
		if (desde != null && hasta != null && cuenta != null) {
			// Filters on the account id, and applies a between filter to p.fecha with desde passed
			// through trimDate and hasta through dateEndDay. Rows are ordered by date and then
			// póliza number, and -1, -1 are passed for the last two arguments, as in the account
			// query.
			List<PolizaMovimientoConsultaDto> movimientos = catalogoDao.findMovimientosPolizaConsulta(
					FilterFactory.toList(FilterFactory.eq("e.cuentacontable_id", Integer.valueOf(cuenta.getId())),
							FilterFactory.bw("p.fecha", DateUtils.trimDate(desde), DateUtils.dateEndDay(hasta))),
					Order.toList(Order.asc("p.fecha"), Order.asc("p.numero")), -1, -1);
			// A new data source replaces all rows of the table at once.
			table.getPojoModel().setDataSource(new LocalListPojoDataSource<>(movimientos));
		} else if (table.getRowCount() > 0) {
			// Replaced only while rows are shown, so an already empty table is left untouched.
			table.getPojoModel().setDataSource(new LocalListPojoDataSource<>(Collections.<PolizaMovimientoConsultaDto>emptyList()));
		}
	}

	final void trasladarAlDestino() {
		// Moves the selected origin rows, then reloads the destination so they appear there. The
		// origin is not reloaded, because trasladar already removed the rows locally.
		trasladar(movimientosOrigenTable, cuentaDestinoPanel.getValue(), "La cuenta destino es inválida");
		cargarDestino();
	}

	final void trasladarAlOrigen() {
		// Mirror of trasladarAlDestino: destination rows go to the origin account, and then the
		// origin is reloaded.
		trasladar(movimientosDestinoTable, cuentaOrigenPanel.getValue(), "La cuenta origen es inválida");
		cargarOrigen();
	}

	/**
	 * Assigns the selected movements to the account and drops them from the table they left.
	 */
	private void trasladar(PojoTable<PolizaMovimientoConsultaDto> from, CuentaContableDto cuenta, String error) {
		// A missing target account aborts before anything is sent, and the caller receives the
		// given message in a RuntimeException.
		if (cuenta == null) {
			throw new RuntimeException(error);
		}
		// The selection is read once and used both for the ids and for the deletions that follow.
		List<PolizaMovimientoConsultaDto> selected = from.getSelectedPojos();
		List<Integer> ids = new ArrayList<>(selected.size());
		for (PolizaMovimientoConsultaDto movimiento : selected) {
			ids.add(Integer.valueOf(movimiento.getId()));
		}
		// The service is called before any row is removed, so if it throws the table still shows
		// the rows. With nothing selected the list is empty and no row is removed.
		recordService.transferMovimientosCuentaContable(ids, cuenta.getId());
		for (PolizaMovimientoConsultaDto movimiento : selected) {
			from.getPojoModel().deletePojo(movimiento);
		}
	}
}
