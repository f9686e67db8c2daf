/*
 * Swing dialog that edits one person record, which may be a client, a supplier and a freight
 * operator at once, together with its list of fiscal addresses. loadPerson builds the layout,
 * copies a PersonaDto and its addresses into the widgets and shows the dialog. onConfirm validates
 * the form, builds a fresh PersonaDto and either saves it as new or updates it through
 * personService. Which widgets are editable is derived by a chain of update methods:
 * updateClientFields runs updateCountryFields and updateCreditFields, and updateCountryFields and
 * updateSupplierFields both end in updateServiceTypes. Addresses that have no stored id get
 * distinct negative ids from tempIdCounter. The package-visible final methods addRegimen,
 * removeRegimen and the address methods are not called inside the class itself.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.aux.catalog.CountryCodes2;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

/**
 * One instance edits one person: loadPerson fills it and onConfirm persists it, and both read and
 * write the same widget fields.
 */
public class ClientSupplierDialog extends FormDialog {

  /**
   * Only handed to DomicilioFiscalPanel when an address is added or edited.
   */
  DataAccess service;
  /**
   * Used once, while the client tab is built, to fetch the sales agents offered by the picker.
   */
  CatalogoDao clientService;
  /**
   * Receives the finished PersonaDto and address list in onConfirm, through savePersona for new
   * records and updatePersona otherwise.
   */
  RecordService personService;
  JTextField nameField;
  JTextField rfcField;
  JTextField curpField;
  ButtonGroup personTypeGroup;
  JRadioButton personRadio;
  JRadioButton publicRadio;
  JRadioButton foreignRadio;
  AutoCompletePanel<NamedDescription> countryPicker;
  JTextField taxIdField;
  JCheckBox clientCheck;
  JTextField clientNumberField;
  /**
   * Holds one key string per fiscal regime, built with DescriptionCatalog.toKey; onConfirm joins
   * the entries with "|" and loadPerson splits them back.
   */
  JList<String> regimenList;
  /**
   * Raw combo whose items are rebuilt by loadUsesForRfc every time the RFC or the person type
   * changes.
   */
  JComboBox cfdiUseCombo;
  JTextField salesEmailField;
  JTextField collectionEmailField;
  JCheckBox creditCheck;
  BigDecimalTextField initialBalanceField;
  BigDecimalTextField creditLimitField;
  JTextField creditDaysField;
  JComboBox paymentPeriodCombo;
  JCheckBox mondayCheck;
  JCheckBox tuesdayCheck;
  JCheckBox wednesdayCheck;
  JCheckBox thursdayCheck;
  JCheckBox fridayCheck;
  JCheckBox saturdayCheck;
  JCheckBox sundayCheck;
  JTextField monthDaysField;
  AutoCompletePanel<AgenteVentasDto> salesAgentPicker;
  JCheckBox supplierCheck;
  JTextField supplierNumberField;
  JTextField supplierTypeField;
  JComboBox serviceTypeCombo;
  JTextField supplierEmailField;
  JCheckBox supplierCreditCheck;
  JTextField supplierCreditDaysField;
  JCheckBox operatorCheck;
  JTextField licenseNumberField;
  JXDatePicker licenseExpiryPicker;
  JTabbedPane tabs;
  PojoTable addressTable;
  /**
   * Source of the negative ids for unsaved addresses; loadPerson resets it to -1, so the first id
   * handed out is -2.
   */
  int tempIdCounter;
  /**
   * Zero marks a new person; onConfirm then calls savePersona and stores the id it returns here.
   */
  int personId;

  /**
   * Only keeps the services and sets the titles. Every widget field is assigned in createContent
   * and its panel helpers, so the fields stay null until those have run.
   */
  public ClientSupplierDialog(Window window, DataAccess service, CatalogoDao catalogService, RecordService personService) {
    super(window);
    this.service = service;
    this.clientService = catalogService;
    this.personService = personService;
    setTitle("Cliente/Proveedor");
    setFormTitle("displayName");
    setFormDescription("Rellene la información correspondiente");
  }

