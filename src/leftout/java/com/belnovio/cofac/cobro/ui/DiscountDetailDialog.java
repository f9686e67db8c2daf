/*
 * Shows the credit entries recorded against one receivable, meaning the discounts it applied to
 * other accounts, and lets the user delete them. createContent loads every entry whose credit
 * account is this receivable, oldest first, into an in-memory table with sorting disabled. The
 * button above the table is built from a DeleteDiscountAction bound to this dialog.
 * deleteSelectedDiscount cancels the chosen entry through the CRUD facade and sets the changed
 * flag. clearChanged resets that flag and then shows the dialog, so isChanged reports only
 * deletions made during that showing.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.cobro.dialog.BaseDialog;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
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

public class DiscountDetailDialog extends BaseDialog {
	DataService accounts;
	CrudFacade accountDao;
	PojoTable table;
	CuentaPorCobrarDto receivable;
	/**
	 * Set by deleteSelectedDiscount and reset only by clearChanged; callers read it through
	 * isChanged to decide whether dependent data must be refreshed.
	 */
	boolean changed;

	public DiscountDetailDialog(Window parent, DataService accounts, CrudFacade accountDao,
			CuentaPorCobrarDto receivable) {
		super(parent);
		this.accounts = accounts;
		this.accountDao = accountDao;
		this.receivable = receivable;
		setTitle("Detalle de Descuentos");
		setHeaderTitle("Cuenta: " + receivable.getConcepto());
		setHeaderDescription("Listado de cuentas a las que se aplicó un descuento según la cuenta seleccionada");
	}

	@Override
	protected JComponent createContent() {
		// Filters on e.cuentacredito_id, so only rows where this receivable is the credit-side
		// account appear; ordering by e.creacion lists them in creation order, and sorting is
		// turned off below so that order is kept.
		List<CuentaPorCobrarCreditoDto> creditsList = this.accounts.findCuentaPorCobrarCreditos(
				FilterBuilder.filterEq("e.cuentacredito_id", receivable.getId()),
				Order.toList(Order.asc("e.creacion")), -1, -1);

		this.table = new PojoTable(CuentaPorCobrarCreditoDto.class, new PojoColumn[] {

				new DefaultPojoColumn("cuentaDebitoConcepto", "Cuenta", "Concepto de la cuenta por cobrar"),
				new DefaultPojoColumn("cuentaDebitoFecha", "Fecha", "Fecha de la cuenta por cobrar",
						FormatUtils.SimpleDateFormat),

				new DefaultPojoColumn("importe", "Descuento",
						"Monto descontado en la moneda original de la cuenta", FormatUtils.MillionFormatSixDigits),

				new DefaultPojoColumn("cuentaCreditoMoneda", "Moneda", "Moneda original de la cuenta"),
				new DefaultPojoColumn("cuentaCreditoTipoCambio", "T.C.", "Tipo de cambio",
						FormatUtils.MillionFormatSixDigits),
				new DefaultPojoColumn("importe", "Descuento", "Monto descontado en pesos mexicanos",
						FormatUtils.MillionFormatSixDigits) },
				
		false, false);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setSortingType(PojoTable.SORTING_DISABLED);
		// The rows live in a local list, so deleteSelectedDiscount removes a row from the model
		// directly instead of running the query again.
		this.table.getPojoModel().setDataSource(new LocalListPojoDataSource(creditsList));
		JScrollPane scrollPane = new JScrollPane(this.table);

		// This must come after the JScrollPane is built: the table's parent is the scroll pane's
		// viewport only once the table is its view, and before that getParent would return null.
		this.table.getParent().setBackground(Color.white);

		// Three rows: the delete button, the table with a 250-pixel minimum height that absorbs
		// extra space, and the close buttons.
		JPanel panel = new JPanel(new MigLayout("insets 10", "[700,fill,grow]", "[]2[250,fill,grow]15[]"));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteDiscountAction(this))), "growx 0,wrap");
		panel.add(scrollPane, "span,grow,wrap 15");
		panel.add(createCloseButtons(), "growx 0,center");

		return panel;
	}

	public void clearChanged() {
		this.changed = false;
		showDialog();
	}

	public boolean isChanged() {
		return this.changed;
	}

	/**
	 * Cancelling or closing the confirmation returns with nothing changed. On OK it acts on the
	 * single pojo returned by getSelectedPojo. The record is cancelled before the row is removed
	 * and the flag is set, so if cancelCobroById throws, the table and the changed flag stay as
	 * they were.
	 */
	final void deleteSelectedDiscount() {
		int result = JOptionPane.showConfirmDialog(this, "¿Desea eliminar el descuento seleccionado?", "Confirmación",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (result != JOptionPane.OK_OPTION)
			return;
		CuentaPorCobrarCreditoDto credit = (CuentaPorCobrarCreditoDto) this.table.getSelectedPojo();
		this.accountDao.cancelCobroById(credit.getId());
		this.table.getPojoModel().deletePojo(credit);
		this.changed = true;
	}
}
