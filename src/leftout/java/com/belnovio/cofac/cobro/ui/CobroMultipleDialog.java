/*
 * Dialog that records one payment received (cobro) covering several income CFDIs at once. The
 * constructor only stores the services, the payment DTO and the lists. buildPanel queries the bank
 * accounts and line items, builds one tax-distribution row per CFDI from the payment's stored
 * JSON, and lays out the form. loadCobro starts the dialog through initDialog, copies the DTO into
 * the fields buildPanel created, attaches change listeners and shows it. On accept, save validates
 * the form, writes it back into the same DTO, and creates or updates the payment through the
 * persistence facade. Helpers such as EditOriginAccountAction and ImporteSumListener reach back
 * into the package-private fields and the editCuenta, addCuenta and editImpuestos callbacks.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cofac.accountpicker.DateField2;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.support.DistribucionImpuestos;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class CobroMultipleDialog extends BaseDialog {

  /**
   * The services have separate jobs: ConfigService supplies the catalogs handed to
   * BankAccountDialog, DataService runs the queries, and CrudFacade creates and updates the
   * payment.
   */
  ConfigService service;
  DataService dataService;
  CrudFacade persistence;
  /**
   * Choices for the Aplica Para combo; buildPanel shows them after a leading blank entry.
   */
  List<String> aplicaParaOptions;

  /**
   * The payment DTO is edited in place. An id of 0 means a new payment, which decides both the
   * subtitle wording and whether save creates or updates.
   */
  CobroRealizadoDto cobro;
  List<PersonaDto> clientes;
  /**
   * These are the income CFDIs that this single payment covers. Their ids key the tax JSON, filter
   * the line-item query and are passed to createCobro.
   */
  List<IngresoDto> ingresos;
  /**
   * Keyed by ingreso id, which is the same value as the distribution's compId. editImpuestos uses
   * it to fetch the CFDI's own tax lines.
   */
  Map<Integer, List<CfdiImpuestoDto>> impuestosPorIngreso;

  EntityChooserPanel<PersonaDto> clienteSelector;
  JTextField conceptoField;
  JComboBox aplicaParaCombo;
  JComboBox acumulableCombo;
  DateField2 fechaPagoField;
  JComboBox formaPagoCombo;
  JTextField operacionField;
  JTextField monedaField;
  BigDecimalTextField tipoCambioField;
  BigDecimalTextField montoField;
  BigDecimalTextField montoMxnField;
  /**
   * Holds NamedObject items. Index 0 is a blank placeholder with id 0; every later item wraps its
   * CuentaBancariaDto as the object.
   */
  JComboBox cuentaCombo;
  JTextField comentariosField;

  /**
   * impuestosTable has one DistribucionImpuestos row per ingreso. partidasTable lists the line
   * items of all the covered ingresos together.
   */
  PojoTable impuestosTable;
  PojoTable partidasTable;

  public CobroMultipleDialog(Window window,
                             ConfigService service,
                             DataService dataService,
                             CrudFacade persistence,
                             List<String> aplicaParaOptions,
                             CobroRealizadoDto cobro,
                             List<PersonaDto> clientes,
                             List<IngresoDto> recibidos,
                             Map<Integer, List<CfdiImpuestoDto>> impuestosPorIngreso) {
    super(window);
    this.service = service;
    this.dataService = dataService;
    this.persistence = persistence;
    this.aplicaParaOptions = aplicaParaOptions;
    this.cobro = cobro;
    this.clientes = clientes;
    this.ingresos = recibidos;
    this.impuestosPorIngreso = impuestosPorIngreso;
    setTitle("Realizar un solo cobro de todos los CFDI's recibidos seleccionados");
    setInstructions("Los campos con asterisco (*) son obligatorios");
  }

  @Override
  protected JComponent buildPanel() {
    // Only accounts whose persona_id is null are loaded, sorted by account number; they fill
    // cuentaCombo.
    List<CuentaBancariaDto> allCuentasBancarias = dataService.findCuentasBancarias(
        FilterFactory.toList(new Filter[]{FilterFactory.isNul("e.persona_id")}),
        Order.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);
    // A single query fetches the line items of every covered ingreso, ordered so that each CFDI's
    // items stay together in id order.
    List<PartidaIngresoDto> partidas = dataService.findPartidasIngreso(
        FilterFactory.toList(new Filter[]{FilterFactory.in("e.ingreso_id",
            CollectionUtils.getIds(this.ingresos))}),
        Order.toList(new Order[]{Order.asc("e.ingreso_id"), Order.asc("e.id")}), -1, -1);
    clienteSelector = new EntityChooserPanel<PersonaDto>(
        PersonaDto.class, clientes,
        new PojoColumn[]{
            new DefaultPojoColumn("rfc", "RFC").setSize("100"),
            new DefaultPojoColumn("nombre", "Nombre del Cliente").setSize("500")
        }, new PersonaNameRenderer(this)
    );
    conceptoField = GuiUtils.createTextField();
    aplicaParaCombo = GuiUtils.createAutocompletionComboBox();
    acumulableCombo = GuiUtils.createAutocompletionComboBox();
    fechaPagoField = new DateField2();
    formaPagoCombo = GuiUtils.createComboBox();
    operacionField = GuiUtils.createTextField();
    monedaField = GuiUtils.createTextField();
    tipoCambioField = GuiUtils.createBigDecimal(10, 6,
        FormatUtils.MillionFormatSixDigits);
    montoField = GuiUtils.createBigDecimal(10, 6,
        FormatUtils.MillionFormatSixDigits);
    montoMxnField = GuiUtils.createBigDecimal(10, 6,
        FormatUtils.MillionFormatSixDigits);
    cuentaCombo = GuiUtils.createComboBox();
    comentariosField = GuiUtils.createTextField();
    //
    // Se arma la distribución de impuestos de cada ingreso a partir del cobro
    //
    JSONObject json = new JSONObject(this.cobro.getImpuestosMxn());
    List<DistribucionImpuestos> distribuciones = new ArrayList<>();
    for (IngresoDto ingreso : this.ingresos) {
      JSONObject impuestosIngreso = json.getJSONObject(
          Integer.toString(ingreso.getId()));
      // compId links the row back to its ingreso. save uses it as the JSON key, and editImpuestos
      // uses it as the map key.
      DistribucionImpuestos distribucion = new DistribucionImpuestos();
      distribucion.setCompId(ingreso.getId());
      distribucion.setSerieFolioUuid(
          CurrencyUtils.getSerieFolioUuid(ingreso));
      distribucion.setSubtotal(CurrencyUtils.subtotalNeto(
          ingreso.getSubtotal(), ingreso.getDescuento()));
      distribucion.setTotal(ingreso.getTotal());
      // The remaining tax amounts and bases are filled from that ingreso's nested JSON.
      ExtraJsonParser.fillDistribucion(impuestosIngreso, distribucion);
      distribuciones.add(distribucion);
    }
    impuestosTable = new PojoTable(
        DistribucionImpuestos.class,
        new PojoColumn[]{
            new DefaultPojoColumn("serieFolioUuid", "Serie/Folio/UUID"),
            new DefaultPojoColumn("total", "Total",
                "Importe total pagado del CFDI",
                FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("baseIsr", "B.ISR", "Base para ISR",
                FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("ivaGral", "IVA",
                "IVA pagado a la tasa general",
                FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("baseNetaIvaGral", "B.IVA Gral",
                "Base utilizada para calcular el IVA pagado",
                FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("baseNetaIvaZfn", "B.IVA ZFN",
                "Base utilizada para calcular el IVA pagado en la zona fronteriza norte",
                FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("baseNetaIvaCero", "B.IVA Cero",
                "Importe base que causa IVA a la tasa 0",
                FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("baseNetaIvaExento", "B.IVA Exento",
                "Impore base exento de IVA",
                FormatUtils.MillionFormatSixDigits)
        }, false, false);
    // Multiple selection lets the header listener add up several rows at once.
    impuestosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    impuestosTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
    impuestosTable.getPojoModel().setDataSource(
        new LocalListPojoDataSource(distribuciones));
    JScrollPane impuestosScroll = new JScrollPane(impuestosTable);
    // getParent only returns the viewport once the table is wrapped in the scroll pane, so this
    // line has to follow the JScrollPane creation.
    impuestosTable.getParent().setBackground(Color.white);
    partidasTable = new PojoTable(
        PartidaIngresoDto.class,
        new PojoColumn[]{
            new DefaultPojoColumn("codigo", "Código"),
            new DefaultPojoColumn("unidad", "Unidad"),
            new DefaultPojoColumn("descripcion", "Descripción"),
            new DefaultPojoColumn("cantidad", "Cantidad",
                FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("costoUnitario", "Precio",
                FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("descuento", "Descuento",
                FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("importe", "Importe",
                FormatUtils.MillionFormatSixDigits)
        }, false, true);
    partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    partidasTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
    partidasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(partidas));
    JScrollPane partidasScroll = new JScrollPane(partidasTable);
    partidasTable.getParent().setBackground(Color.white);
    // The chooser is enabled only when there is more than one client. With a single client there
    // is nothing to pick.
    clienteSelector.setEnabled(this.clientes.size() > 1);
    // The leading blank entry lets Aplica Para stay empty; save turns the blank into null.
    aplicaParaCombo.addItem("");
    for (String aplicaPara : this.aplicaParaOptions) {
      aplicaParaCombo.addItem(aplicaPara);
    }
    aplicaParaCombo.setSelectedIndex(0);
    // Each catalog description is stored as its ConceptRegistry key. The payment's formaPago must
    // equal one of these keys to be reselected in loadCobro.
    CatalogConstants.formasPago().forEach((conceptDescription) -> {
      formaPagoCombo.addItem(ConceptRegistry.keyOf(conceptDescription));
    });
    new ComboBoxAutoCompletion(formaPagoCombo);
    // Choosing the placeholder makes save store account id 0, and it keeps EditOriginAccountAction
    // disabled.
    cuentaCombo.addItem(new NamedObject(0, ""));
    for (CuentaBancariaDto cuenta : allCuentasBancarias) {
      // The label reads bank/account. The DTO is kept as the item's object so that editCuenta can
      // open it for editing.
      cuentaCombo.addItem(new NamedObject(cuenta.getId(),
          cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
    }
    JPanel impuestosPanel = new JPanel(new MigLayout("insets 0",
        "[fill,grow]", "[]2[fill,grow]"));
    impuestosPanel.add(GuiUtils.createButton(new ClienteAction(this)),
        "growx 0, al l, wrap");
    impuestosPanel.add(impuestosScroll, "grow");
    JPanel cuentaPanel = new JPanel(new MigLayout("insets 0", "[]2[]2[]"));
    cuentaPanel.add(cuentaCombo, "w 260!");
    cuentaPanel.add(GuiUtils.createButton(new AddSourceAccountAction(this)));
    cuentaPanel.add(GuiUtils.createButton(new EditOriginAccountAction(this)));
    // The columns are: label, 120px field, label, 120px field, and a growing column of at least
    // 550 that holds the tax panel. The last grid row before the buttons is at least 150 high and
    // grows to hold the line items.
    JPanel mainPanel = new JPanel(new MigLayout("insets 10",
        "[]5[120!]10[]5[120!] 5 [550,fill,grow]",
        "[]2[]2[]2[]2[]2[]2[]2[]2[]2[]2[]2[150,fill,grow]15[]"));
    mainPanel.add(GuiUtils.createBoldLabel("Cliente (*)"), "right");
    mainPanel.add(clienteSelector, "span 3, growx");
    // The tax panel sits in the fifth column and spans 10 rows beside the form fields.
    mainPanel.add(impuestosPanel, "spany 10, grow, wrap");
    mainPanel.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
    mainPanel.add(conceptoField, "span 3, growx, wrap");
    mainPanel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
    mainPanel.add(aplicaParaCombo, "span 2, growx, wrap");
    mainPanel.add(GuiUtils.createSimpleLabel("Acumulable Por"), "right");
    mainPanel.add(acumulableCombo, "span 3, growx, wrap");
    mainPanel.add(GuiUtils.createBoldLabel("Fecha de Pago (*)"), "right");
    mainPanel.add(fechaPagoField, "growx, wrap");
    mainPanel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
    mainPanel.add(formaPagoCombo, "span 3, growx, wrap");
    mainPanel.add(GuiUtils.createSimpleLabel("No de Operación"), "right");
    mainPanel.add(operacionField, "growx, wrap");
    mainPanel.add(GuiUtils.createSimpleLabel("Monto Total"), "right");
    mainPanel.add(GuiUtils.setReadOnly(montoField), "growx");
    mainPanel.add(GuiUtils.createSimpleLabel("Moneda (*)"), "right");
    mainPanel.add(GuiUtils.setReadOnly(monedaField), "growx, wrap");
    mainPanel.add(GuiUtils.createSimpleLabel("Monto Total en MXN"), "right");
    mainPanel.add(GuiUtils.setReadOnly(montoMxnField), "growx");
    mainPanel.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
    mainPanel.add(GuiUtils.setReadOnly(tipoCambioField), "growx, wrap");
    mainPanel.add(GuiUtils.createSimpleLabel("Cuenta Receptora"), "right");
    mainPanel.add(cuentaPanel, "span, growx, wrap");
    mainPanel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
    mainPanel.add(comentariosField, "span, growx, wrap");
    mainPanel.add(partidasScroll, "span, grow, wrap 15");
    mainPanel.add(createButtonsPanel(), "span, center");
    //
    // Listener para dar el focus inicial
    //
    addWindowListener(new DialogWindowListener2(this));
    //
    // El orden de tabulacion es:
    //
    // Cliente, Concepto, Aplica Para, Acumulable Por, Fecha de Pago,
    // Forma de Pago, No Operacion, Moneda, Tipo Cambio, Monto,
    // Comentarios, Boton Aceptar
    //
    setNextFocus(clienteSelector.getFocusComponent(), conceptoField);
    // For combo boxes, the focus chain is hooked on the editor component, because that is where
    // their keystrokes arrive.
    setNextFocus(conceptoField, aplicaParaCombo);
    setNextFocus((JComponent) aplicaParaCombo.getEditor().getEditorComponent(),
        acumulableCombo);
    setNextFocus((JComponent) acumulableCombo.getEditor().getEditorComponent(),
        fechaPagoField);
    setNextFocus(fechaPagoField, formaPagoCombo);
    setNextFocus((JComponent) formaPagoCombo.getEditor().getEditorComponent(),
        operacionField);
    setNextFocus(operacionField, monedaField);
    setNextFocus(monedaField, tipoCambioField);
    setNextFocus(tipoCambioField, montoField);
    setNextFocus(montoField, comentariosField);
    setNextFocus(comentariosField, getAcceptButton());
    //
    // Listeners para las sumas de los valores de los impuestos
    // y de los valores de las partidas
    LabelWithValueHeaderLabel impuestosSumLabel
        = new LabelWithValueHeaderLabel("Sumas:",
            "B.ISR=0, IVA=0, B.IVA Gral=0, B.IVA Cero=0, B.IVA Exento=0");
    impuestosTable.addHeaderLabel(impuestosSumLabel);
    impuestosTable.getSelectionModel()
        .addListSelectionListener(
            new TaxTotalsListener(this, impuestosSumLabel));
    LabelWithValueHeaderLabel partidasSumLabel
        = new LabelWithValueHeaderLabel("Sumas:",
            "Subtotal=0, Total=0");
    partidasTable.addHeaderLabel(partidasSumLabel);
    partidasTable.getSelectionModel()
        .addListSelectionListener(
            new ImporteSumListener(this, partidasSumLabel));
    return mainPanel;
  }// buildPanel

  /**
   * The subtitle says "new" or "modify" depending on whether the payment id is 0, or asks for a
   * client when none is selected.
   */
  final void updateTitle() {
    PersonaDto cliente = clienteSelector.getSelected();
    if (cliente != null) {
      String paraDe = (this.cobro.getId() == 0)
          ? ("Nuevo cobro de: ") : ("Modificar cobro de: ");
      setSubtitle(paraDe + cliente.getNombre());
    } else {
      setSubtitle("Seleccione Cliente");
    }
  }

  // Recarga las opciones de Acumulable Por según Aplica Para
  private void refreshAcumulable() {
    // The combo is cleared and refilled with a leading blank on every call, so it never keeps
    // options from a previous Aplica Para. When Aplica Para is blank, only the blank option is
    // left.
    acumulableCombo.removeAllItems();
    acumulableCombo.addItem("");
    String aplicaPara = StringUtils.stripToNull((String) aplicaParaCombo.getSelectedItem());
    if (aplicaPara != null) {
      CfdiTaxUtils.fillIncomeTypeOptions(aplicaPara, acumulableCombo);
    }
  }

  final void focusCliente() {
    clienteSelector.getFocusComponent().requestFocus();
  }

  public boolean loadCobro() {
    initDialog();
    //
    // Seleccionar el cliente del cobro
    //
    if (this.cobro.getClienteId() > 0) {
      // The scan keeps the last item whose id matches. If none matches, select is called with
      // null.
      PersonaDto clienteEncontrado = null;
      for (PersonaDto persona : clienteSelector.getItems()) {
        if (persona.getId() == this.cobro.getClienteId()) {
          clienteEncontrado = persona;
        }
      }
      clienteSelector.select(clienteEncontrado);
    }
    updateTitle();
    //
    // Cargar forma
    //
    conceptoField.setText(this.cobro.getConcepto());
    // The order matters: Aplica Para is set first, refreshAcumulable then builds the matching
    // options, and only then can the stored Acumulable value be selected from them.
    aplicaParaCombo.setSelectedItem(this.cobro.getAplicaPara());
    refreshAcumulable();
    acumulableCombo.setSelectedItem(this.cobro.getAcumulable());
    fechaPagoField.setDate(this.cobro.getFechaPago());
    formaPagoCombo.setSelectedItem(this.cobro.getFormaPago());
    // If the stored form of payment is not among the keys, the combo falls back to the first
    // option.
    if (formaPagoCombo.getSelectedIndex() == -1) {
      formaPagoCombo.setSelectedIndex(0);
    }
    operacionField.setText(this.cobro.getNumeroOperacion());
    monedaField.setText(this.cobro.getMoneda());
    tipoCambioField.setValue(this.cobro.getTipoCambio());
    montoField.setValue(this.cobro.getMonto());
    montoMxnField.setValue(this.cobro.getMontoMxn());
    // The first item whose id matches is selected. An id of 0, or no match, leaves the current
    // selection unchanged.
    if (this.cobro.getCuentaReceptorId() > 0) {
      for (int i = 0; i < cuentaCombo.getItemCount(); i++) {
        NamedObject objeto = (NamedObject) cuentaCombo.getItemAt(i);
        if (this.cobro.getCuentaReceptorId() == objeto.getId()) {
          cuentaCombo.setSelectedIndex(i);
          break;
        }
      }
    }
    comentariosField.setText(this.cobro.getComentarios());
    //
    // Acciones listeners
    //
    if (clienteSelector.getItems().size() > 0) {
      clienteSelector.addPropertyChangeListener(
          "elemento", new RefreshListener(this));
    }
    // Every change to Aplica Para rebuilds the Acumulable options, which drops the current
    // Acumulable choice.
    aplicaParaCombo.addItemListener((ItemEvent e) -> {
      refreshAcumulable();
    });
    impuestosTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK,
        new ImpuestosDoubleClickListener(this));
    return showDialog();
  }

  // Guardar cambios

  @Override
  public void save() {
    // All checks run before any setter is called, so a thrown exception leaves the DTO unchanged.
    // Client, concepto, payment date and form of payment are required; the other fields may be
    // empty.
    PersonaDto cliente = clienteSelector.getSelected();
    if (cliente == null) {
      throw new RuntimeException("El cliente es requerido");
    }
    // <concepto>
    String concepto = StringUtils.trimToNull(conceptoField.getText());
    if (concepto == null) {
      throw new RuntimeException("El concepto es requerido");
    }
    // <aplicaPara>
    String aplicaPara = StringUtils.trimToNull((String) aplicaParaCombo.getSelectedItem());
    // <acumulable>
    String acumulablePor = StringUtils.trimToNull((String) acumulableCombo.getSelectedItem());
    // <fechaPago>
    Date fechaPago = fechaPagoField.getDate();
    if (fechaPago == null) {
      throw new RuntimeException("La fecha de pago es requerida");
    }
    // <formaPago>
    String formaPago = (String) formaPagoCombo.getSelectedItem();
    if (formaPago == null) {
      throw new RuntimeException("La forma de pago es requerida");
    }
    // <operacion>
    String operacion = operacionField.getText();
    // <cuentaReceptora>
    NamedObject cuentaReceptora = (NamedObject) cuentaCombo.getSelectedItem();
    //
    // <impuestos>
    //
    JSONObject json = new JSONObject();
    for (int i = 0; i < impuestosTable.getRowCount(); i++) {
      DistribucionImpuestos distribucion = (DistribucionImpuestos) impuestosTable.getPojoModel()
          .getPojo(i);
      json.put(Integer.toString(distribucion.getCompId()), distribucion.getJson());
    }
    //
    // Realizar guardado
    //
    this.cobro.setClienteId(cliente.getId());
    this.cobro.setConcepto(concepto);
    this.cobro.setAplicaPara(aplicaPara);
    this.cobro.setAcumulable(acumulablePor);
    this.cobro.setFechaPago(fechaPago);
    this.cobro.setFormaPago(formaPago);
    this.cobro.setNumeroOperacion(operacion);
    // A null selection and the blank placeholder both store 0.
    this.cobro.setCuentaReceptorId(cuentaReceptora != null
        ? cuentaReceptora.getId() : 0);
    this.cobro.setComentarios(StringUtils.trimToNull(comentariosField.getText()));
    this.cobro.setImpuestosMxn(json.toString());
    // Si esta en modo alta, agregar Id
    if (this.cobro.getId() == 0) {
      Integer id = persistence.createCobro(this.cobro, CollectionUtils.getIds(ingresos));
      this.cobro.setId(id);
    } else {
      persistence.updateCobro(this.cobro);
    }
  }

  // Panel evento
  final void editCuenta() {
    // This expects a real account to be selected. EditOriginAccountAction only enables itself when
    // the selected index is above 0.
    NamedObject objeto = (NamedObject) cuentaCombo.getSelectedItem();
    CuentaBancariaDto entidad = (CuentaBancariaDto) objeto.getObject();
    //
    // Preparar catalogos para el nuevo dialog
    //
    List catalogos = this.service.getCatalogos();
    //
    // Editar cuenta de contribuyente
    //
    BankAccountDialog dialog = new BankAccountDialog(
        this, this.service, this.persistence,
        Collections.EMPTY_LIST, catalogos);
    dialog.setSubtitle("Modificar Cuenta del Contribuyente");
    // On accept, the account is re-read from the database and put back at the same index. The code
    // removes it, inserts the fresh copy, then reselects it, because removing the selected item
    // changes the selection.
    if (dialog.openForAccount(entidad, false)) {
      //
      // Forzar refresh de entidad
      //
      entidad = this.dataService.getCuentaBancaria(
          FilterBuilder.filterById(entidad.getId()));
      NamedObject cuenta = new NamedObject(entidad.getId(),
          entidad.getBancoNombre() + "/" + entidad.getCuenta(), entidad);
      int i = cuentaCombo.getSelectedIndex();
      cuentaCombo.removeItemAt(i);
      cuentaCombo.insertItemAt(cuenta, i);
      cuentaCombo.setSelectedIndex(i);
    }
  }

  // Panel evento
  final void addCuenta() {
    List catalogos = this.service.getCatalogos();
    // Crear cuenta de contribuyente
    BankAccountDialog dialog = new BankAccountDialog(
        this, this.service, this.persistence,
        Collections.EMPTY_LIST, catalogos);
    dialog.setSubtitle("Agregar Cuenta del Contribuyente");
    if (dialog.openForAccount(new CuentaBancariaDto(), false)) {
      //
      // Forzar refresh de entidad
      //
      int id = dialog.getAccountId();
      CuentaBancariaDto entidad = this.dataService.getCuentaBancaria(
          FilterBuilder.filterById(id));
      // Insertar la cuenta
      NamedObject cuenta = new NamedObject(entidad.getId(),
          entidad.getBancoNombre() + "/" + entidad.getCuenta(), entidad);
      cuentaCombo.addItem(cuenta);
      cuentaCombo.setSelectedIndex(cuentaCombo.getItemCount() - 1);
    }
  }

  // Panel evento
  final void editImpuestos() {
    // This works on the selected row. The row's compId finds the CFDI's own tax lines, which
    // ImpuestosDialog receives.
    DistribucionImpuestos tax
        = (DistribucionImpuestos) impuestosTable.getSelectedPojo();
    List<CfdiImpuestoDto> impuestosIngreso
        = this.impuestosPorIngreso.get(tax.getCompId());
    ImpuestosDialog dialog = new ImpuestosDialog(this, impuestosIngreso);
    dialog.setTitle("Importe Impuestos");
    dialog.setSubtitle("CFDI Recibido: " + tax.getSerieFolioUuid());
    // When the dialog is accepted, the row is refilled from the returned JSON and redrawn.
    // Clearing the selection then fires the table's selection listeners.
    if (dialog.editDistribucion(tax)) {
      ExtraJsonParser.fillDistribucion(dialog.getImpuestosJson(), tax);
      impuestosTable.getPojoModel().updatePojo(tax);
      impuestosTable.clearSelection();
    }
  }
}// end of class
