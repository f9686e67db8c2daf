/*
 * Runs a Swing form that invoices a point-of-sale sale that was imported earlier, found by branch,
 * series and folio. reloadData restores this user's cash register from saved configuration, or
 * selectCashRegister asks for one and saves it. searchSale then loads the sale and any income
 * already linked to it, and searchCustomerByRfc fills in the customer, fiscal addresses and CFDI
 * use list. startInvoiceThread and cancelInvoice check the form and hand the work to background
 * tasks. Every change to the shared cashRegister, sale, income and customer fields fires
 * REFRESH_ACTION, and propertyChange then decides which inputs are enabled.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.PojoSelectDialog;
import com.belnovio.cofac.Con.dialogs2.PermissionDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.Catalogos.ClientSupplierDialog;
import com.belnovio.cofac.dialogs.CancelReasonDialog2;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Pantalla para la facturación de las ventas importadas del modulo de Punto de venta.
 *
 */
public class ImportedSalesInvoiceScreen extends AbstractFormPanel implements PropertyChangeListener {

  /**
   * Property name fired after every state change. createFormContent registers this screen as its
   * listener, so each fireBooleanChange with this name ends in propertyChange. The values passed
   * are false then true, so old and new always differ.
   */
  private static final String REFRESH_ACTION = "actualizar";

  /**
   * Null until it is restored in reloadData or chosen in selectCashRegister. propertyChange keeps
   * the ticket fields disabled while it is null, and its branch id scopes both the folio lookup
   * and the series configuration.
   */
  CajaDto cashRegister;
  /**
   * Entry for the register's branch taken from the map parsed by VentaJsonUtils; it is null when
   * there is no register or the map has no entry for that branch, and startInvoiceThread refuses
   * to run in that case.
   */
  SerieConfig serieConfig;
  /**
   * Loaded once in createFormContent by the ISO currency code "MXN".
   */
  MonedaDto currency;
  /**
   * Cleared on each reloadData; when authorized it holds the trimmed configured value, or "Carta"
   * when that value is blank.
   */
  String printFormat;
  /**
   * Looked up only when the configured product code is non-empty; propertyChange enables the "Como
   * Consumo" option only while this is non-null.
   */
  ProductoDto product;

  JTextField branchField;
  JTextField cashRegisterField;
  /**
   * Sale currently loaded; null means no ticket is loaded, which lets the series and folio fields
   * be edited again.
   */
  VentaDto sale;
  /**
   * Income record linked to the sale, if any; while it is non-null propertyChange locks every
   * billing input except the email.
   */
  IngresoDto income;
  PersonaDto customer;
  JTextField seriesField;
  JTextField folioField;
  JTextField dateField;
  BigDecimalTextField totalField;
  JLabel statusLabel;
  JTextField rfcField;
  JTextField customerNameField;
  /**
   * Items are NamedObject wrappers whose object is a DomicilioFiscalDto; startInvoiceThread and
   * fillEmailFromAddress read the selection in that form.
   */
  JComboBox fiscalAddressCombo;
  /**
   * Holds String keys from DescriptionCatalog; it is emptied and refilled each time a customer is
   * resolved, choosing the list by RFC length.
   */
  JComboBox cfdiUseCombo;
  /**
   * Filled once below with five payment-form keys and never emptied; the other methods only change
   * its selection.
   */
  JComboBox paymentFormCombo;
  ButtonGroup breakdownGroup;
  JRadioButton byProductRadio;
  JRadioButton asConsumptionRadio;
  JTextField serieFolioField;
  JTextField uuidField;
  JTextField emailField;
  JButton searchButton;
  JButton clientSearchButton;

  @Override
  public String getTitle() {
    return "Punto de Venta » Facturar Ventas Importadas";
  }

  @Override
  public String getDescription() {
    return "Pantalla para la facturación de ventas importadas";
  }

