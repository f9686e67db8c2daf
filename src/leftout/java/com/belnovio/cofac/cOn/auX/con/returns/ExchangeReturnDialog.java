/*
 * A Swing dialog for exchanges and returns against a past sale, driven through one text field that
 * has two modes. While no sale is loaded, the field takes a ticket folio, which is validated
 * against the sale service before the sale's product lines fill the table. After that, the same
 * field takes a quantity to return for the selected row, with arrow keys moving the selection.
 * Each change to a row's return quantity recomputes the refund total shown in a label. On accept,
 * saveReturn reads that label back and sends the per-line quantities to the return service,
 * keeping the resulting id.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.accountpicker.DescriptionCellRenderer;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.ui.dialog.BaseDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ExchangeReturnDialog extends BaseDialog{

	/**
	 * Used both to look up the sale and its lines and, at save time, to read the sale's account
	 * receivable balance.
	 */
	DataService salesService;
	CrudFacade returnService;
	CajaDto cashRegister;
	/**
	 * Supplies the branch id that scopes the ticket search, and its id is passed when the return
	 * is saved.
	 */
	VentaCajaDto cashSale;
	JTextField ticketField;
	JLabel instructionLabel;
	JLabel saleMethodLabel;
	JComboBox<String> refundMethodCombo;
	PojoTable productTable;
	JLabel saleTotalLabel;
	JLabel refundTotalLabel;
	/**
	 * Stays null until a ticket passes validation; its nullness is what switches searchSale from
	 * ticket lookup to quantity entry.
	 */
	VentaDto sale;
	/**
	 * Id returned by saveCobroAllocations; it stays 0 until a save goes through.
	 */
	int refundId;
	/**
	 * Maps each sale line id to its original DTO and is rebuilt when a sale is loaded.
	 */
	Map<Integer,ProductoVentaDto> productsById;
	
	public ExchangeReturnDialog(Window parent, DataService salesService, CrudFacade returnService,
			CajaDto cashRegister, VentaCajaDto cashSale){
		super(parent,false,true);
		this.salesService=salesService;
		this.returnService=returnService;
		this.cashRegister=cashRegister;
		this.cashSale=cashSale;
		setTitle("Cambio o Devolución");
		setHeaderText("Cambio o Devolución de Productos");
		setInstructionText("Realize los cambios correspondientes");
	}

	@Override
	protected JComponent createContentPanel() {
		ticketField=GuiUtils.createTextField();
		ticketField.setFont(new Font("SansSerif",Font.PLAIN,15));
		instructionLabel=GuiUtils.createSimpleSizedLabel("Escriba el No. de Ticket", 15);
		saleMethodLabel=GuiUtils.createSimpleSizedLabel("", 15);
		refundMethodCombo=GuiUtils.createAutocompletionComboBox();
		refundMethodCombo.setFont(new Font("SansSerif",Font.PLAIN,15));
		saleTotalLabel=GuiUtils.createColoredBoldSizedLabel("0.00", Color.blue, 26);
		refundTotalLabel=GuiUtils.createBoldSizedLabel("0.00", 26);
		
		// The column order fixes the indices used below: with discounts it is descripcion,
		// cantidad, precio, subtotal, descuento, impuestos, total, devolver (0 to 7); without them
		// every column after subtotal shifts down by one.
		List<PojoColumn> columns=new ArrayList<>();
		columns.add(new DefaultPojoColumn("descripcion", "Producto", "Descripción del producto"));
		columns.add(new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("precio", "Precio", "Precio unitario de venta", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("subtotal", "Importe", "Importe", FormatUtils.MillionFormatSixDigits));
		if(cashRegister.isPermitirDescuentos()) columns.add(new DefaultPojoColumn("descuento", "Descuento", "Monto del descuento", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("impuestos", "Impuestos", "Suma de impuestos cobrados", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("total", "Total", "Importe total", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("devolver", "Devolver", "Cantidad a devolver", FormatUtils.MillionFormatSixDigits));
		productTable=new PojoTable(ProductoVentaInfoSupportDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
		productTable.setSortingType(PojoTable.SORTING_DISABLED);
		productTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		productTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
		productTable.setFont(new Font("SansSerif",Font.PLAIN,16));
		productTable.getTableHeader().setFont(new Font("SansSerif",Font.PLAIN,16));
		productTable.setRowHeight(40);
		productTable.setShowVerticalLines(false);
		productTable.getColumnModel().getColumn(0).setCellRenderer(new DescriptionCellRenderer());
		Color gray=UIManager.getColor("Table.background");
		Color salesColor=new Color(0xccffcc);
		Color amountlesColor=new Color(0x9999ff);
		// These are the indices of the total and devolver columns, 6 and 7 with the discount
		// column and 5 and 6 without it; they must change if the column list does.
		int amountColumn=cashRegister.isPermitirDescuentos() ? 6 : 5;
		int totalColumn=cashRegister.isPermitirDescuentos() ? 7 : 6;
		productTable.setCellColorer(new ReturnCellColorer(this, totalColumn, amountlesColor, amountColumn, salesColor, gray));
		JScrollPane productTableScroll=new JScrollPane(productTable);
		productTable.getParent().setBackground(Color.white);
		// Columns 1 to 3 get fixed widths, so the description column 0 takes whatever width is
		// left.
		productTable.getColumnModel().getColumn(1).setMinWidth(80);
		productTable.getColumnModel().getColumn(1).setPreferredWidth(80);
		productTable.getColumnModel().getColumn(1).setMaxWidth(80);
		productTable.getColumnModel().getColumn(2).setMinWidth(80);
		productTable.getColumnModel().getColumn(2).setPreferredWidth(80);
		productTable.getColumnModel().getColumn(2).setMaxWidth(80);
		productTable.getColumnModel().getColumn(3).setMinWidth(90);
		productTable.getColumnModel().getColumn(3).setPreferredWidth(90);
		productTable.getColumnModel().getColumn(3).setMaxWidth(90);
		// Width settings follow the same branch as the column list, so the discount column gets 70
		// and the later numeric columns get 80.
		if(cashRegister.isPermitirDescuentos()) {
			productTable.getColumnModel().getColumn(4).setMinWidth(70);
			productTable.getColumnModel().getColumn(4).setPreferredWidth(70);
			productTable.getColumnModel().getColumn(4).setMaxWidth(70);
			productTable.getColumnModel().getColumn(5).setMinWidth(80);
			productTable.getColumnModel().getColumn(5).setPreferredWidth(80);
			productTable.getColumnModel().getColumn(5).setMaxWidth(80);
			productTable.getColumnModel().getColumn(6).setMinWidth(80);
			productTable.getColumnModel().getColumn(6).setPreferredWidth(80);
			productTable.getColumnModel().getColumn(6).setMaxWidth(80);
			productTable.getColumnModel().getColumn(7).setMinWidth(80);
			productTable.getColumnModel().getColumn(7).setPreferredWidth(80);
			productTable.getColumnModel().getColumn(7).setMaxWidth(80);
		} else {
			productTable.getColumnModel().getColumn(4).setMinWidth(80);
			productTable.getColumnModel().getColumn(4).setPreferredWidth(80);
			productTable.getColumnModel().getColumn(4).setMaxWidth(80);
			productTable.getColumnModel().getColumn(5).setMinWidth(80);
			productTable.getColumnModel().getColumn(5).setPreferredWidth(80);
			productTable.getColumnModel().getColumn(5).setMaxWidth(80);
			productTable.getColumnModel().getColumn(6).setMinWidth(80);
			productTable.getColumnModel().getColumn(6).setPreferredWidth(80);
			productTable.getColumnModel().getColumn(6).setMaxWidth(80);
		}
		JButton returnButton=GuiUtils.createButton(new ReturnAllAction(this));
		JButton resetButton=GuiUtils.createButton(new ClearReturnsAction(this));
		returnButton.setFont(new Font("SansSerif",Font.PLAIN,15));
		resetButton.setFont(new Font("SansSerif",Font.PLAIN,15));
		JPanel jp1=new JPanel(new MigLayout("insets 10","[]3[]3[100!]3[250!]2[250!]", "[]5[]2[]10[300!]15[]"));
		jp1.add(ticketField, "span 3, growx");
		jp1.add(instructionLabel, "wrap 3");
		jp1.add(GuiUtils.reporteForm(returnButton), "spany 2");
		jp1.add(GuiUtils.reporteForm(resetButton), "spany 2");
		jp1.add(GuiUtils.createSimpleSizedLabel("Método de Pago de la Venta", 15), "skip 1, al l");
		jp1.add(GuiUtils.createSimpleSizedLabel("Método de Pago de la Devolución", 15), "al l, wrap");
		jp1.add(saleMethodLabel, "skip 2, growx");
		jp1.add(refundMethodCombo, "growx, wrap 5");
		jp1.add(productTableScroll, "span, grow, wrap 3");
		JPanel jp2=new JPanel(new MigLayout("insets 0","[200!]3[grow]3[200!]"));
		jp2.add(GuiUtils.createSimpleSizedLabel("Total de la Venta", 15));
		jp2.add(GuiUtils.createSimpleSizedLabel("Devolución", 15), "skip 1, wrap");
		jp2.add(saleTotalLabel, "al r");
		jp2.add(refundTotalLabel, "skip 1, al r");
		jp1.add(jp2, "span, growx, wrap 15");
		jp1.add(createButtonBar(), "span, al c");
		// Enter is bound only while the ticket field has focus, but Up, Down, F4 and F7 use
		// WHEN_IN_FOCUSED_WINDOW, so they fire anywhere in the dialog.
		KeyStroke enterKs=KeyStroke.getKeyStroke("pressed ENTER");
		KeyStroke upKs=KeyStroke.getKeyStroke("pressed UP");
		KeyStroke downKs=KeyStroke.getKeyStroke("pressed DOWN");
		KeyStroke returnKs=KeyStroke.getKeyStroke("pressed F4");
		KeyStroke reinicioKs=KeyStroke.getKeyStroke("pressed F7");
		ticketField.getInputMap(JComponent.WHEN_FOCUSED).put(enterKs,"Scan");
		ticketField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(upKs,"RowSelectedUp");
		ticketField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(downKs,"RowSelectedDown");
		ticketField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(returnKs,"Devolver");
		ticketField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(reinicioKs,"Reestablecer");
		getButtonBar().getInputMap(JComponent.WHEN_FOCUSED).put(enterKs, "Aceptar");
		ticketField.getActionMap().put("Scan", new ScanAction(this));
		ticketField.getActionMap().put("RowSelectedUp", new SelectPreviousRowAction(this));
		ticketField.getActionMap().put("RowSelectedDown", new SelectNextRowAction(this));
		// F4 and F7 reuse the button actions, so the keys and the return-all and reset buttons run
		// the same code.
		ticketField.getActionMap().put("Devolver", returnButton.getAction());
		ticketField.getActionMap().put("Reestablecer", resetButton.getAction());
		getButtonBar().getActionMap().put("Aceptar", createAcceptAction());
		return jp1;
	}

	@Override
	protected Action createAcceptAction(){
		return new AcceptReturnAction(this);
	}
	
	public int getRefundId() {
		return refundId;
	}
	
	/**
	 * In ticket mode the trimmed text must have at least three characters. In quantity mode an
	 * empty field adds one to the row's current return quantity (2 becomes 3), while a number
	 * replaces it outright. Errors surface as RuntimeExceptions carrying a user-facing message.
	 */
	final void searchSale(){
		String ticket=StringUtils.trimToEmpty(ticketField.getText());
		if(sale==null){
			if(ticket.length()<3) throw new RuntimeException("Escriba más de dos caracteres");
			List<Filter> filters=FilterFactory.toList(FilterFactory.eq("folio", ticket));
			// A branch id of 0 matches sales whose c.sucursal_id is null, not sales with branch 0.
			if(cashSale.getSucursalId()==0) {
				filters.add(FilterFactory.isNul("c.sucursal_id"));
			} else {
				filters.add(FilterFactory.eq("c.sucursal_id", cashSale.getSucursalId()));
			}
			VentaDto found=salesService.findVentaByFilters(filters);
			if(found==null) throw new RuntimeException("La venta no existe con el ticket: "+ticket);
			if("Cancelada".equals(found.getStatus())) throw new RuntimeException("La venta con ticket "+ticket+" ya fué cancelada");
			if("Devolución".equals(found.getTipo())) throw new RuntimeException("La venta con ticket "+ticket+" es de tipo devolución");
			// The filter list is reused: it now finds sales whose devuelta_id points at this sale,
			// and any match means it was already returned.
			filters.clear();
			filters.add(FilterFactory.eq("e.devuelta_id", found.getId()));
			if(salesService.countVentasByFilters(filters) > 0) throw new RuntimeException("La venta con ticket "+ticket+" ya fué devuelta");
			sale=found;
			saleMethodLabel.setText(sale.getMetodoPago());
			// The three catalog methods are always offered, and Crédito only when the original
			// sale was paid on credit.
			refundMethodCombo.addItem(CatalogConstants.metodoPago1.getDescription());
			refundMethodCombo.addItem(CatalogConstants.metodoPago2.getDescription());
			refundMethodCombo.addItem(CatalogConstants.metodoPago3.getDescription());
			if("Crédito".equals(sale.getMetodoPago())) {
				refundMethodCombo.addItem("Crédito");
			}
			// Leaving nothing selected forces the user to pick a refund method, since saveReturn
			// rejects a null selection.
			refundMethodCombo.setSelectedIndex(-1);
			List<ProductoVentaDto> productDtos=salesService.findProductoVentas(FilterBuilder.filterEq("e.venta_id", sale.getId()), null, -1, -1);
			List<ProductoVentaInfoSupportDto> products=new ArrayList<>();
			productsById=new HashMap<>();
			for(ProductoVentaDto productDto : productDtos){
				// Each row starts with devolver 0 and carries the line's tax JSON, which
				// updateRefundTotal reads for partial returns.
				ProductoVentaInfoSupportDto prod=new ProductoVentaInfoSupportDto();
				prod.setId(productDto.getId());
				prod.setUnidad(productDto.getProductoUnidad());
				prod.setCodigo(productDto.getProductoCodigo());
				prod.setDescripcion(productDto.getProductoDescripcion());
				prod.setCantidad(productDto.getCantidad());
				prod.setPrecio(productDto.getPrecio());
				prod.setSubtotal(productDto.getImporte());
				prod.setDescuento(productDto.getDescuento());
				prod.setImpuestos(productDto.getImpuestos());
				prod.setTotal(productDto.getTotal());
				prod.setImpuestosJson(new JSONObject(productDto.getImpuestosJson()));
				prod.setDevolver(NumericUtils.ZERO);
				prod.setOtraVentaId(0);
				prod.setGrupoId(0);
				prod.setGrupo(null);
				prod.setEntidadId(productDto.getEntidadId());
				prod.setValoresCache(productDto.getEntidadDescripcion());
				products.add(prod);
				productsById.put(prod.getId(), productDto);
			}
			setInstructionText("Venta Ticket: "+sale.getFolio()+", Total Pagado: "+FormatUtils.MillionFormatSixDigits.format(sale.getTotal()));
			productTable.getPojoModel().setDataSource(new LocalListPojoDataSource(products));
			productTable.setRowSelectionInterval(0, 0);
			saleTotalLabel.setText(FormatUtils.MillionFormatSixDigits.format(sale.getTotal()));
			instructionLabel.setText("Escriba la cantidad a devolver");
			// The field is cleared so the next Enter is read as a quantity for the first row
			// instead of the ticket again.
			ticketField.setText(null);
			// Listeners receive the loaded sale under the property name venta.
			firePropertyChange("venta", null, sale);
			ticketField.requestFocus();
		} else {
			// With no row selected, the typed text is selected and a beep sounds instead of an
			// error.
			int selectedRow=productTable.getSelectedRow();
			if(selectedRow < 0){
				ticketField.selectAll();
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			ProductoVentaInfoSupportDto pojo=(ProductoVentaInfoSupportDto)productTable.getPojoModel().getPojo(selectedRow);
			BigDecimal devolver=NumericUtils.bgAdd(pojo.getDevolver(), NumericUtils.ONE);
			// The text was already captured in ticket, so clearing it here does not affect the
			// parsing below.
			ticketField.setText(null);
			if(ticket.length()>0){
				try {
					devolver=NumericUtils.newBg(ticket);
				} catch(NumberFormatException ignore){
					ticketField.requestFocus();
					throw new RuntimeException("La cantidad a devolver es inválida: "+ticket);
				}
			}
			if(NumericUtils.ltZero(devolver)){
				ticketField.requestFocus();
				throw new RuntimeException("La cantidad a devolver es negativa");
			}
			if(NumericUtils.gt(devolver, pojo.getCantidad())){
				ticketField.requestFocus();
				throw new RuntimeException("La cantidad a devolver "+FormatUtils.MillionFormatSixDigits.format(devolver)+" es mayor a lo vendido "+FormatUtils.MillionFormatSixDigits.format(pojo.getCantidad()));
			}
			// A discounted line accepts only its full quantity, and this also rejects 0, so only
			// clearReturns can reset such a row. This keeps partial returns, which
			// updateRefundTotal prices without the discount, to lines that have none.
			if(NumericUtils.gtZero(pojo.getDescuento()) && NumericUtils.ne(devolver, pojo.getCantidad())) {
				throw new RuntimeException("El producto tiene un descuento aplicado, por lo que solo se permite devolver completo");
			}
			pojo.setDevolver(devolver);
			productTable.getPojoModel().replacePojo(pojo, selectedRow);
			updateRefundTotal();
			// Passing false moves to the next row without beeping when the last row is already
			// selected.
			selectNextRow(false);
			ticketField.requestFocus();
		}
	}
	
	/**
	 * Moves the selection up one row and scrolls it into view; it beeps at row 0 and does nothing
	 * when no row is selected.
	 */
	final void selectPreviousRow(){
		int selectedRow=productTable.getSelectedRow();
		if(selectedRow < 0) return;
		if(selectedRow > 0){
			productTable.setRowSelectionInterval(selectedRow-1, selectedRow-1);
			productTable.scrollRectToVisible(new Rectangle(productTable.getCellRect(selectedRow-1, 0, true)));
		} else Toolkit.getDefaultToolkit().beep();
	}
	
	/**
	 * The inicio flag decides only whether reaching the last row beeps.
	 */
	private void selectNextRow(boolean inicio){
		int selectedRow=productTable.getSelectedRow();
		if(selectedRow < 0) return;
		if(selectedRow < productTable.getRowCount()-1){
			productTable.setRowSelectionInterval(selectedRow+1, selectedRow+1);
			productTable.scrollRectToVisible(new Rectangle(productTable.getCellRect(selectedRow+1, 0, true)));
		} else if(inicio) Toolkit.getDefaultToolkit().beep();
	}
	
	/**
	 * Sets every row's return quantity to its sold quantity, so each row is priced at its stored
	 * total, discount included.
	 */
	final void returnAll(){
		for(int i=0;i<productTable.getRowCount();i++){
			ProductoVentaInfoSupportDto pojo=(ProductoVentaInfoSupportDto)productTable.getPojoModel().getPojo(i);
			pojo.setDevolver(pojo.getCantidad());
			productTable.getPojoModel().replacePojo(pojo, i);
		}
		updateRefundTotal();
		ticketField.requestFocus();
	}
	
	/**
	 * Resets every row to zero, which is the only way to undo a discounted line.
	 */
	final void clearReturns(){
		for(int i=0;i<productTable.getRowCount();i++){
			ProductoVentaInfoSupportDto pojo=(ProductoVentaInfoSupportDto)productTable.getPojoModel().getPojo(i);
			pojo.setDevolver(NumericUtils.ZERO);
			productTable.getPojoModel().replacePojo(pojo, i);
		}
		updateRefundTotal();
		ticketField.requestFocus();
	}
	
	/**
	 * A row returned in full adds its stored total as is. A partial row is repriced: for 2 units
	 * at 10.00 the subtotal is 20.00, and each tax entry adds its own rounded share of 20.00 at
	 * that entry's por rate. Rows at zero add nothing.
	 */
	private void updateRefundTotal(){
		BigDecimal refundTotal=NumericUtils.ZERO;
		for(int i=0;i<productTable.getRowCount();i++){
			ProductoVentaInfoSupportDto pojo=(ProductoVentaInfoSupportDto)productTable.getPojoModel().getPojo(i);
			if(NumericUtils.eq(pojo.getCantidad(), pojo.getDevolver())) {
				refundTotal=NumericUtils.bgAdd(refundTotal, pojo.getTotal());
			} else if(NumericUtils.gtZero(pojo.getDevolver())) {
				// partial return: rebuild the amount from the returned quantity plus each tax rate
				BigDecimal subtotal=CurrencyUtils.round(NumericUtils.bgMuliply(pojo.getDevolver(), pojo.getPrecio()));
				for(String key : pojo.getImpuestosJson().keySet()) {
					refundTotal=NumericUtils.bgAdd(refundTotal, CurrencyUtils.round(NumericUtils.bgAmountOfPercent(subtotal, pojo.getImpuestosJson().getJSONObject(key).getBigDecimal("por"))));
				}
				refundTotal=NumericUtils.bgAdd(refundTotal, subtotal);
			}
		}
		// The label text is the refund total that saveReturn parses back, so changing this format
		// also changes what gets saved.
		refundTotalLabel.setText(FormatUtils.MillionFormatSixDigits.format(refundTotal));
	}
	
	@Override
	protected void saveReturn(){
		if(sale==null){
			ticketField.requestFocus();
			throw new RuntimeException("Indique un ticket de venta");
		}
		// Only rows with a positive quantity go in, keyed by sale line id.
		Map<Integer,BigDecimal> returnTicket=new HashMap<>();
		for(int i=0;i<productTable.getRowCount();i++){
			ProductoVentaInfoSupportDto pojo=(ProductoVentaInfoSupportDto)productTable.getPojoModel().getPojo(i);
			if(NumericUtils.gtZero(pojo.getDevolver())) returnTicket.put(pojo.getId(), pojo.getDevolver());
		}
		BigDecimal total=FormatUtils.parse(FormatUtils.MillionFormatSixDigits, refundTotalLabel.getText());
		if(NumericUtils.eqZero(total)) throw new RuntimeException("La cantidad a devolver es cero");
		String method=(String) refundMethodCombo.getSelectedItem();
		if(method==null) throw new RuntimeException("Seleccione un método de pago válido para la devolución");
		if("Crédito".equals(method)){
			// The credit check applies only when the sale has an account receivable; if none is
			// found, the save goes on.
			CuentaPorCobrarDto cuenta=salesService.findCuentaPorCobrar(FilterBuilder.filterEq("e.venta_id", sale.getId()));
			if(cuenta!=null && NumericUtils.gt(total, cuenta.getSaldo())) throw new RuntimeException("No se puede seleccionar método de pago 'Crédito' por que el monto a devolver es mayor al saldo disponible de la cuenta por cobrar de la venta");
		}
		// Anything but OK calls keepOpen(true) and returns, so nothing is saved and refundId keeps
		// its value.
		if(JOptionPane.showConfirmDialog(this, "¿Desea devolver "+refundTotalLabel.getText()+"?","Confirmación",
				JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE)!=JOptionPane.YES_OPTION){
			keepOpen(true);
			return;
		}
		refundId=returnService.saveCobroAllocations(sale.getId(),returnTicket,method,cashRegister.getId(),cashSale.getId());
	}
}
