/*
 * Form dialog for capturing or editing one PagoRealizadoDto against a CFDI: concept, applicability
 * and deduction category, payment date, payment form, operation number, amounts, issuing bank
 * account and comments, beside a TaxPanel with the tax breakdown and a table of the CFDI's line
 * items. loadPago builds the layout, copies the payment into the fields, wires the listeners and
 * shows the dialog. recalculateMontoMxn rebuilds the tax values and the MXN amount from the typed
 * amount. onConfirm validates the fields, writes them back into the same payment object and calls
 * the payment service. Taxes are kept in the payment's impuestosMxn JSON under the key of the
 * larger of egresoId and ingresoId.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.base.TaxPanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.ui.DateTimePanel2;
import com.belnovio.cofac.partidas.table.CfdiPartidaTablePanel;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Color;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PaymentCaptureDialog extends FormDialog{
	DataAccess dataService;
	CatalogoDao catalogoDao;
	RecordService paymentService;
	String emisorRfc;
	List<String>aplicaOpciones;
	/**
	 * Passed unchanged to TaxUtils.fillTaxesJson along with esPagoCfdi each time taxes are
	 * recalculated.
	 */
	int pagoIndex;
	boolean esPagoCfdi;
	/**
	 * montoPendiente and montoBase are used only as inputs to TaxUtils.fillTaxesJson.
	 */
	BigDecimal montoPendiente;
	BigDecimal montoBase;
	BigDecimal totalCfdi;
	BigDecimal pagadoAcumulado;
	/**
	 * Derived once in the constructor from totalCfdi and pagadoAcumulado. It caps the amount that
	 * recalculateMontoMxn feeds into the tax calculation.
	 */
	BigDecimal saldoPendiente;
	PagoRealizadoDto pago;
	List<? extends CfdiPartidaDto>partidas;
	/**
	 * Chooses between the discount-on-sales list and the deduction-type list in refreshDeducibles,
	 * and sets the "Acumulable Por" / "Deducible Por" label when the layout is built.
	 */
	boolean acumulable;
	/**
	 * COMPLETO and PARCIAL each add an amount check in onConfirm. Any other value skips both
	 * checks.
	 */
	CompletionLevel modoPago;

	JTextField conceptoField;
	JComboBox aplicaParaCombo;
	JComboBox deducibleCombo;
	DateTimePanel2 fechaPagoField;
	JComboBox formaPagoCombo;
	JTextField numeroOperacionField;
	JTextField monedaField;
	BigDecimalTextField tipoCambioField;
	BigDecimalTextField montoField;
	BigDecimalTextField montoMxnField;
	JComboBox cuentaEmisoraCombo;
	JTextField comentariosField;

	CfdiPartidaTablePanel partidasPanel;
	TaxPanel impuestosPanel;

	/**
	 * Only stores context here; every widget is created later in createContent. The impuestos list
	 * only sets up the rows of the TaxPanel.
	 */
	public PaymentCaptureDialog(final Window aparent, final DataAccess aDataService, final CatalogoDao catalogoDao, final RecordService aPaymentService, String emisorRfc,final List<String> aplicaOpciones, int pagoIndex, boolean esPagoCfdi,  BigDecimal montoPendiente, BigDecimal montoBase,  BigDecimal totalCfdi, BigDecimal pagadoAcumulado, PagoRealizadoDto pago,List<CfdiImpuestoDto> impuestos, List<? extends CfdiPartidaDto> partidas, CompletionLevel modoPago){
		super(aparent);
		this.dataService=aDataService;
		this.catalogoDao=catalogoDao;
		this.paymentService=aPaymentService;
		this.emisorRfc=emisorRfc;
		this.aplicaOpciones=aplicaOpciones;
		this.pagoIndex=pagoIndex;
		this.esPagoCfdi=esPagoCfdi;
		this.montoPendiente=montoPendiente;
		this.montoBase=montoBase;
		this.montoBase=montoBase;
		this.totalCfdi=totalCfdi;
		this.pagadoAcumulado=pagadoAcumulado;
		this.saldoPendiente=NumericUtils.bgDel(totalCfdi, pagadoAcumulado);
		this.pago=pago;
		this.partidas=partidas;
		this.modoPago=modoPago;
		this.impuestosPanel=new TaxPanel(impuestos);

		setTitle("Capturar Pago");
		// The form title shows the CFDI total in the six-decimal million format, the same format
		// the amount fields use.
		setFormTitle("Agregar Pago con un Monto Total del CFDI de "+ FormatUtils.MillionFormatSixDigits.format(totalCfdi));
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}

	/**
	 * Must be called before the layout is built for the field label to match. refreshDeducibles
	 * reads the flag on every call.
	 */
	public void setAcumulable(final boolean aAcumulable){
		this.acumulable=aAcumulable;
	}

	/**
	 * Creates every field that loadPago and onConfirm read, so nothing else in the dialog works
	 * until the layout has been built.
	 */
	@Override
	protected JComponent createContent(){
		// Lists only bank accounts whose e.persona_id is null, sorted ascending by e.cuenta.
		final List<CuentaBancariaDto> cuentasContribuyente=catalogoDao.findCuentasBancarias(
				CollectionUtils.toList(new Filter[]{FilterFactory.isNull("e.persona_id")}),
				CollectionUtils.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);

		this.conceptoField=GuiUtils.createTextField();
		this.aplicaParaCombo=GuiUtils.createAutocompletionComboBox();
		this.deducibleCombo=GuiUtils.createAutocompletionComboBox();
		this.fechaPagoField=new DateTimePanel2();
		this.formaPagoCombo=GuiUtils.createComboBox();
		this.numeroOperacionField=GuiUtils.createTextField();
		this.monedaField=GuiUtils.createTextField();
		this.tipoCambioField=GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits );
		this.montoField=GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits );
		this.montoMxnField=GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits );
		this.cuentaEmisoraCombo=GuiUtils.createComboBox();
		this.comentariosField=GuiUtils.createTextField();

		this.partidasPanel=new CfdiPartidaTablePanel(partidas);
		final JScrollPane scrollTable=new JScrollPane(this.partidasPanel.getTable());
		this.partidasPanel.getTable().setBackground(Color.white);
		
		// The blank first entry stands for no applicability. onConfirm turns it into null, and
		// refreshDeducibles then loads no deduction options.
		this.aplicaParaCombo.addItem("");
		for(String option:aplicaOpciones){
			this.aplicaParaCombo.addItem(option);
		}
		// No item listener exists yet at this point, because loadPago adds it later, so this
		// selection does not rebuild the deduction list.
		this.aplicaParaCombo.setSelectedIndex(0);

		// The combo holds the catalog keys as strings, and onConfirm stores the selected key as
		// the payment form.
		PaymentFormCatalog.listPaymentForms().forEach(paymentForm->formaPagoCombo.addItem(DescriptionCatalog.toKey(paymentForm)));
		
		new ComboBoxAutoCompletion(formaPagoCombo);

		// Placeholder with id 0 and an empty label. If it is left selected, onConfirm saves
		// cuentaEmisorId as 0, and loadPago leaves it selected when the payment has no account id
		// above 0.
		this.cuentaEmisoraCombo.addItem(new NamedObject(0,""));
		for(final com.belnovio.cofac.dto.empresa.CuentaBancariaDto cuentaContribuyente: cuentasContribuyente){
			// Each entry is labelled "bank/account" and carries its CuentaBancariaDto, which
			// editCuenta reads back.
			this.cuentaEmisoraCombo.addItem(new NamedObject(cuentaContribuyente.getId(), cuentaContribuyente.getBancoNombre()+ "/"+cuentaContribuyente.getCuenta(), cuentaContribuyente));
		}
		
		final JPanel pnlCuentaContribuyente=new JPanel(new MigLayout("insets 0", "[]2[]2[]"));
		pnlCuentaContribuyente.add(this.cuentaEmisoraCombo, "w 260!");
		pnlCuentaContribuyente.add(GuiUtils.createButton(new AddSourceAccountAction4(this)));
		pnlCuentaContribuyente.add(GuiUtils.createButton(new EditAccountAction(this)));

		final JPanel pnlFields=new JPanel(new MigLayout("insets 10", "[]5[150!]10[]5[150!] 5 [300,fill,grow]",
				"[]2[]2[]2[]2[]2[]2[]2[]2[]2[]2[200,fill,grow]15[]"));

		pnlFields.add(GuiUtils.createBoldLabel("Concepto (*)"),"right");
		pnlFields.add(this.conceptoField,"span 3, growx");
		// The tax panel takes the rest of the first row and spans 9 rows down the right side, next
		// to the field rows that follow.
		pnlFields.add(this.impuestosPanel, "spanx, spany 9, align r, aligny t, wrap");

		pnlFields.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
		pnlFields.add(this.aplicaParaCombo, "span 2, growx, wrap");

		// The label is fixed when the layout is built, so a later setAcumulable changes the
		// deduction list but not this text.
		pnlFields.add(GuiUtils.createSimpleLabel(this.acumulable ? "Acumulable Por" : "Deducible Por"), "right");
		pnlFields.add(this.deducibleCombo, "span 3, growx, wrap");

		pnlFields.add(GuiUtils.createBoldLabel("Fecha de Pago (*)"),"right");
		pnlFields.add(this.fechaPagoField, "growx, wrap");

		pnlFields.add(GuiUtils.createBoldLabel("Forma de Pago (*)"),"right");
		pnlFields.add(this.formaPagoCombo, "span 3, growx, wrap");

		pnlFields.add(GuiUtils.createSimpleLabel("No de Operación"),"right");
		pnlFields.add(this.numeroOperacionField, "growx, wrap");

		pnlFields.add(GuiUtils.createSimpleLabel("Monto Total"), "right");
		pnlFields.add(this.montoField, "growx");

		pnlFields.add(GuiUtils.createSimpleLabel("Moneda (*)"), "right");
		// Currency, MXN amount and exchange rate are read-only. They are filled from the payment
		// by loadPago, and the MXN amount is also filled by recalculateMontoMxn.
		pnlFields.add(GuiUtils.setReadOnly(this.monedaField), "growx, wrap");

		pnlFields.add(GuiUtils.createSimpleLabel("Monto Total en MXN"), "right");
		pnlFields.add(GuiUtils.setReadOnly(this.montoMxnField), "growx");

		pnlFields.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
		pnlFields.add(GuiUtils.setReadOnly(this.tipoCambioField), "growx, wrap");

		pnlFields.add(GuiUtils.createSimpleLabel("Cuenta Emisora"),"right");
		pnlFields.add(pnlCuentaContribuyente, "span, growx, wrap");

		pnlFields.add(GuiUtils.createSimpleLabel("Comentarios"),"right");
		pnlFields.add(this.comentariosField, "span, growx, wrap");

		pnlFields.add(scrollTable, "span, grow, wrap 15");

		pnlFields.add(createAcceptCancelPanel(),"span, center");

		this.addWindowListener(new ActivatableDialogRefresher(this));

		// Enter moves focus along this chain and ends on the accept button. For combo boxes the
		// binding sits on the editor component, because that is where keystrokes go when the combo
		// is being typed in.
		bindEnterNavigation(this.conceptoField, this.aplicaParaCombo);
		bindEnterNavigation((JComponent) this.aplicaParaCombo.getEditor().getEditorComponent(), this.deducibleCombo);
		bindEnterNavigation((JComponent) this.deducibleCombo.getEditor().getEditorComponent(), this.fechaPagoField);
		bindEnterNavigation(this.fechaPagoField, this.formaPagoCombo);
		bindEnterNavigation((JComponent) this.formaPagoCombo.getEditor().getEditorComponent(), this.numeroOperacionField);
		bindEnterNavigation(this.numeroOperacionField, this.monedaField);
		bindEnterNavigation(this.monedaField, this.tipoCambioField);
		bindEnterNavigation(this.tipoCambioField, this.montoField);
		bindEnterNavigation(this.montoField, this.comentariosField);
		bindEnterNavigation(this.comentariosField, getAcceptButton());
		return pnlFields;
	}

	/**
	 * Clears the deduction combo, which also drops its selection. It then adds the blank entry
	 * and, only when an applicability is chosen, fills the rest from TaxUtils using the issuer RFC
	 * and that applicability.
	 */
	private void refreshDeducibles(){
		this.deducibleCombo.removeAllItems();
		this.deducibleCombo.addItem("");

		final String aplicaPara=StringUtils.stripToNull((String)aplicaParaCombo.getSelectedItem());
		if(aplicaPara!=null){
			if(this.acumulable){
				TaxUtils.fillDiscountSalesItems(this.emisorRfc, aplicaPara, deducibleCombo);
			}else{
				TaxUtils.fillDeductionTypeItems(this.emisorRfc, aplicaPara, deducibleCombo);
			}
		}
	}

	/**
	 * Currency and exchange rate come from the payment object, not from the read-only fields. The
	 * whole tax JSON is rebuilt and replaces the values shown in the panel.
	 */
	final void recalculateMontoMxn(){
		final BigDecimal monto=NumericUtils.safeBg(montoField.getValue());
		final String moneda=pago.getMoneda();
		final BigDecimal tipoCambio=pago.getTipoCambio();
		BigDecimal montoAplicable=monto;
		// The amount used for taxes is capped at saldoPendiente, while the MXN field still uses
		// the typed amount: typing 700 with a balance of 600 computes taxes on 600 and converts
		// 700.
		if(NumericUtils.gt(montoAplicable, saldoPendiente)){
			montoAplicable=saldoPendiente;
		}
		final JSONObject jsonImpuestos=new JSONObject();
		TaxUtils.fillTaxesJson(jsonImpuestos, montoPendiente, montoBase, moneda, tipoCambio, impuestosPanel.getTaxes(), partidas, montoAplicable, pagoIndex,esPagoCfdi);
		impuestosPanel.setValues(jsonImpuestos);
		// A currency other than MXN, including null, multiplies by the rate and rounds through
		// round2. For example, 100 at a rate of 17.5 gives 1750.
		if(!"MXN".equals(moneda)){
			montoMxnField.setValue(CfdiReportUtils.round2(NumericUtils.bgMuliply(monto, tipoCambio)));
		}else{
			montoMxnField.setValue(monto);
		}
	}

	final void focusConcepto(){
		this.conceptoField.requestFocus();
	}

	/**
	 * The order matters. buildLayout creates the fields, and applicability is selected before
	 * refreshDeducibles so that the stored deducible exists in the rebuilt list when it is
	 * selected.
	 */
	public boolean loadPago(){
		buildLayout();
		this.conceptoField.setText(pago.getConcepto());
		this.aplicaParaCombo.setSelectedItem(pago.getAplicaPara());
		refreshDeducibles();
		this.deducibleCombo.setSelectedItem(pago.getDeducible());
		this.fechaPagoField.setDateTime(pago.getFechaPago());

		// If the stored payment form leaves no item selected (index -1), the first catalog entry
		// is selected instead.
		this.formaPagoCombo.setSelectedItem(pago.getFormaPago());
		if(this.formaPagoCombo.getSelectedIndex()==-1){
			this.formaPagoCombo.setSelectedIndex(0);
		}
		this.numeroOperacionField.setText(pago.getNumeroOperacion());

		this.monedaField.setText(pago.getMoneda());
		this.tipoCambioField.setValue(pago.getTipoCambio());
		this.montoField.setValue(pago.getMonto());
		this.montoMxnField.setValue(pago.getMontoMxn());

		// Looks for the stored account by id. An id of 0 or less, or one not in the list, leaves
		// the current selection as it is.
		if(pago.getCuentaEmisorId()>0){
			for(int i=0;i<cuentaEmisoraCombo.getItemCount(); i++){
				final NamedObject namedObject=(NamedObject)cuentaEmisoraCombo.getItemAt(i);
				if(pago.getCuentaEmisorId()==namedObject.getId()){
					this.cuentaEmisoraCombo.setSelectedIndex(i);
					break;
				}
			}
		}
		
		this.comentariosField.setText(pago.getComentarios());

		// Reads only this CFDI's entry, keyed by the larger of egresoId and ingresoId. For
		// example, egresoId 0 and ingresoId 57 read key "57". getJSONObject throws if that key is
		// missing, and the constructor throws on malformed text.
		JSONObject jsonTaxes=new JSONObject(pago.getImpuestosMxn())
				.getJSONObject(Integer.toString(Math.max(pago.getEgresoId(), pago.getIngresoId())));
		impuestosPanel.setValues(jsonTaxes);
		
		// The listener is added only after the initial values are set, so loading does not rebuild
		// the deduction list and clear the deducible just selected.
		this.aplicaParaCombo.addItemListener(e->{
			refreshDeducibles();
		});

		montoField.addKeyListener(new FilterKeyReleaseListener(this));

		return showDialog();
	}

	/**
	 * Validation failures are thrown as RuntimeException carrying the user message. Blank
	 * applicability, deduction, operation number and comments are stored as null.
	 */
	@Override
	public void onConfirm() {
		final String concepto=StringUtils.trimToNull(this.conceptoField.getText());
		if(concepto==null){
			throw new RuntimeException("El concepto es requerido");
		}
		final String aplicaPara=StringUtils.trimToNull((String)this.aplicaParaCombo.getSelectedItem());
		final String deducible=StringUtils.trimToNull((String)this.deducibleCombo.getSelectedItem());
		final Date fechaPago=this.fechaPagoField.getDateTime();
		if(fechaPago==null){
			throw new RuntimeException("La fecha de pago es requerida");
		}
		final String formaPago=(String)this.formaPagoCombo.getSelectedItem();
		if(formaPago==null){
			throw new RuntimeException("La forma de pago es requerida");
		}

		final String numeroDeOperacion=StringUtils.trimToNull(this.numeroOperacionField.getText());

		final NamedObject cuentaEmisora=(NamedObject)this.cuentaEmisoraCombo.getSelectedItem();
		final BigDecimal monto=NumericUtils.safeBg(this.montoField.getValue());

		// With a CFDI total of 1000, COMPLETO rejects 999 and PARCIAL rejects 1000 or more.
		if(modoPago==CompletionLevel.COMPLETO && NumericUtils.lt(monto, totalCfdi)){
			throw new RuntimeException("El monto pagado ("+FormUtils.formatAmount(monto)+"), debe ser igual o mayor que el total del CFDI: "+FormUtils.formatAmount(totalCfdi));
		}
		if(modoPago==CompletionLevel.PARCIAL && NumericUtils.gte(monto, totalCfdi)){
			throw new RuntimeException("El monto pagado ("+FormUtils.formatAmount(monto)+"), debe ser menor que el total del CFDI: "+FormUtils.formatAmount(totalCfdi));
		}

		// When the ISR and IVA bases differ, the user confirms a warning that names which one is
		// larger; for example, ISR 1000 and IVA 1160 give the "MAYOR" message. On cancel the
		// dialog stays open and the payment is left untouched, because the return comes before any
		// setter.
		BigDecimal baseIsr=impuestosPanel.getIsrAmount();
		BigDecimal baseIva=impuestosPanel.getIvaAmount();

		String msgConfirm=null;
		if(NumericUtils.lt(baseIsr, baseIva)){
			msgConfirm="La sumatoria de bases para IVA ("+FormUtils.formatAmount(baseIva)+") es MAYOR a la base para ISR ("+FormUtils.formatAmount(baseIsr)+"), ¿Continuar?";
		}
		if(NumericUtils.gt(baseIsr, baseIva)){
			msgConfirm="La sumatoria de bases para IVA ("+FormUtils.formatAmount(baseIva)+") es MENOR a la base para ISR ("+FormUtils.formatAmount(baseIsr)+"), ¿Continuar?";
		}
		if(msgConfirm!=null){
			if(JOptionPane.showConfirmDialog(this, msgConfirm, "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE )!=JOptionPane.OK_OPTION){
				setKeepOpen(true);
				return;
			}
		}

		// The fields are written into the same payment object the caller passed in, so the caller
		// sees the changes. cuentaReceptorId is always reset to 0.
		pago.setConcepto(concepto);
		pago.setAplicaPara(aplicaPara);
		pago.setDeducible(deducible);
		pago.setFechaPago(fechaPago);
		pago.setFormaPago(formaPago);
		pago.setMonto(monto);
		pago.setMontoMxn(this.montoMxnField.getValue());
		pago.setNumeroOperacion(numeroDeOperacion);
		pago.setCuentaEmisorId(cuentaEmisora!=null ? cuentaEmisora.getId() : 0);
		pago.setCuentaReceptorId(0);
		pago.setComentarios(StringUtils.trimToNull(this.comentariosField.getText()));

		// Only this CFDI's key in impuestosMxn is replaced; entries under other keys are carried
		// over unchanged.
		final JSONObject jsonTaxes=new JSONObject(pago.getImpuestosMxn());
		jsonTaxes.put(Integer.toString(Math.max(pago.getEgresoId(), pago.getIngresoId())), impuestosPanel.getValues());
		pago.setImpuestosMxn(jsonTaxes.toString());

		// A new payment (id 0) gets its id from listPagoIds on a one-element list when it has an
		// egreso, or from savePagoSimple when it has an ingreso. With neither, the exception is
		// thrown after the payment object has already been modified. A payment with an id goes to
		// cancelPago instead.
		if(pago.getId()==0){
			if(pago.getEgresoId()>0){
				final List<Integer> pagoIds=this.paymentService.listPagoIds(CollectionUtils.toList(new PagoRealizadoDto[]{pago}));
				pago.setId(pagoIds.get(0));
			}else if(pago.getIngresoId()>0){
				final int pagoId=this.paymentService.savePagoSimple(pago);
				pago.setId(pagoId);
			}else{
				throw new RuntimeException("El pago no está asociado a ningun cfdi emitido o recibido");
			}
		}else{
			this.paymentService.cancelPago(pago);
		}
	}

	/**
	 * Opens a BankAccountDialog on a new empty account, offering the active currencies. On
	 * acceptance it reloads the saved account by its new id and appends it as the last entry, then
	 * selects it.
	 */
	final void addCuenta(){
		final List monedas=this.dataService.listMonedasActivas();
		final BankAccountDialog dialog=BankAccountDialog.createSimple(this, dataService, catalogoDao, paymentService, monedas);
		dialog.setFormTitle("Agregar Cuenta del Contribuyente");

		final CuentaBancariaDto cuenta=new CuentaBancariaDto();
		if(dialog.showForCuenta(cuenta)){
			final int cuentaId=dialog.getCuentaBancariaId();
			final CuentaBancariaDto newCuenta=this.catalogoDao.findCuentaBancaria(FilterBuilders.byId(cuentaId));
			this.cuentaEmisoraCombo.addItem(new NamedObject(newCuenta.getId(), newCuenta.getBancoNombre()+ "/"+newCuenta.getCuenta(), newCuenta));
			this.cuentaEmisoraCombo.setSelectedIndex(this.cuentaEmisoraCombo.getItemCount()-1);
		}
	}

	/**
	 * Reads the CuentaBancariaDto carried by the selected entry. After an accepted edit it reloads
	 * the account by id and replaces the entry at the same index, so the label and object match
	 * the saved data and the position is kept.
	 */
	final void editCuenta(){
		final CuentaBancariaDto originCuenta=(CuentaBancariaDto)((NamedObject)this.cuentaEmisoraCombo.getSelectedItem()).getObject();
		final List monedas=this.dataService.listMonedasActivas();
		final BankAccountDialog dialog=BankAccountDialog.createSimple(this, this.dataService, this.catalogoDao, this.paymentService, monedas);
		dialog.setFormTitle("Modificar Cuenta del Contribuyente");

		if(dialog.showForCuenta(originCuenta)){
			final CuentaBancariaDto cuenta=this.catalogoDao.findCuentaBancaria(FilterBuilders.byId(originCuenta.getId()));
			final NamedObject namedCuenta=new NamedObject(cuenta.getId(), cuenta.getBancoNombre()+"/"+cuenta.getCuenta(), cuenta);
			final int cuentaIndex=this.cuentaEmisoraCombo.getSelectedIndex();
			this.cuentaEmisoraCombo.removeItemAt(cuentaIndex);
			this.cuentaEmisoraCombo.insertItemAt(namedCuenta, cuentaIndex);
			this.cuentaEmisoraCombo.setSelectedIndex(cuentaIndex);
		}
	}
}
