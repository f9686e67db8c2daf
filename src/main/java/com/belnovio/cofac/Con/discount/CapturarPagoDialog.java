/*
 * Swing form dialog for capturing a new payment to a beneficiary, or modifying an existing one,
 * across one or more accounts payable, each shown as a movement row in a table. A caller builds it
 * with the accounts payable, currencies, taxes and items keyed by account id, then calls loadPago,
 * which lays out the form, fills it from the payment and its movements, registers listeners and
 * shows the dialog. Changing the selected currency recomputes every row's exchange rate, prorated
 * taxes and MXN amount, and resets the total. onConfirm validates the fields, checks the total
 * against the rows, and saves through pagoService, inserting when pagoId is zero and updating
 * movements otherwise.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.DateTimePanel2;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens to its own combo boxes; item events are only wired at the end of loadPago, after the
 * form has been filled.
 */
public class CapturarPagoDialog extends FormDialog implements ItemListener{
	
	CatalogoDao catalogoDao;
	RecordService pagoService;
	DataAccess catalogService;
	String companyRfc;
	List<String> aplicaParaOptions;
	/**
	 * Accounts payable keyed by account id; every movement's getCuentaId must be a key here,
	 * because recalculateMovimientos, onConfirm and editMovimiento dereference the looked-up
	 * value.
	 */
	Map<Integer, CuentaPorPagarDto> cuentasPorPagar;
	List<MonedaDto> monedas;
	/**
	 * Taxes per account id, passed to the proration and summing helpers and to
	 * ImporteMovimientoDialog for each row.
	 */
	Map<Integer, List<CfdiImpuestoDto>> impuestosPorCuenta;
	Map<Integer, List<PartidaEgresoDto>> partidasPorCuenta;
	String encabezado;
	boolean mostrarImpuestos;
	/**
	 * Maps an account's CFDI issuing-place text to the integer id that recalculateMovimientos
	 * passes to the tax proration.
	 */
	Function<String,Integer> lugarExpedicionResolver;
	
	AutoCompletePanel<PersonaDto> beneficiarioPicker;
	JTextField conceptoField;
	JComboBox aplicaParaCombo;
	JComboBox deduciblePorCombo;
	DateTimePanel2 fechaPagoField;
		
	JComboBox formaPagoCombo;
	ActionEventDisableableComboBox monedaCombo;
	BigDecimalTextField tipoCambioField;
	BigDecimalTextField montoTotalField;
	JTextField numeroOperacionField;
	JComboBox cuentaContribuyenteCombo;
	JComboBox cuentaProveedorCombo;
	JTextField comentariosField;
	
	/**
	 * Zero marks a new payment: it picks the "Nuevo" header and the savePago path, and onConfirm
	 * stores the id returned by savePago here.
	 */
	int pagoId;
	/**
	 * Copied from the loaded payment and written back unchanged on save.
	 */
	int recibidoId;
	int recibidoXmlId;
	PojoTable movimientosTable;
	
	public CapturarPagoDialog(
			Window parent,
			DataAccess catalogService,
			CatalogoDao catalogoDao, 
			RecordService pagoService,
			String companytRfc,
			List<String> aplicaParaOptions,
			Map<Integer, CuentaPorPagarDto> cuentasPorPagar,
			List<MonedaDto> monedas,
			Map<Integer, List<CfdiImpuestoDto>> impuestosPorCuenta,
			Map<Integer, List<PartidaEgresoDto>> partidasPorCuenta,
			String encabezado,
			Function<String,Integer> lugarExpedicionResolver,
			boolean mostrarImpuestos
			) {
		
		super(parent);
		this.catalogService = catalogService;
		this.catalogoDao=catalogoDao;
		this.pagoService=pagoService;
		this.companyRfc=companytRfc;
		this.aplicaParaOptions=aplicaParaOptions;
		this.cuentasPorPagar=cuentasPorPagar;
		this.monedas=monedas;
		this.impuestosPorCuenta=impuestosPorCuenta;
		this.partidasPorCuenta=partidasPorCuenta;
		this.encabezado=encabezado;
		this.lugarExpedicionResolver=lugarExpedicionResolver;
		this.mostrarImpuestos=mostrarImpuestos;
		
		setTitle("Capturar Pago");
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}
	
