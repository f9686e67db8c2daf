/*
 * Asks for a sale or remission ticket number, looks up the sale for the cash register's branch,
 * and passes the sale's id to RecordService.closeDevolucion. Callers use isConfirmed to show the
 * dialog, then getSale to read the sale that onConfirm found.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.GuiUtils;

import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class CancelSaleDialog extends FormDialog {
	
	CatalogoDao saleRepository;
	RecordService listener;
	CajaDto cashRegister;
	JTextField ticketField;
	
	VentaDto sale;
	
	public CancelSaleDialog(Window window, CatalogoDao saleRepository, RecordService listener, CajaDto cashRegister) {
		super(window);
		this.saleRepository = saleRepository;
		this.listener = listener;
		this.cashRegister = cashRegister;
		setTitle("Cancelar");
		setFormTitle("Cancelar Ticket de Venta o Remisión");
		setFormDescription("Indique el ticket de venta o remisión que desea cancelar");
	}

	@Override
	protected JComponent createContent() {
		ticketField = GuiUtils.createTextField();
		ticketField.setFont(new Font(null , Font.BOLD, 16));
		
		JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[300!]"));
		panel.add(GuiUtils.createBoldSizedLabel("Número de Ticket", 16));
		panel.add(ticketField, "growx, wrap 15");
		panel.add(createAcceptCancelPanel(),"span, al c");
		bindEnterNavigation(ticketField, this.getAcceptButton());
		return panel;
	}
	
	/**
	 * Builds the layout, then clears and focuses the ticket field before showing the dialog, so
	 * each reuse starts empty. Returns showDialog's result.
	 */
	public boolean isConfirmed() {
		buildLayout();
		ticketField.setText(null);
		ticketField.requestFocus();
		return showDialog();
	}
	
	/**
	 * Holds the result of the last lookup in onConfirm. It is null before any lookup and after a
	 * lookup that finds nothing.
	 */
	public VentaDto getSale() {
		return sale;
	}
	
	@Override
	public void onConfirm() {
		final String ticket = StringUtils.trimToNull(this.ticketField.getText());
		// Input is trimmed and must have at least three characters: " 12 " becomes "12" and is
		// rejected, while "123" goes on to the lookup.
		if (ticket == null || ticket.length() < 3) {
			ticketField.requestFocus();
			throw new RuntimeException("Escriba un ticket válido");
		}
		// The filters match the folio exactly and apply eqOrIsNull to the register's branch id.
		final List pres = new ArrayList<>();
		pres.add(FilterBuilders.eqOrIsNull("e.sucursal_id", cashRegister.getSucursalId()));
		pres.add(FilterFactory.eq("e.folio", ticket));
		sale = this.saleRepository.findVenta(pres);
		if (this.sale == null) {
			ticketField.requestFocus();
			throw new RuntimeException("No existe un ticket de venta o remisión con el número proporcionado en la sucursal");
		}
		listener.closeDevolucion(sale.getId());
	}
	
}
