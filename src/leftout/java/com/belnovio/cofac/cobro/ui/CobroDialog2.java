/*
 * Captures or edits one cobro against a CFDI. loadCobro builds the form, fills it from the
 * CobroRealizadoDto and shows the dialog, and save validates the input, writes it back into that
 * same DTO and persists it. The DTO is shared state: loadCobro reads it, recalcularDistribucion
 * takes currency and exchange rate from it, and save mutates it in place, including its id for new
 * records. The tax distribution is edited in impuestosPanel and kept in the DTO's impuestosMxn
 * JSON, keyed by the linked ingreso or egreso id. setDeducible must be called before loadCobro,
 * because it drives labels and option lists built during loading.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cofac.accountpicker.DateField2;
import com.belnovio.cofac.partidas.table.CfdiPartidaTablePanel;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.main.dialogs.BaseDialog;
import com.belnovio.cofac.main.dialogs.MonedaPanel;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Color;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.Collections;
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

import static com.belnovio.cofac.util.CofacUtils.formatMillions;
import static com.belnovio.common.querier.FilterFactory.isNul;
import static com.belnovio.common.querier.Order.asc;
import static com.belnovio.common.util.GuiUtils.createAutocompletionComboBox;
import static com.belnovio.common.util.GuiUtils.createBigDecimal;
import static com.belnovio.common.util.GuiUtils.createBoldLabel;
import static com.belnovio.common.util.GuiUtils.createButton;
import static com.belnovio.common.util.GuiUtils.createComboBox;
import static com.belnovio.common.util.GuiUtils.createSimpleLabel;
import static com.belnovio.common.util.GuiUtils.createTextField;
import static com.belnovio.common.util.GuiUtils.setReadOnly;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.gt;
import static com.belnovio.common.util.NumericUtils.gte;
import static com.belnovio.common.util.NumericUtils.lt;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static org.apache.commons.lang3.StringUtils.stripToNull;
import static org.apache.commons.lang3.StringUtils.trimToNull;

public class CobroDialog2 extends BaseDialog {

	ConfigService cuentaService;
	DataService dataService;
	CrudFacade persistence;

	List<String> aplicaParaOptions;
	BigDecimal subtotalCfdi;
	BigDecimal ivaCfdi;
	BigDecimal totalCfdi;
	BigDecimal montoCobrado;
	/**
	 * Set once in the constructor from totalCfdi and montoCobrado through bgDel.
	 * recalcularDistribucion never distributes more than this.
	 */
	BigDecimal saldoPendiente;

	CobroRealizadoDto cobro;
	List<? extends CfdiPartidaDto> partidas;

	/**
	 * Chooses purchase-discount or income-type options in refreshAcumulables and the label
	 * wording. It is read while the content is built, so it must be set before loadCobro.
	 */
	boolean deducible;
	/**
	 * Picks the amount check in save: COMPLETO needs at least totalCfdi, PARCIAL needs less than
	 * it, and any other value skips the check.
	 */
	EstadoCobro tipoCobro;

	JTextField conceptoField;
	JComboBox aplicaParaCombo;
	JComboBox acumulableCombo;
	DateField2 fechaPagoPicker;
	JComboBox formaPagoCombo;
	JTextField numeroOperacionField;

	JTextField monedaField;
	BigDecimalTextField tipoCambioField;
	BigDecimalTextField montoField;
	BigDecimalTextField montoMxnField;
	JComboBox cuentaReceptoraCombo;
	JTextField comentariosField;
	CfdiPartidaTablePanel partidasTable;
	MonedaPanel impuestosPanel;

	public CobroDialog2(Window rootWindow, ConfigService cuentaService, DataService dataService, CrudFacade persistence,
			List<String> aplicaParaOptions, BigDecimal subtotalCfdi, BigDecimal ivaCfdi, BigDecimal totalCfdi,
			BigDecimal montoCobrado, CobroRealizadoDto cobro, List<CfdiImpuestoDto> impuestos,
			List<? extends CfdiPartidaDto> partidas, EstadoCobro tipoCobro) {
		super(rootWindow);
		this.cuentaService = cuentaService;
		this.dataService = dataService;
		this.persistence = persistence;
		this.aplicaParaOptions = aplicaParaOptions;
		this.subtotalCfdi = subtotalCfdi;
		this.ivaCfdi = ivaCfdi;
		this.totalCfdi = totalCfdi;
		this.montoCobrado = montoCobrado;
		this.saldoPendiente = bgDel(totalCfdi, montoCobrado);
		this.cobro = cobro;
		this.partidas = partidas;
		this.tipoCobro = tipoCobro;
		this.impuestosPanel = new MonedaPanel(impuestos);
		setTitle("Capturar Cobro");
		setHeaderTitle("Agregar Cobro con un Monto Total del CFDI de " + FormatUtils.MillionFormatSixDigits.format(totalCfdi));
		setHeaderMessage("Los campos con asterisco (*) son obligatorios");
	}

	public void setDeducible(boolean deducible) {
		this.deducible = deducible;
	}

	@Override
	protected JComponent createContentPanel() {

		// Only accounts whose persona_id is null are offered as receiving accounts, sorted by
		// account.
		List<CuentaBancariaDto> cuentas = dataService.getCuentasBancarias(FilterFactory.toList(isNul("e.persona_id")),
				Order.toList(asc("e.cuenta")), -1, -1);

		conceptoField = createTextField();
		aplicaParaCombo = createAutocompletionComboBox();
		acumulableCombo = createAutocompletionComboBox();
		fechaPagoPicker = new DateField2();
		formaPagoCombo = createComboBox();
		numeroOperacionField = createTextField();
		monedaField = createTextField();
		tipoCambioField = createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		montoField = createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		montoMxnField = createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		cuentaReceptoraCombo = createComboBox();
		comentariosField = createTextField();
		partidasTable = new CfdiPartidaTablePanel(this.partidas);
		JScrollPane scroll1 = new JScrollPane(partidasTable.getTable());
		partidasTable.getTable().setBackground(Color.white);
		// Aplica Para
		aplicaParaCombo.addItem(StringUtils.EMPTY);
		for (String item : aplicaParaOptions) {
			aplicaParaCombo.addItem(item);
		}
		// The leading empty entry lets Aplica Para stay blank; save turns that blank into null
		// through trimToNull.
		aplicaParaCombo.setSelectedIndex(0);
		// Forma de pago
		CatalogConstants.getFormasPago().forEach(item -> formaPagoCombo.addItem(ConceptRegistry.keyOf(item)));
		new ComboBoxAutoCompletion(formaPagoCombo);
		// Cuenta Receptora
		cuentaReceptoraCombo.addItem(new NamedObject(0, StringUtils.EMPTY));
		// The placeholder with id 0 heads the list, so an unchosen receiving account is saved as
		// 0, the same as a null selection.
		for (CuentaBancariaDto cuenta : cuentas) {
			cuentaReceptoraCombo.addItem(
					new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
		}

		JPanel accountPanel = new JPanel(new MigLayout("insets 0", "[]2[]2[]"));
		accountPanel.add(cuentaReceptoraCombo, "w 260!");
		accountPanel.add(createButton(new AddDestinationAccountAction(this)));
		accountPanel.add(createButton(new EditDestinationAccountAction(this)));

		JPanel dataPanel = new JPanel(new MigLayout("insets 10",
				"[]5[120!]10[]5[120!] 5 [300,fill,grow]",
				"[]2[]2[]2[]2[]2[]2[]2[]2[]2[]2[150,fill,grow]15[]"));

		dataPanel.add(createBoldLabel("Concepto (*)"), "right");
		dataPanel.add(conceptoField, "span 3, growx");
		// impuestosPanel takes the right-hand column and spans nine rows beside the form fields.
		dataPanel.add(impuestosPanel, "spanx, spany 9, align r, aligny t, wrap");

		dataPanel.add(createSimpleLabel("Aplica Para"), "right");
		dataPanel.add(aplicaParaCombo, "span 2, growx, wrap");

		// The wording follows deducible at build time; changing the flag later does not relabel
		// this field.
		dataPanel.add(createSimpleLabel(deducible ? "Deducible por" : "Acumulable por"), "right");
		dataPanel.add(acumulableCombo, "span 3, growx, wrap");

		dataPanel.add(createBoldLabel("Fecha de Pago (*)"), "right");
		dataPanel.add(fechaPagoPicker, "growx, wrap");

		dataPanel.add(createBoldLabel("Forma de Pago (*)"), "right");
		dataPanel.add(formaPagoCombo, "span 3, growx, wrap");

		dataPanel.add(createSimpleLabel("No de Operación"), "right");
		dataPanel.add(numeroOperacionField, "growx, wrap");

		dataPanel.add(createSimpleLabel("Monto Total"), "right");
		dataPanel.add(montoField, "growx");
		dataPanel.add(createSimpleLabel("Moneda"), "right");
		dataPanel.add(setReadOnly(monedaField), "growx, wrap");

		dataPanel.add(createSimpleLabel("Monto Total en MXN"), "right");
		dataPanel.add(setReadOnly(montoMxnField), "growx");
		dataPanel.add(createSimpleLabel("Tipo de Cambio"), "right");
		dataPanel.add(setReadOnly(tipoCambioField), "growx, wrap");

		dataPanel.add(createSimpleLabel("Cuenta Receptora"), "right");
		dataPanel.add(accountPanel, "span 3, growx, wrap");

		dataPanel.add(createSimpleLabel("Comentarios"), "right");
		dataPanel.add(comentariosField, "span, growx, wrap");

		dataPanel.add(scroll1, "span, grow, wrap 15");

		dataPanel.add(createButtonPanel(), "span, center");

		addWindowListener(new DialogActivationListener(this));

		// The focus order follows the layout. For editable combos the link starts at the editor
		// component, because that is what owns focus while typing.
		linkFocus(conceptoField, aplicaParaCombo);
		linkFocus((JComponent) aplicaParaCombo.getEditor().getEditorComponent(), acumulableCombo);
		linkFocus((JComponent) acumulableCombo.getEditor().getEditorComponent(), fechaPagoPicker);
		linkFocus(fechaPagoPicker, formaPagoCombo);
		linkFocus((JComponent) formaPagoCombo.getEditor().getEditorComponent(), numeroOperacionField);
		linkFocus(numeroOperacionField, monedaField);
		linkFocus(monedaField, tipoCambioField);
		linkFocus(tipoCambioField, montoField);
		linkFocus(montoField, cuentaReceptoraCombo);
		linkFocus(cuentaReceptoraCombo, comentariosField);
		linkFocus(comentariosField, getAcceptButton());

		return dataPanel;
	}

	/**
	 * Rebuilds the Acumulable or Deducible options for the chosen Aplica Para. An empty first
	 * entry is always added, followed by purchase-discount options when deducible or income-type
	 * options otherwise. A blank Aplica Para leaves only the empty entry. Any earlier selection is
	 * lost, so callers must reselect afterwards.
	 */
	private void refreshAcumulables() {
		acumulableCombo.removeAllItems();
		acumulableCombo.addItem(StringUtils.EMPTY);
		String aplicaPara = stripToNull((String) aplicaParaCombo.getSelectedItem());
		if (aplicaPara != null) {
			if (deducible) {
				CfdiTaxUtils.fillPurchaseDiscountOptions(aplicaPara, acumulableCombo);
			} else {
				CfdiTaxUtils.fillIncomeTypeOptions(aplicaPara, acumulableCombo);
			}
		}
	}

	/**
	 * Recomputes the tax distribution and the MXN amount from the typed monto. Currency and
	 * exchange rate come from cobro, not from the read-only fields. The distributed amount is
	 * capped at saldoPendiente: a monto of 1500 with 1000 pending distributes 1000, while the MXN
	 * field still reflects the full 1500.
	 */
	final void recalcularDistribucion() {
		BigDecimal monto = safeBg((BigDecimal) montoField.getValue());
		String moneda = this.cobro.getMoneda();
		BigDecimal tipoCambio = this.cobro.getTipoCambio();
		// the distributed amount never exceeds what is still pending
		BigDecimal pendiente = monto;
		if (gt(pendiente, saldoPendiente)) {
			pendiente = saldoPendiente;
		}
		JSONObject distribucion = new JSONObject();
		CfdiTaxUtils.applyTaxDistribution(//
				distribucion, //
				this.subtotalCfdi, this.ivaCfdi, //
				moneda, tipoCambio, impuestosPanel.getImpuestos(), partidas, pendiente);

		// The panel receives the fresh JSON built by applyTaxDistribution, which replaces whatever
		// distribution it showed before.
		impuestosPanel.setDistribucion(distribucion);
		//MXN
		if (!"MXN".equals(moneda)) {
			BigDecimal equiv = CurrencyUtils.round(bgMuliply(monto, tipoCambio));
			montoMxnField.setValue(equiv);
		} else {
			montoMxnField.setValue(monto);
		}
	}

	final void focusConcepto() {
		conceptoField.requestFocus();
	}

	/**
	 * Fills the form from cobro and returns whatever showDialog reports.
	 */
	public boolean loadCobro() {

		// The fields are only assigned in createContentPanel, so the content must exist before any
		// of them is filled.
		buildContent();

		conceptoField.setText(cobro.getConcepto());
		aplicaParaCombo.setSelectedItem(cobro.getAplicaPara());
		// The options depend on Aplica Para, so they are rebuilt before the stored acumulable is
		// selected. Otherwise that selection would find no matching item.
		refreshAcumulables();
		acumulableCombo.setSelectedItem(cobro.getAcumulable());
		fechaPagoPicker.setDate(cobro.getFechaPago());
		formaPagoCombo.setSelectedItem(cobro.getFormaPago());
		// A stored forma de pago that is missing from the catalog leaves the index at -1, so the
		// first catalog entry is used instead.
		if (formaPagoCombo.getSelectedIndex() == -1) {
			formaPagoCombo.setSelectedIndex(0);
		}
		numeroOperacionField.setText(cobro.getNumeroOperacion());
		monedaField.setText(cobro.getMoneda());
		tipoCambioField.setValue(cobro.getTipoCambio());
		montoField.setValue(cobro.getMonto());
		montoMxnField.setValue(cobro.getMontoMxn());

		// An id of 0 or less skips the search. An id not found in the list also leaves the current
		// selection unchanged.
		if (cobro.getCuentaReceptorId() > 0) {
			for (int i = 0; i < cuentaReceptoraCombo.getItemCount(); i++) {
				NamedObject item = (NamedObject) cuentaReceptoraCombo.getItemAt(i);
				if (cobro.getCuentaReceptorId() == item.getId()) {
					cuentaReceptoraCombo.setSelectedIndex(i);
					break;
				}
			}
		}
		comentariosField.setText(cobro.getComentarios());

		//impuestos / datos de distribucion
		JSONObject cobroDistro = new JSONObject(cobro.getImpuestosMxn());
		// The distribution for this CFDI is stored under the larger of ingresoId and egresoId. For
		// example, ingresoId 42 with egresoId 0 reads key "42". getJSONObject throws if that key
		// is absent.
		JSONObject reg = cobroDistro.getJSONObject(Integer.toString(Math.max(cobro.getIngresoId(), cobro.getEgresoId())));
		this.impuestosPanel.setDistribucion(reg);

		// Listeners are attached only after the values are loaded, so filling the form neither
		// rebuilds the acumulable options nor fires the monto key listener.
		aplicaParaCombo.addItemListener(event -> this.refreshAcumulables());
		montoField.addKeyListener(new MontoKeyListener(this));
		return showDialog();
	}

	/**
	 * Validates the form, may ask for confirmation, copies the values into cobro and persists it.
	 * Each validation failure is thrown as a RuntimeException carrying a Spanish message for the
	 * user.
	 */
	@Override
	public void save() {
		String concepto = trimToNull(conceptoField.getText());
		if (concepto == null) {
			throw new RuntimeException("El concepto es requerido");
		}
		String aplicaPara = trimToNull((String) aplicaParaCombo.getSelectedItem());
		String acumulable = trimToNull((String) acumulableCombo.getSelectedItem());
		Date fechaPago = fechaPagoPicker.getDate();
		if (fechaPago == null) {
			throw new RuntimeException("La fecha de pago es requerida");
		}

		// formaPago is not trimmed, so only a missing selection fails here.
		String formaPago = (String) formaPagoCombo.getSelectedItem();
		if (formaPago == null) {
			throw new RuntimeException("La forma de pago es requerida");
		}

		String numeroOperacion = trimToNull(numeroOperacionField.getText());
		NamedObject cuenta = (NamedObject) cuentaReceptoraCombo.getSelectedItem();
		BigDecimal monto = safeBg((BigDecimal) montoField.getValue());
		//verificamos que el monto cuerde con el esperado
		if (tipoCobro == EstadoCobro.COMPLETO) {
			if (lt(monto, this.totalCfdi)) {
				throw new RuntimeException("El monto cobrado (" + formatMillions(monto)
						+ "), debe ser igual o mayor que el total del CFDI: " + formatMillions(totalCfdi));
			}
		} else if (tipoCobro == EstadoCobro.PARCIAL) {
			if (gte(monto, this.totalCfdi)) {
				throw new RuntimeException("El monto cobrado (" + formatMillions(monto)
						+ "), debe ser menor que el total del CFDI: " + formatMillions(totalCfdi));
			}
		}
		//se valida y verifica impuestos generados
		BigDecimal sumaBaseIsr = this.impuestosPanel.getSumaBaseIsr();
		BigDecimal sumaBaseIva = this.impuestosPanel.getSumaBaseIva();
		String mensaje = null;
		// At most one of the two checks can match. Equal bases leave mensaje null and skip the
		// prompt.
		if (lt(sumaBaseIsr, sumaBaseIva)) {
			mensaje = "La sumatoria de bases para IVA (" + formatMillions(sumaBaseIva)
					+ ") es MAYOR a la base para ISR (" + formatMillions(sumaBaseIsr) + "), ¿Continuar?";
		}
		if (gt(sumaBaseIsr, sumaBaseIva)) {
			mensaje = "La sumatoria de bases para IVA (" + formatMillions(sumaBaseIva)
					+ ") es MENOR a la base para ISR (" + formatMillions(sumaBaseIsr) + "), ¿Continuar?";
		}
		if (mensaje != null) {
			int opcion = JOptionPane.showConfirmDialog(this, mensaje, "Confirmación", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
			// For OK, showConfirmDialog returns OK_OPTION, which has the same value as YES_OPTION.
			// Cancel or closing the prompt keeps the dialog open and returns before cobro is
			// touched.
			if (opcion != JOptionPane.YES_OPTION) {
				setKeepOpen(true);
				return;
			}
		}
		//llenado de datos
		cobro.setConcepto(concepto);
		cobro.setAplicaPara(aplicaPara);
		cobro.setAcumulable(acumulable);
		cobro.setFechaPago(fechaPago);
		cobro.setFormaPago(formaPago);
		cobro.setMonto(monto);
		cobro.setMontoMxn((BigDecimal) montoMxnField.getValue());
		cobro.setNumeroOperacion(numeroOperacion);
		cobro.setCuentaReceptorId(cuenta != null ? cuenta.getId() : 0);
		cobro.setComentarios(trimToNull(comentariosField.getText()));
		//llenado de impuesto
		JSONObject bulk = new JSONObject(cobro.getImpuestosMxn());
		// Only this CFDI's key is replaced; distributions stored under other keys in impuestosMxn
		// are kept.
		bulk.put(Integer.toString(Math.max(cobro.getIngresoId(), cobro.getEgresoId())), impuestosPanel.getDistribucion());
		cobro.setImpuestosMxn(bulk.toString());
		//guardado
		if (cobro.getId() == 0) {
			// Id 0 marks a new cobro. One linked to an ingreso is saved with saveCobro; otherwise
			// one linked to an egreso is saved with saveCobroEgreso. The returned id is written
			// back, so a later save on the same DTO goes to updateCobro.
			if (cobro.getIngresoId() > 0) {
				cobro.setId(persistence.saveCobro(cobro));
			} else if (cobro.getEgresoId() > 0) {
				cobro.setId(persistence.saveCobroEgreso(cobro));
			} else {
				throw new RuntimeException("El cobro no está asociado a ningun cfdi emitido o recibido");
			}
		} else {
			persistence.updateCobro(cobro);
		}
	}

	/**
	 * Opens BankAccountDialog on a fresh CuentaBancariaDto. When it reports success, the stored
	 * account is re-read by the id the dialog returns, appended to the end of the
	 * receiving-account combo without re-sorting, and selected.
	 */
	final void agregarCuenta() {
		List clasificacion = cuentaService.getClasificacion();
		BankAccountDialog om = new BankAccountDialog(this, cuentaService, persistence, Collections.EMPTY_LIST, clasificacion);
		om.setHeaderTitle("Agregar Cuenta del Contribuyente");
		if (om.openForAccount(new CuentaBancariaDto(), true)) {
			//refrescando la variable
			int id = om.getAccountId();
			CuentaBancariaDto persisted = dataService.getCuentaBancaria(FilterBuilder.filterById(id));
			cuentaReceptoraCombo.addItem(new NamedObject(persisted.getId(),
					persisted.getBancoNombre() + "/" + persisted.getCuenta(), persisted));
			cuentaReceptoraCombo.setSelectedIndex(cuentaReceptoraCombo.getItemCount() - 1);
		}
	}

	/**
	 * Edits the selected receiving account. On success it re-reads the account by id, so the combo
	 * label reflects the stored bank name and account number rather than the edited object.
	 */
	final void modificarCuenta() {
		NamedObject item = (NamedObject) cuentaReceptoraCombo.getSelectedItem();
		CuentaBancariaDto object = (CuentaBancariaDto) item.getObject();
		List clasificacion = cuentaService.getClasificacion();
		BankAccountDialog om = new BankAccountDialog(this, cuentaService, persistence, Collections.EMPTY_LIST, clasificacion);
		om.setHeaderTitle("Modificar Cuenta del Contribuyente");
		if (om.openForAccount(object, false)) {
			//refrescando la variable
			int id = object.getId();
			CuentaBancariaDto persisted = dataService.getCuentaBancaria(FilterBuilder.filterById(id));
			NamedObject newValue = new NamedObject(persisted.getId(),
					persisted.getBancoNombre() + "/" + persisted.getCuenta(), persisted);
			//reemplazo
			int index = cuentaReceptoraCombo.getSelectedIndex();
			// JComboBox offers no in-place replace, so the entry is removed, the new one is
			// inserted at the same position, and that position is reselected.
			cuentaReceptoraCombo.removeItemAt(index);
			cuentaReceptoraCombo.insertItemAt(newValue, index);
			cuentaReceptoraCombo.setSelectedIndex(index);
		}
	}
}