	/**
	 * Builds the form; every field declared above is assigned here, so nothing that touches them
	 * may run before this method.
	 */
	@Override
	protected JComponent createContent() {
		
		// Collects each distinct beneficiary id across the accounts payable; the contains check
		// keeps an id that appears on two accounts from being listed twice.
		List<Integer> beneficiariosIds=new ArrayList<>();
		for(CuentaPorPagarDto cuenta:cuentasPorPagar.values()) {
			if(!beneficiariosIds.contains(cuenta.getBeneficiarioId()))
				beneficiariosIds.add(cuenta.getBeneficiarioId());
		}
		// Loads only those beneficiaries, sorted by name; the two -1 arguments are passed for both
		// paging parameters.
		List<PersonaDto> beneficiarios=catalogoDao.findPersonas(
				FilterBuilders.eq("e.id", beneficiariosIds),
				CollectionUtils.toList(Order.asc("e.nombre")),
				-1,
				-1
				);

		// Taxpayer accounts are the bank accounts with no persona_id, sorted by account number.
		List<CuentaBancariaDto> cuentasContribuyente=
				catalogoDao.findCuentasBancarias(
						CollectionUtils.toList(
								FilterFactory.isNull("e.persona_id")),
						CollectionUtils.toList(Order.asc("e.cuenta")),
						-1,
						-1);
		
		beneficiarioPicker=new AutoCompletePanel<>(
				PersonaDto.class, 
				beneficiarios,
				new PojoColumn[] {
						new DefaultPojoColumn("rfc","RFC").setSize("100"),
						new DefaultPojoColumn("nombre","Nombre del Beneficiario").setSize("500"),
				}, 
				new PersonaNameFormatter(this));
		
		conceptoField=GuiUtils.createTextField();
		aplicaParaCombo=GuiUtils.createAutocompletionComboBox();
		deduciblePorCombo=GuiUtils.createAutocompletionComboBox();		
		fechaPagoField=new DateTimePanel2();		
		formaPagoCombo=GuiUtils.createComboBox();
		monedaCombo=new ActionEventDisableableComboBox();		
		tipoCambioField=GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		montoTotalField=GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		numeroOperacionField=GuiUtils.createTextField();
		cuentaContribuyenteCombo=GuiUtils.createComboBox();
		cuentaProveedorCombo=GuiUtils.createComboBox();
		comentariosField=GuiUtils.createTextField();
		
		// With one beneficiary or none, the picker is disabled; loadPago can still preselect the
		// single beneficiary.
		beneficiarioPicker.setEnabled(beneficiarios.size()>1);
		
		// A leading blank entry lets "Aplica Para" stay unset; onConfirm turns the blank into null
		// through trimToNull.
		aplicaParaCombo.addItem("");
		for(String aplicaPara:aplicaParaOptions)
			aplicaParaCombo.addItem(aplicaPara);
		
		aplicaParaCombo.setSelectedIndex(0);
	
		
		// Movement table columns show each row's currency, exchange rate, installment number,
		// previous balance, paid amount, remaining balance and the paid amount in MXN.
		movimientosTable=new PojoTable(
				CuentaPorPagarMovimientoDto.class,
				new PojoColumn[] {
						new DefaultPojoColumn("cuentaConcepto","CxP","Concepto de la cuenta por pagar"),
						new DefaultPojoColumn("moneda","Moneda"),
						new DefaultPojoColumn("tipoCambio","T.C.","Tipo de cambio",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
						new DefaultPojoColumn("parcialidad","Parcialidad","No. de parcialidad"),
						new DefaultPojoColumn("saldoAnterior","Saldo Ant.","Saldo anterior",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
						new DefaultPojoColumn("importePagado","Pagado","Importe pagado",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
						new DefaultPojoColumn("saldoInsoluto","Saldo Ins","Saldo insoluto",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
						new DefaultPojoColumn("importePagadoMxn","Pagado MXN","Importe pagado en pesos mexicanos",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
						},
				false,
				false);
		movimientosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		movimientosTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
		// Sorting stays off so view rows match model rows; the loops below read pojos by view row
		// index and replacePojo writes back at the same index.
		movimientosTable.setSortingType(PojoTable.SORTING_DISABLED);
		
		JScrollPane pane=new JScrollPane(movimientosTable);
		// Colors the scroll pane's viewport white; this only works after the table is inside the
		// JScrollPane, because before that getParent returns null.
		movimientosTable.getParent().setBackground(Color.white);
		
		
		// Payment form combo entries are the catalog keys, and onConfirm stores the selected key
		// string as the forma de pago.
		PaymentFormCatalog.listPaymentForms().forEach(c->{
			formaPagoCombo.addItem(DescriptionCatalog.toKey(c));
		});
		
		new ComboBoxAutoCompletion(formaPagoCombo);		
		
		for(MonedaDto moneda:monedas) {
			monedaCombo.addItem(moneda.getCodigo());
		}		
		
		// Item zero is an empty NamedObject with id 0; onConfirm saves its id, so "no account"
		// reaches the payment as id 0.
		cuentaContribuyenteCombo.addItem(new NamedObject(0,""));
		for(CuentaBancariaDto cuenta:cuentasContribuyente) {
			cuentaContribuyenteCombo.addItem(new NamedObject(cuenta.getId(),cuenta.getBancoNombre()+"/"+cuenta.getCuenta(),cuenta));
		}
		
		JPanel panelContribuyente=new JPanel(new MigLayout("insets 0"));		
		panelContribuyente.add(GuiUtils.createButton(new AddSourceAccountAction2(this)));
		panelContribuyente.add(GuiUtils.createButton(new EditSourceAccountAction3(this)));
		
		JPanel panelProveedor=new JPanel(new MigLayout("insets 0"));
		panelProveedor.add(GuiUtils.createButton(new AddDestinationAccountAction(this)));
		panelProveedor.add(GuiUtils.createButton(new EditDestinationAccountAction2(this)));
		
			
		// Five columns: label, 150-pixel field, label, 150-pixel field, and a growing 300-pixel
		// column for buttons; the thirteenth row is the growing 150-pixel table row.
		JPanel form=new JPanel(new MigLayout("insets 10",
				"[]5[150!]10[]5[150!] 5 [300,fill,grow]",
				"[][][][][][][][][][][][][150,fill,grow]15[]"
				));		
		
		form.add(GuiUtils.createBoldLabel("Beneficiario (*)"),"right");
		form.add(beneficiarioPicker,"span 3, growx, wrap");
		
		form.add(GuiUtils.createBoldLabel("Concepto (*)"),"right");
		form.add(conceptoField,"span 3, growx, wrap");
		
		form.add(GuiUtils.createSimpleLabel("Aplica Para"),"right");
		form.add(aplicaParaCombo,"span 2, growx, wrap");
		
		form.add(GuiUtils.createSimpleLabel("Deducible Por"),"right");
		form.add(deduciblePorCombo,"span 3, growx, wrap");
		
		form.add(GuiUtils.createBoldLabel("Fecha (*)"),"right");
		form.add(fechaPagoField,"growx");
		form.add(GuiUtils.createSimpleLabel("hh:mm:ss"),"gapleft 20, wrap");
		
		form.add(GuiUtils.createBoldLabel("Forma de Pago (*)"),"right");
		form.add(formaPagoCombo,"span 3, growx, wrap");
		
		form.add(GuiUtils.createBoldLabel("Moneda (*)"),"right");
		form.add(monedaCombo,"growx");
		
		form.add(GuiUtils.createSimpleLabel("Tipo de Cambio"),"right");
		form.add(tipoCambioField,"growx, wrap");
		
		form.add(GuiUtils.createBoldLabel("Monto Total"),"right");
		form.add(montoTotalField,"growx");
		form.add(GuiUtils.createSimpleLabel("No. de Operación"),"right");
		form.add(numeroOperacionField,"growx, wrap");
	
		form.add(GuiUtils.createSimpleLabel("Cuenta del Contribuyente"),"right");
		form.add(cuentaContribuyenteCombo,"span 3, growx");
		form.add(panelContribuyente,"al l, wrap");
		
		form.add(GuiUtils.createSimpleLabel("Cuenta del Proveedor"),"right");
		form.add(cuentaProveedorCombo,"span 3, growx");
		form.add(panelProveedor,"al l, wrap");
		
		form.add(GuiUtils.createSimpleLabel("Comentarios"),"right");
		form.add(comentariosField,"span, growx, wrap 15");
		
		// Places the modify-movement button under the comments, skipping the label column, with
		// the movements table in the next row.
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyPaymentAction(this))),"skip 1, span, al l, wrap");
		form.add(pane,"span, grow, wrap");
		
		form.add(createAcceptCancelPanel(),"span, center");
		
		addWindowListener(new ParentActivatedHandler(this));
		
		/*
		 *Bind navigation
		 */
		bindEnterNavigation(beneficiarioPicker.getSearchField(),conceptoField);
		// Enter moves focus down the form in visual order and finally reaches the accept button;
		// combo boxes bind on their editor component, where the key press is received.
		bindEnterNavigation(conceptoField, aplicaParaCombo);
		bindEnterNavigation((JComponent)aplicaParaCombo.getEditor().getEditorComponent(), deduciblePorCombo);
		bindEnterNavigation((JComponent)deduciblePorCombo.getEditor().getEditorComponent(), fechaPagoField.getDatePicker().getEditor());
		bindEnterNavigation(fechaPagoField.getDatePicker().getEditor(), fechaPagoField.getTimeField());
		bindEnterNavigation(fechaPagoField.getTimeField(), formaPagoCombo);
		bindEnterNavigation((JComponent)formaPagoCombo.getEditor().getEditorComponent(), monedaCombo);
		bindEnterNavigation(monedaCombo, tipoCambioField);
		bindEnterNavigation(tipoCambioField, montoTotalField);
		bindEnterNavigation(montoTotalField, numeroOperacionField);
		bindEnterNavigation(numeroOperacionField, comentariosField);
		bindEnterNavigation(comentariosField, getAcceptButton());
		
		return form;
	}	

	/**
	 * Only SELECTED events are handled, so the DESELECTED event that also fires on each change
	 * does not trigger a second reload; events from any other registered source fall through.
	 */
	@Override
	public void itemStateChanged(ItemEvent evt) {
		if(evt.getStateChange()==ItemEvent.SELECTED) {
			if(evt.getSource()==aplicaParaCombo) {
				reloadDeducibleOptions();
			}
			else if(evt.getSource()==monedaCombo) {
				onMonedaChanged();
			}
		}
	}
	
	/**
	 * Rebuilds the header and the supplier account combo for the current beneficiary. The header
	 * is encabezado followed directly by the status text, with no separator; for example,
	 * encabezado "Prov " and a new payment give "Prov Nuevo pago para: " plus the name. With no
	 * beneficiary, the combo stays empty without even the blank item.
	 */
	final void refreshBeneficiarioData() {
		
		// Cleared first so accounts of a previously chosen beneficiary never stay listed.
		cuentaProveedorCombo.removeAllItems();			
		
		PersonaDto selected=beneficiarioPicker.getValue();
		StringBuilder sb=new StringBuilder();
		if(encabezado!=null)
			sb.append(encabezado);
		if(selected!=null) {
			sb.append((pagoId==0?"Nuevo":"Modificar")+" pago para: "+selected.getNombre());
			// Supplier accounts are the bank accounts whose persona_id is the selected
			// beneficiary's id.
			List<CuentaBancariaDto> cuentasProveedor=
					catalogoDao.findCuentasBancarias(CollectionUtils.toList(
							FilterFactory.eq("e.persona_id",selected.getId())),
							CollectionUtils.toList(
									Order.asc("e.cuenta")),
									-1,
									-1);
			
			cuentaProveedorCombo.addItem(new NamedObject(0,""));
			
			for(CuentaBancariaDto cuenta:cuentasProveedor) {
				cuentaProveedorCombo.addItem(new NamedObject(
						cuenta.getId(),
						cuenta.getBancoNombre()+"/"+cuenta.getCuenta(),
						cuenta));
			}
		}
		else {
			sb.append("Seleccione Beneficiario");
		}
		
		setFormTitle(sb.toString());
		
	}
	
	/**
	 * The deductible options depend on "Aplica Para": the combo is reset to a single blank entry,
	 * and TaxUtils fills it only when a non-blank value is selected.
	 */
	private void reloadDeducibleOptions() {
		
		deduciblePorCombo.removeAllItems();
		deduciblePorCombo.addItem("");
		
		String aplicaPara=StringUtils.stripToNull((String)aplicaParaCombo.getSelectedItem());
		if(aplicaPara!=null) {
			TaxUtils.fillDeductionTypeItems(companyRfc,aplicaPara,deduciblePorCombo);
		}
		
	}
	
	/**
	 * For MXN the exchange rate is cleared and locked. For any other currency it resets to zero
	 * and becomes editable, so recalculateMovimientos then prorates with a payment rate of one
	 * until the user enters a rate.
	 */
	private void onMonedaChanged() {
		String moneda=(String)monedaCombo.getSelectedItem();
		if("MXN".equals(moneda)) {
			tipoCambioField.setValue(null);
			tipoCambioField.setEditable(false);
		}
		else {
			tipoCambioField.setValue(NumericUtils.ZERO);
			tipoCambioField.setEditable(true);
		}
		
		// Rows must be recalculated before summing, because proration can change the amounts read
		// below.
		recalculateMovimientos();
		
		/*
		 * Por default poner el monto total como la suma de los pagados
		 */
		
		BigDecimal total=NumericUtils.ZERO;
		// For example, rows paying 100.50 and 200 set the total to 300.50; this replaces any total
		// the user typed.
		for(int row=0;row<movimientosTable.getRowCount();row++) {
			CuentaPorPagarMovimientoDto movimiento=
					(CuentaPorPagarMovimientoDto)movimientosTable.getPojoModel().getPojo(row);
			total=NumericUtils.bgAdd(total,movimiento.getImportePagado());	
		}
		montoTotalField.setValue(total);	
	}
	
	/**
	 * Recomputes every row after a change of payment currency or rate. Each row gets an exchange
	 * rate by comparing currencies, then its taxes are prorated into its JSON, and its MXN paid
	 * amount is taken as the sum of those taxes. The edited pojo is written back so the table
	 * repaints. A zero or empty payment rate is treated as one.
	 */
	final void recalculateMovimientos() {
		
		String monedaPago=(String)monedaCombo.getSelectedItem();
		BigDecimal tipoCambioPago=NumericUtils.safeBg(tipoCambioField.getValue());
		if(NumericUtils.eqZero(tipoCambioPago))
			tipoCambioPago=NumericUtils.ONE;
		
		for(int row=0;row<movimientosTable.getRowCount();row++) {
			
			CuentaPorPagarMovimientoDto movimiento=
					(CuentaPorPagarMovimientoDto)movimientosTable.getPojoModel().getPojo(row);
			
			CuentaPorPagarDto cuentaPorPagar=cuentasPorPagar.get(movimiento.getCuentaId());
			
			// Branch order matters: equal currencies win even when both are MXN, so the MXN branch
			// below only sees a foreign payment.
			if(monedaPago.equals(movimiento.getMoneda())) {//MONEDAS IGUALES
				movimiento.setTipoCambio(null);//Nunca se usa tipo de cambio
			}
			else if("MXN".equals(movimiento.getMoneda())) {//CXP EN MXN Y PAGO EN OTRA MONEDA
				movimiento.setTipoCambio(NumericUtils.ONE);
			}
			else {//PAGO EN OTRA MONEDA QUE NO ES LA DE LA CXP
				movimiento.setTipoCambio(NumericUtils.bgRound(
						NumericUtils.bgDivide(
								NumericUtils.ONE,
								cuentaPorPagar.getTipoCambio()),6));
			}
			
			
			BigDecimal cfdiSubtotal=cuentaPorPagar.getCfdiSubtotal();
			BigDecimal cfdiDescuento=cuentaPorPagar.getCfdiDescuento();
			String monedaCuenta=cuentaPorPagar.getMoneda();
			// Uses the rate just set on the movement, not the account's own rate, so the proration
			// follows the branch chosen above.
			BigDecimal tipoCambioCuenta=movimiento.getTipoCambio();
			// The resolver is unboxed to int, so it must not return null for any account's issuing
			// place.
			int lugarExpedicionId=lugarExpedicionResolver.apply(cuentaPorPagar.getCfdiLugarExpedicion());		
						
			TaxUtils.fillTaxesJsonProrated(
					movimiento.getImpuestosJson(),
					cfdiSubtotal,
					cfdiDescuento,					
					monedaPago,
					tipoCambioPago,
					monedaCuenta,
					tipoCambioCuenta,
					impuestosPorCuenta.get(movimiento.getCuentaId()),
					partidasPorCuenta.get(movimiento.getCuentaId()),					
					movimiento.getImportePagado(),
					lugarExpedicionId,mostrarImpuestos);
			
			// Derived from the tax JSON that fillTaxesJsonProrated has just written, so these two
			// calls must keep this order.
			movimiento.setImportePagadoMxn(
					TaxUtils.sumTaxesFromJsonWithList(
							movimiento.getImpuestosJson(),
							impuestosPorCuenta.get(movimiento.getCuentaId())));
			
			movimientosTable.getPojoModel().replacePojo(movimiento,row);

		}
	}
	
	final void focusConcepto() {
		conceptoField.requestFocus();
	}
	
	/**
	 * Fills the form from the payment and its movements, then blocks in showDialog and returns its
	 * result. Listeners are added only after every field is set; otherwise setting the currency
	 * would fire onMonedaChanged, wipe the stored exchange rate and replace the stored total. Each
	 * call adds another set of listeners, so one dialog instance is meant for a single load.
	 */
	public boolean loadPago(PagoRealizadoDto pago, List<CuentaPorPagarMovimientoDto> movimientos) {
		
		buildLayout();
		
		
		pagoId=pago.getId();
		recibidoId=pago.getRecibidoId();
		recibidoXmlId=pago.getRecibidoXmlId();
		
		// Scans all beneficiaries without breaking, so the last one with a matching id wins; if
		// none matches, null is selected.
		if(pago.getBeneficiarioId()>0) {
			PersonaDto selected=null;
			for(PersonaDto persona:beneficiarioPicker.getItems()) {
				if(persona.getId()==pago.getBeneficiarioId()) {
					selected=persona;
				}
			}
			beneficiarioPicker.select(selected);
		}
				
		// Must run after the beneficiary is selected, because it fills the supplier account combo
		// that the receptor account lookup below searches.
		refreshBeneficiarioData();
				
		conceptoField.setText(pago.getConcepto());
		aplicaParaCombo.setSelectedItem(pago.getAplicaPara());
		
		// Rebuilds the deductible options for the loaded "Aplica Para" before selecting the stored
		// deductible, which needs its entry to be present.
		reloadDeducibleOptions();
		
		deduciblePorCombo.setSelectedItem(pago.getDeducible());
		fechaPagoField.setDateTime(pago.getFechaPago());
		formaPagoCombo.setSelectedItem(pago.getFormaPago());
		monedaCombo.setSelectedItem(pago.getMoneda());
		// Set explicitly because onMonedaChanged is not listening yet and will not lock the field
		// for MXN.
		tipoCambioField.setEditable(!"MXN".equals(pago.getMoneda()));
		tipoCambioField.setValue(pago.getTipoCambio());
		montoTotalField.setValue(pago.getMonto());
		numeroOperacionField.setText(pago.getNumeroOperacion());
		
		// Matches accounts by NamedObject id; an id that is not in the combo leaves the current
		// selection, usually the blank item.
		if(pago.getCuentaEmisorId()>0) {
			for(int i=0;i<cuentaContribuyenteCombo.getItemCount();i++) {
				NamedObject item=(NamedObject)cuentaContribuyenteCombo.getItemAt(i);
				if(pago.getCuentaEmisorId()==item.getId()) {
					cuentaContribuyenteCombo.setSelectedIndex(i);
					break;
				}
			}
		}
		
		if(pago.getCuentaReceptorId()>0) {
			for(int i=0;i<cuentaProveedorCombo.getItemCount();i++) {
				NamedObject item=(NamedObject)cuentaProveedorCombo.getItemAt(i);
				if(pago.getCuentaReceptorId()==item.getId()) {
					cuentaProveedorCombo.setSelectedIndex(i);
					break;
				}
			}
		}
		
		comentariosField.setText(pago.getComentarios());
		
		// The table shows the caller's list of movements, and edits write into those same movement
		// objects.
		movimientosTable.getPojoModel()
		    .setDataSource(
		    		(PojoDataSource)new LocalListPojoDataSource(
		    				movimientos));
		
		// When there are beneficiaries, changes to the picker's "elemento" property go to
		// DeleteDiscountChangeListener, which is added only after the initial selection so loading
		// does not trigger it.
		if(beneficiarioPicker.getItems().size()>0) {
			beneficiarioPicker.addPropertyChangeListener(
					"elemento", 
					new DeleteDiscountChangeListener(this));
		}

		aplicaParaCombo.addItemListener(this);		
		formaPagoCombo.addItemListener(this);		
		monedaCombo.addItemListener(this);		
		// The handler receives this dialog when the exchange rate field loses focus, so a typed
		// rate can be applied to the rows.
		tipoCambioField.addFocusListener(new CuentaFocusLostHandler(this));
				
		return showDialog();		
		
	}
	
	/**
	 * Validates, then saves. A RuntimeException carries the message for each missing required
	 * field. If the total differs from the sum of the rows, the user must confirm; cancelling sets
	 * keep-open and returns without saving.
	 */
	@Override
	public void onConfirm() {
		
		PersonaDto beneficiario=beneficiarioPicker.getValue();
		if(beneficiario==null)					
			throw new RuntimeException("El beneficiario es requerido");
		
		String concepto=StringUtils.trimToNull(conceptoField.getText());
		if(concepto==null)
			throw new RuntimeException("El concepto es requerido");
		
		String aplicaPara=StringUtils.trimToNull((String)aplicaParaCombo.getSelectedItem());
		String deduciblePor=StringUtils.trimToNull((String)deduciblePorCombo.getSelectedItem());		
		Date fechaPago=fechaPagoField.getDateTime();
		if(fechaPago==null)
			throw new RuntimeException("La fecha es requerida");		
		
		String formaPago=(String)formaPagoCombo.getSelectedItem();
		if(formaPago==null)
			throw new RuntimeException("La forma de pago es requerida");
				
		String moneda=(String)monedaCombo.getSelectedItem();
		if(moneda==null)
			throw new RuntimeException("La moneda es requerida");
		
		// A null rate is accepted for MXN; any other currency needs a non-zero rate.
		BigDecimal tipoCambio=tipoCambioField.getValue();
		if(!"MXN".equals(moneda)) {
			
			if(tipoCambio==null || NumericUtils.eqZero(tipoCambio))
				throw new RuntimeException("El tipo de cambio es requerido");
			
		}
		
		// Null becomes zero through safeBg, so an empty total fails the positive-amount check.
		BigDecimal monto=NumericUtils.safeBg(montoTotalField.getValue());
		if(NumericUtils.lteZero(monto))
			throw new RuntimeException("El monto es requerido");

		NamedObject cuentaEmisorObject=(NamedObject)cuentaContribuyenteCombo.getSelectedItem();
		NamedObject cuentaReceptorObject=(NamedObject)cuentaProveedorCombo.getSelectedItem();
	
		List<CuentaPorPagarMovimientoDto> movimientos=
				new ArrayList<>(movimientosTable.getRowCount());

		// When isPesoAmount holds, the check compares the total with the rows' MXN amounts;
		// otherwise it uses the rows' paid amounts as entered.
		boolean pesoAmount=CfdiReportUtils.isPesoAmount(moneda,tipoCambio);
		BigDecimal totalPagado=NumericUtils.ZERO;
		
		for(int row=0;row<movimientosTable.getRowCount();row++) {
			
			CuentaPorPagarMovimientoDto movimiento=
					(CuentaPorPagarMovimientoDto)movimientosTable.getPojoModel().getPojo(row);
			
			if(pesoAmount)
				totalPagado=NumericUtils.bgAdd(totalPagado,movimiento.getImportePagadoMxn());	
			else
				totalPagado=NumericUtils.bgAdd(totalPagado,movimiento.getImportePagado());
			movimientos.add(movimiento);
			
			CuentaPorPagarDto cuentaPorPagar=cuentasPorPagar.get(movimiento.getCuentaId());
			// Each row on a non-MXN account also records its MXN paid amount under the "pag_mxn"
			// key of its tax JSON before saving.
			if(!"MXN".equals(cuentaPorPagar.getMoneda())) {			
				movimiento.getImpuestosJson().put("pag_mxn",movimiento.getImportePagadoMxn());
			}
		}
		
		// For example, a total of 300.00 against rows summing to 299.99 asks for confirmation.
		if(NumericUtils.ne(monto,totalPagado)) {
			
			int r=JOptionPane.showConfirmDialog(this,
					"El monto total pagado no coincide con la suma de importes pagados en los cfdis, ¿Desea continuar?",
					"Confirmación",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if(r!=JOptionPane.OK_OPTION) {
				// Keeps the dialog open so the user can correct the total or the rows.
				setKeepOpen(true);
				return;
			}
		}
		
		PagoRealizadoDto pago=new PagoRealizadoDto();
		pago.setId(pagoId);
		pago.setBeneficiarioId(beneficiario.getId());
		pago.setConcepto(concepto);
		pago.setAplicaPara(aplicaPara);
		pago.setDeducible(deduciblePor);
		pago.setFechaPago(fechaPago);
		pago.setFormaPago(formaPago);
		pago.setMoneda(moneda);
		pago.setTipoCambio(tipoCambio);
		// An empty operation number is stored as an empty string, while empty comments become null
		// through stripToNull.
		pago.setNumeroOperacion(StringUtils.trimToEmpty(numeroOperacionField.getText()));
		pago.setMonto(monto);
		pago.setCuentaEmisorId(cuentaEmisorObject!=null?cuentaEmisorObject.getId():0);
		pago.setCuentaReceptorId(cuentaReceptorObject!=null?cuentaReceptorObject.getId():0);
		pago.setComentarios(StringUtils.stripToNull(comentariosField.getText()));
		// Both MXN totals are sent as null from this form.
		pago.setMontoMxn(null);
		pago.setImpuestosMxn(null);		
		pago.setRecibidoId(recibidoId);
		pago.setRecibidoXmlId(recibidoXmlId);
		
		if(pagoId==0) {
			// The returned id is kept, so a later confirm on this same dialog updates instead of
			// inserting again.
			pagoId=pagoService.savePago(pago, movimientos,null);						
		}
		else {
			pagoService.savePagoMovimientos(pago, movimientos);
		}
	}	
	
	/**
	 * Opens a bank account dialog for a taxpayer account with no owner. On success, the saved
	 * account is re-read by the id the dialog returns, then appended and selected.
	 */
	final void addCuentaContribuyente() {
		
		BankAccountDialog dialog=BankAccountDialog.createSimple(
				this, 
				catalogService,
				catalogoDao, 
				pagoService, 
				monedas);
		
		dialog.setFormTitle("Agregar Cuenta del Contribuyente");
		
		CuentaBancariaDto emptyCuenta=new CuentaBancariaDto();
		
		if(dialog.showForCuenta(emptyCuenta)) {					
			int cuentaId=dialog.getCuentaBancariaId();
			CuentaBancariaDto cuenta=catalogoDao.findCuentaBancaria(
					FilterBuilders.byId(cuentaId));
			cuentaContribuyenteCombo.addItem(new NamedObject(
					cuenta.getId(),
					cuenta.getBancoNombre()+"/"+cuenta.getCuenta(),
					cuenta));
			cuentaContribuyenteCombo.setSelectedIndex(cuentaContribuyenteCombo.getItemCount()-1);			
		}
	}
	
	/**
	 * Edits the selected taxpayer account. After saving, it re-reads the account and swaps the
	 * combo item at the same index, so the order stays and the selection stays on the edited
	 * account.
	 */
	final void editCuentaContribuyente() {
		
		CuentaBancariaDto selected=(CuentaBancariaDto)((NamedObject) 
				cuentaContribuyenteCombo.getSelectedItem()).getObject();
		
		BankAccountDialog dialog=BankAccountDialog.createSimple(
				this, 
				catalogService,
				catalogoDao, 
				pagoService, 
				monedas);
		
		dialog.setFormTitle("Modificar Cuenta del Contribuyente");
		
		if(dialog.showForCuenta(selected)) {
			CuentaBancariaDto cuenta=catalogoDao.findCuentaBancaria(
					FilterBuilders.byId(selected.getId()));
			NamedObject objetoCuenta=new NamedObject(
					cuenta.getId(),
					cuenta.getBancoNombre()+"/"+cuenta.getCuenta(),
					cuenta);
			
			int selectedIndex=cuentaContribuyenteCombo.getSelectedIndex();
			
			cuentaContribuyenteCombo.removeItemAt(selectedIndex);
			cuentaContribuyenteCombo.insertItemAt(objetoCuenta,selectedIndex);
			cuentaContribuyenteCombo.setSelectedIndex(selectedIndex);			
		}
	}
	
	/**
	 * Adding a supplier account needs a chosen beneficiary, which is re-read in full for the bank
	 * account dialog and preset as the new account's owner.
	 */
	final void addCuentaProveedor() {
		
		
		PersonaDto persona=beneficiarioPicker.getValue();
		if(persona==null)
			throw new RuntimeException("Seleccione un beneficiario primero");
		
		PersonaDto personaCompleta=catalogoDao.findPersona(FilterBuilders.byId(persona.getId()));
		
		BankAccountDialog dialog=BankAccountDialog.createConPersonas(
				this, 
				catalogService,
				catalogoDao, 
				pagoService, 
				CollectionUtils.toList(personaCompleta), 
				monedas);
		
		dialog.setFormTitle("Agregar Cuenta del Proveedor");
				
		CuentaBancariaDto emptyCuenta=new CuentaBancariaDto();
		emptyCuenta.setPersonaId(persona.getId());
		
		if(dialog.showForCuenta(emptyCuenta)) {
			
			int cuentaId=dialog.getCuentaBancariaId();
			
			CuentaBancariaDto cuenta=catalogoDao.findCuentaBancaria(
					FilterBuilders.byId(cuentaId));
			
			cuentaProveedorCombo.addItem(new NamedObject(
					cuenta.getId(),
					cuenta.getBancoNombre()+"/"+cuenta.getCuenta(),
					cuenta));
			
			// Selects the newly added account, which is always the last item.
			cuentaProveedorCombo.setSelectedIndex(cuentaProveedorCombo.getItemCount()-1);			
		}
	}
	
	/**
	 * Looks up the owner by the selected account's persona id for the dialog, then replaces the
	 * combo entry in place with the re-read account.
	 */
	final void editCuentaProveedor() {

		CuentaBancariaDto selected=(CuentaBancariaDto)((NamedObject) 
				cuentaProveedorCombo.getSelectedItem()).getObject();

		PersonaDto persona=catalogoDao.findPersona(
				FilterBuilders.byId(selected.getPersonaId()));
		
		BankAccountDialog dialog=BankAccountDialog.createConPersonas(
				this, 
				catalogService,
				catalogoDao, 
				pagoService, 
				CollectionUtils.toList(persona), 
				monedas);
		
		dialog.setFormTitle("Modificar Cuenta del Proveedor");

		if(dialog.showForCuenta(selected)) {
			
			CuentaBancariaDto cuenta=catalogoDao.findCuentaBancaria(
					FilterBuilders.byId(selected.getId()));
			
			NamedObject objetoCuenta=new NamedObject(
					cuenta.getId(),
					cuenta.getBancoNombre()+"/"+cuenta.getCuenta(),
					cuenta);
			
			int selectedIndex=cuentaProveedorCombo.getSelectedIndex();
			
			cuentaProveedorCombo.removeItemAt(selectedIndex);
			cuentaProveedorCombo.insertItemAt(objetoCuenta,selectedIndex);
			cuentaProveedorCombo.setSelectedIndex(selectedIndex);			
		}
	}
	
	/**
	 * Opens the amount editor for the selected movement and copies its results back into the row.
	 * A foreign payment currency needs a non-zero rate first; for MXN a null rate is passed.
	 */
	final void editMovimiento() {
		
		String monedaPago=(String)monedaCombo.getSelectedItem();
		BigDecimal tipoCambioPago=null;
		
		if(!"MXN".equals(monedaPago)) {
			tipoCambioPago=tipoCambioField.getValue();
			if(tipoCambioPago==null || NumericUtils.eqZero(tipoCambioPago))
				throw new RuntimeException("Debe proporcionar primero el tipo de cambio para la moneda extranjera");
		}
		
		
		// Uses the selected row; the table is unsorted, so this index is also the model index.
		int row=movimientosTable.getSelectedRow();
		CuentaPorPagarMovimientoDto movimiento=
				(CuentaPorPagarMovimientoDto)movimientosTable.getPojoModel().getPojo(row);		
		

		// The id passed to the editor comes from countMunicipiosByEstado with the account's
		// issuing place, not from lugarExpedicionResolver as in recalculateMovimientos.
		int lugarExpedicionId=catalogService.countMunicipiosByEstado(movimiento.getCuentaCfdiLugarExpedicion());		
		
		ImporteMovimientoDialog dialog=new ImporteMovimientoDialog(
				this,
				cuentasPorPagar.get(movimiento.getCuentaId()),
				impuestosPorCuenta.get(movimiento.getCuentaId()),
				partidasPorCuenta.get(movimiento.getCuentaId()),				
				lugarExpedicionId,
				mostrarImpuestos);
		
		// The dialog receives the movement itself, and the results are copied back only when it is
		// accepted.
		if(dialog.loadPago(monedaPago,tipoCambioPago,movimiento)) {
			
			movimiento.setTipoCambio(dialog.getTipoCambio());
			movimiento.setImportePagado(dialog.getImportePagado());
			movimiento.setSaldoInsoluto(dialog.getSaldoInsoluto());
			movimiento.setImportePagadoMxn(dialog.getImportePagadoMxn());			
			movimiento.setImpuestosJson(dialog.getImpuestosJson());

			// Writes the edited row back at the same index so the table shows the new amounts.
			movimientosTable.getPojoModel().replacePojo(movimiento,row);
			
		}
	}
	
}
