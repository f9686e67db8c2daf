/*
 * Dialog that lists the discount records applied against one payable account and lets the user
 * delete them. When its content is built, it queries the catalog service for credit entries whose
 * credit account is the given account, oldest first, and shows them in an unsortable table. A
 * delete asks for confirmation, cancels the linked payment through the record service, drops the
 * row from the table and raises a changed flag. Callers open it with clearChanged and read
 * isChanged afterward to learn whether anything was removed.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.util2.FilterBuilders;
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
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class DiscountDetailDialog extends com.belnovio.cofac.Con.base.FormDialog {
	/**
	 * Read-side service, used only by createContent to load the credit rows.
	 */
	com.belnovio.cofac.report.CatalogoDao queryService;
	/**
	 * Used only to cancel the associated payment of a deleted row.
	 */
	com.belnovio.cofac.report.RecordService discountService;
	CuentaPorPagarDto account;
	PojoTable discountTable;
	/**
	 * Set true after each completed delete and reset by clearChanged. Callers read it through
	 * isChanged.
	 */
	boolean changed;

	public DiscountDetailDialog(Window window, com.belnovio.cofac.report.CatalogoDao queryService,
			com.belnovio.cofac.report.RecordService discountService, CuentaPorPagarDto account) {
		super(window);
		this.queryService = queryService;
		this.discountService = discountService;
		this.account = account;
		setTitle("Detalle de Descuentos");
		setFormTitle("Cuenta: " + account.getConcepto());
		setFormDescription("Listado de cuentas a las que se aplicó un descuento según la cuenta seleccionada");
	}

	@Override
	protected JComponent createContent() {
		// The filter matches rows whose e.cuentacredito_id equals this account's id, ordered by
		// creation ascending. The list is loaded once per content build, and later deletions edit
		// the table model instead of querying again.
		List credits = this.queryService.findCuentasPorPagarCredito(FilterBuilders.eq("e.cuentacredito_id", this.account
				.getId()), CollectionUtils.toList(new Order[] { Order.asc("e.creacion") }), -1, -1);
		this.discountTable = new PojoTable(CuentaPorPagarCreditoDto.class, new PojoColumn[] {
				new DefaultPojoColumn("cuentaDebitoConcepto", "Cuenta", "Concepto de la cuenta por cobrar"),
				new DefaultPojoColumn("cuentaDebitoFecha", "Fecha", "Fecha de la cuenta por cobrar", CellRendererFactory
						.of(FormatUtils.SimpleDateFormat)),
				new DefaultPojoColumn("importe", "Descuento",
						"Monto descontado en la moneda original de la cuenta", CellRendererFactory
								.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("cuentaCreditoMoneda", "Moneda", "Moneda original de la cuenta"),
				new DefaultPojoColumn("cuentaCreditoTipoCambio", "T.C.", "Tipo de cambio", CellRendererFactory
						.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("importe", "Descuento", "Monto descontado en pesos mexicanos",
						CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)) }, false, false);

		this.discountTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// With sorting disabled, rows stay in the query's creation order.
		this.discountTable.setSortingType(PojoTable.SORTING_DISABLED);
		this.discountTable.getPojoModel().setDataSource(new LocalListPojoDataSource(credits));

		JScrollPane scrollPane = new JScrollPane(this.discountTable);
		// getParent is the scroll pane's viewport, which exists only once the table has been
		// wrapped, so this line must follow the JScrollPane construction.
		this.discountTable.getParent().setBackground(Color.white);

		// A single column sized 700 that fills and grows. The rows hold the button strip, the
		// table (250, growing) and the close panel, separated by gaps of 2 and 15.
		JPanel panel = new JPanel(new MigLayout("insets 10", "[700,fill,grow]", "[]2[250,fill,grow]15[]"));
		// growx 0 keeps the delete button strip at its natural width instead of stretching across
		// the column.
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteDiscountAction2(this))),
				"growx 0, wrap");
		panel.add(scrollPane, "span, grow, wrap 15");
		panel.add(createCloseOnlyPanel(), "growx 0, center");
		return panel;
	}

	// resets the change flag and shows the dialog
	public void clearChanged() {
		// Resetting before showDialog makes isChanged report only the deletions made during this
		// showing.
		this.changed = false;
		showDialog();
	}

	public boolean isChanged() {
		return this.changed;
	}

	final void deleteSelectedDiscount() {
		// Choosing cancel or closing the prompt returns with nothing changed.
		if (JOptionPane.showConfirmDialog(this, "¿Desea eliminar el descuento seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		CuentaPorPagarCreditoDto selected = (CuentaPorPagarCreditoDto) this.discountTable
				.getSelectedPojo();
		// The service call runs before the table update, so if it throws, the row stays visible
		// and changed stays false.
		this.discountService.cancelPagoAsociado(selected.getId());
		this.discountTable.getPojoModel().deletePojo(selected);
		this.changed = true;
	}
}