  @Override
  protected JComponent createContent() {

    // Informacion basica de la persona
    nameField = GuiUtils.createTextField();
    rfcField = GuiUtils.createTextField();
    curpField = GuiUtils.createTextField();

    personTypeGroup = new ButtonGroup();
    personTypeGroup.add(personRadio = new JRadioButton("Para Persona"));
    personTypeGroup.add(publicRadio = new JRadioButton("Para Público"));
    personTypeGroup.add(foreignRadio = new JRadioButton("Para Extrajero"));
    // setSelected fires no ActionEvent, and the listeners are attached further down anyway, so the
    // RFC and country states are only derived when loadPerson calls onPersonTypeChanged.
    personRadio.setSelected(true);

    // Offers every entry of CountryCodes2.allCountries and shows a choice as its name and
    // description joined by " - ". onConfirm stores only the name, and loadPerson looks it up
    // again by that name.
    countryPicker = new AutoCompletePanel<>(
            NamedDescription.class,
            CountryCodes2.allCountries.getEntries(),
            new PojoColumn[]{
                    new DefaultPojoColumn("name", "Código").setSize("40"),
                    new DefaultPojoColumn("description", "Nombre").setSize("300")
            },
            pais -> pais.getName() + " - " + pais.getDescription()
    );

    taxIdField = GuiUtils.createTextField();

    JPanel tipoPersonaPanel = new JPanel(new MigLayout("insets 0", "[]10[]10[]"));
    tipoPersonaPanel.add(personRadio);
    tipoPersonaPanel.add(publicRadio);
    tipoPersonaPanel.add(foreignRadio);

    // The tab builders must run before the Enter bindings below, because they are what assign
    // clientCheck, supplierCheck, operatorCheck and the other tab widgets that the bindings refer
    // to.
    tabs = new JTabbedPane();
    tabs.addTab("Información Cliente", ResourceUtils.getImage("com/famfamfam/silk/user_suit.png"), createClientPanel());
    tabs.addTab("Información Proveedor", ResourceUtils.getImage("com/famfamfam/silk/user_gray.png"), createSupplierPanel());
    tabs.addTab("Información Operador", ResourceUtils.getImage("com/famfamfam/silk/vcard.png"), createOperatorPanel());
    tabs.addTab("Domicilios Fiscales", ResourceUtils.getImage("com/famfamfam/silk/book.png"), createAddressPanel());

    // Five columns: label, 250-pixel field, label, 205-pixel field, and a spare 180-pixel column.
    // The "!" fixes each width so the layout does not shift with the text.
    JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[250!]20[]3[205!][180!]"));
    panel.add(GuiUtils.createSimpleLabel("Nombre"), "r");
    panel.add(nameField, "span 3, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("RFC"), "r");
    panel.add(rfcField, "growx");
    panel.add(GuiUtils.createSimpleLabel("CURP"), "r");
    panel.add(curpField, "growx, wrap");
    panel.add(tipoPersonaPanel, "span 2, al r");
    panel.add(GuiUtils.createSimpleLabel("País Residencia"), "r");
    panel.add(countryPicker, "growx, wrap");
    // Skipping the first two columns puts the tax number under the country picker.
    panel.add(GuiUtils.createSimpleLabel("Número Fiscal"), "skip 2, r");
    panel.add(taxIdField, "growx, wrap");
    panel.add(tabs, "span, growx, wrap 10");
    panel.add(createAcceptCancelPanel(), "span, al c");

    rfcField.addFocusListener(new FocusLostHandler(this));
    // A single listener instance is shared by all three radios, so one handler reacts to any
    // change of person type.
    ReloadActionListener rla = new ReloadActionListener(this);
    personRadio.addActionListener(rla);
    publicRadio.addActionListener(rla);
    foreignRadio.addActionListener(rla);

    // Enter moves focus along the general fields and then through the client tab, ending at the
    // accept button. The supplier chain also ends at the accept button, while the operator chain
    // stops at the expiry picker. The regime list is not part of any chain.
    bindEnterNavigation(nameField, rfcField);
    bindEnterNavigation(rfcField, curpField);
    bindEnterNavigation(curpField, personRadio);
    bindEnterNavigation(personRadio, countryPicker.getSearchField());
    bindEnterNavigation(publicRadio, countryPicker.getSearchField());
    bindEnterNavigation(foreignRadio, countryPicker.getSearchField());
    bindEnterNavigation(countryPicker.getSearchField(), taxIdField);
    bindEnterNavigation(taxIdField, clientCheck);
    bindEnterNavigation(clientCheck, clientNumberField);
    bindEnterNavigation(clientNumberField, cfdiUseCombo);
    bindEnterNavigation(cfdiUseCombo, salesEmailField);
    bindEnterNavigation(salesEmailField, collectionEmailField);
    bindEnterNavigation(collectionEmailField, salesAgentPicker.getSearchField());
    bindEnterNavigation(salesAgentPicker.getSearchField(), creditCheck);
    bindEnterNavigation(creditCheck, initialBalanceField);
    bindEnterNavigation(initialBalanceField, creditLimitField);
    bindEnterNavigation(creditLimitField, creditDaysField);
    bindEnterNavigation(creditDaysField, paymentPeriodCombo);
    bindEnterNavigation(paymentPeriodCombo, mondayCheck);
    bindEnterNavigation(mondayCheck, tuesdayCheck);
    bindEnterNavigation(tuesdayCheck, wednesdayCheck);
    bindEnterNavigation(wednesdayCheck, thursdayCheck);
    bindEnterNavigation(thursdayCheck, fridayCheck);
    bindEnterNavigation(fridayCheck, saturdayCheck);
    bindEnterNavigation(saturdayCheck, sundayCheck);
    bindEnterNavigation(sundayCheck, monthDaysField);
    bindEnterNavigation(monthDaysField, getAcceptButton());
    bindEnterNavigation(supplierCheck, supplierNumberField);
    bindEnterNavigation(supplierNumberField, supplierTypeField);
    bindEnterNavigation(supplierTypeField, serviceTypeCombo);
    bindEnterNavigation(serviceTypeCombo, supplierEmailField);
    bindEnterNavigation(supplierEmailField, supplierCreditCheck);
    bindEnterNavigation(supplierCreditCheck, supplierCreditDaysField);
    bindEnterNavigation(supplierCreditDaysField, getAcceptButton());

    bindEnterNavigation(operatorCheck, licenseNumberField);
    bindEnterNavigation(licenseNumberField, licenseExpiryPicker);

    return panel;
  }

  private JPanel createClientPanel() {
    // The agents are fetched once, ordered by name, so the picker's items stay fixed while the
    // dialog is open; loadPerson matches the stored agent id against exactly these items.
    List<AgenteVentasDto> agentes = clientService.findAgentesVentas(null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
    clientCheck = GuiUtils.createCheckBox("La persona es Cliente");
    clientNumberField = GuiUtils.createTextField();
    regimenList = GuiUtils.createToolTipedList();
    cfdiUseCombo = GuiUtils.createComboBox();
    salesEmailField = GuiUtils.createTextField();
    collectionEmailField = GuiUtils.createTextField();
    creditCheck = GuiUtils.createCheckBox("Al cliente se le otorga crédito");
    initialBalanceField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    creditLimitField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    creditDaysField = GuiUtils.createTextField();
    // The leading empty string is the "no period" entry; updatePaymentPeriodFields turns it into
    // null with trimToNull and clears both the weekday boxes and the month-day text.
    paymentPeriodCombo = GuiUtils.createComboBox(CollectionUtils.toList("", "Semanal", "Mensual"));

    mondayCheck = GuiUtils.createCheckBox("Lunes");
    tuesdayCheck = GuiUtils.createCheckBox("Martes");
    wednesdayCheck = GuiUtils.createCheckBox("Miercoles");
    thursdayCheck = GuiUtils.createCheckBox("Jueves");
    fridayCheck = GuiUtils.createCheckBox("Viernes");
    saturdayCheck = GuiUtils.createCheckBox("Sabado");
    sundayCheck = GuiUtils.createCheckBox("Domingo");
    monthDaysField = GuiUtils.createTextField();

    salesAgentPicker = new AutoCompletePanel<>(
            AgenteVentasDto.class,
            agentes,
            new PojoColumn[]{
                    new DefaultPojoColumn("nombre", "Nombre").setSize("400"),
                    new DefaultPojoColumn("deshabilitado", "Deshabilitado").setSize("80")
            },
            new SalesAgentTextFormatter(this)
    );

    JPanel panel = new JPanel(new MigLayout("insets 5", "[]3[205!]20[]3[205!]"));
    panel.add(clientCheck, "skip 1");
    panel.add(GuiUtils.createSimpleLabel("No. de Cliente"), "r");
    panel.add(clientNumberField, "growx, wrap");

    JPanel buttonsPanel = new JPanel(new MigLayout("insets 0"));
    buttonsPanel.add(GuiUtils.createSimpleLabel("Regímenes Fiscales"), "al r, wrap");
    // Both regime buttons are bound to this dialog; the list itself is the only store of the
    // regimes until onConfirm serialises it.
    buttonsPanel.add(GuiUtils.createButton(new AddRegimenAction(this)), "al r, wrap");
    buttonsPanel.add(GuiUtils.createButton(new RemoveFiscalRegimeAction(this)), "al r, wrap");
    panel.add(buttonsPanel, "grow");
    // Fixed 80-pixel height, so a long regime list scrolls instead of growing the tab.
    panel.add(new JScrollPane(regimenList), "span, growx, h 80!, wrap");

    panel.add(GuiUtils.createSimpleLabel("Uso Predeterminado"), "r");
    panel.add(cfdiUseCombo, "span, growx, wrap");

    panel.add(GuiUtils.createSimpleLabel("Correo Ventas/Nómina"), "r");
    panel.add(salesEmailField, "growx");
    panel.add(GuiUtils.createSimpleLabel("Correo Cobros"), "r");
    panel.add(collectionEmailField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Agente de Ventas"), "r");
    panel.add(salesAgentPicker, "span, growx, wrap");

    panel.add(creditCheck, "skip 1");
    panel.add(GuiUtils.createSimpleLabel("Saldo Inicial"), "r");
    panel.add(initialBalanceField, "w 80!, wrap");
    panel.add(GuiUtils.createSimpleLabel("Límite de Crédito"), "r");
    panel.add(creditLimitField, "w 80!");
    panel.add(GuiUtils.createSimpleLabel("Días de Crédito"), "r");
    panel.add(creditDaysField, "w 50!, wrap");
    panel.add(GuiUtils.createSimpleLabel("Periodo de Pago"), "r");
    panel.add(paymentPeriodCombo, "w 80!");
    panel.add(GuiUtils.createSimpleLabel("(periodo en que el cliente hace sus pagos)"), "span, wrap");

    JPanel dayofweekPanel = new JPanel(new MigLayout("insets 0"));
    dayofweekPanel.add(mondayCheck);
    dayofweekPanel.add(tuesdayCheck);
    dayofweekPanel.add(wednesdayCheck);
    dayofweekPanel.add(thursdayCheck);
    dayofweekPanel.add(fridayCheck);
    dayofweekPanel.add(saturdayCheck);
    dayofweekPanel.add(sundayCheck);
    panel.add(GuiUtils.createSimpleLabel("Días de la Semana"), "r");
    panel.add(dayofweekPanel, "span, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Días del Mes"), "r");
    panel.add(monthDaysField, "growx");
    panel.add(GuiUtils.createSimpleLabel("(lista de días separados por coma del mes)"), "span, wrap");

    // Listeners
    clientCheck.addActionListener(e -> updateClientFields());
    // Toggling credit recomputes the credit widgets and, through updateCreditFields, the
    // payment-day widgets as well.
    creditCheck.addActionListener(e -> updateCreditFields());
    creditDaysField.addKeyListener(new SoloNumerosKeyListener());
    // A change of selection fires DESELECTED for the old item and SELECTED for the new one;
    // filtering on SELECTED makes the recalculation run once per change.
    paymentPeriodCombo.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        updatePaymentPeriodFields();
      }
    });
    return panel;
  }

  private JPanel createSupplierPanel() {
    supplierCheck = GuiUtils.createCheckBox("La Persona es Proveedor");
    supplierNumberField = GuiUtils.createTextField();
    supplierTypeField = GuiUtils.createTextField();
    serviceTypeCombo = GuiUtils.createComboBox();
    supplierEmailField = GuiUtils.createTextField();
    supplierCreditCheck = GuiUtils.createCheckBox("El proveedor nos otorga crédito");
    supplierCreditDaysField = GuiUtils.createTextField();

    JPanel panel = new JPanel(new MigLayout("insets 5", "[]3[205!]20[]3[215!]"));
    panel.add(supplierCheck, "skip 1");
    panel.add(GuiUtils.createSimpleLabel("No. de Proveedor"), "r");
    panel.add(supplierNumberField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Tipo Proveedor"), "r");
    // Read-only because updateServiceTypes writes "Nacional" or "Extranjero" here according to the
    // foreign radio.
    panel.add(GuiUtils.setReadOnly(supplierTypeField), "growx");
    panel.add(GuiUtils.createSimpleLabel("Tipo Servicio"), "r");
    panel.add(serviceTypeCombo, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Corre Notif Pagos"), "r");
    panel.add(supplierEmailField, "span, growx, wrap");
    panel.add(supplierCreditCheck, "skip 1, wrap");
    panel.add(GuiUtils.createSimpleLabel("Días de Crédito"), "r");
    panel.add(supplierCreditDaysField, "w 50!, wrap");

    // The supplier check drives the number, email, service type and credit widgets; the credit
    // check drives only the credit-days field.
    supplierCheck.addActionListener(e -> updateSupplierFields());
    supplierCreditCheck.addActionListener(e -> updateSupplierCreditFields());
    supplierCreditDaysField.addKeyListener(new SoloNumerosKeyListener());
    return panel;
  }

  private JPanel createOperatorPanel() {

    operatorCheck = GuiUtils.createCheckBox("La persona es Operador (de autotransportes)");
    licenseNumberField = GuiUtils.createTextField();
    licenseExpiryPicker = GuiUtils.createDatePicker();
    licenseNumberField = GuiUtils.createTextField();
    licenseExpiryPicker = GuiUtils.createDatePicker();

    // Two columns, label and field, with the check box skipping the label column.
    JPanel panel = new JPanel(new MigLayout("insets 5", "[]3[]"));
    panel.add(operatorCheck, "skip 1, wrap");
    panel.add(GuiUtils.createSimpleLabel("Número de Licencia"), "r");
    panel.add(licenseNumberField, "w 120!, wrap");
    panel.add(GuiUtils.createSimpleLabel("Vigencia de Licencia"), "r");
    panel.add(licenseExpiryPicker, "w 120!, wrap");

    operatorCheck.addActionListener(e -> updateOperatorFields());
    return panel;
  }

  /**
   * The address rows are DomicilioFiscalDto objects, and their "predeterminado" flag marks the
   * default address. The four buttons act on the table's selected pojo.
   */
  private JPanel createAddressPanel() {

    // Lista de domicilios
    addressTable = new PojoTable(
            DomicilioFiscalDto.class,
            new PojoColumn[]{
                    new DefaultPojoColumn("predeterminado", "Pred.", "Indica si el domicilio es el predeterminado de la persona"),
                    new DefaultPojoColumn("calle", "Calle"),
                    new DefaultPojoColumn("exterior", "No. Ext"),
                    new DefaultPojoColumn("interior", "No. Int"),
                    new DefaultPojoColumn("colonia", "Colonia"),
                    new DefaultPojoColumn("localidad", "Localidad"),
                    new DefaultPojoColumn("municipio", "Municipio"),
                    new DefaultPojoColumn("estado", "Estado"),
                    new DefaultPojoColumn("pais", "País"),
                    new DefaultPojoColumn("codigoPostal", "C.P.", "Código Postal"),
                    new DefaultPojoColumn("correoElectronico", "C. Ventas", "Correo predeterminado para ventas cuando se utilice este domicilio"),
                    new DefaultPojoColumn("correoPagos", "C. Pagos", "Correo predeterminado para pagos cuando se utilice este domicilio")
            },
            false,
            true
    );
    JScrollPane addressScrollPane = new JScrollPane(addressTable);
    addressTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // After wrapping, the table's parent is the scroll pane's viewport, so this paints the empty
    // area below the rows white; it has to run after the JScrollPane exists, or the parent would
    // be null.
    addressTable.getParent().setBackground(Color.white);

    JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[]5[]5[]5[]"));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAddressAction3(this))));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditarDomicilioAction(this))));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddressDeleteAction(this))));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MarcarPredeterminadoDomicilioAction(this))));

    JPanel domiciliosPanel = new JPanel(new MigLayout("insets 5", "[fill,grow]"));
    domiciliosPanel.add(buttonPanel, "span, left, wrap");
    domiciliosPanel.add(addressScrollPane, "span, growx, h 220!, wrap");
    return domiciliosPanel;
  }

  final PojoTable getAddressTable() {
    return addressTable;
  }

  // Ids negativos para los domicilios que aun no se han guardado
  private int nextTempId() {
    return --tempIdCounter;
  }

  public JTextField getRfcField() {
    return rfcField;
  }

  /**
   * The RFC length picks the list of uses. A 12-character RFC gets the non-fiscal codes and a
   * 13-character one gets the payroll codes. Any other length, including an empty field, leaves
   * the combo empty. The generic RFCs set by onPersonTypeChanged have 13 characters, so they take
   * the payroll list.
   */
  final void loadUsesForRfc() {
    cfdiUseCombo.removeAllItems();
    String rfc = StringUtils.trimToEmpty(rfcField.getText());
    if (rfc.length() == 12) {
      ExpenseTypeCatalog.getNonFiscalCodes().forEach(uso -> cfdiUseCombo.addItem(DescriptionCatalog.toKey(uso)));
    } else if (rfc.length() == 13) {
      ExpenseTypeCatalog.getPayrollCodes().forEach(uso -> cfdiUseCombo.addItem(DescriptionCatalog.toKey(uso)));
    }
  }

  /**
   * An ordinary person gets an empty, editable RFC. Public and foreign persons get a fixed generic
   * RFC that cannot be edited. The RFC is cleared in the ordinary case, so any caller that wants
   * to keep an existing RFC must set it again afterwards, as loadPerson does.
   */
  final void onPersonTypeChanged() {
    if (personRadio.isSelected()) {
      rfcField.setText(null);
      rfcField.setEditable(true);
    } else if (publicRadio.isSelected()) {
      rfcField.setText("XAXX010101000");
      rfcField.setEditable(false);
    } else {
      rfcField.setText("XEXX010101000");
      rfcField.setEditable(false);
    }
    // Must run after the RFC text is set, because the country state reads the radio and the use
    // list reads the RFC length.
    updateCountryFields();
    loadUsesForRfc();
  }

  private void updateClientFields() {
    boolean clientEnabled = clientCheck.isSelected();
    clientNumberField.setEditable(clientEnabled);
    cfdiUseCombo.setEnabled(clientEnabled);
    salesEmailField.setEditable(clientEnabled);
    collectionEmailField.setEditable(clientEnabled);
    salesAgentPicker.setEnabled(clientEnabled);
    creditCheck.setEnabled(clientEnabled);

    updateCountryFields();
    updateCreditFields();
    // Passing the negation as the old value guarantees the two values differ, so property
    // listeners are notified even when the state did not change; firePropertyChange skips equal
    // old and new values.
    firePropertyChange("es_cliente", !clientEnabled, clientEnabled);
  }

  private void updateCreditFields() {
    // Credit widgets are editable only when the person is a client and credit is granted.
    // Unchecking the client box therefore also locks them, even if the credit box stays checked.
    boolean x = clientCheck.isSelected() && creditCheck.isSelected();
    initialBalanceField.setEditable(x);
    creditLimitField.setEditable(x);
    creditDaysField.setEditable(x);
    paymentPeriodCombo.setEnabled(x);
    updatePaymentPeriodFields();
  }

  /**
   * The weekday boxes are enabled only with credit and "Semanal", and the month-day field only
   * with credit and "Mensual". The other period's input is then wiped: for example, switching from
   * "Semanal" to "Mensual" unchecks every weekday, and switching to the empty entry clears both.
   */
  private void updatePaymentPeriodFields() {
    String payPeriod = StringUtils.trimToNull((String) paymentPeriodCombo.getSelectedItem());
    boolean creditSelected = creditCheck.isSelected();
    boolean weekSelected = "Semanal".equals(payPeriod);
    boolean monthSelected = "Mensual".equals(payPeriod);

    mondayCheck.setEnabled(creditSelected && weekSelected);
    tuesdayCheck.setEnabled(creditSelected && weekSelected);
    wednesdayCheck.setEnabled(creditSelected && weekSelected);
    thursdayCheck.setEnabled(creditSelected && weekSelected);
    fridayCheck.setEnabled(creditSelected && weekSelected);
    saturdayCheck.setEnabled(creditSelected && weekSelected);
    sundayCheck.setEnabled(creditSelected && weekSelected);
    monthDaysField.setEnabled(creditSelected && monthSelected);

    // A null period means the empty combo entry after trimToNull.
    if (payPeriod == null || monthSelected) {
      mondayCheck.setSelected(false);
      tuesdayCheck.setSelected(false);
      wednesdayCheck.setSelected(false);
      thursdayCheck.setSelected(false);
      fridayCheck.setSelected(false);
      saturdayCheck.setSelected(false);
      sundayCheck.setSelected(false);
    }

    if (payPeriod == null || weekSelected) {
      monthDaysField.setText(null);
    }
  }

  private void updateSupplierFields() {
    if (supplierCheck.isSelected()) {
      supplierNumberField.setEditable(true);
      serviceTypeCombo.setEnabled(true);
      supplierCreditCheck.setEnabled(true);
      supplierEmailField.setEditable(true);
    } else {
      // Clears the chosen service type when the person stops being a supplier; updateServiceTypes
      // then empties the list entirely.
      serviceTypeCombo.setSelectedItem(null);
      supplierNumberField.setEditable(false);
      serviceTypeCombo.setEnabled(false);
      supplierCreditCheck.setEnabled(false);
      supplierEmailField.setEditable(false);
    }
    updateSupplierCreditFields();
    updateServiceTypes();
  }

  private void updateSupplierCreditFields() {
    // Credit days are editable only when both the supplier box and the supplier credit box are
    // checked.
    boolean credit = supplierCheck.isSelected() && supplierCreditCheck.isSelected();
    supplierCreditDaysField.setEditable(credit);
  }

  private void updateCountryFields() {
    // Leaving the foreign type discards the country and tax id, so those values are never kept for
    // a domestic or public person.
    if (!foreignRadio.isSelected()) {
      countryPicker.select((NamedDescription) null);
      taxIdField.setText(null);
    }
    countryPicker.setEnabled(foreignRadio.isSelected());
    taxIdField.setEditable(foreignRadio.isSelected());
    // The supplier type depends on the foreign radio, so the service list has to be rebuilt
    // whenever the country state changes.
    updateServiceTypes();
  }

  private void updateServiceTypes() {
    // The list is always rebuilt from scratch. A non-supplier ends with an empty list and no type
    // text. A domestic supplier gets five service options and a foreign one gets three.
    serviceTypeCombo.removeAllItems();
    if (!supplierCheck.isSelected()) {
      supplierTypeField.setText(null);
      return;
    }
    if (!foreignRadio.isSelected()) {
      supplierTypeField.setText("Nacional");
      serviceTypeCombo.addItem("Enajenación de Bienes");
      serviceTypeCombo.addItem("Prestación de Servicios Profesionales");
      serviceTypeCombo.addItem("Uso o Goce Temporal de Bienes");
      serviceTypeCombo.addItem("Importaión por Transferencia Virtual");
      serviceTypeCombo.addItem("Otros");
    } else {
      supplierTypeField.setText("Extranjero");
      serviceTypeCombo.addItem("Enajenación de Bienes");
      serviceTypeCombo.addItem("Prestación de Servicios Profesionales");
      serviceTypeCombo.addItem("Importación de Bienes o Servicios");
    }
    // Leaves no option selected, so the user, or loadPerson, must choose the stored value
    // explicitly.
    serviceTypeCombo.setSelectedIndex(-1);
  }

  private void updateOperatorFields() {
    // Unchecking the operator box discards the licence number and expiry date, which keeps
    // onConfirm from writing them into the extra JSON.
    if (!operatorCheck.isSelected()) {
      licenseNumberField.setText(null);
      licenseExpiryPicker.setDate(null);
    }
    licenseNumberField.setEditable(operatorCheck.isSelected());
    licenseExpiryPicker.setEnabled(operatorCheck.isSelected());
  }

  public boolean loadPerson(PersonaDto person, List<DomicilioFiscalDto> addresses) {
    // Builds the widgets first; every step below relies on the fields that this creates.
    buildLayout();

    // Datos generales de la persona
    personId = person.getId();
    nameField.setText(person.getNombre());
    curpField.setText(person.getCurp());
    // The radio is chosen from the stored RFC. setSelected fires no action, so onPersonTypeChanged
    // is called explicitly just after.
    if ("XAXX010101000".equals(person.getRfc())) {
      publicRadio.setSelected(true);
    } else if ("XEXX010101000".equals(person.getRfc())) {
      foreignRadio.setSelected(true);
    } else {
      personRadio.setSelected(true);
    }

    onPersonTypeChanged();

    // onPersonTypeChanged has cleared the RFC for ordinary persons, so it is set again here and
    // the uses are reloaded for its actual length.
    rfcField.setText(person.getRfc());
    loadUsesForRfc();
    // Runs after onPersonTypeChanged. A non-foreign person has the country cleared again by
    // updateCountryFields, while a foreign person keeps the country and tax id set here.
    countryPicker.select(CountryCodes2.allCountries.findByName(person.getPaisResidencia()));
    taxIdField.setText(person.getIdentificacionFiscal());

    // Datos especificos de cliente
    clientCheck.setSelected(person.isCliente());
    // Called directly because setSelected does not fire the check box's action listener.
    updateClientFields();
    ((DefaultListModel) regimenList.getModel()).clear();
    // Splits on the "|" separator used by onConfirm, so each stored regime key becomes one list
    // entry again.
    FormUtils.splitPipeList(person.getRegimenesFiscales())
            .stream()
            .forEach(regimen -> ((DefaultListModel) regimenList.getModel()).addElement(regimen));
    clientNumberField.setText(person.getNumeroCliente());
    cfdiUseCombo.setSelectedItem(person.getUsoPredeterminado());
    salesEmailField.setText(person.getClienteCorreoVentas());
    collectionEmailField.setText(person.getClienteCorreoPagos());
    creditCheck.setSelected(person.isClienteCredito());
    updateCreditFields();
    initialBalanceField.setValue(person.getClienteSaldoInicial());
    creditLimitField.setValue(person.getClienteLimiteCredito());
    // The stored int is always shown, so a person with no credit days displays "0".
    creditDaysField.setText(Integer.toString(person.getClienteDiasCredito()));
    // trimToEmpty maps a null period to the empty first entry of the combo.
    paymentPeriodCombo.setSelectedItem(StringUtils.trimToEmpty(person.getClientePeriodoPago()));
    // Called explicitly because the item listener fires only when the selection actually changes,
    // for example not when the stored period equals the current one.
    updatePaymentPeriodFields();
    if ("Semanal".equals(person.getClientePeriodoPago())) {
      // Each comma-separated token is trimmed and matched against the weekday names. Any token
      // that matches none of the first six names checks Sunday. For example, "Lunes, Jueves"
      // checks Monday and Thursday.
      for (String diaPago : StringUtils.split(person.getClienteDiaPago(), ',')) {
        if (("Lunes").equals(StringUtils.trimToEmpty(diaPago))) {
          mondayCheck.setSelected(true);
        } else if (("Martes").equals(StringUtils.trimToEmpty(diaPago))) {
          tuesdayCheck.setSelected(true);
        } else if (("Miercoles").equals(StringUtils.trimToEmpty(diaPago))) {
          wednesdayCheck.setSelected(true);
        } else if ("Jueves".equals(StringUtils.trimToEmpty(diaPago))) {
          thursdayCheck.setSelected(true);
        } else if ("Viernes".equals(StringUtils.trimToEmpty(diaPago))) {
          fridayCheck.setSelected(true);
        } else if (("Sabado").equals(StringUtils.trimToEmpty(diaPago))) {
          saturdayCheck.setSelected(true);
        } else {
          sundayCheck.setSelected(true);
        }
      }
    } else if ("Mensual".equals(person.getClientePeriodoPago())) {
      monthDaysField.setText(person.getClienteDiaPago());
    }
    // An id of zero or less means no agent. If no picker item has the stored id, agente stays null
    // and the picker is cleared.
    if (person.getAgenteVentasId() > 0) {
      AgenteVentasDto agente = null;
      for (AgenteVentasDto item : salesAgentPicker.getItems()) {
        if (person.getAgenteVentasId() == item.getId()) {
          agente = item;
          break;
        }
      }
      salesAgentPicker.select(agente);
    }

    // Datos especificos de proveedor
    supplierCheck.setSelected(person.isProveedor());
    updateSupplierFields();
    supplierNumberField.setText(person.getNumeroProveedor());
    supplierTypeField.setText(StringUtils.trimToNull(person.getTipoProveedor()));
    // Rebuilds the service list and overwrites the supplier type text loaded on the previous line,
    // so the shown type follows the supplier check and the foreign radio rather than the stored
    // value.
    updateServiceTypes();
    // Must follow updateServiceTypes, because that method empties the list and leaves no
    // selection.
    serviceTypeCombo.setSelectedItem(StringUtils.trimToNull(person.getTipoServicio()));
    supplierEmailField.setText(person.getProveedorCorreoPagos());
    supplierCreditCheck.setSelected(person.isProveedorCredito());
    updateSupplierCreditFields();
    supplierCreditDaysField.setText(Integer.toString(person.getProveedorDiasCredito()));

    // Campos extra de empresa
    JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(person.getExtra());

    // Datos especificos de operador
    operatorCheck.setSelected(person.isOperador());
    updateOperatorFields();
    // "numlic" holds the licence number and "viglic" the expiry date as an ISO date string, both
    // written by onConfirm. A missing number shows as empty text.
    licenseNumberField.setText(extra.optString("numlic", ""));
    if (extra.has("viglic")) {
      // LocalDate.parse expects the ISO form that LocalDate.toString writes in onConfirm; a
      // malformed value throws DateTimeParseException.
      LocalDate localDate = LocalDate.parse(extra.getString("viglic"));
      licenseExpiryPicker.setDate(LocalDateUtils.fromLocalDate(localDate));
    }

    // Domicilios
    tempIdCounter = -1;
    for (DomicilioFiscalDto doa : addresses) {
      if (doa.getId() < 1) {
        doa.setId(nextTempId());
      }
    }
    addressTable.getPojoModel().setDataSource(new LocalListPojoDataSource(addresses));
    nameField.requestFocus();
    // The result is whatever showDialog reports once the dialog closes.
    return showDialog();
  }

  public int getPersonId() {
    return personId;
  }

  /**
   * Produces the text stored as the client's payment days. For "Semanal" it lists the checked days
   * in Monday-to-Sunday order, separated by ", ": Monday and Friday checked give "Lunes, Viernes".
   * For "Mensual" it returns the typed text after checking each comma-separated entry.
   */
  private String buildPaymentDays() {
    StringBuilder sb = new StringBuilder();
    Object payPeriod = paymentPeriodCombo.getSelectedItem();
    if ("Semanal".equals(payPeriod)) {
      if (mondayCheck.isSelected()) {
        sb.append("Lunes");
      }
      if (tuesdayCheck.isSelected()) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append("Martes");
      }
      if (wednesdayCheck.isSelected()) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append("Miercoles");
      }
      if (thursdayCheck.isSelected()) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append("Jueves");
      }
      if (fridayCheck.isSelected()) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append("Viernes");
      }
      if (saturdayCheck.isSelected()) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append("Sabado");
      }
      if (sundayCheck.isSelected()) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append("Domingo");
      }
    } else if ("Mensual".equals(payPeriod)) {
      // StringUtils.split merges adjacent separators and drops empty ends, so "5,,20" yields just
      // "5" and "20". A blank-only entry such as "5, ,20" still fails to parse.
      String text = monthDaysField.getText().trim();
      if (text.length() > 0) {
        for (String day : StringUtils.split(text, ',')) {
          try {
            int num = Integer.parseInt(day.trim());
            if (num < 1 || num > 31) {
              // Thrown inside the try block, but only NumberFormatException is caught, so the
              // range message reaches the caller unchanged: "0" or "32" reports the range, and "x"
              // reports an invalid number.
              throw new RuntimeException("El día del mes debe estar entre 1 y 31");
            }
          } catch (NumberFormatException ex) {
            throw new RuntimeException("El día no es un número válido: " + day);
          }
        }
      }
      // The text is stored as typed, trimmed but not normalised, so "5,20" and "5, 20" are both
      // kept verbatim.
      sb.append(text);
    }

    // A non-empty period with no day checked or typed is rejected. The empty period skips the
    // check and yields null through trimToNull.
    if (payPeriod != null && payPeriod.toString().length() > 0 && sb.length() == 0) {
      throw new RuntimeException("No ha especificado el dia de pago del cliente");
    }

    return StringUtils.trimToNull(sb.toString());
  }

  /**
   * Validation failures throw a RuntimeException carrying the message for the user. Every
   * exception thrown before the final service call, including those from buildPaymentDays and the
   * parseInt calls, leaves the person unsaved.
   */
  @Override
  public void onConfirm() {

    String name = StringUtils.trimToEmpty(nameField.getText());
    if (name.length() == 0) {
      throw new RuntimeException("El nombre es inválido");
    }

    String rfc = StringUtils.trimToEmpty(rfcField.getText());
    // RfcValidator receives the trimmed text. The generic RFCs reach this check like any other
    // value.
    if (!RfcValidator.isValid(rfc)) {
      throw new RuntimeException("El RFC es inválido");
    }

    // Datos estructurados de empresa
    NamedDescription country = countryPicker.getValue();
    String taxId = StringUtils.trimToNull(taxIdField.getText());
    // A country is required only for the foreign generic RFC; other persons may be saved without
    // one.
    if ("XEXX010101000".equals(rfc) && country == null) {
      throw new RuntimeException("Debe seleccionar el pais de origen cuando la persona es extranjera");
    }

    // Datos estructurados de cliente
    String usoPredeterminado = StringUtils.trimToNull((String) cfdiUseCombo.getSelectedItem());

    // Advertencia si no se asignó ningún domicilio
    if (getAddressTable().getRowCount() == 0) {
      if (JOptionPane.showConfirmDialog(this, "No se asignó ningún domicilio a la persona, ¿Continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
        setKeepOpen(true);
        return;
      }
    }

    // Grabar cambios
    PersonaDto p = new PersonaDto();
    p.setId(personId);
    p.setNombre(name);
    p.setRfc(rfc);
    p.setCurp(StringUtils.trimToEmpty(curpField.getText()));
    p.setPaisResidencia(country != null ? country.getName() : null);
    p.setIdentificacionFiscal(taxId);
    p.setCliente(clientCheck.isSelected());
    // Joins the regime keys with "|", the same separator loadPerson splits on. An empty list gives
    // an empty string.
    p.setRegimenesFiscales(IntStream.range(0, regimenList.getModel().getSize())
            .mapToObj(x -> regimenList.getModel().getElementAt(x))
            .collect(Collectors.joining("|")));
    p.setNumeroCliente(StringUtils.trimToEmpty(clientNumberField.getText()));
    p.setUsoPredeterminado(usoPredeterminado);
    p.setClienteCorreoVentas(StringUtils.trimToEmpty(salesEmailField.getText()));
    p.setClienteCorreoPagos(StringUtils.trimToEmpty(collectionEmailField.getText()));
    p.setClienteCredito(creditCheck.isSelected());
    p.setClienteSaldoInicial(initialBalanceField.getValue());
    p.setClienteLimiteCredito(creditLimitField.getValue());
    // Blank text stores 0. Any other non-numeric text makes parseInt throw and aborts the save.
    p.setClienteDiasCredito(creditDaysField.getText().trim().length() > 0 ? Integer.parseInt(creditDaysField.getText().trim()) : 0);
    p.setClientePeriodoPago(StringUtils.trimToNull((String) paymentPeriodCombo.getSelectedItem()));
    // Runs after the period is stored and can throw, so its validation happens before the service
    // call.
    p.setClienteDiaPago(buildPaymentDays());
    // Zero stands for "no agent", matching the positive-id check in loadPerson.
    p.setAgenteVentasId(salesAgentPicker.getValue() != null ? salesAgentPicker.getValue().getId() : 0);

    // Datos estructurados de proveedor
    p.setProveedor(supplierCheck.isSelected());
    p.setNumeroProveedor(StringUtils.trimToEmpty(supplierNumberField.getText()));
    p.setTipoProveedor(StringUtils.trimToEmpty(supplierTypeField.getText()));
    p.setTipoServicio(StringUtils.trimToEmpty((String) serviceTypeCombo.getSelectedItem()));
    p.setProveedorCorreoPagos(StringUtils.trimToEmpty(supplierEmailField.getText()));
    p.setProveedorCredito(supplierCreditCheck.isSelected());
    p.setProveedorDiasCredito(supplierCreditDaysField.getText().trim().length() > 0 ? Integer.parseInt(supplierCreditDaysField.getText().trim()) : 0);

    // Datos estructurados de operador
    p.setOperador(operatorCheck.isSelected());

    // Datos extra de empresa (almacenados como JSON)
    JSONObject extra = new JSONObject();
    if (licenseNumberField.getText().trim().length() > 0) {
      extra.put("numlic", licenseNumberField.getText().trim());
    }

    if (licenseExpiryPicker.getDate() != null) {
      // LocalDate.toString gives the ISO date that loadPerson parses back.
      extra.put("viglic", LocalDateUtils.toLocalDate(licenseExpiryPicker.getDate()).toString());
    }
    p.setExtra(extra.length() > 0 ? extra.toString() : null);

    // Domicilios
    List<DomicilioFiscalDto> list = new ArrayList();
    for (int x = 0; x < getAddressTable().getRowCount(); x++) {
      list.add((DomicilioFiscalDto) getAddressTable().getPojoModel().getPojo(x));
    }

    // Registro
    if (p.getId() == 0) {
      this.personId = personService.savePersona(p, list);
    } else {
      personService.updatePersona(p, list);
    }
  }

  final void addRegimen() {
    // Twelve characters of untrimmed RFC select the first regime list; any other length selects
    // the second. Each entry is rewrapped as a new NamedDescription before it is offered.
    boolean fisica = rfcField.getText().length() == 12;
    List<NamedDescription> lista = (fisica
            ? TaxRegimeCatalog.getRentalRegimes()
            : TaxRegimeCatalog.getSalaryRegimes())
            .stream()
            .map(x -> new NamedDescription(x.getName(), x.getDescription(), true))
            .collect(Collectors.toList());
    ListSelectorDialog<NamedDescription> dialog = new ListSelectorDialog<>(this, lista, null, null, null, 600, 300);
    dialog.setTitle("Regímenes Fiscales");
    dialog.setFormTitle("Selector de Régimen Fiscal");
    dialog.setFormDescription("El régimen fiscal es requerido");
    if (dialog.showSelector()) {
      NamedDescription newItem = dialog.getSelected();

      // Verificar que no este duplicado
      for (int x = 0; x < regimenList.getModel().getSize(); x++) {
        String regimenAgregado = regimenList.getModel().getElementAt(x);
        String regimenEmpresa = TaxRegimeCatalog.catalog.find(regimenAgregado).getName();
        if (regimenEmpresa.equals(newItem.getName())) {
          throw new RuntimeException("El régimen fiscal seleccionado ya fue agregado: " + newItem.getDescription());
        }
      }

      ((DefaultListModel) regimenList.getModel()).addElement(DescriptionCatalog.toKey(newItem));
    }
  }

  final void removeRegimen() {
    // With nothing selected the index is -1, and DefaultListModel.remove throws for it.
    int index = regimenList.getSelectedIndex();
    ((DefaultListModel) regimenList.getModel()).remove(index);
  }

  final void addAddress() {
    DomicilioFiscalPanel panel = new DomicilioFiscalPanel(this, service, true);
    panel.setFormTitle("Agregar Domicilio");
    DomicilioFiscalDto doa = new DomicilioFiscalDto();
    // Only a true result from the panel adds the row. The new address gets a temporary id, and it
    // becomes the default when the table is still empty, so the first address is always marked
    // default.
    if (panel.loadDomicilio(doa)) {
      doa.setId(nextTempId());
      if (getAddressTable().getRowCount() == 0) {
        doa.setPredeterminado(true);
      }
      getAddressTable().getPojoModel().insertPojo(doa);
    }
  }

  final void editAddress() {

    // Obtener domicilio fiscal seleccionado
    DomicilioFiscalDto doa = (DomicilioFiscalDto) getAddressTable().getSelectedPojo();

    // Editar domicilio
    DomicilioFiscalPanel dialog = new DomicilioFiscalPanel(this, service, true);
    dialog.setFormTitle("Modificar Domicilio");
    // The selected DTO itself is handed to the panel; on a true result the row is refreshed with
    // updatePojo so the table shows the new values.
    if (dialog.loadDomicilio(doa)) {
      getAddressTable().getPojoModel().updatePojo(doa);
    }

  }

  final void deleteAddress() {

    // Obtener domicilio fiscal seleccionado
    Object doa = getAddressTable().getSelectedPojo();
    // Removes the row without confirmation. Deleting the default address does not mark another
    // one, so the list can be left with no default.
    getAddressTable().getPojoModel().deletePojo(doa);
  }

  final void setDefaultAddress() {

    // Obtener domicilio seleccionado
    DomicilioFiscalDto selected = (DomicilioFiscalDto) getAddressTable().getSelectedPojo();
    // Nothing to do when the selection is already the default.
    if (selected.isPredeterminado()) {
      return;
    }

    // Actualizar el indicador predeterminado de todos los domicilios
    for (int x = 0; x < getAddressTable().getRowCount(); x++) {
      DomicilioFiscalDto doa = (DomicilioFiscalDto) getAddressTable().getPojoModel().getPojo(x);
      if (doa.isPredeterminado()) {
        // Si este es el domicilio predeterminado, cambiarlo por no predeterminado
        doa.setPredeterminado(false);
        getAddressTable().getPojoModel().updatePojo(doa);
      }
      // Marcar este domicilio como predeterminado
      if (doa.getId() == selected.getId()) {
        doa.setPredeterminado(true);
        getAddressTable().getPojoModel().updatePojo(doa);
      }
    }
  }
}