  @Override
  protected JComponent createFormContent() {
    currency = this.getCompanyService().findMonedaByCode("MXN");

    this.branchField = GuiUtils.createTextField();
    this.cashRegisterField = GuiUtils.createTextField();
    this.seriesField = GuiUtils.createTextField();
    this.folioField = GuiUtils.createTextField();
    this.dateField = GuiUtils.createTextField();
    this.totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    this.statusLabel = GuiUtils.createSimpleLabel();
    this.rfcField = GuiUtils.createTextField();
    this.customerNameField = GuiUtils.createTextField();
    this.fiscalAddressCombo = GuiUtils.createComboBox();
    this.cfdiUseCombo = GuiUtils.createComboBox();
    this.paymentFormCombo = GuiUtils.createComboBox();
    // The ButtonGroup makes the two breakdown options mutually exclusive; reloadData and
    // clearSaleFields restore "Por Producto" as the default.
    this.breakdownGroup = new ButtonGroup();
    this.breakdownGroup.add(this.byProductRadio = GuiUtils.createRadioButton("Por Producto"));
    this.breakdownGroup.add(this.asConsumptionRadio = GuiUtils.createRadioButton("Como Consumo"));
    this.byProductRadio.setFont(this.byProductRadio.getFont().deriveFont(14F).deriveFont(Font.BOLD));
    this.asConsumptionRadio.setFont(this.asConsumptionRadio.getFont().deriveFont(14F).deriveFont(Font.BOLD));
    this.serieFolioField = GuiUtils.createTextField();
    this.uuidField = GuiUtils.createTextField();
    this.emailField = GuiUtils.createTextField();
    this.paymentFormCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.cash));
    this.paymentFormCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.nominativeCheck));
    this.paymentFormCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.electronicFundsTransfer));
    this.paymentFormCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.creditCard));
    this.paymentFormCombo.addItem(DescriptionCatalog.toKey(PaymentFormCatalog.debitCard));

    // A single action instance is shared by the search button and by the Enter bindings of both
    // ticket fields, so every route into searchSale is the same.
    SearchSaleAction searchSaleAction = new SearchSaleAction(this);
    // Column spec: a fixed 120 px label column, then series and folio at 70 each, with a 6 px
    // column for the dash between them and the two buttons after.
    JPanel panel = new JPanel(new MigLayout("insets 0",
      "[120!]5 [70]2[6]2[70] 5[]5[]"));
    panel.add(GuiUtils.createSimpleLabel("Serie"), "skip 1, al c");
    panel.add(GuiUtils.createSimpleLabel("Número"), "skip 1, al c, wrap");
    panel.add(GuiUtils.createBoldSizedLabel("Ticket", 14), "al r");
    panel.add(this.seriesField, "growx");
    panel.add(GuiUtils.createSimpleLabel("-"), "al c");
    panel.add(this.folioField, "growx");
    panel.add(this.searchButton = GuiUtils.createButton(searchSaleAction));
    panel.add(GuiUtils.createButton(new ClearScreenAction(this)));

    JPanel panel1 = new JPanel(new MigLayout("insets 0", "[]5[]"));
    panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddCustomerAction(this))));
    panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditCustomerAction(this))));

    JPanel panel2 = new JPanel(new MigLayout("insets 20 100 0 0",
      "[120!] 5 [48!]2[98!]5[48!]5[78!]5[98!]5[160!]"));
    panel2.add(GuiUtils.createBoldSizedLabel("Sucursal", 14), "al r");
    panel2.add(GuiUtils.setReadOnly(this.branchField), "span 5, growx");
    panel2.add(GuiUtils.reporteForm(GuiUtils.createButton(new ChangeBoxAction(this))), "spany 2, wrap");
    panel2.add(GuiUtils.createBoldSizedLabel("Caja", 14), "al r");
    panel2.add(GuiUtils.setReadOnly(this.cashRegisterField), "span 5, growx, wrap 20");
    panel2.add(GuiUtils.createBoldSizedLabel("Información de la Venta", 16), "gapleft 15, span, wrap");
    panel2.add(panel, "span, wrap");
    panel2.add(GuiUtils.createBoldSizedLabel("Fecha", 14), "skip 1, al r");
    panel2.add(GuiUtils.setReadOnly(this.dateField), "growx");
    panel2.add(GuiUtils.createBoldSizedLabel("Total", 14), "al r");
    panel2.add(GuiUtils.setReadOnly(this.totalField), "growx, wrap 20");
    panel2.add(GuiUtils.createBoldSizedLabel("Datos de Facturación", 16), "gapleft 15, span, wrap");
    panel2.add(GuiUtils.createBoldSizedLabel("Status", 14), "al r");
    panel2.add(this.statusLabel, "span 5, growx, wrap");

    SearchCustomerAction searchCustomerAction = new SearchCustomerAction(this);
    panel2.add(GuiUtils.createBoldSizedLabel("RFC", 14), "al r");
    panel2.add(this.rfcField, "span 4, growx");
    panel2.add(this.clientSearchButton = GuiUtils.createButton(searchCustomerAction));
    panel2.add(panel1, "spany 2, wrap");
    panel2.add(GuiUtils.createBoldSizedLabel("Cliente", 14), "al r");
    panel2.add(GuiUtils.setReadOnly(this.customerNameField), "span 5, growx, wrap");
    panel2.add(GuiUtils.createBoldSizedLabel("Domicilio", 14), "al r");
    panel2.add(this.fiscalAddressCombo, "span, growx, wrap");
    panel2.add(GuiUtils.createBoldSizedLabel("Uso del CFDI", 14), "al r");
    panel2.add(this.cfdiUseCombo, "span, growx, wrap");
    panel2.add(GuiUtils.createBoldSizedLabel("Forma de Pago", 14), "al r");
    panel2.add(this.paymentFormCombo, "span 4, growx, wrap");
    panel2.add(GuiUtils.createBoldSizedLabel("Tipo de Desglose", 14), "al r");
    panel2.add(this.byProductRadio, "span 2");
    panel2.add(this.asConsumptionRadio, "span 2, wrap");
    panel2.add(GuiUtils.createBoldSizedLabel("Serie/Folio", 14), "al r");
    panel2.add(GuiUtils.setReadOnly(this.serieFolioField), "span 4, growx, wrap");

    panel2.add(GuiUtils.createBoldSizedLabel("UUID", 14), "al r");
    panel2.add(GuiUtils.setReadOnly(this.uuidField), "span 4, growx");
    JPanel panel3 = new JPanel(new MigLayout("insets 0", "[]10[]10[]"));
    panel3.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendCfdiEmailAction(this))));
    panel3.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintCfdiAction(this))));
    panel3.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelCfdiAction(this))));
    panel2.add(panel3, "span 2 2, wrap");
    panel2.add(GuiUtils.createBoldSizedLabel("Correo", 14), "al r");
    panel2.add(this.emailField, "span 4, growx");
    // Enter in the series field also reaches searchSale, which only moves the focus to the folio
    // while the series field has the focus. This makes Enter work as "next field" there and as
    // "search" in the folio field.
    KeyStroke keyStroke = KeyStroke.getKeyStroke("pressed ENTER");
    this.seriesField.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, "buscar");
    this.folioField.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, "buscar");
    this.seriesField.getActionMap().put("buscar", searchSaleAction);
    this.folioField.getActionMap().put("buscar", searchSaleAction);
    // The folio text is later parsed with Integer.parseInt in searchSale.
    this.folioField.addKeyListener(new SoloNumerosKeyListener());
    this.rfcField.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, "buscar");
    this.rfcField.getActionMap().put("buscar", searchCustomerAction);
    this.fiscalAddressCombo.addItemListener(new ModeChangeListener(this));
    // Registered after every component that propertyChange touches has been created, so the first
    // refresh fired from reloadData finds them all.
    this.addListener(REFRESH_ACTION, this);
    return panel2;
  }

  @Override
  protected void reloadData() {
    this.printFormat = null;
    this.byProductRadio.setSelected(true);
    this.seriesField.setEnabled(this.getSessionContext().isAuthorized());
    this.folioField.setEnabled(this.getSessionContext().isAuthorized());
    this.statusLabel.setEnabled(this.getSessionContext().isAuthorized());
    this.rfcField.setEnabled(this.getSessionContext().isAuthorized());
    this.fiscalAddressCombo.setEnabled(this.getSessionContext().isAuthorized());
    this.paymentFormCombo.setEnabled(this.getSessionContext().isAuthorized());
    this.byProductRadio.setEnabled(this.getSessionContext().isAuthorized());
    // Always disabled here; only propertyChange can enable it, once a sale is loaded and a product
    // was found.
    this.asConsumptionRadio.setEnabled(false);
    this.emailField.setEnabled(this.getSessionContext().isAuthorized());
    this.branchField.setText(null);
    this.cashRegisterField.setText(null);
    // Clears the sale, customer and income before the register itself is reset on the next lines.
    this.clearSaleFields(false);
    this.cashRegister = null;
    this.serieConfig = null;

    if (this.getSessionContext().isAuthorized()) {
      // trimToNull turns a blank value into null, so the "Carta" default below covers both a
      // missing value and an empty one.
      this.printFormat = StringUtils.trimToNull(this.getDataService().nombrePorClave("__716__"));

      String codigo = this.getDataService().nombrePorClave("__727__");
      if (codigo.length() > 0) {
        this.product = this.getDataService().findProducto(FilterBuilders.eq("e.codigo", codigo));
      }

      if (this.printFormat == null) {
        this.printFormat = "Carta";
      }

      // The per-user configuration entry is read for the current user id; the register is restored
      // only when it holds the "caja_id" key written by selectCashRegister.
      JSONObject config = VentaCfdiHelper.loadPdvConfigEntry(this.getSessionContext().getUserId());
      if (config.has("caja_id")) {
        int cajaId = config.getInt("caja_id");
        this.cashRegister = this.getDataService().findCaja(CollectionUtils.toList(FilterFactory.eq("e.id", cajaId)));
      }

      if (this.cashRegister != null) {
        this.branchField.setText(this.cashRegister.getSucursalAlias());
        this.cashRegisterField.setText(this.cashRegister.getNombre());
        // The parsed map is keyed by branch id, so a branch with no entry leaves serieConfig null.
        this.serieConfig = VentaJsonUtils.parseSerieConfigMap(this.getDataService().jsonObjetoPorClave("__717__")).get(this.cashRegister.getSucursalId());
        // Enables the series and folio fields now that a register exists.
        this.fireBooleanChange(REFRESH_ACTION, false, true);
      }
    }
  }

  final boolean hasCashRegister() {
    return this.cashRegister != null;
  }

  final VentaDto getSale() {
    return this.sale;
  }

  final IngresoDto getIncome() {
    return this.income;
  }

  final PersonaDto getCustomer() {
    return this.customer;
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    boolean enabled = this.getSessionContext().isAuthorized();
    boolean hasRegister = this.hasCashRegister();
    boolean hasSale = this.getSale() != null;
    boolean ingresoFlag = this.getIncome() != null;

    this.seriesField.setEnabled(enabled && hasRegister && !hasSale);
    this.folioField.setEnabled(enabled && hasRegister && !hasSale);
    this.rfcField.setEnabled(hasSale && !ingresoFlag);
    this.fiscalAddressCombo.setEnabled(hasSale && !ingresoFlag);
    this.cfdiUseCombo.setEnabled(hasSale && !ingresoFlag);
    this.paymentFormCombo.setEnabled(hasSale && !ingresoFlag);
    this.byProductRadio.setEnabled(hasSale && !ingresoFlag);
    // Needs a product in addition to the billing conditions, so without a configured product this
    // option stays disabled.
    this.asConsumptionRadio.setEnabled(hasSale && !ingresoFlag && this.product != null);
    this.emailField.setEnabled(hasSale);
  }

  /**
   * Asks for the "ROL_TODO" permission, lists the enabled registers ordered by name, and on
   * acceptance resets all sale data, saves the choice for the current user and reloads the branch
   * series configuration.
   */
  final void selectCashRegister() {
    PermissionDialog ch = new PermissionDialog(this.getWindow(), this.getCompanyService(), "ROL_TODO");
    ch.setFormTitle("Permiso para Asignar Terminal");

    // If the permission check fails, the method returns and the current register and form stay
    // unchanged.
    if (!ch.checkLicense()) {
      return;
    }

    List cajas = this.getDataService().findCajas(
      CollectionUtils.toList(FilterFactory.eq("e.deshabilitada", Boolean.FALSE)),
      CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);

    PojoTable table = new PojoTable(CajaDto.class,
      new PojoColumn[]{
        new DefaultPojoColumn("sucursalAlias", "Tienda"),
        new DefaultPojoColumn("nombre", "Caja")
      }, false, true);
    table.setSortingType(PojoTable.SORTING_DISABLED);
    table.getPojoModel().setDataSource(new LocalListPojoDataSource(cajas));

    PojoSelectDialog selectDialog = new PojoSelectDialog(this.getWindow(), table);
    selectDialog.setTitle("Selector de Caja");
    selectDialog.setFormTitle("Indique la tienda y caja para ésta terminal");
    selectDialog.setFormDescription("Seleccione la tienda");
    selectDialog.buildLayout();
    selectDialog.setSize(300, 400);

    if (selectDialog.showDialog()) {
      this.cashRegister = (CajaDto) selectDialog.getSelectedPojo();
      // The sale and income belong to the previous register's branch, so they are dropped before
      // the new register is shown.
      this.sale = null;
      this.income = null;
      this.branchField.setText(this.cashRegister.getSucursalAlias());
      this.cashRegisterField.setText(this.cashRegister.getNombre());
      this.seriesField.setText(null);
      this.folioField.setText(null);
      this.dateField.setText(null);
      this.totalField.setValue(null);
      this.statusLabel.setText(null);
      this.rfcField.setText(null);
      this.customerNameField.setText(null);
      this.fiscalAddressCombo.removeAllItems();
      this.cfdiUseCombo.removeAllItems();
      // Deselects rather than empties, because the payment forms are filled only once, in
      // createFormContent.
      this.paymentFormCombo.setSelectedIndex(-1);
      this.byProductRadio.setSelected(true);
      this.serieFolioField.setText(null);
      this.uuidField.setText(null);
      this.emailField.setText(null);

      // The whole configuration is loaded, the entry for this user is fetched or created under the
      // user id as text (user 7 uses key "7"), and "caja_id" is set. Saving the full object keeps
      // the other users' entries, and reloadData reads this key back.
      JSONObject config = VentaCfdiHelper.loadPdvConfig();
      JSONObject configEntry = config.optJSONObject(Integer.toString(this.getSessionContext().getUserId()));

      if (configEntry == null) {
        config.put(Integer.toString(this.getSessionContext().getUserId()), configEntry = new JSONObject());
      }

      configEntry.put("caja_id", this.cashRegister.getId());
      VentaCfdiHelper.savePdvConfig(config);
      this.serieConfig = VentaJsonUtils.parseSerieConfigMap(this.getDataService().jsonObjetoPorClave("__717__")).
        get(this.cashRegister.getSucursalId());
      this.fireBooleanChange(REFRESH_ACTION, false, true);
    }
  }

  /**
   * Copies the email of the selected fiscal address into the email field; it does nothing when no
   * address is selected.
   */
  final void fillEmailFromAddress() {
    NamedObject selectedOption = (NamedObject) this.fiscalAddressCombo.getSelectedItem();
    if (selectedOption != null) {
      DomicilioFiscalDto address = (DomicilioFiscalDto) selectedOption.getObject();
      this.emailField.setText(address.getCorreoElectronico());
    }
  }

  /**
   * Loads a sale by the register's branch, series and folio, resets the income and customer, and
   * fills the form according to the sale's invoicing stage. It needs a register, because it reads
   * cashRegister.getSucursalId().
   */
  final void searchSale() {
    if (this.seriesField.hasFocus()) {
      this.folioField.requestFocus();
      return;
    }

    String serie = StringUtils.trimToNull(this.seriesField.getText());
    if (serie == null) {
      throw new RuntimeException("La serie es requerida");
    }

    String numero = StringUtils.trimToNull(this.folioField.getText());
    if (numero == null) {
      throw new RuntimeException("El número es requerida");
    }

    // Integer.parseInt throws NumberFormatException for text that is not a decimal integer or that
    // lies outside the int range.
    int folioNumber = Integer.parseInt(numero);
    this.sale = this.getSalesService().findVentaByFolio(this.cashRegister.getSucursalId(), serie, folioNumber);
    this.income = null;
    this.customer = null;
    DomicilioFiscalDto fiscalAddress = null;

    // A positive income id marks a sale that already has an income record; in that case the
    // customer and address are loaded from that income.
    if (this.sale.getIngresoId() > 0) {
      this.income = this.getDataService().findIngreso(CollectionUtils.toList(FilterFactory.eq("e.id", this.sale.getIngresoId())));
      this.customer = this.getDataService().findPersona(FilterBuilders.byId(this.income.getPersonaId()));
      // An address id of 0 yields null; the label code below then swaps in an empty
      // DomicilioFiscalDto so a label can still be built.
      fiscalAddress = this.income.getDomicilioId() > 0
        ? this.getDataService().findDomicilioFiscal(CollectionUtils.toList(FilterFactory.eq("e.id", this.income.getDomicilioId())))
        : null;
      CfdiReportUtils.stripPathPrefixes(fiscalAddress);
    }

    this.dateField.setText(FormatUtils.FullDateTimeFormat.format(this.sale.getFecha()));
    this.totalField.setValue(this.sale.getTotal());

    // Three stages: no income shows red "Pendiente de ser facturado"; an income without an XML id
    // shows blue "Pendiente de ser timbrado"; a positive XML id switches to black "VENTA
    // FACTURADA" and fills the UUID and sent email.
    if (this.income == null) {
      this.statusLabel.setForeground(Color.red);
      this.statusLabel.setText("Pendiente de ser facturado");
    } else {
      this.statusLabel.setForeground(Color.blue);
      this.statusLabel.setText("Pendiente de ser timbrado");
      this.rfcField.setText(this.customer.getRfc());
      this.customerNameField.setText(this.customer.getNombre());

      // Builds the one-line address label. For example, street "Juarez", exterior "12", colony
      // "Centro", municipality "Leon", state "Gto" and postal code "37000" give "Juarez No. 12
      // Col. Centro, Leon Gto, C.P. 37000". Parts are trimmed to empty text, and the "Int" and
      // "Loc." pieces appear only when they are non-blank.
      StringBuilder builder = new StringBuilder();
      if (fiscalAddress == null) {
        fiscalAddress = new DomicilioFiscalDto();
      }
      builder.append(StringUtils.trimToEmpty(fiscalAddress.getCalle()));
      builder.append(" No. ");
      builder.append(StringUtils.trimToEmpty(fiscalAddress.getExterior()));
      if (StringUtils.trimToNull(fiscalAddress.getInterior()) != null) {
        builder.append(" Int ");
        builder.append(fiscalAddress.getInterior());
      }
      builder.append(" Col. ");
      builder.append(StringUtils.trimToEmpty(fiscalAddress.getColonia()));
      if (StringUtils.trimToNull(fiscalAddress.getLocalidad()) != null) {
        builder.append(" Loc. ");
        builder.append(fiscalAddress.getLocalidad());
      }
      builder.append(", ");
      builder.append(StringUtils.trimToEmpty(fiscalAddress.getMunicipio()));
      builder.append(" ");
      builder.append(StringUtils.trimToEmpty(fiscalAddress.getEstado()));
      builder.append(", C.P. ");
      builder.append(StringUtils.trimToEmpty(fiscalAddress.getCodigoPostal()));

      NamedObject item = new NamedObject();
      item.setId(fiscalAddress.getId());
      item.setName(builder.toString());
      item.setObject(fiscalAddress);
      // The combo holds only the income's own address, selected at index 0, so invoicing reuses
      // exactly that address.
      this.fiscalAddressCombo.removeAllItems();
      this.fiscalAddressCombo.addItem(item);
      this.fiscalAddressCombo.setSelectedIndex(0);

      // An RFC of exactly 12 characters fills the list from getNonFiscalCodes; any other length
      // uses getPayrollCodes. The same rule is repeated in searchCustomerByRfc.
      if (this.customer.getRfc().length() == 12) {
        ExpenseTypeCatalog.getNonFiscalCodes().forEach(description -> {
          this.cfdiUseCombo.addItem(DescriptionCatalog.toKey(description));
        });
      } else {
        ExpenseTypeCatalog.getPayrollCodes().forEach(description -> {
          this.cfdiUseCombo.addItem(DescriptionCatalog.toKey(description));
        });
      }
      // For a non-editable JComboBox, setSelectedItem with a value that is not in the list leaves
      // the current selection unchanged.
      this.cfdiUseCombo.setSelectedItem(this.income.getUso());
      this.paymentFormCombo.setSelectedItem(this.income.getFormaPago());
      this.serieFolioField.setText(StringUtils.trimToEmpty(this.income.getSerie()) + "/" + StringUtils.trimToEmpty(this.income.getFolio()));

      if (this.income.getXmlId() > 0) {
        this.statusLabel.setForeground(Color.black);
        this.statusLabel.setText("VENTA FACTURADA");
        this.uuidField.setText(this.income.getUuid());
        this.emailField.setText(this.income.getEnviado());
      }
    }
    this.rfcField.requestFocus();
    // Locks the ticket fields now that a sale is loaded, and opens or locks the billing inputs
    // depending on whether an income was found.
    this.fireBooleanChange(REFRESH_ACTION, false, true);
  }

  /**
   * Clears the customer, income and billing inputs. With keepSale false it also clears the sale
   * and the ticket fields, and in both cases it fires a refresh. cancelInvoice passes true to keep
   * the sale after removing an income that was never stamped.
   */
  void clearSaleFields(boolean keepSale) {
    if (!keepSale) {
      this.sale = null;
      this.seriesField.setText(null);
      this.folioField.setText(null);
      this.dateField.setText(null);
      this.totalField.setValue(null);
    }
    this.customer = null;
    this.income = null;
    this.statusLabel.setText(null);
    this.rfcField.setText(null);
    this.customerNameField.setText(null);
    // The address combo is only deselected here; it is emptied and refilled later by
    // loadFiscalAddresses or searchSale.
    this.fiscalAddressCombo.setSelectedIndex(-1);
    this.cfdiUseCombo.removeAllItems();
    this.paymentFormCombo.setSelectedIndex(-1);
    this.byProductRadio.setSelected(true);
    this.serieFolioField.setText(null);
    this.uuidField.setText(null);
    this.emailField.setText(null);
    this.seriesField.requestFocus();
    this.fireBooleanChange(REFRESH_ACTION, false, true);
  }

  /**
   * Finds the customer by exact RFC. If none matches, it searches clients by the typed text on
   * e.nombre: no match throws, one match is taken, several open a picker. Then it loads addresses
   * and the CFDI use list.
   */
  final void searchCustomerByRfc() {
    String rfc = StringUtils.trimToNull(this.rfcField.getText());
    if (rfc == null) {
      throw new RuntimeException("El rfc es inválido");
    }

    // These are cleared before the lookup, so a failed search or a cancelled picker leaves both
    // empty.
    this.customerNameField.setText(null);
    this.cfdiUseCombo.removeAllItems();
    this.customer = this.getDataService().findPersona(CollectionUtils.toList(FilterFactory.eq("e.rfc", rfc)));

    if (this.customer == null) {
      List personas = this.getDataService().findPersonas(
        CollectionUtils.toList(FilterFactory.con("e.nombre", rfc),
          FilterFactory.eq("e.cliente", Boolean.TRUE)),
        CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);

      if (personas.size() == 0) {
        throw new RuntimeException("No existen clientes con el RFC o con el nombre especificado");
      } else if (personas.size() == 1) {
        this.customer = (PersonaDto) personas.get(0);
      } else {
        PojoColumn[] columns = new PojoColumn[]{
          new DefaultPojoColumn("nombre", "Nombre"),
          new DefaultPojoColumn("rfc", "RFC"),
          new DefaultPojoColumn("numeroCliente", "No. Cliente")
        };

        FilterableTableDialog pojoSelectDialog = new FilterableTableDialog(this.getWindow(), personas,
          PersonaDto.class, columns);
        pojoSelectDialog.setTitle("Selector de Clientes");
        pojoSelectDialog.setFormTitle("Selector de Cliente");
        pojoSelectDialog.setFormDescription("Seleccione un cliente obligatorio");
        pojoSelectDialog.buildLayout();
        pojoSelectDialog.setSize(600, 500);
        // If the picker is cancelled, the method returns with customer still null from the failed
        // RFC lookup, and no refresh is fired.
        if (!pojoSelectDialog.showWithoutData()) {
          return;
        }

        this.customer = (PersonaDto) pojoSelectDialog.getSelectedPojo();
      }

      // Replaces the typed name fragment with the chosen customer's real RFC.
      this.rfcField.setText(this.customer.getRfc());
    }

    this.customerNameField.setText(this.customer.getNombre());
    this.loadFiscalAddresses();

    if (this.customer.getRfc().length() == 12) {
      ExpenseTypeCatalog.getNonFiscalCodes().forEach(description -> {
        this.cfdiUseCombo.addItem(DescriptionCatalog.toKey(description));
      });
    } else {
      ExpenseTypeCatalog.getPayrollCodes().forEach(description -> {
        this.cfdiUseCombo.addItem(DescriptionCatalog.toKey(description));
      });
    }

    // Selects the third entry by default; JComboBox throws IllegalArgumentException for an index
    // past the end, so the chosen list needs at least three entries.
    this.cfdiUseCombo.setSelectedIndex(2);
    this.fireBooleanChange(REFRESH_ACTION, false, true);
  }

  /**
   * Rebuilds the address combo for the current customer, ordered by street, and selects the
   * address marked as default, taking its email too. With several defaults the last one wins; with
   * none, index -1 leaves the combo unselected and the email field empty.
   */
  private void loadFiscalAddresses() {
    List addresses = this.getDataService().findDomiciliosFiscales(
      CollectionUtils.toList(FilterFactory.eq("e.persona_id", this.customer.getId())),
      CollectionUtils.toList(Order.asc("e.calle")))
      .stream().peek(domicilio -> CfdiReportUtils.stripPathPrefixes(domicilio)).collect(Collectors.toList());
    this.fiscalAddressCombo.removeAllItems();

    int defaultIndex = -1;
    String defaultEmail = null;

    for (int index = 0; index < addresses.size(); index++) {
      DomicilioFiscalDto address = (DomicilioFiscalDto) addresses.get(index);
      StringBuilder builder = new StringBuilder();
      builder.append(address.getCalle());
      builder.append(" No. ");
      builder.append(address.getExterior());
      if (StringUtils.trimToNull(address.getInterior()) != null) {
        builder.append(" Int ");
        builder.append(address.getInterior());
      }
      builder.append(" Col. ");
      builder.append(address.getColonia());
      if (StringUtils.trimToNull(address.getLocalidad()) != null) {
        builder.append(" Loc. ");
        builder.append(address.getLocalidad());
      }
      builder.append(", ");
      builder.append(address.getMunicipio());
      builder.append(" ");
      builder.append(address.getEstado());
      builder.append(", C.P. ");
      builder.append(address.getCodigoPostal());

      NamedObject item = new NamedObject();
      item.setId(address.getId());
      item.setName(builder.toString());
      item.setObject(address);
      this.fiscalAddressCombo.addItem(item);

      if (address.isPredeterminado()) {
        defaultIndex = index;
        defaultEmail = address.getCorreoElectronico();
      }
    }
    this.fiscalAddressCombo.setSelectedIndex(defaultIndex);
    this.emailField.setText(defaultEmail);
  }

  /**
   * Opens the client dialog on a blank person marked as client, not supplier, with no addresses.
   * When loadPerson returns true, it reloads the saved person by id and runs searchCustomerByRfc
   * with the new RFC to fill the name, addresses and CFDI uses.
   */
  final void createCustomer() {
    PersonaDto newPersona = new PersonaDto();
    newPersona.setNombre("");
    newPersona.setRfc("");
    newPersona.setCurp("");
    newPersona.setCliente(true);
    newPersona.setNumeroCliente(null);
    newPersona.setProveedor(false);
    newPersona.setNumeroProveedor(null);
    newPersona.setTipoProveedor(null);
    newPersona.setTipoServicio(null);
    ClientSupplierDialog pojoDialog = new ClientSupplierDialog(this.getWindow(), this.getCompanyService(), this.getDataService(), this.getSalesService());
    pojoDialog.setTitle("Cliente");
    pojoDialog.setFormDescription("Rellene la información correspondiente");
    pojoDialog.buildLayout();
    pojoDialog.setFormTitle("Agregar Cliente");

    if (pojoDialog.loadPerson(newPersona, new ArrayList())) {
      int personId = pojoDialog.getPersonId();
      this.customer = this.getDataService().findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", personId)));
      this.rfcField.setText(this.customer.getRfc());
      this.searchCustomerByRfc();
      this.fireBooleanChange(REFRESH_ACTION, false, true);
    }
  }

  /**
   * Needs a resolved customer, since its id selects the addresses given to the dialog. After a
   * successful save it reloads the person by id and repeats the RFC search so the combos reflect
   * the edits.
   */
  final void editCustomer() {
    ClientSupplierDialog pojoDialog = new ClientSupplierDialog(this.getWindow(), this.getCompanyService(), this.getDataService(), this.getSalesService());
    pojoDialog.setTitle("Cliente");
    pojoDialog.setFormDescription("Rellene la información correspondiente");
    pojoDialog.buildLayout();
    pojoDialog.setFormTitle("Modificar Cliente");
    List addresses = this.getDataService().findDomiciliosFiscales(Filters.on().eq("e.persona_id", this.customer.getId()).get(),
      Orders.on().asc("e.calle").get());

    if (pojoDialog.loadPerson(DtoCopier.copyPersona(this.customer), addresses)) {
      int personId = pojoDialog.getPersonId();
      this.customer = this.getDataService().findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", personId)));
      this.rfcField.setText(this.customer.getRfc());
      this.searchCustomerByRfc();
      this.fireBooleanChange(REFRESH_ACTION, false, true);
    }
  }

  /**
   * Sends the CFDI by email; the email field and a mail account become required.
   */
  final void refreshSale() {
    this.startInvoiceThread(true, false);
  }

  /**
   * Runs the task without email, so only the address, CFDI use and payment form are checked.
   */
  void invoiceSale(boolean reload) {
    this.startInvoiceThread(false, reload);
  }

  /**
   * Checks, in order, the series configuration, address, CFDI use, payment form and, when
   * emailing, the email. Each failure throws with its message, before any account prompt or thread
   * starts. The work then runs on a separate thread while the progress dialog is shown.
   */
  private void startInvoiceThread(boolean sendByEmail, boolean reload) {
    if (this.serieConfig == null) {
      throw new RuntimeException("No se ha definido la configuración de la serie para ésta sucursal");
    }

    NamedObject selectedOption = (NamedObject) this.fiscalAddressCombo.getSelectedItem();
    if (selectedOption == null) {
      throw new RuntimeException("El domicilio fiscal del cliente es inválido");
    }

    String usoCfdi = (String) this.cfdiUseCombo.getSelectedItem();
    if (usoCfdi == null) {
      throw new RuntimeException("El uso del CFDI es inválido");
    }

    String formaPago = (String) this.paymentFormCombo.getSelectedItem();
    if (formaPago == null) {
      throw new RuntimeException("La forma de pago es inválido");
    }

    String correo = StringUtils.trimToNull(this.emailField.getText());
    if (sendByEmail && correo == null) {
      throw new RuntimeException("El correo es inválido");
    }

    // A mail account is chosen only when emailing; otherwise 0 is passed to the task.
    int accountId = sendByEmail ? CfdiReportUtils.selectCorreoAccountId(this.getCompanyService(), this.getSessionContext(), this.getWindow()) : 0;

    ProgressDialog progressDialog = new ProgressDialog(this.getWindow());
    Thread thread = new Thread(new InvoiceAndPrintTask(this, progressDialog, selectedOption, usoCfdi, formaPago, sendByEmail, accountId, correo));
    thread.setName("EnviarVentaThread");
    // A daemon thread does not keep the JVM running if the application exits during the task.
    thread.setDaemon(true);
    thread.start();
    progressDialog.updateTitleAndMessages("Ejecutando...", (sendByEmail ? "Envio" : "Impresión") + " de CFDI");
  }

  /**
   * Needs a loaded income. An income already marked "Cancelado" is rejected, and a permission
   * check follows. An unstamped income (XML id 0) is deleted after confirmation, returning the
   * sale to the pending state. A stamped one goes through the reason dialog and a background
   * cancellation task.
   */
  final void cancelInvoice() {
    if ("Cancelado".equals(this.getIncome().getStatus())) {
      throw new RuntimeException("El CFDI de la venta ya fué cancelado");
    }

    PermissionDialog ch = new PermissionDialog(this.getWindow(), this.getCompanyService(), "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
    ch.setFormTitle("Permiso para Cancelar CFDIs Emitidos");

    if (!ch.checkLicense()) {
      return;
    }

    if (this.getIncome().getXmlId() == 0) {
      if (JOptionPane.showConfirmDialog(this.getWindow(), "¿El CFDI de la venta no ha sido timbrado, desea eliminar el CFDI?",
        "Cancelación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
        return;
      }
      this.getSalesService().cancelIngreso(this.getIncome().getId());
      this.clearSaleFields(true);
      // The sale is re-read by id after the income is cancelled, so the screen holds the stored
      // record rather than the earlier copy.
      this.sale = this.getDataService().findVenta(FilterBuilders.byId(this.sale.getId()));
      this.statusLabel.setForeground(Color.red);
      this.statusLabel.setText("Pendiente de ser facturado");
      this.rfcField.requestFocus();
      return;
    }

    CancelReasonDialog2 cancelDialog = new CancelReasonDialog2(this.getWindow(), this.getDataService(), this.getIncome());
    cancelDialog.setFormTitle("Cancelación para CFDI: " + CfdiReportUtils.ingresoLabel(this.getIncome()));
    cancelDialog.setFormDescription("Cliente: " + this.getIncome().getPersonaNombre());

    if (!cancelDialog.isAccepted()) {
      return;
    }

    // The reason code and substitute UUID from the dialog are passed to the cancellation task as
    // they are.
    String reason = cancelDialog.getReasonCode();
    String substituteUuid = cancelDialog.getSubstituteUuid();
    // inicia thread para la cancelación del CFDI
    ProgressDialog progressDialog = new ProgressDialog(this.getWindow());
    Thread printThread = new Thread(new CancelStampTask(this, progressDialog, reason, substituteUuid));
    printThread.setName("CancelTimbresThread");
    printThread.start();
    progressDialog.updateTitleAndMessages("Cancelando...", "Venta " + this.getSale().getFolio());
  }
}
