/*
 * Moves accounting movements from one account to another within a date range. The user picks start
 * and end dates plus an origin and a destination account, and each side's table is filled from
 * polizaService with that account's movements in the range. The move methods send the selected
 * movement ids, together with the other side's account id, to movementService.saveByIdsAndFlag.
 * They then drop those rows from the source table and requery the target table. All pickers and
 * tables are fields created in createContent, so every refresh and move method needs it to have
 * run first.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.main.dialog.BaseDialog;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.querier.Filter;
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

public class TransferMovementsDialog extends BaseDialog {

	/**
	 * polizaService supplies the account list and the movement queries, while movementService is
	 * called only by the two move methods.
	 */
	DataService polizaService;
	CrudFacade movementService;
	JXDatePicker startDatePicker;
	JXDatePicker endDatePicker;
	EntityChooserPanel<CuentaContableDto > originAccountPicker;
	EntityChooserPanel<CuentaContableDto > destinationAccountPicker;
	PojoTable originMovementsTable;
	PojoTable destinationMovementsTable;

	public TransferMovementsDialog(Window owner, DataService polizaService, CrudFacade movementService) {
		super(owner);
		this.polizaService = polizaService;
		this.movementService = movementService;
		setTitle("Traspasar");
		setSubtitle("Traspasar Movimientos");
		setInstructions("Indique la cuenta de origen, destino y los movimientos que desea traspasar");
	}

	@Override
	protected JComponent createContent() {
		// Only accounts with afectable TRUE are offered, sorted by cuenta. The list is loaded once
		// and shared by both pickers, so accounts added while the dialog is open do not appear.
		List<CuentaContableDto > cuentas = polizaService.listCuentasContables(FilterFactory.toList(FilterFactory.eq("afectable", Boolean.TRUE)), Order.toList(Order.asc("cuenta")), -1, -1);
		// Both account pickers share this column set. Of these columns, only cuentaSinGuiones is
		// built with false, and it has width 0.
		PojoColumn columns[] = new PojoColumn[] { new DefaultPojoColumn(false, "cuentaSinGuiones", "CSG", "Cuenta sin Guiones").setSize("0"), new DefaultPojoColumn("afectable", "A", "Afectable").setSize("20"), new DefaultPojoColumn("naturaleza", "N", "Naturaleza").setSize("70"), new DefaultPojoColumn("cuenta", "Cuenta").setSize("80"), new DefaultPojoColumn("nombre", "Nombre").setSize("420"), new DefaultPojoColumn("subcuentaDeCuenta", "Subcuenta de").setSize("80"), new DefaultPojoColumn("subcuentaDeNombre", "Nombre").setSize("220") };
		AccountTextProvider textProvider = new AccountTextProvider(this);
		// Both dates start at the current date, so the initial range covers a single day.
		startDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
		endDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
		originAccountPicker = new EntityChooserPanel<CuentaContableDto >(CuentaContableDto.class, cuentas, columns, textProvider);
		destinationAccountPicker = new EntityChooserPanel<CuentaContableDto >(CuentaContableDto.class, cuentas, columns, textProvider);
		// Origin and destination tables use the same five columns: date, type, number, cargo and
		// abono.
		originMovementsTable = new PojoTable(PolizaMovimientoConsultaDto.class, new PojoColumn[] { new DefaultPojoColumn("polizaFecha", "Fecha", "Fecha de la p\u00f3liza",  FormatUtils.SimpleDateFormat), new DefaultPojoColumn("polizaTipoString", "Tipo", "Indica si es p\u00f3liza de diario, ingresos o egresos"), new DefaultPojoColumn("polizaNumero", "P\u00f3liza", "N\u00famero de la p\u00f3liza"), new DefaultPojoColumn("cargo", "Cargo", "Monto cargado",  FormatUtils.MillionFormatSixDigits), new DefaultPojoColumn("abono", "Abono", "Monto abonado",  FormatUtils.MillionFormatSixDigits) }, false, true);
		destinationMovementsTable = new PojoTable(PolizaMovimientoConsultaDto.class, new PojoColumn[] { new DefaultPojoColumn("polizaFecha", "Fecha", "Fecha de la p\u00f3liza",  FormatUtils.SimpleDateFormat), new DefaultPojoColumn("polizaTipoString", "Tipo", "Indica si es p\u00f3liza de diario, ingresos o egresos"), new DefaultPojoColumn("polizaNumero", "P\u00f3liza", "N\u00famero de la p\u00f3liza"), new DefaultPojoColumn("cargo", "Cargo", "Monto cargado",  FormatUtils.MillionFormatSixDigits), new DefaultPojoColumn("abono", "Abono", "Monto abonado",  FormatUtils.MillionFormatSixDigits) }, false, true);
		JPanel moveButtonPanel = new JPanel(new MigLayout("insets 0"));
		moveButtonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MoveToDestinationAction(this))), "wrap 20");
		moveButtonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MoveToOriginAction(this))));
		JPanel panel = new JPanel(new MigLayout("insets 10", "[]2[420!]5[]5[]2[420!]"));
		panel.add(GuiUtils.createSimpleLabel("Desde"), "al r");
		panel.add(startDatePicker, "w 100!, wrap");
		panel.add(GuiUtils.createSimpleLabel("Hasta"), "al r");
		panel.add(endDatePicker, "w 100!, wrap");
		panel.add(GuiUtils.createSimpleLabel("Cuenta Origen"), "al r");
		panel.add(originAccountPicker, "growx");
		panel.add(GuiUtils.createSimpleLabel("Cuenta Destino"), "al r, skip 1");
		panel.add(destinationAccountPicker, "growx, wrap");
		panel.add(new JScrollPane(originMovementsTable), "span 2, h 350!, grow");
		panel.add(moveButtonPanel, "al c");
		panel.add(new JScrollPane(destinationMovementsTable), "span 2, h 350!, grow, wrap 15");
		panel.add(createButtonBar(), "span, al c");
		// Inside a JScrollPane a table's parent is its viewport, so this paints the area below the
		// last row white.
		originMovementsTable.getParent().setBackground(Color.white);
		destinationMovementsTable.getParent().setBackground(Color.white);
		// Both date pickers share one ForwardingListener. The destination picker's elemento change
		// reloads the destination table through RefreshDestinationListener, and the origin picker
		// gets a RefreshOnChangeListener.
		ForwardingListener listener = new ForwardingListener(this);
		startDatePicker.addActionListener(listener);
		endDatePicker.addActionListener(listener);
		originAccountPicker.addPropertyChangeListener("elemento", new RefreshOnChangeListener(this));
		destinationAccountPicker.addPropertyChangeListener("elemento", new RefreshDestinationListener(this));
		return panel;
	}

	/**
	 * Refreshes origin first, then destination. An exception from either stops the rest and shows
	 * an error dialog instead of propagating, so a failed origin query leaves the destination
	 * table as it was.
	 */
	final void refreshTables() {
		try {
			refreshOriginMovements();
			refreshDestinationMovements();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, AppHelpers.messageOf(e), "Error,", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Lists movements of the origin account whose p.fecha lies between the start date normalized
	 * by trimDate and the end date normalized by dateEndDay, ordered by date and then número. A
	 * missing date or account empties the table instead.
	 */
	final void refreshOriginMovements() {
		Date startDate = startDatePicker.getDate();
		Date endDate = endDatePicker.getDate();
		CuentaContableDto cuenta = originAccountPicker.getSelected();
		if (startDate != null && endDate != null && cuenta != null) {
			Date start = DateUtils.trimDate(startDate);
			Date end = DateUtils.dateEndDay(endDate);
			List<PolizaMovimientoConsultaDto> movimientos = polizaService.listPolizaMovimientos(FilterFactory.toList(FilterFactory.eq("e.cuentacontable_id", Integer.valueOf(cuenta.getId())), FilterFactory.between("p.fecha", start, end)), Order.toList(Order.asc("p.fecha"), Order.asc("p.numero")), -1, -1);
			// A new LocalListPojoDataSource replaces all previous rows.
			originMovementsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(movimientos));
		} else
		if (originMovementsTable.getRowCount() > 0)
			originMovementsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
	}

	/**
	 * Mirrors refreshOriginMovements for the destination picker and table, and also runs after
	 * every move to the destination.
	 */
	final void refreshDestinationMovements() {
		Date startDate = startDatePicker.getDate();
		Date endDate = endDatePicker.getDate();
		CuentaContableDto cuenta = destinationAccountPicker.getSelected();
		if (startDate != null && endDate != null && cuenta != null) {
			Date start = DateUtils.trimDate(startDate);
			Date end = DateUtils.dateEndDay(endDate);
			List<PolizaMovimientoConsultaDto> movimientos = polizaService.listPolizaMovimientos(FilterFactory.toList(FilterFactory.eq("e.cuentacontable_id", Integer.valueOf(cuenta.getId())), FilterFactory.between("p.fecha", start, end)), Order.toList(Order.asc("p.fecha"), Order.asc("p.numero")), -1, -1);
			destinationMovementsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(movimientos));
		} else
		if (destinationMovementsTable.getRowCount() > 0)
			destinationMovementsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
	}

	/**
	 * Reassigns the origin table's selected movements to the destination account. With no
	 * destination selected it throws before reaching the service. With no rows selected, an empty
	 * id list is still sent.
	 */
	final void moveToDestination() {
		List<PolizaMovimientoConsultaDto> selected = originMovementsTable.getSelectedPojos();
		CuentaContableDto destination = destinationAccountPicker.getSelected();
		if (destination == null)
			throw new RuntimeException("La cuenta destino es inv\u00e1lida");
		List<Integer> ids = new ArrayList<Integer>(selected.size());
		for(PolizaMovimientoConsultaDto item : selected) {
			ids.add(Integer.valueOf(item.getId()));
		}
		// The service call runs before the local deletes, so if it throws, the rows stay in the
		// origin table. For example, selecting movements 7 and 9 with destination account 40 sends
		// [7, 9] and 40.
		movementService.saveByIdsAndFlag(ids, destination.getId());
		// The rows are removed from the model instead of requerying the origin account.
		for(PolizaMovimientoConsultaDto item : selected) {
			originMovementsTable.getPojoModel().deletePojo(item);
		}
		refreshDestinationMovements();
	}

	/**
	 * The same flow in reverse. Selected destination rows are reassigned to the origin account
	 * (held in the local named destination), removed locally, and then the origin table is
	 * requeried.
	 */
	final void moveToOrigin() {
		List<PolizaMovimientoConsultaDto> selected = destinationMovementsTable.getSelectedPojos();
		CuentaContableDto destination = originAccountPicker.getSelected();
		if (destination == null)
			throw new RuntimeException("La cuenta origen es inv\u00e1lida");
		List<Integer> ids = new ArrayList<Integer>(selected.size());
		for(PolizaMovimientoConsultaDto item : selected) {
			ids.add(Integer.valueOf(item.getId()));
		}
		movementService.saveByIdsAndFlag(ids, destination.getId());
		for(PolizaMovimientoConsultaDto item : selected) {
			destinationMovementsTable.getPojoModel().deletePojo(item);
		}
		refreshOriginMovements();
	}
}
