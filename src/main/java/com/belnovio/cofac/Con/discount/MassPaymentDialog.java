/*
 * Collects the shared settings for generating payments from a batch of accounts payable: the
 * concept, the 'Aplica Para' and deductible classification, the payment date, the payment form,
 * the issuing bank account and comments. setConcepto is the entry point: it presets the form,
 * wires the listeners that keep dependent widgets in step, and ends by returning the result of
 * showDialog. The caller then reads the choices through the getters. The two radio pairs control
 * the concept text field and the date picker, and the 'Aplica Para' combo decides which options
 * the deductible combo offers. agregarCuenta and modificarCuenta open BankAccountDialog and
 * refresh the issuing-account combo with the saved record.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class MassPaymentDialog extends FormDialog
{
	/**
	 * Source of the active currencies handed to BankAccountDialog when an issuing account is added
	 * or edited.
	 */
	com.belnovio.cofac.report.DataAccess contribuyenteService;
	/**
	 * Loads the issuing-account list and re-reads an account by id after BankAccountDialog saves
	 * it.
	 */
	CatalogoDao cuentaBancariaService;
	/**
	 * Only passed on to BankAccountDialog.
	 */
	RecordService catalogService;
	/**
	 * Passed to TaxUtils.fillDeductionTypeItems together with the 'Aplica Para' choice to build
	 * the deductible options.
	 */
	String bancoCuenta;
	/**
	 * Options for the 'Aplica Para' combo, listed after a leading blank entry.
	 */
	List<String> conceptos;
	List<CuentaPorPagarDto> cuentasPorPagar;
	/**
	 * Makes predeterminadoRadio and conceptoRadio mutually exclusive; whichever is selected
	 * decides whether conceptoField is used.
	 */
	ButtonGroup conceptoGroup;
	
	JRadioButton predeterminadoRadio;
	JRadioButton conceptoRadio;
	JTextField conceptoField;
	JComboBox aplicaCombo;
	JComboBox deducibleCombo;
	
	/**
	 * Makes the two date radios mutually exclusive; the selected one decides whether fechaPicker
	 * is used.
	 */
	ButtonGroup fechaGroup;
	JRadioButton fechaCuentaRadio;
	JRadioButton fechaNuevaRadio;
	com.belnovio.cofac.ui.DateTimePanel2 fechaPicker;
	
	JCheckBox cfdiPueCheck;
	JComboBox formaPagoCombo;
	/**
	 * Holds NamedObject items keyed by account id; index 0 is a blank entry with id 0.
	 */
	JComboBox cuentaEmisoraCombo;
	JTextField comentariosField;

	public MassPaymentDialog(final Window actWindow, com.belnovio.cofac.report.DataAccess contribuyenteService, CatalogoDao cuentaBancariaService, RecordService catalogService, String bancoCuenta, List<String> conceptos, List<CuentaPorPagarDto> cuentasPorPagar) {
		super( actWindow );
		this.contribuyenteService = contribuyenteService;
		this.cuentaBancariaService = cuentaBancariaService;
		this.catalogService = catalogService;
		this.bancoCuenta = bancoCuenta;
		this.conceptos = conceptos;
		this.cuentasPorPagar = cuentasPorPagar;
		this.setTitle("Capturar Pagos Masivamente");
		this.setFormTitle("Indique la información para la generación de los pagos");
		this.setFormDescription("Los campos con asterisco (*) son obligatorios");
	}
	
	@Override
	protected JComponent createContent() {
		// Offers as issuing accounts only those with no persona_id, sorted by account number.
		List<CuentaBancariaDto> cuentaList = cuentaBancariaService.findCuentasBancarias(CollectionUtils.toList( new Filter[]{ FilterFactory.isNull( "e.persona_id" ) } ), CollectionUtils.toList( new Order[]{ Order.asc( "e.cuenta" ) } ), -1, -1 );
		conceptoGroup = new ButtonGroup();
		conceptoGroup.add( predeterminadoRadio = GuiUtils.createRadioButton( "Predeterminiado, mismo concepto de la cuenta"));
		conceptoGroup.add( conceptoRadio = GuiUtils.createRadioButton( "Utilizar el siguiente concepto" ));
		conceptoField = GuiUtils.createTextField();
		aplicaCombo = GuiUtils.createAutocompletionComboBox();
		deducibleCombo = GuiUtils.createAutocompletionComboBox();
		fechaGroup = new ButtonGroup();
		fechaGroup.add( fechaCuentaRadio = GuiUtils.createRadioButton( "Utilizar misma fecha de la cuenta" ) );
		fechaGroup.add( fechaNuevaRadio = GuiUtils.createRadioButton( "Utilizar la siguiente fecha" ) );
		fechaPicker = new com.belnovio.cofac.ui.DateTimePanel2();
		cfdiPueCheck = GuiUtils.createCheckBox("Para cuentas que provienen de un CFDI PUE, utilizar la que ahí se especifica");
		formaPagoCombo = GuiUtils.createComboBox();
		cuentaEmisoraCombo = GuiUtils.createComboBox();
		comentariosField = GuiUtils.createTextField();
		// Selects the leading blank item by default, which leaves the deductible combo with only
		// its own blank entry.
		aplicaCombo.addItem( "" );
		for (String concepto : conceptos) {
			aplicaCombo.addItem( concepto );
		}
		aplicaCombo.setSelectedIndex( 0 );
		// Lists each payment form by its catalog key; getFormaPago returns that key string.
		PaymentFormCatalog.listPaymentForms().forEach( df -> formaPagoCombo.addItem(DescriptionCatalog.toKey( df )) );			
		new ComboBoxAutoCompletion( formaPagoCombo );
		// Placeholder with id 0 so the combo can start with no account; getCuentaEmisoraId then
		// reports 0.
		cuentaEmisoraCombo.addItem( new NamedObject<>(0, "") );
		for (CuentaBancariaDto cuenta : cuentaList) {
			// Labels each item 'bank/account' and attaches the DTO, so modificarCuenta can recover
			// the full record from the selection.
			cuentaEmisoraCombo.addItem( new NamedObject<>(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta ));
		}
		// Puts the account combo at a fixed 260 px next to the add and edit buttons; both button
		// actions receive this dialog.
		JPanel panelCuentaEmisora = new JPanel( new MigLayout( "insets 0", "[]2[]2[]" ) );
		panelCuentaEmisora.add(this.cuentaEmisoraCombo, "w 260!");
		panelCuentaEmisora.add(GuiUtils.createButton( new AddOriginAccountAction( this ) ));
		panelCuentaEmisora.add(GuiUtils.createButton( new EditSourceAccountAction22( this ) ));
		JPanel panelPrincipal = new JPanel( new MigLayout( "insets 10", "[]5[150!]5[]5[200!]") );
		panelPrincipal.add(GuiUtils.createBoldLabel("Concepto (*)"), "r");
		panelPrincipal.add(predeterminadoRadio, "span, al l, wrap");
		panelPrincipal.add(conceptoRadio, "skip 1, span, al l, wrap");
		panelPrincipal.add(conceptoField, "skip 1, span, growx, wrap 10");
		panelPrincipal.add(GuiUtils.createSimpleLabel("Aplica Para"), "r");
		panelPrincipal.add(aplicaCombo, "span 2, growx, wrap");
		panelPrincipal.add(GuiUtils.createSimpleLabel("Deducible Por"), "r");
		panelPrincipal.add(deducibleCombo, "span, growx, wrap 10");
		panelPrincipal.add(GuiUtils.createBoldLabel("Fecha de Pago (*)"), "r");
		panelPrincipal.add(this.fechaCuentaRadio, "span 2, al l, wrap");
		panelPrincipal.add(this.fechaNuevaRadio, "skip 1, span, al l, wrap");
		panelPrincipal.add(this.fechaPicker, "skip 1, growx");
		panelPrincipal.add(GuiUtils.createSimpleLabel("hh:mm:ss"), "growx, wrap 10");
		panelPrincipal.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "r");
		panelPrincipal.add(this.cfdiPueCheck, "span, al l, wrap");
		panelPrincipal.add(GuiUtils.createSimpleLabel("Las cuentas que provengan de un CFDI PPD, utilizar la siguiente forma de pago:"), "skip 1, span, growx, wrap");
		panelPrincipal.add(this.formaPagoCombo, "skip 1, span 2, growx, wrap 10");
		panelPrincipal.add(GuiUtils.createSimpleLabel("Cuenta Emisora"), "right");
		panelPrincipal.add(panelCuentaEmisora, "span, growx, wrap");
		panelPrincipal.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
		panelPrincipal.add(this.comentariosField, "span, growx, wrap 15");
		panelPrincipal.add(this.createAcceptCancelPanel(), "span, center" );
		this.addWindowListener( new ParentActivatedHandler3(this));
		// Enter moves focus through the form in visual order and ends on the accept button.
		this.bindEnterNavigation( predeterminadoRadio, conceptoRadio );
		this.bindEnterNavigation( conceptoRadio, conceptoField );
		this.bindEnterNavigation( conceptoField, aplicaCombo );
		// An editable combo takes its keystrokes in its editor component, so the binding goes on
		// that component rather than on the combo itself.
		this.bindEnterNavigation( (JComponent) aplicaCombo.getEditor().getEditorComponent(), deducibleCombo );
		this.bindEnterNavigation( (JComponent) deducibleCombo.getEditor().getEditorComponent(), fechaCuentaRadio );
		this.bindEnterNavigation( fechaCuentaRadio, fechaNuevaRadio );
		this.bindEnterNavigation( fechaNuevaRadio, fechaPicker );
		this.bindEnterNavigation( fechaPicker, cfdiPueCheck );
		this.bindEnterNavigation( cfdiPueCheck, formaPagoCombo );
		this.bindEnterNavigation( (JComponent) formaPagoCombo.getEditor().getEditorComponent(), cuentaEmisoraCombo );
		this.bindEnterNavigation( cuentaEmisoraCombo, comentariosField );
		this.bindEnterNavigation( comentariosField, this.getAcceptButton() );
		return panelPrincipal;
	}
	
	/**
	 * Rebuilds deducibleCombo from scratch with a blank entry first. Only when 'Aplica Para' holds
	 * non-blank text does it add the types TaxUtils lists for bancoCuenta and that value. With the
	 * blank 'Aplica Para' entry, stripToNull yields null and only the blank deducible entry
	 * remains, so any earlier deductible choice is dropped.
	 */
	private void loadDeducibleOptions()
	{
		deducibleCombo.removeAllItems();
		deducibleCombo.addItem("");
		String value = StringUtils.stripToNull((String) aplicaCombo.getSelectedItem());
		if (value != null)
			TaxUtils.fillDeductionTypeItems( bancoCuenta, value, deducibleCombo );
	}
	
	/**
	 * Clears the text when the default concept is chosen, so getConcepto returns null in that
	 * mode; the field takes input only while conceptoRadio is selected.
	 */
	private void updateConceptoState()
	{
		if (predeterminadoRadio.isSelected()) {
			conceptoField.setText(null);
		}
		conceptoField.setEnabled( conceptoRadio.isSelected() );
	}
	
	/**
	 * Clears the picker when switching back to the account's own date, so an earlier typed date is
	 * not kept; the picker is editable only while fechaNuevaRadio is selected.
	 */
	private void updateFechaState()
	{
		if (fechaCuentaRadio.isSelected()) {
			fechaPicker.setDateTime( (Date) null );
		}
		fechaPicker.setEnabled( fechaNuevaRadio.isSelected() );
	}
	
	final void focusFirstField() {
		predeterminadoRadio.requestFocus();
	}
	
	public boolean setConcepto(String concepto)
	{
		// Every widget used below is assigned only in createContent, so they are null until it has
		// run.
		buildLayout();
		conceptoField.setText(null);
		// Preselects the given concept and loads its deductible options explicitly, because the
		// item listener is attached only afterwards.
		aplicaCombo.setSelectedItem( concepto );
		loadDeducibleOptions();
		// Leaves the deductible unselected at start.
		deducibleCombo.setSelectedItem( null );
		// From here on, every 'Aplica Para' change reloads the deductible options, and each radio
		// click reapplies the enable and clear rules.
		aplicaCombo.addItemListener(event -> loadDeducibleOptions() );
		predeterminadoRadio.addActionListener( event -> updateConceptoState() );
		conceptoRadio.addActionListener( event -> updateConceptoState() );
		fechaCuentaRadio.addActionListener( event-> updateFechaState() );
		fechaNuevaRadio.addActionListener( event -> updateFechaState() );
		// setSelected fires no ActionEvent, so the two update methods are called explicitly below
		// to put the concept field and the picker into their default disabled, empty state.
		predeterminadoRadio.setSelected( true );
		fechaCuentaRadio.setSelected( true );
		cfdiPueCheck.setSelected( true );
		updateConceptoState();
		updateFechaState();
		// The getters below read the widget state left when the dialog closes.
		return super.showDialog();
	}
	
	public boolean isPredeterminado()
	{
		return predeterminadoRadio.isSelected();
	}
	
	public String getConcepto()
	{
		return StringUtils.trimToNull( conceptoField.getText() );
	}
	
	public String getAplicaPara()
	{
		return StringUtils.trimToNull( (String) aplicaCombo.getSelectedItem() );
	}
	
	public String getDeduciblePor()
	{
		return StringUtils.trimToNull( (String) deducibleCombo.getSelectedItem() );
	}
	
	public boolean isFechaMismaCuenta()
	{
		return fechaCuentaRadio.isSelected();
	}
	
	public Date getFechaPago()
	{
		return fechaPicker.getDateTime();
	}
	
	public boolean isUsarFormaCfdiPue()
	{
		return cfdiPueCheck.isSelected();
	}
	
	public String getFormaPago()
	{
		return (String) formaPagoCombo.getSelectedItem();
	}
	
	/**
	 * Returns 0 both when nothing is selected and when the blank placeholder is chosen.
	 */
	public int getCuentaEmisoraId()
	{
	    NamedObject<CuentaBancariaDto> v = (NamedObject<CuentaBancariaDto>) cuentaEmisoraCombo.getSelectedItem();
	    return v != null ? v.getId() : 0;
	}
	
	public String getComentarios()
	{
		return StringUtils.trimToNull( comentariosField.getText() );
	}
	
	@Override
	public void onConfirm() {
		if (this.isPredeterminado() == false && this.getConcepto() == null) {
			throw new RuntimeException( "El concepto es requerido" );
		}
		if (this.isFechaMismaCuenta() == false && fechaPicker.getDateTime() == null) {
			throw new RuntimeException( "La fecha de pago es requerida" );
		}
		if ((String) formaPagoCombo.getSelectedItem() == null) {
			throw new RuntimeException( "La forma de pago es requerida" );
		}
	}

	final void agregarCuenta()
	{
		// Opens BankAccountDialog on an empty account. If the dialog is accepted, the saved
		// account is re-read by the id the dialog reports, appended as the last combo item with
		// the same 'bank/account' label built in createContent, and selected.
		List monedaList = contribuyenteService.listMonedasActivas();
		BankAccountDialog dialog = BankAccountDialog.createSimple( this, contribuyenteService, cuentaBancariaService, catalogService, monedaList );
		dialog.setFormTitle( "Agregar Cuenta del Contribuyente" );
		if (dialog.showForCuenta( new CuentaBancariaDto() )) {
			int cuentaId = dialog.getCuentaBancariaId();
			CuentaBancariaDto cuenta = cuentaBancariaService.findCuentaBancaria( FilterBuilders.byId( cuentaId ) );
			cuentaEmisoraCombo.addItem( new NamedObject<>(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta) );
			cuentaEmisoraCombo.setSelectedIndex( cuentaEmisoraCombo.getItemCount() - 1 );
		}
	}
	
	final void modificarCuenta()
	{
		// Edits the account attached to the selected combo item; on acceptance it re-reads the
		// record by the same id so the label reflects the saved data.
		CuentaBancariaDto cuenta = (CuentaBancariaDto) ((NamedObject<?>) cuentaEmisoraCombo.getSelectedItem()).getObject();
        List monedaList = contribuyenteService.listMonedasActivas();
        BankAccountDialog dialog = BankAccountDialog.createSimple( this, contribuyenteService, cuentaBancariaService, catalogService, monedaList );
        dialog.setFormTitle( "Modificar Cuenta del Contribuyente" );
        if (dialog.showForCuenta( cuenta )) {
			CuentaBancariaDto cuentaNueva = cuentaBancariaService.findCuentaBancaria( FilterBuilders.byId( cuenta.getId() ) );
			NamedObject<?> nuevoObjeto = new NamedObject<>(cuentaNueva.getId(), cuentaNueva.getBancoNombre() + "/" + cuentaNueva.getCuenta(), cuentaNueva);
			int index = cuentaEmisoraCombo.getSelectedIndex();
			// Removing and then inserting at the same index swaps the item in place and keeps the
			// combo's order; setSelectedIndex is needed because removing the selected item changes
			// the selection.
			cuentaEmisoraCombo.removeItemAt( index );
			cuentaEmisoraCombo.insertItemAt( nuevoObjeto, index );
			cuentaEmisoraCombo.setSelectedIndex( index );
		}
	}}
