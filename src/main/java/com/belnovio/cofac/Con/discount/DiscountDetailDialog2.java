/*
 * Lists the credit records whose cuentacredito_id matches the given account, oldest creation
 * first, and lets the user delete one. The records are fetched once, when createContent builds the
 * table, and held in a local data source. deleteSelectedDiscount asks for confirmation, calls
 * cancelPoliza on the record service with the selected record's id, removes that row and sets
 * changed. Callers run showDetail, which clears changed and shows the dialog, and then check
 * isChanged to learn whether any deletion happened.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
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

/**
 * Dialogo que muestra el detalle de los descuentos aplicados a una cuenta por cobrar.
 */
public class DiscountDetailDialog2 extends FormDialog{

	CatalogoDao queryService;
	RecordService discountService;
	CuentaPorCobrarDto account;
	PojoTable discountTable;
	/**
	 * True once at least one discount has been deleted since the last showDetail.
	 */
	boolean changed;

	public DiscountDetailDialog2(Window owner, CatalogoDao qs, RecordService dc, CuentaPorCobrarDto account){
		super(owner);
		queryService=qs;
		discountService=dc;
		this.account=account;
		setTitle("Detalle de Descuentos");
		setFormTitle("Cuenta: "+account.getConcepto());
		setFormDescription("Listado de cuentas a las que se aplicó un descuento según la cuenta seleccionada");		
	}
	
	@Override
	protected JComponent createContent(){
		// Filter on e.cuentacredito_id equal to the account id, ordered ascending by e.creacion.
		List<CuentaPorCobrarCreditoDto> dctos= queryService.findCuentasPorCobrarCredito(FilterBuilders.eq("e.cuentacredito_id", account.getId()),CollectionUtils.toList(Order.asc("e.creacion")),-1,-1);
		// Each column reads a property of CuentaPorCobrarCreditoDto by name, and date and amount
		// columns get formatted renderers.
		discountTable= new PojoTable(CuentaPorCobrarCreditoDto.class,new PojoColumn[]{
				new DefaultPojoColumn("cuentaDebitoConcepto","Cuenta","Concepto de la cuenta por cobrar"),
				new DefaultPojoColumn("cuentaDebitoFecha","Fecha","Fecha de la cuenta por cobrar",CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
				new DefaultPojoColumn("importe","Descuento","Monto descontado en la moneda original de la cuenta",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("cuentaCreditoMoneda","Moneda","Moneda original de la cuenta"),
				new DefaultPojoColumn("cuentaCreditoTipoCambio","T.C.","Tipo de cambio",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("importe","Descuento","Monto descontado en pesos mexicanos",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
		},false,false);
		discountTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Sorting is off, so the rows keep the creation order from the query.
		discountTable.setSortingType(PojoTable.SORTING_DISABLED);
		discountTable.getPojoModel().setDataSource(new LocalListPojoDataSource(dctos));
		JScrollPane pojoScroller=new JScrollPane(discountTable);
		// The table only gains the scroll pane's viewport as its parent once it is wrapped, so
		// this line must follow the JScrollPane creation.
		discountTable.getParent().setBackground(Color.WHITE);
		
		JPanel cpanel = new JPanel(new MigLayout("insets 10","[700,fill,grow]","[]2[250,fill,grow]15[]"));

		cpanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteDiscountAction(this))),"growx 0, wrap");
		cpanel.add(pojoScroller,"span, grow, wrap 15");
		cpanel.add(createCloseOnlyPanel(),"growx 0, center");		
		return cpanel;
	}

	public void showDetail(){
		// Cleared before showing, so isChanged reports only deletions made during this showing.
		changed=false;
		showDialog();
	}

	public boolean isChanged(){
		return changed;
	}

	final void deleteSelectedDiscount(){
		int choice=JOptionPane.showConfirmDialog(this, "¿Desea eliminar el descuento seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
		// With OK_CANCEL_OPTION the OK answer returns the same value as YES_OPTION, so OK goes on,
		// while Cancel or closing the prompt returns without changes.
		if (choice!=JOptionPane.YES_OPTION)
				return;
		CuentaPorCobrarCreditoDto selected=(CuentaPorCobrarCreditoDto)discountTable.getSelectedPojo();
		// The service call comes first, so if it throws, the row stays in the table and changed
		// keeps its value.
		discountService.cancelPoliza(selected.getId());
		discountTable.getPojoModel().deletePojo(selected);
		changed=true;
	}
}
