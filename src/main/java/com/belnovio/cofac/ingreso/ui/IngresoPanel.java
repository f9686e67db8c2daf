/*
 * Builds and runs a modal Swing form for capturing a CFDI comprobante held in an IngresoDto,
 * spread over four tabs: fiscal data and partidas, related CFDIs, an INE complement and fiscal
 * leyendas. initialize builds the components, and fillFormFromIngreso copies the DTO and its extra
 * JSON into them. The add, edit and remove actions then change the partidas, related groups and
 * INE entities, and each partida change is followed by recalcularTotales. On accept,
 * applyFormToIngreso validates the fields, checks the total against the partidas' taxes and writes
 * everything, including a rebuilt extra JSON, back into the same IngresoDto. onConfirm then saves
 * or updates it through the lookup service; the tax lists, per-tax total fields and applicable-tax
 * set are state shared by the totals and partida code.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.DispositionTypeCatalog;
import com.belnovio.aux.catalog.ElectoralCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.PlaceholderTextField;
import com.belnovio.cofac.partidas.table.JsonMapColumn;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiRelacionadosDtoSupport;
import com.belnovio.cofac.dto.empresa.support.IneEntidadDto;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.dto.global.LeyendaFiscalDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.TextRadioDialog;
import com.belnovio.cofac.dialogs.EntidadDialog;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.swing.components.EditableComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * The tipoComprobante of the given ingreso decides which fields are built, enabled and validated;
 * subclasses can change the receiver label through getTipoReceptor and the mode through the second
 * constructor.
 */
public class IngresoPanel extends FormDialog {

  // --------------------------------------------------------------------------
  // atributos
  // --------------------------------------------------------------------------

  protected List<SucursalDto> sucursales;
  /**
   * Candidates for the client selector; fillFormFromIngreso selects the one whose id equals
   * ingreso.getPersonaId and leaves the selector empty when none matches.
   */
  protected List<PersonaDto> clientes;
  protected List<AgenteVentasDto> agentesVentas;
  /**
   * Passed unchanged to every ItemEditorPanel this form opens.
   */
  protected List<PersonaDto> personas;
  /**
   * Source of the catalogs (monedas, leyendas, own regimes, SAT product and unit keys), of the
   * config and lookup services used for queries and saving, and of the flags handed to the partida
   * editor.
   */
  protected CatalogCache ingresoService;
  /**
   * The comprobante being edited; its tipoComprobante is read while the tabs are built, and
   * applyFormToIngreso overwrites its fields in place, so the caller reads the accepted values
   * from this same object.
   */
  protected IngresoDto ingreso;
  /**
   * Rows loaded into the partidas table by fillFormFromIngreso; their ids also seed
   * partidaIdCounter. A null list starts the table empty.
   */
  protected List<PartidaIngresoDto> partidasIniciales;
  /**
   * Optional extra data; only the "relaciones" key, a list of CfdiRelacionadoDto, is read, by
   * fillFormFromIngreso.
   */
  protected Map<String, Object> extras;

  protected JTabbedPane tabs;

  protected JComboBox regimenPropioCombo;
  /**
   * Null when no sucursal list was given; every use checks for that, and with no combo the stored
   * sucursal id is 0.
   */
  protected ActionEventDisableableComboBox sucursalCombo;
  protected AutoCompletePanel<PersonaDto> clienteSelector;
  protected JComboBox domicilioCombo;
  /**
   * Null when no agent list was given, in which case the agent row is not shown, no confirmation
   * is asked and the stored agent id is 0.
   */
  protected AutoCompletePanel<AgenteVentasDto> agenteCombo;
  protected JComboBox usoCfdiCombo;
  protected JComboBox regimenClienteCombo;
  protected JComboBox serieCombo;
  protected DateField fechaField;
  protected JComboBox formaPagoCombo;
  protected JComboBox condicionesPagoCombo;
  protected JComboBox metodoPagoCombo;
  protected JTextField confirmacionField;
  protected JTextField comentariosField;

  protected BigDecimalTextField subtotalField;
  protected BigDecimalTextField descuentoField;
  protected BigDecimalTextField totalField;
  protected JTextField totalLetraField;
  protected ActionEventDisableableComboBox monedaCombo;
  protected BigDecimalTextField tipoCambioField;
  protected JComboBox exportacionCombo;
  protected JLabel totalLetraLabel;

  protected PlaceholderTextField busquedaField;
  protected PojoTable<PartidaIngresoDto> partidasTable;

  protected PojoTable<CfdiRelacionadosDtoSupport> relacionadosTable;

  /**
   * INE complement controls; the check's state and the proceso and comité selections decide which
   * of the other controls are enabled, through onIneToggled and the two combo listeners.
   */
  JCheckBox ineCheck;
  JComboBox procesoCombo;
  JComboBox comiteCombo;
  JTextField claveContabilidadField;
  PojoTable<IneEntidadDto> entidadesTable;

  JCheckBox leyendasCheck;
  /**
   * Both maps are keyed by the leyenda id as a decimal string, which is also the check's action
   * command.
   */
  Map<String, JCheckBox> leyendaChecks;
  Map<String, JTextField> leyendaFields;

  /**
   * Source of temporary ids for partidas created in this dialog. The ids are always negative and
   * stay below every loaded partida id (see fillFormFromIngreso and addPartida).
   */
  protected int partidaIdCounter = -1;

  /**
   * Every tax known to the form, in the order used for the table columns, the Excel columns and
   * the per-tax totals written on accept.
   */
  protected List<ImpuestoDto> impuestos;
  /**
   * Only the taxes accepted by CfdiReportUtils.isTrasladoOrRetension; these are the taxes that get
   * a total field and the only ones summed by recalcularTotales and recalcularTotal.
   */
  protected List<ImpuestoDto> impuestosFiltrados;

  /**
   * One read-only total field per name in impuestosFiltrados, keyed by nombreUnico and filled in
   * buildTotalesPanel; recalcularTotales and recalcularTotal look fields up without a null check,
   * so every filtered tax needs its entry.
   */
  protected Map<String, BigDecimalTextField> impuestoFields;
  protected List<String> series;
  protected List<String> condicionesPago;
  /**
   * REGULAR shows the partida buttons and search field and saves new comprobantes through
   * saveIngreso; any other mode hides them and inserts through saveIngresoPartidas.
   */
  protected OrdenTipo modo;
  /**
   * Passed to saveIngresoPartidas when a new comprobante is saved outside REGULAR mode; set
   * through setModoIndex before the dialog is accepted.
   */
  protected int modoIndex;

  /**
   * Taxes that apply to the selected client, chosen by RFC length in reloadCatalogos: the names
   * feed recalcularTotal, the DTOs feed the partida editor and product partidas. Both are cleared
   * on every reload.
   */
  protected Set<String> impuestosAplicados;
  protected List<ImpuestoDto> impuestosAplicadosDtos;

  protected TextRadioDialog textRadioDialog;
  protected TextRadioDialog textRadioDialog2;

  /**
   * Created on first use by seleccionarProducto and reused for every later multi-result search.
   */
  protected FilterableTableDialog<ProductoDto> productoDialog;

  // --------------------------------------------------------------------------
  // constructor
  // --------------------------------------------------------------------------

  public IngresoPanel(
      Window owner,
      CatalogCache ingresoService,
      IngresoDto ingreso,
      List<PartidaIngresoDto> partidas,
      Map<String, Object> extras,
      List<SucursalDto> sucursales,
      List<PersonaDto> clientes,
      List<AgenteVentasDto> agentesVentas,
      List<PersonaDto> personas,
      List<ImpuestoDto> impuestos,
      List<String> series,
      List<String> condicionesPago) {
    // Delegates with OrdenTipo.REGULAR, so the partida toolbar and search field are shown and new
    // comprobantes save through saveIngreso.
    this(
        owner,
        ingresoService,
        ingreso,
        partidas,
        extras,
        sucursales,
        clientes,
        agentesVentas,
        personas,
        impuestos,
        series,
        condicionesPago,
        OrdenTipo.REGULAR);
  }

  public IngresoPanel(
      Window owner,
      CatalogCache ingresoService,
      IngresoDto ingreso,
      List<PartidaIngresoDto> partidas,
      Map<String, Object> extras,
      List<SucursalDto> sucursales,
      List<PersonaDto> clientes,
      List<AgenteVentasDto> agentesVentas,
      List<PersonaDto> personas,
      List<ImpuestoDto> impuestos,
      List<String> series,
      List<String> condicionesPago,
      OrdenTipo ordenTipo) {
    super(owner);
    this.ingresoService = ingresoService;
    this.ingreso = ingreso;
    this.partidasIniciales = partidas;
    this.extras = extras;
    this.sucursales = sucursales;
    this.clientes = clientes;
    this.agentesVentas = agentesVentas;
    this.personas = personas;
    this.impuestos = impuestos;
    // Filtered once here into a new list; the totals panel, recalcularTotales and recalcularTotal
    // all read this list instead of the full one.
    impuestosFiltrados =
        impuestos.stream()
            .filter(imp -> CfdiReportUtils.isTrasladoOrRetension(imp.getTipo()))
            .collect(Collectors.toList());
    this.series = series;
    this.condicionesPago = condicionesPago;
    this.modo = ordenTipo;

    // Created empty here; buildTotalesPanel fills impuestoFields and reloadCatalogos fills the two
    // applicable-tax collections.
    impuestoFields = new HashMap<>();
    impuestosAplicados = new HashSet<>();
    impuestosAplicadosDtos = new ArrayList<>();
  }

  public void setModoIndex(int modoIndex) {

    this.modoIndex = modoIndex;
  }

  // --------------------------------------------------------------------------
  // creación de la interface
  // --------------------------------------------------------------------------

  @Override
  protected JComponent createContent() {

    // Every tab builder must run before fillFormFromIngreso, which writes into the components they
    // create; the accept/cancel panel sits below the tab pane.
    tabs = new JTabbedPane();

    tabs.addTab(
        "Comprobante",
        ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"),
        buildComprobanteTab(),
        "Capturar la información del comprobante");
    tabs.addTab(
        "CFDI's Relacionados",
        ResourceUtils.getImage("com/famfamfam/silk/transmit.png"),
        buildRelacionadosTab(),
        "CFDI's relacionados al nuevo CFDI");
    tabs.addTab(
        "INE",
        ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/ine.png"),
        buildIneTab(),
        "Capturar complemento del INE");
    tabs.addTab(
        "Leyendas Fiscales",
        ResourceUtils.getImage("com/famfamfam/silk/layers.png"),
        buildLeyendasTab(),
        "Capturar complemento de Leyendas Fiscales");

    JPanel content = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]10[]"));
    content.add(tabs, "wrap");
    content.add(createAcceptCancelPanel(), "grow 0, al center");

    return content;
  }

  protected JComponent buildComprobanteTab() {
    // Fiscal data sits on top, the partidas table takes the growing middle row and the totals go
    // below; the scroll pane is set to scroll only vertically.
    JPanel content = new JPanel(new MigLayout("insets 5", "[fill,grow]20", "[][fill,grow][]"));

    content.add(buildDatosFiscalesPanel(), "wrap");
    content.add(buildPartidasTab(), "span, grow, wrap");
    content.add(buildTotalesPanel());

    JScrollPane scroll = SwingHelper.createScrollPane(content);
    scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    return scroll;
  }

  protected JPanel buildRelacionadosTab() {
    // crear columnas de la tabla
    List<PojoColumn> columns = new ArrayList<PojoColumn>();

    // Each row is one group of related CFDIs sharing a relation type; the CFDI column shows the
    // destination UUIDs joined with commas, as built in fillFormFromIngreso.
    columns.add(new DefaultPojoColumn("tipoRelacion", "Tipo de Relación"));
    columns.add(new DefaultPojoColumn("cfdisRelacionados", "CFDI's"));

    relacionadosTable =
        new PojoTable<CfdiRelacionadosDtoSupport>(
            CfdiRelacionadosDtoSupport.class,
            columns.toArray(new PojoColumn[columns.size()]),
            false,
            false);
    relacionadosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    relacionadosTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
    relacionadosTable.setSortingType(PojoTable.SORTING_DISABLED);

    JScrollPane tablePanel = new JScrollPane(relacionadosTable);

    // getParent is the viewport of the JScrollPane created just above, so this line must come
    // after it; it paints the empty area below the rows white.
    relacionadosTable.getParent().setBackground(Color.white);

    // crear panel
    JPanel panel = new JPanel(new MigLayout("insets 10", "[][][][fill,grow]", "[][][fill,grow]"));

    panel.add(
        GuiUtils.createSimpleLabel("Agregue uno o varios grupos de CFDI's Relacionados"),
        "span, al l, wrap");

    panel.add(GuiUtils.createButton(new AddRelatedCfdiAction(this)));
    panel.add(GuiUtils.createButton(new EditRelatedCfdiAction(this)));
    panel.add(GuiUtils.createButton(new RemoveRelatedCfdiAction(this)), "wrap");
    panel.add(tablePanel, "span, grow");

    return panel;
  }

  protected JPanel buildIneTab() {

    // crear componentes
    ineCheck = GuiUtils.createCheckBox("Habilitar Complemento para INE");
    procesoCombo = GuiUtils.createComboBox();
    comiteCombo = GuiUtils.createComboBox();
    claveContabilidadField = GuiUtils.createTextField();

    // These literal strings are compared in onIneProcesoChanged, onIneComiteChanged and
    // applyFormToIngreso and stored as they are in the INE JSON, so renaming an item here changes
    // what those checks and the stored data match.
    procesoCombo.addItem("Ordinario");
    procesoCombo.addItem("Precampaña");
    procesoCombo.addItem("Campaña");

    comiteCombo.addItem("Ejecutivo Nacional");
    comiteCombo.addItem("Ejecutivo Estatal");
    comiteCombo.addItem("Directivo Estatal");

    new ComboBoxAutoCompletion(procesoCombo);
    new ComboBoxAutoCompletion(comiteCombo);

    // crear columnas de la tabla
    List<PojoColumn> columns = new ArrayList<PojoColumn>();

    columns.add(new DefaultPojoColumn("entidad", "Entidad", "Nombre de la entidad"));
    columns.add(new DefaultPojoColumn("claveEntidad", "Clave", "Clave de la entidad"));
    columns.add(new DefaultPojoColumn("ambito", "Ámbito", "Indica el ámbito local o federal"));
    columns.add(
        new DefaultPojoColumn("contabilidades", "Contabilidades", "Listado de claves de contabilidad"));

    entidadesTable =
        new PojoTable<IneEntidadDto>(
            IneEntidadDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
    entidadesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    entidadesTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
    entidadesTable.setSortingType(PojoTable.SORTING_DISABLED);

    JScrollPane tablePanel = new JScrollPane(entidadesTable);

    entidadesTable.getParent().setBackground(Color.white);

    // crear panel
    JPanel panel =
        new JPanel(new MigLayout("insets 10", "[]3[150!]3[fill,grow]", "[][][][][][fill,grow]"));

    panel.add(ineCheck, "span, al l, wrap");
    panel.add(GuiUtils.createBoldLabel("Tipo de Proceso (*)"), "al r");
    panel.add(procesoCombo, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Tipo de Comité"), "al r");
    panel.add(comiteCombo, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Clave de Contabilidad"), "al r");
    panel.add(claveContabilidadField, "growx");
    panel.add(
        GuiUtils.createSimpleLabel(
            "(Registrar si se trata de un tipo de proceso ordinario y un comité ejecutivo nacional)"),
        "wrap 10");

    // crear panel de botones
    JPanel buttons = new JPanel(new MigLayout("insets 0"));

    buttons.add(GuiUtils.createButton(new AddEntityAction(this)));
    buttons.add(GuiUtils.createButton(new EditEntityAction(this)));
    buttons.add(GuiUtils.createButton(new RemoveEntityAction(this)));

    panel.add(buttons, "span, al l, wrap");
    panel.add(tablePanel, "span, grow");

    // agregar detectores y listeners
    ineCheck.addActionListener(event -> onIneToggled());
    procesoCombo.addItemListener(event -> onIneProcesoChanged());
    comiteCombo.addItemListener(event -> onIneComiteChanged());
    claveContabilidadField.addKeyListener(new SoloNumerosKeyListener());

    return panel;
  }

  /**
   * Unchecking empties the proceso, comité, clave and the entity table. Whatever the new state,
   * the comité combo is then disabled and the clave field made read-only; the proceso and comité
   * handlers enable them again as the selections allow.
   */
  private void onIneToggled() {
    if (!ineCheck.isSelected()) {
      procesoCombo.setSelectedItem(null);
      comiteCombo.setSelectedItem(null);
      claveContabilidadField.setText(null);

      // Rows are always removed at index 0 until none remain, since each deletion shifts the
      // following rows up by one.
      while (entidadesTable.getRowCount() > 0) {
        entidadesTable.getPojoModel().deletePojo(0);
      }
    }

    boolean ine = ineCheck.isSelected();
    procesoCombo.setEnabled(ine);
    comiteCombo.setEnabled(false);
    claveContabilidadField.setEditable(false);
    // The old and new values always differ here, so every toggle reaches the "ine" property
    // listeners.
    firePropertyChange("ine", !ine, ine);
  }

  /**
   * Comité applies only to the Ordinario proceso; any other choice, or none, clears and disables
   * it, and clearing it runs onIneComiteChanged, which clears the clave.
   */
  private void onIneProcesoChanged() {
    if ("Ordinario".equals((String) procesoCombo.getSelectedItem())) {
      comiteCombo.setEnabled(true);
    } else {
      comiteCombo.setSelectedItem(null);
      comiteCombo.setEnabled(false);
    }
    // false and true always differ, so "ine" listeners are notified on every call, even when
    // nothing actually changed.
    firePropertyChange("ine", false, true);
  }

  /**
   * Ejecutivo Nacional unlocks the clave de contabilidad and empties the entity table; any other
   * value, including none, locks the clave field and clears its text.
   */
  private void onIneComiteChanged() {
    if ("Ejecutivo Nacional".equals((String) comiteCombo.getSelectedItem())) {
      claveContabilidadField.setEditable(true);

      while (entidadesTable.getRowCount() > 0) {
        entidadesTable.getPojoModel().deletePojo(0);
      }
    } else {
      claveContabilidadField.setEditable(false);
      claveContabilidadField.setText(null);
    }
    firePropertyChange("ine", false, true);
  }

  protected JPanel buildLeyendasTab() {
    leyendasCheck = GuiUtils.createCheckBox("Habilitar Complemento para Leyendas Fiscales");
    leyendaChecks = new HashMap<>();
    leyendaFields = new HashMap<>();

    JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[800!]"));

    panel.add(leyendasCheck, "span, al l, wrap");

    // With an empty leyenda catalog only a hint label is shown, no checks are created and both
    // maps stay empty.
    if (ingresoService.getLeyendasFiscales().size() == 0) {
      panel.add(
          GuiUtils.createBoldSizedLabel(
              "Ingrese en Global -> Leyendas Fiscales para agregar leyendas", 12),
          "span, gapleft 30, wrap");
    } else {
      for (LeyendaFiscalDto dto : ingresoService.getLeyendasFiscales()) {
        // This id string is the shared key between the check, its text field and the lookups done
        // in fillFormFromIngreso and applyFormToIngreso.
        String id = Integer.toString(dto.getId());

        JCheckBox check = GuiUtils.createCheckBox("");
        check.setActionCommand(id);

        JTextField field = GuiUtils.createTextField();
        field.setText(dto.getTextoLeyenda());

        leyendaChecks.put(id, check);
        leyendaFields.put(id, field);

        panel.add(check, "gapleft 30");
        panel.add(GuiUtils.setReadOnly(field), "growx, wrap");
      }
    }

    // add listeners
    leyendasCheck.addActionListener(event -> onLeyendasToggled());

    return panel;
  }

  /**
   * Enables or disables every leyenda check and text field together with the master check; turning
   * it off also unchecks them all, so re-enabling starts with none chosen.
   */
  private void onLeyendasToggled() {
    boolean leyendas = leyendasCheck.isSelected();

    leyendaChecks
        .values()
        .stream()
        .forEach(
            item -> {
              item.setEnabled(leyendas);
              if (!leyendas && item.isSelected()) {
                item.setSelected(false);
              }
            });

    leyendaFields.values().stream().forEach(field -> field.setEnabled(leyendas));
  }

  protected JPanel buildDatosFiscalesPanel() {
    // crear los componentes de la forma
    regimenPropioCombo = GuiUtils.createComboBox(ingresoService.getCodeList002());
    // The combo exists only when a sucursal list was given; the rest of the class treats null as
    // having no sucursal.
    sucursalCombo = sucursales != null ? new ActionEventDisableableComboBox(false) : null;

    PojoColumn[] properties =
        new PojoColumn[] {
          new DefaultPojoColumn("rfc", "RFC").setSize("120"),
          new DefaultPojoColumn("nombre", "Nombre").setSize("500")
        };
    // The selector searches the client list by RFC and name and shows each client as "RFC -
    // Nombre"; a DirtyListener is attached to its "elemento" property below.
    clienteSelector =
        new AutoCompletePanel<PersonaDto>(
            PersonaDto.class,
            clientes,
            properties,
            persona -> persona.getRfc() + " - " + persona.getNombre());

    regimenClienteCombo = GuiUtils.createComboBox();
    domicilioCombo = GuiUtils.createComboBox();

    if (agentesVentas != null) {
      agenteCombo =
          new AutoCompletePanel<AgenteVentasDto>(
              AgenteVentasDto.class,
              agentesVentas,
              new PojoColumn[] {
                new DefaultPojoColumn("alias", "Alias").setSize("100"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("400")
              },
              new AgenteVentasTextProvider(this));
    }

    usoCfdiCombo = GuiUtils.createComboBox();
    serieCombo = GuiUtils.createComboBox();
    fechaField = GuiUtils.createDateField("dd/MM/yyyy HH:mm:ss");
    formaPagoCombo = GuiUtils.createComboBox();
    condicionesPagoCombo = GuiUtils.createComboBox();
    metodoPagoCombo = GuiUtils.createComboBox();
    confirmacionField = GuiUtils.createTextField();
    comentariosField = GuiUtils.createTextField();

    // llenar combos
    if (sucursales != null) {
      // Item 0 carries id 0, so leaving "<Sin Sucursal>" selected stores sucursal id 0, the same
      // value fillFormFromIngreso maps back to index 0.
      sucursalCombo.addItem(new NamedObject(0, "<Sin Sucursal>"));
      for (SucursalDto dto : sucursales) {
        sucursalCombo.addItem(NamedObjectFactory.sucursalNamedObject(dto));
      }
    }
    // Forma and método items are catalog keys from DescriptionCatalog.toKey, the same strings
    // stored in the ingreso and tested by syncMetodoPago.
    series.forEach(item -> serieCombo.addItem(item));
    PaymentFormCatalog.listPaymentFormsAlt()
        .forEach(desc -> formaPagoCombo.addItem(DescriptionCatalog.toKey(desc)));
    condicionesPago.forEach(item -> condicionesPagoCombo.addItem(item));
    PaymentCatalog.getPaymentMethodsAlt()
        .forEach(desc -> metodoPagoCombo.addItem(DescriptionCatalog.toKey(desc)));

    // agregar autocomplete
    new ComboBoxAutoCompletion(regimenPropioCombo);
    new ComboBoxAutoCompletion(usoCfdiCombo);
    new ComboBoxAutoCompletion(regimenClienteCombo);
    new ComboBoxAutoCompletion(serieCombo);
    new ComboBoxAutoCompletion(formaPagoCombo);
    // Condiciones de pago is editable so the user can type a value that is not in the list;
    // applyFormToIngreso reads it through trimToNull, turning blank text into null.
    condicionesPagoCombo.setEditable(true);
    new EditableComboBoxAutoCompletion(condicionesPagoCombo);
    new ComboBoxAutoCompletion(metodoPagoCombo);

    // crear panel
    JPanel content =
        new JPanel(new MigLayout("insets 0", "[]5[100!]0[150!] 20 []5[120!]0[130!][100!]"));

    content.add(GuiUtils.createBoldLabel("Régimen Fiscal Propio (*)"), "right");
    content.add(regimenPropioCombo, "span 3, growx, wrap");

    if (sucursalCombo != null) {
      content.add(GuiUtils.createBoldLabel("Sucursal"), "right");
      content.add(sucursalCombo, "span 3, growx, wrap");
    }

    content.add(GuiUtils.createSimpleLabel(getTipoReceptor()), "right");
    content.add(clienteSelector, "span 5, growx, wrap");

    content.add(GuiUtils.createBoldLabel("Régimen Fiscal Cliente (*)"), "right");
    content.add(regimenClienteCombo, "span 3, growx, wrap");

    content.add(GuiUtils.createSimpleLabel("Domicilio"), "right");
    content.add(domicilioCombo, "span 5, growx, wrap");

    if (agenteCombo != null) {
      content.add(GuiUtils.createSimpleLabel("Agente de Ventas"), "right");
      content.add(agenteCombo, "span 3, growx, wrap");
    }

    content.add(GuiUtils.createSimpleLabel("Uso para el Cliente"), "right");
    content.add(usoCfdiCombo, "span 5, growx, wrap");

    content.add(GuiUtils.createSimpleLabel("Serie"), "right");
    content.add(serieCombo, "w 100!");

    content.add(GuiUtils.createSimpleLabel("Fecha de Expedición"), "skip 1, right");
    content.add(fechaField, "growx, wrap");

    content.add(GuiUtils.createSimpleLabel("Forma de Pago"), "right");
    content.add(formaPagoCombo, "growx, span 2");

    content.add(GuiUtils.createSimpleLabel("Condiciones de Pago"), "right");
    content.add(condicionesPagoCombo, "span 2, growx, wrap");

    content.add(GuiUtils.createSimpleLabel("Método de Pago"), "right");
    content.add(metodoPagoCombo, "growx, span 2");

    content.add(GuiUtils.createSimpleLabel("Clave de Confirmación"), "right");
    content.add(confirmacionField, "span 2, growx, wrap");

    content.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
    content.add(comentariosField, "span 5, growx, wrap");

    // add listeners

    clienteSelector.addPropertyChangeListener("elemento", new DirtyListener(this));
    // Enter moves along the form in screen order, and each link skips rows that are absent:
    // without sucursales the régimen propio leads straight to the client search, and without
    // agents the domicilio leads to the uso combo.
    bindEnterNavigation(
        (JComponent) regimenPropioCombo.getEditor().getEditorComponent(),
        sucursalCombo != null ? sucursalCombo : clienteSelector.getSearchField());

    if (sucursalCombo != null) {
      bindEnterNavigation(sucursalCombo, clienteSelector.getSearchField());
    }

    bindEnterNavigation(clienteSelector.getSearchField(), regimenClienteCombo);
    bindEnterNavigation(
        (JComponent) regimenClienteCombo.getEditor().getEditorComponent(), domicilioCombo);

    if (agenteCombo == null) {
      bindEnterNavigation(
          (JComponent) domicilioCombo.getEditor().getEditorComponent(), usoCfdiCombo);
    } else {
      bindEnterNavigation(
          (JComponent) domicilioCombo.getEditor().getEditorComponent(),
          agenteCombo.getSearchField());
      bindEnterNavigation(agenteCombo.getSearchField(), usoCfdiCombo);
    }

    bindEnterNavigation((JComponent) usoCfdiCombo.getEditor().getEditorComponent(), serieCombo);

    bindEnterNavigation((JComponent) serieCombo.getEditor().getEditorComponent(), fechaField);

    bindEnterNavigation(fechaField, formaPagoCombo);

    bindEnterNavigation(
        (JComponent) formaPagoCombo.getEditor().getEditorComponent(), condicionesPagoCombo);

    bindEnterNavigation(
        (JComponent) condicionesPagoCombo.getEditor().getEditorComponent(), metodoPagoCombo);

    bindEnterNavigation(
        (JComponent) metodoPagoCombo.getEditor().getEditorComponent(), confirmacionField);

    // habilitar campos según el tipo de comprobante
    if ("traslado".equals(ingreso.getTipoComprobante()) || "pago".equals(ingreso.getTipoComprobante())) {
      formaPagoCombo.setSelectedItem(null);
      metodoPagoCombo.setSelectedItem(null);
      formaPagoCombo.setEnabled(false);
      metodoPagoCombo.setEnabled(false);
      clienteSelector.setEnabled(false);
      usoCfdiCombo.setEnabled(false);
    } else if ("nomina".equals(ingreso.getTipoComprobante())) {
      usoCfdiCombo.setEnabled(false);
      formaPagoCombo.setEnabled(false);
      metodoPagoCombo.setEnabled(false);
    } else {
      // For every type other than traslado, pago and nómina, a change of forma de pago is handled
      // by ItemSelectionRefreshListener.
      formaPagoCombo.addItemListener(new ItemSelectionRefreshListener(this));
    }

    // condiciones de pago y confirmación
    if ("traslado".equals(ingreso.getTipoComprobante())
        || "pago".equals(ingreso.getTipoComprobante())
        || "nomina".equals(ingreso.getTipoComprobante())) {
      // Condiciones and confirmación are cleared and locked for traslado, pago and nómina;
      // applyFormToIngreso still reads both, so these types store null for each.
      condicionesPagoCombo.setSelectedItem(null);
      condicionesPagoCombo.setEnabled(false);
      confirmacionField.setText(null);
      confirmacionField.setEnabled(false);
    }

    return content;
  }

  /** Retorna la etiqueta del receptor. */
  protected String getTipoReceptor() {
    // Overridable label for the client row; the selector and its validation stay the same whatever
    // text is returned.
    return "Cliente";
  }

  /**
   * Keeps método de pago in step with forma de pago: no forma clears método, a forma whose key
   * starts with the toBeDefined name selects método item 1, and any other forma selects item 0.
   * This relies on the order of PaymentCatalog.getPaymentMethodsAlt, which filled the combo.
   */
  void syncMetodoPago() {
    String formaPago = (String) formaPagoCombo.getSelectedItem();

    if (formaPago == null) {
      metodoPagoCombo.setSelectedItem(null);
    } else if (formaPago.startsWith(PaymentFormCatalog.toBeDefined.getName())) {
      metodoPagoCombo.setSelectedIndex(1);
    } else {
      metodoPagoCombo.setSelectedIndex(0);
    }
  }

  protected JPanel buildPartidasTab() {
    // crear tabla
    partidasTable = createPartidasTable();
    partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    partidasTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
    partidasTable.setSortingType(PojoTable.SORTING_DISABLED);

    JScrollPane tablePanel = new JScrollPane(partidasTable);

    partidasTable.getParent().setBackground(Color.white);

    // crear campo de búsqueda
    busquedaField =
        new PlaceholderTextField(
            "Buscar producto por código o descripción para agregarlo como partida");
    busquedaField.setToolTipText("Buscar por código o por descripción");

    // crear panel
    JPanel panel =
        new JPanel(
            new MigLayout(
                "insets 0",
                "[][][][][][grow]",
                modo == OrdenTipo.REGULAR ? "[][120,fill,grow]" : "[120,fill,grow]"));

    // Only REGULAR mode gets the buttons and the search field; the layout's extra first row exists
    // only then, otherwise the table takes the sole row.
    if (modo == OrdenTipo.REGULAR) {
      panel.add(GuiUtils.createButton(new AddPartidaAction(this)));
      panel.add(GuiUtils.createButton(new EditItemAction(this)));
      panel.add(GuiUtils.createButton(new RemoveItemAction(this)));
      panel.add(GuiUtils.createButton(new GenerateLayoutAction(this)), "gapleft 10");
      panel.add(GuiUtils.createButton(new ImportPartidasAction(this)));
      panel.add(busquedaField, "growx, wrap");
    }

    panel.add(tablePanel, "span, grow");

    // agregar enter al campo
    BusquedaEnterAction enterAction = new BusquedaEnterAction(this);
    KeyStroke enterKey = KeyStroke.getKeyStroke("pressed ENTER");

    busquedaField.getInputMap(JComponent.WHEN_FOCUSED).put(enterKey, "agregarPartida");
    busquedaField.getActionMap().put("agregarPartida", enterAction);

    return panel;
  }

  protected PojoTable<PartidaIngresoDto> createPartidasTable() {
    // crear columnas de tabla
    List<PojoColumn> columns = new ArrayList<>();

    // One column per tax comes first, each reading the entry for its nombreUnico from the
    // partida's impuestos JSON, followed by the fixed columns.
    for (ImpuestoDto imp : impuestos) {
      columns.add(
          new JsonMapColumn(
              "impuestos", imp.getNombreUnico(), imp.getDescripcion(), imp.getNombreUnico()));
    }

    columns.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
    columns.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
    columns.add(new DefaultPojoColumn("codigo", "Código", "Código Interno"));
    columns.add(new DefaultPojoColumn("unidad", "Unidad", "Unidad Interna"));
    columns.add(new DefaultPojoColumn("descripcion", "Descripción"));
    columns.add(
        new DefaultPojoColumn(
            "cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    columns.add(
        new DefaultPojoColumn(
            "costoUnitario",
            "Precio",
            "Precio unitario",
            CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    columns.add(
        new DefaultPojoColumn(
            "importe",
            "Importe",
            "Importe total",
            CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));

    // The discount column is left out for traslado and pago, and the Tercero column is added only
    // for ingreso and egreso comprobantes whose category is not Global.
    if (!"traslado".equals(ingreso.getTipoComprobante()) && !"pago".equals(ingreso.getTipoComprobante())) {
      columns.add(
          new DefaultPojoColumn(
              "descuento",
              "Descuento",
              "Descuento aplicado al importe total",
              CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    }

    columns.add(new DefaultPojoColumn("objetoImpuesto", "Obj Imp", "Objeto Impuesto"));

    if (!"Global".equals(ingreso.getCategoria())
        && ("ingreso".equals(ingreso.getTipoComprobante())
            || "egreso".equals(ingreso.getTipoComprobante()))) {
      columns.add(new DefaultPojoColumn("terceroNombre", "Tercero", "Nombre del tercero"));
    }

    columns.add(new DefaultPojoColumn("comentarios", "Comentarios", "Comentarios"));

    // crear tabla y asignar columnas
    return new PojoTable<PartidaIngresoDto>(
        PartidaIngresoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
  }

  protected JPanel buildTotalesPanel() {

    // inicializar componentes
    subtotalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    descuentoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    totalLetraField = GuiUtils.createTextField();
    monedaCombo = new ActionEventDisableableComboBox();
    tipoCambioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    exportacionCombo = GuiUtils.createComboBox();
    totalLetraLabel = GuiUtils.createBoldSizedLabel("", 14);

    // llenar combos
    DispositionTypeCatalog.catalog.fillComboBoxWithKeys(exportacionCombo);

    // crear autocompletado
    new ComboBoxAutoCompletion(monedaCombo);
    new ComboBoxAutoCompletion(exportacionCombo);

    // corregir tamaño de componentes
    monedaCombo.setMaximumSize(new Dimension(60, 25));

    subtotalField.setHorizontalAlignment(JTextField.RIGHT);
    descuentoField.setHorizontalAlignment(JTextField.RIGHT);
    totalField.setHorizontalAlignment(JTextField.RIGHT);

    // llenar lista de monedas
    if ("pago".equals(ingreso.getTipoComprobante()) || "traslado".equals(ingreso.getTipoComprobante())) {
      monedaCombo.addItem("XXX");
    } else {
      for (MonedaDto moneda : ingresoService.getMonedas()) {
        monedaCombo.addItem(moneda.getCodigo());
      }
    }

    // crear panel de totales de impuestos
    JPanel panelImpuestos = new JPanel(new MigLayout("insets 0", "[100!]5[100!]"));

    // For each filtered tax: a read-only total field stored under its name, a label, and an Enter
    // link to the next tax field or, for the last one, to the accept button. The last row uses
    // "wrap 0", which drops the gap after it.
    for (int i = 0; i < impuestosFiltrados.size(); i += 1) {
      ImpuestoDto impuesto = impuestosFiltrados.get(i);
      boolean more = i < impuestosFiltrados.size() - 1;
      BigDecimalTextField importePartidasField =
          GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
      importePartidasField.setHorizontalAlignment(JTextField.RIGHT);
      GuiUtils.setReadOnly(importePartidasField);

      impuestoFields.put(impuesto.getNombreUnico(), importePartidasField);

      panelImpuestos.add(GuiUtils.createSimpleLabel(impuesto.getNombreUnico()), "right");
      panelImpuestos.add(importePartidasField, "growx, wrap" + (more ? "" : " 0"));

      JComponent next =
          more
              ? impuestoFields.get(impuestosFiltrados.get(i + 1).getNombreUnico())
              : getAcceptButton();

      bindEnterNavigation(impuestoFields.get(impuesto.getNombreUnico()), next);
    }

    // crear panel
    JPanel panel =
        new JPanel(
            new MigLayout(
                "insets 0",
                "[400!]0[100!]5[100!]5[80!]5[80!]5[110!]"));

    panel.add(totalLetraLabel, "left");

    panel.add(GuiUtils.createSimpleLabel("Subtotal"), "right");
    panel.add(GuiUtils.setReadOnly(subtotalField), "growx, wrap");

    panel.add(GuiUtils.createSimpleLabel("Descuento"), "skip 1, right");
    panel.add(GuiUtils.setReadOnly(descuentoField), "growx, wrap");

    panel.add(GuiUtils.createSimpleLabel("Total con Letra"), "left, aligny bottom");
    panel.add(panelImpuestos, "grow, span 2");

    panel.add(GuiUtils.createSimpleLabel("Moneda"), "al center, aligny bottom");
    panel.add(GuiUtils.createSimpleLabel("T. Cambio"), "al center, aligny bottom");
    panel.add(GuiUtils.createSimpleLabel("Exportación"), "al center, aligny bottom, wrap");

    panel.add(GuiUtils.setReadOnly(totalLetraField), "growx");
    panel.add(GuiUtils.createSimpleLabel("Total"), "right");
    panel.add(GuiUtils.setReadOnly(totalField), "growx");

    panel.add(monedaCombo, "center");
    panel.add(GuiUtils.decorateBigDecimal(tipoCambioField), "growx");
    panel.add(exportacionCombo, "w 110!");

    // agregar enter a los campos
    bindEnterNavigation(confirmacionField, descuentoField);
    // Continues the Enter chain from the fiscal panel's confirmation field into the totals; with
    // no filtered taxes it jumps from descuento straight to the accept button.
    bindEnterNavigation(
        descuentoField,
        impuestosFiltrados.size() > 0
            ? impuestoFields.get(impuestosFiltrados.get(0).getNombreUnico())
            : getAcceptButton());

    // agregar detector del combo
    if (!"pago".equals(ingreso.getTipoComprobante()) && !"nomina".equals(ingreso.getTipoComprobante())) {
      // Outside pago and nómina a currency change resets the exchange-rate field and rebuilds the
      // amount in words; for those two types the currency and exportación combos are locked and no
      // listener is added.
      monedaCombo.addActionListener(
          event -> {
            updateTipoCambioField();
            updateTotalLetra();
          });
    } else {
      monedaCombo.setEnabled(false);
      exportacionCombo.setEnabled(false);
    }

    // regresar panel
    return panel;
  }

  /**
   * Rebuilds what depends on the selected client: its regimes, its domicilios from the config
   * service, the uso list and default, the default agent and the applicable taxes. It also empties
   * the related-CFDI table, dropping groups captured before. Totals are recalculated only when
   * resetData is true; fillFormFromIngreso passes false so the stored totals stay on screen.
   */
  protected void reloadCatalogos(boolean resetData) {
    regimenClienteCombo.removeAllItems();
    domicilioCombo.removeAllItems();
    usoCfdiCombo.removeAllItems();
    impuestosAplicados.clear();
    impuestosAplicadosDtos.clear();

    // A blank entry with id 0 always sits at index 0, so domicilio list index i appears at combo
    // index i + 1; applyFormToIngreso refuses id 0.
    domicilioCombo.addItem(new NamedObject(0, ""));

    // recargar regímenes y domicilios
    int selectedIndex = 0;
    PersonaDto persona = clienteSelector.getValue();

    if (persona != null) {
      List regimenes = FormUtils.splitPipeList(persona.getRegimenesFiscales());
      regimenes.forEach(item -> regimenClienteCombo.addItem(item));
      // A client with exactly one regime gets it preselected; with several or none the combo stays
      // unselected until the user chooses.
      regimenClienteCombo.setSelectedItem(regimenes.size() == 1 ? regimenes.get(0) : null);

      // Domicilios of the selected client, ordered by street, exterior number and colonia; each
      // one passes through stripPathPrefixes before it is shown.
      List<DomicilioFiscalDto> domicilios =
          ingresoService
              .getConfigService()
              .findDomiciliosFiscales(
                  CollectionUtils.toList(FilterFactory.eq("e.persona_id", persona.getId())),
                  CollectionUtils.toList(
                      Order.asc("e.calle"), Order.asc("e.exterior"), Order.asc("e.colonia")))
              .stream()
              .peek(dom -> CfdiReportUtils.stripPathPrefixes(dom))
              .collect(Collectors.toList());

      for (int i = 0; i < domicilios.size(); i += 1) {
        DomicilioFiscalDto domicilio = domicilios.get(i);
        domicilioCombo.addItem(NamedObjectFactory.domicilioNamedObject(domicilio));
        // When several domicilios are marked predeterminado the last one wins. Example: domicilios
        // A, B, C with only B marked give selectedIndex 2, because B is list index 1 and the blank
        // entry shifts it by one.
        if (domicilio.isPredeterminado()) {
          selectedIndex = i + 1;
        }
      }

      // usos de CFDI
      if (persona.getRfc().length() == 12) {
        ExpenseTypeCatalog.getNonFiscalCodes()
            .forEach(item -> usoCfdiCombo.addItem(DescriptionCatalog.toKey(item)));
      } else {
        ExpenseTypeCatalog.getPayrollCodes()
            .forEach(item -> usoCfdiCombo.addItem(DescriptionCatalog.toKey(item)));
      }

      // agente de ventas del cliente
      if (agenteCombo != null) {
        // The client's own agent is preselected when its id is positive and found in the list; an
        // id of 0 or less clears the selector, and with no client selected it is cleared as well.
        if (persona.getAgenteVentasId() > 0) {
          for (AgenteVentasDto agente : agentesVentas) {
            if (persona.getAgenteVentasId() == agente.getId()) {
              agenteCombo.select(agente);
              break;
            }
          }
        } else {
          agenteCombo.select((AgenteVentasDto) null);
        }
      }
    } else if (agenteCombo != null) {
      agenteCombo.select((AgenteVentasDto) null);
    }

    domicilioCombo.setSelectedIndex(selectedIndex);
    String predeterminado = null;
    // The client's preferred uso is selected only when it equals one of the keys just loaded;
    // otherwise the combo ends with no selection.
    if (persona != null && persona.getUsoPredeterminado() != null) {
      for (int i = 0; i < usoCfdiCombo.getItemCount(); i += 1) {
        Object object = usoCfdiCombo.getItemAt(i);
        if (object.equals(persona.getUsoPredeterminado())) {
          predeterminado = persona.getUsoPredeterminado();
          break;
        }
      }
    }
    usoCfdiCombo.setSelectedItem(predeterminado);

    // impuestos aplicables
    if (persona != null) {
      // Taxes flagged for física apply to 13-character RFCs and those flagged for moral to
      // 12-character RFCs; any other length applies none. These collections decide which taxes
      // recalcularTotal counts and which the partida editor offers.
      for (ImpuestoDto impuesto : impuestos) {
        if (impuesto.isAplicaFisica() && persona.getRfc().length() == 13) {
          impuestosAplicados.add(impuesto.getNombreUnico());
          impuestosAplicadosDtos.add(impuesto);
        } else if (impuesto.isAplicaMoral() && persona.getRfc().length() == 12) {
          impuestosAplicados.add(impuesto.getNombreUnico());
          impuestosAplicadosDtos.add(impuesto);
        }
      }
    }

    // recalcular totales
    if (resetData) {
      recalcularTotales();
    }

    // CFDI's relacionados
    if (relacionadosTable != null) {
      // Any related groups are dropped on every reload; fillFormFromIngreso loads the stored
      // groups only after its own call to this method, so they survive the initial load.
      relacionadosTable
          .getPojoModel()
          .setDataSource(new LocalListPojoDataSource<CfdiRelacionadosDtoSupport>(new ArrayList()));
    }
  }

  // --------------------------------------------------------------------------
  // inicializar
  // --------------------------------------------------------------------------

  public final boolean initialize() {
    // The components must exist before fillFormFromIngreso writes into them; the method returns
    // whatever showDialog returns.
    buildLayout();
    fillFormFromIngreso();
    return showDialog();
  }

  protected void fillFormFromIngreso() {
    // Currency events stay off during the whole load, so setting the stored currency does not
    // reset the exchange rate or the amount in words before the stored values are placed; they are
    // switched back on once taxes and words are set.
    monedaCombo.setEventEnabled(false);

    // sucursal
    if (sucursalCombo != null) {
      sucursalCombo.setEventEnabled(false);

      // A stored sucursal id not found among the items falls back to index 0, the "<Sin Sucursal>"
      // entry; events are off so this selection triggers no handlers.
      if (ingreso.getSucursalId() != 0) {
        int selectedIndex = 0;
        for (int i = 0; i < sucursalCombo.getItemCount(); i++) {
          NamedObject item = (NamedObject) sucursalCombo.getItemAt(i);
          if (item.getId() == ingreso.getSucursalId()) {
            selectedIndex = i;
            break;
          }
        }
        sucursalCombo.setSelectedIndex(selectedIndex);
      } else {
        sucursalCombo.setSelectedIndex(0);
      }

      sucursalCombo.setEventEnabled(true);
    }

    // cliente
    for (PersonaDto persona : clientes) {
      if (ingreso.getPersonaId() == persona.getId()) {
        clienteSelector.select(persona);
        break;
      }
    }

    // reset de catálogos
    reloadCatalogos(false);

    // domicilio
    if (ingreso.getDomicilioId() > 0) {
      // The stored domicilio overrides the client's predeterminado only when found at an index
      // above 0; an unknown id keeps the choice made during the reload.
      int selectedIndex = 0;
      for (int i = 0; i < domicilioCombo.getItemCount(); i++) {
        NamedObject item = (NamedObject) domicilioCombo.getItemAt(i);
        if (item.getId() == ingreso.getDomicilioId()) {
          selectedIndex = i;
          break;
        }
      }
      if (selectedIndex > 0) {
        domicilioCombo.setSelectedIndex(selectedIndex);
      }
    }

    // agente de ventas
    if (agenteCombo != null && ingreso.getAgenteVentasId() > 0) {
      // A positive stored agent id found in the list replaces the client's default agent chosen
      // during the reload; otherwise the reload's choice stays.
      for (AgenteVentasDto agenteVentas : agentesVentas) {
        if (ingreso.getAgenteVentasId() == agenteVentas.getId()) {
          agenteCombo.select(agenteVentas);
          break;
        }
      }
    }

    // obtener extra json
    JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());

    // datos varios
    regimenPropioCombo.setSelectedItem(extra.optString("rf", null));
    usoCfdiCombo.setSelectedItem(ingreso.getUso());
    regimenClienteCombo.setSelectedItem(extra.optString("rf_rec", null));
    serieCombo.setSelectedItem(ingreso.getSerie());
    fechaField.setDate(ingreso.getFechaExpedicion());
    formaPagoCombo.setSelectedItem(StringUtils.trimToNull(ingreso.getFormaPago()));
    condicionesPagoCombo.setSelectedItem(StringUtils.trimToNull(ingreso.getCondicionesPago()));
    metodoPagoCombo.setSelectedItem(StringUtils.trimToNull(ingreso.getMetodoPago()));
    confirmacionField.setText(StringUtils.trimToNull(ingreso.getConfirmacion()));
    subtotalField.setValue(ingreso.getSubtotal());
    descuentoField.setValue(ingreso.getDescuento());
    totalField.setValue(ingreso.getTotal());
    monedaCombo.setSelectedItem(ingreso.getMoneda());
    // Called here to set the rate field's editability for the stored currency; it also overwrites
    // the value, so the stored rate must be set after it.
    updateTipoCambioField();
    tipoCambioField.setValue(ingreso.getTipoCambio());
    exportacionCombo.setSelectedItem(ingreso.getExportacion());
    // The bold label shown next to the amount in words displays the comprobante type.
    totalLetraLabel.setText(ingreso.getTipoComprobante());

    // cargar datos de partidas
    if (partidasIniciales != null) {
      partidasTable
          .getPojoModel()
          .setDataSource(new LocalListPojoDataSource<PartidaIngresoDto>(partidasIniciales));
      for (PartidaIngresoDto partida : partidasIniciales) {
        // New partidas get ids below every loaded id, so they never match a stored row. Example:
        // loaded ids 10 and 12 give min(-1, 10, 12) = -1, and the decrement below leaves -2;
        // addPartida then hands out -2 first.
        partidaIdCounter = Math.min(partidaIdCounter, partida.getId());
      }
      partidaIdCounter -= 1;
    } else {
      partidasTable
          .getPojoModel()
          .setDataSource(new LocalListPojoDataSource<PartidaIngresoDto>(new ArrayList()));
    }

    // recorrer impuestos
    List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(ingreso.getImpuestos());
    for (CfdiImpuestoDto impuesto : impuestos) {
      if (impuestoFields.containsKey(impuesto.getNombreUnico())) {
        impuestoFields.get(impuesto.getNombreUnico()).setValue(impuesto.getValor());
      }
    }

    updateTotalLetra();

    monedaCombo.setEventEnabled(true);

    // cargar CFDI's Relacionados
    if (extras != null && extras.containsKey("relaciones")) {
      // separar por grupos
      List<CfdiRelacionadoDto> cfdiRels = (List<CfdiRelacionadoDto>) extras.get("relaciones");
      // Groups are formed from each CfdiRelacionadoDto's grupo number and loaded as rows 1 to n in
      // order, matching the numbering getRelacionadosDtos writes back; each row takes the
      // tipoRelacion of its first item and lists the destination UUIDs.
      Map<Integer, List<CfdiRelacionadoDto>> relMap =
          cfdiRels
              .stream()
              .collect(Collectors.groupingBy((rel) -> (Integer) rel.getGrupo()));

      for (int i = 1; i <= relMap.size(); i++) {
        List<CfdiRelacionadoDto> items = relMap.get(i);

        CfdiRelacionadosDtoSupport support = new CfdiRelacionadosDtoSupport();
        support.setTipoRelacion(items.get(0).getTipoRelacion());
        support.setCfdis(items);
        support.setCfdisRelacionados(
            items
                .stream()
                .map((rel) -> rel.getDestinoUuid())
                .collect(Collectors.joining(", ")));

        relacionadosTable.getPojoModel().insertPojo(support);
      }
    }

    // cargar comentarios
    comentariosField.setText(extra.optString("com"));

    // cargar complemento INE
    if (ineCheck != null) {
      // The INE controls are reset first, and onIneToggled then applies the enabled state for the
      // stored flag before any stored value is set.
      ineCheck.setSelected(extra.has("ine"));
      procesoCombo.setSelectedItem(null);
      comiteCombo.setSelectedItem(null);
      claveContabilidadField.setText(null);

      entidadesTable
          .getPojoModel()
          .setDataSource(new LocalListPojoDataSource<IneEntidadDto>(new ArrayList<>()));

      onIneToggled();

      if (ineCheck.isSelected()) {
        JSONObject json = extra.getJSONObject("ine");

        // Order matters because the combos' item listeners run on these calls: setting proceso
        // enables or clears the comité, and setting the comité clears the clave unless it is
        // Ejecutivo Nacional, in which case it empties the entity table. So the clave is set after
        // the comité and entities are loaded after both.
        procesoCombo.setSelectedItem(json.getString("proceso"));
        comiteCombo.setSelectedItem(StringUtils.trimToNull(json.optString("comite")));
        claveContabilidadField.setText(StringUtils.trimToNull(json.optString("id_cont")));

        // cargar entidades
        if (json.has("entidades")) {
          JSONObject entidades = json.getJSONObject("entidades");

          // Entities are stored under keys "1", "2" and so on, and are read in that order until
          // the first missing key, with 76 as the last key tried; each clave_ent is looked up in
          // ElectoralCatalog for its name and description.
          for (int index = 1; index <= 76; index += 1) {
            String key = Integer.toString(index);
            if (!entidades.has(key)) {
              break;
            }

            JSONObject entidad = entidades.getJSONObject(key);
            NamedDescription namedDescription = ElectoralCatalog.catalog.find(entidad.getString("clave_ent"));

            IneEntidadDto ineEntidad = new IneEntidadDto();
            ineEntidad.setClaveEntidad(namedDescription.getName());
            ineEntidad.setEntidad(namedDescription.getDescription());
            ineEntidad.setAmbito(StringUtils.trimToNull(entidad.optString("ambito")));
            ineEntidad.setContabilidades(new ArrayList<>());

            if (entidad.has("id_cont")) {
              JSONArray array = entidad.getJSONArray("id_cont");
              for (int j = 0; j < array.length(); j++) {
                ineEntidad.getContabilidades().add(array.getString(j));
              }
            }

            entidadesTable.getPojoModel().insertPojo(ineEntidad);
          }
        }
      }

      // Runs once more so the comité's enabled state matches the final proceso, including the case
      // where the complement is off and proceso is empty.
      onIneProcesoChanged();
    }

    // cargar complemento Leyendas fiscales
    if (leyendasCheck != null) {
      // Stored leyendas sit under keys 1 to n; each stored text t is matched against the current
      // catalog, and a text no longer in the catalog is skipped, leaving no check on for it.
      leyendasCheck.setSelected(extra.has("leyendasFiscales"));
      onLeyendasToggled();
      if (leyendasCheck.isSelected()) {
        JSONObject leyendas = extra.getJSONObject("leyendasFiscales");

        for (int i = 1; i <= leyendas.length(); i += 1) {
          JSONObject obj = leyendas.getJSONObject(Integer.toString(i));
          String texto = obj.getString("t");
          LeyendaFiscalDto leyenda =
              ingresoService.getLeyendasFiscales().stream().filter(l -> (l.getTextoLeyenda().equals(texto))).findFirst().orElse(null);

          if (leyenda != null) {
            if (leyendaChecks.containsKey(Integer.toString(leyenda.getId()))) {
              leyendaChecks.get(Integer.toString(leyenda.getId())).setSelected(true);
            }
          }
        }
      }
    }
  }

  // --------------------------------------------------------------------------
  // operaciones específicas
  // --------------------------------------------------------------------------

  public List<PartidaIngresoDto> getPartidas() {
    // Collects the rows in table order into a new list; the DTOs are the ones held by the table
    // model.
    List<PartidaIngresoDto> partidas = new ArrayList<>();

    for (int i = 0; i < partidasTable.getRowCount(); i++) {
      partidas.add(partidasTable.getPojoModel().getPojo(i));
    }

    return partidas;
  }

  protected List<CfdiRelacionadoDto> getRelacionadosDtos() {
    // recorrer la tabla y obtener los DTO's de la tabla
    List<CfdiRelacionadoDto> items = new ArrayList<>();

    // Group numbers are rewritten from row order on every call, 1 for the first row, so deleted
    // rows leave no gaps; the DTOs held by each group are changed in place.
    for (int i = 0; i < relacionadosTable.getRowCount(); i++) {
      CfdiRelacionadosDtoSupport support = relacionadosTable.getPojoModel().getPojo(i);
      for (CfdiRelacionadoDto rel : support.getCfdis()) {
        rel.setGrupo(i + 1);
        items.add(rel);
      }
    }

    return items;
  }

  /**
   * Validates the form and copies it into ingreso only after every check has passed. Invalid input
   * throws RuntimeException with a message for the user, and a total mismatch throws
   * IllegalArgumentException from Spring's Assert; false is returned only when the user declines
   * to go on without an agent. Nothing is written to ingreso before the last check, so a rejected
   * accept leaves the DTO unchanged.
   */
  protected boolean applyFormToIngreso() {
    // validar entradas generales

    // régimen fiscal propio
    String regimenPropioId = (String) regimenPropioCombo.getSelectedItem();

    if (regimenPropioId == null) {
      throw new RuntimeException("Requiere asignar el régimen fiscal propio");
    }

    // sucursal
    int sucursalId = 0;
    if (sucursalCombo != null) {
      NamedObject sucursal = (NamedObject) sucursalCombo.getSelectedItem();

      if (sucursal == null) {
        throw new RuntimeException("La sucursal es inválida");
      }

      sucursalId = sucursal.getId();
    }

    // cliente
    PersonaDto persona = clienteSelector.getValue();

    if (persona == null) {
      throw new RuntimeException("Seleccione un cliente válido");
    }

    // régimen fiscal del cliente
    String regimenClienteId = (String) regimenClienteCombo.getSelectedItem();

    if (regimenClienteId == null) {
      throw new RuntimeException("Requiere asignar el régimen fiscal del cliente");
    }

    // domicilio fiscal
    if (domicilioCombo.getSelectedItem() == null) {
      throw new RuntimeException("El domicilio es inválido");
    }

    // The blank first entry has id 0, so reaching this point with it selected means no domicilio
    // was chosen.
    NamedObject domicilio = (NamedObject) domicilioCombo.getSelectedItem();
    if (domicilio.getId() == 0) {
      throw new RuntimeException("El domicilio es requerido");
    }

    // agente de ventas
    AgenteVentasDto agente = null;
    // A missing agent is allowed after confirmation; any answer other than OK ends the accept with
    // false instead of an exception.
    if (agenteCombo != null) {
      agente = agenteCombo.getValue();
      if (agente == null) {
        int result =
            JOptionPane.showConfirmDialog(
                this,
                "No se seleccionó ningún agente de ventas, " + "¿Continuar?",
                "Confirmación",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (result != JOptionPane.OK_OPTION) {
          return false;
        }
      }
    }

    // uso del cliente
    String usoCliente = (String) usoCfdiCombo.getSelectedItem();

    if (usoCliente == null) {
      throw new RuntimeException("El uso del CFDI para el cliente es requerido");
    }

    // serie
    String serie = StringUtils.trimToEmpty((String) serieCombo.getSelectedItem());

    // fecha de expedición
    Date fechaExpedicion = fechaField.getDate();

    if (fechaExpedicion == null) {
      throw new RuntimeException("Escriba la fecha de expedición");
    }

    // forma de pago
    String metodoPago = "";
    String formaPago = "";

    // Forma de pago is required and read only for ingreso and egreso; every other type stores an
    // empty string.
    if ("ingreso".equals(ingreso.getTipoComprobante()) || "egreso".equals(ingreso.getTipoComprobante())) {
      formaPago = (String) formaPagoCombo.getSelectedItem();

      if (formaPago == null) {
        throw new RuntimeException("Escriba una forma de págo válida");
      }
    }

    // método de pago
    if ("ingreso".equals(ingreso.getTipoComprobante())
        || "egreso".equals(ingreso.getTipoComprobante())
        || "nomina".equals(ingreso.getTipoComprobante())) {
      // Método de pago is required for ingreso, egreso and nómina; the remaining types store an
      // empty string.
      metodoPago = StringUtils.trimToNull((String) metodoPagoCombo.getSelectedItem());

      if (metodoPago == null) {
        throw new RuntimeException("Seleccione un método de págo válido");
      }
    }

    // condiciones de pago
    String condicionesPago = StringUtils.trimToNull((String) condicionesPagoCombo.getSelectedItem());

    // clave de confirmación
    String confirmacion = StringUtils.trimToNull(confirmacionField.getText());

    // obtener lista de partidas
    List<PartidaIngresoDto> partidas = getPartidas();

    // At least one partida is required whatever the comprobante type.
    if (partidas.size() == 0) {
      throw new RuntimeException("No existen partidas para la factura");
    }

    // obtener totales
    BigDecimal subtotal = subtotalField.getValue();
    BigDecimal descuento = descuentoField.getValue();
    BigDecimal total = totalField.getValue();
    String totalLetra = totalLetraField.getText();

    // totalLinea starts as subtotal minus descuento and is then moved by the taxes found on the
    // partidas below.
    BigDecimal totalLinea = CfdiReportUtils.subtractAmounts(subtotal, descuento);

    // obtener impuestos de las partidas
    Set<String> impuestosUsados = new HashSet<>();
    // Each partida's impuestos JSON is parsed once and kept by row index, while every tax name
    // used on any partida is collected.
    Map<Integer, List<CfdiImpuestoDto>> mapaImpuestos = new HashMap<>();
    for (int index = 0; index < partidas.size(); index += 1) {
      PartidaIngresoDto partida = partidas.get(index);
      List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(partida.getImpuestos());
      mapaImpuestos.put(index, impuestos);
      for (CfdiImpuestoDto cimp : impuestos) {
        impuestosUsados.add(cimp.getNombreUnico());
      }
    }

    // verificamos los totales por tipo de impuesto
    Map<String, CfdiImpuestoDto> totales = new LinkedHashMap<>();
    // One accumulator per known tax that appears on at least one partida, kept in impuestos order
    // by the LinkedHashMap, so the JSON written to ingreso lists taxes in that order.
    for (ImpuestoDto impuesto : this.impuestos) {
      if (!impuestosUsados.contains(impuesto.getNombreUnico())) {
        continue;
      }
      CfdiImpuestoDto ti = new CfdiImpuestoDto();

      ti.setNombreUnico(impuesto.getNombreUnico());
      ti.setBase(NumericUtils.ZERO);
      ti.setSiglas(impuesto.getSiglas());
      ti.setTipo(impuesto.getTipo());
      ti.setPosicion(impuesto.getPosicion());
      ti.setPorcentaje(impuesto.getPorcentaje());
      ti.setLocal(impuesto.isLocal());
      ti.setValor(NumericUtils.ZERO);

      totales.put(impuesto.getNombreUnico(), ti);
    }

    // Sums base and valor per tax name over all partidas; these sums, not the values shown in the
    // tax fields, become the ingreso's impuestos JSON.
    for (int i = 0; i < partidas.size(); i += 1) {
      for (CfdiImpuestoDto ci : mapaImpuestos.get(i)) {
        CfdiImpuestoDto ti = totales.get(ci.getNombreUnico());
        ti.setBase(CfdiReportUtils.sumAmounts(ti.getBase(), ci.getBase()));
        ti.setValor(CfdiReportUtils.sumAmounts(ti.getValor(), ci.getValor()));

        // Taxes passing isTrasladoOrRetension move totalLinea: retenciones subtract, the rest add.
        // Example: subtotal 1000, descuento 0, a traslado valor 160 and a retención valor 100 give
        // 1060. The assertion after the loop requires the total field to equal this figure; that
        // field comes from recalcularTotal, which counts only the client's applicable taxes, while
        // this sum counts every such tax on the partidas.
        if (CfdiReportUtils.isTrasladoOrRetension(ci.getTipo())) {
          if (CfdiReportUtils.isRetencionType(ci.getTipo())) {
            totalLinea = CfdiReportUtils.subtractAmounts(totalLinea, ci.getValor());
          } else {
            totalLinea = CfdiReportUtils.sumAmounts(totalLinea, ci.getValor());
          }
        }
      }
    }

    // verificar el total con el total de impuestos calculado por tipo
    Assert.isTrue(
        NumericUtils.eq(total, totalLinea),
        "El total ("
            + FormUtils.formatAmount(total)
            + ") no coincide con los impuesto marcados en las partidas ("
            + FormUtils.formatAmount(totalLinea)
            + ")");

    // moneda
    String moneda = StringUtils.trimToNull((String) monedaCombo.getSelectedItem());

    // A currency is required for every type, including the XXX-only types.
    if (moneda == null) {
      throw new RuntimeException("Seleccione una moneda válida");
    }

    // tipo de cambio
    BigDecimal tipoCambio = tipoCambioField.getValue();
    // A currency other than MXN and XXX needs an exchange rate above zero; an empty field counts
    // as zero through safeBg.
    if (!"MXN".equals(moneda) && !"XXX".equals(moneda) && NumericUtils.lteZero(NumericUtils.safeBg(tipoCambio))) {
      throw new RuntimeException("Cuando la moneda no es MXN, debe escribir el tipo de cambio");
    }

    // exportación
    String exportacion = (String) exportacionCombo.getSelectedItem();

    if (exportacion == null) {
      throw new RuntimeException("Indique el campo de exportación");
    }

    // An exportación key starting with the definitive entry's name is always rejected with an
    // explanatory message.
    if (exportacion.startsWith(DispositionTypeCatalog.definitive.getName())) {
      throw new RuntimeException(
          "CoFac no soporta la opción de exportación '"
              + exportacion
              + "' "
              + "por que no cuenta con el complemento de comercio exterior");
    }

    // construir el nuevo json extra
    JSONObject extraJson = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
    // Built from the stored extra JSON, so keys this form does not manage are kept; rf and rf_rec
    // are overwritten, while com, ine and leyendasFiscales are removed and written again only when
    // there is content for them.
    extraJson.put("rf", regimenPropioId);
    extraJson.put("rf_rec", regimenClienteId);
    extraJson.remove("com");

    if (comentariosField.getText().trim().length() > 0) {
      extraJson.put("com", comentariosField.getText().trim());
    }

    // verificar y agregar complemento INE
    extraJson.remove("ine");

    // An enabled complement needs a proceso, and Ordinario with Ejecutivo Nacional also needs the
    // clave; Ordinario entities must have no ámbito, while Precampaña and Campaña entities must
    // each have one.
    if (ineCheck != null && ineCheck.isSelected()) {
      String proceso = (String) procesoCombo.getSelectedItem();
      if (proceso == null) {
        throw new RuntimeException("El tipo de proceso es requerido");
      }

      String comite = (String) comiteCombo.getSelectedItem();
      String contabilidad = StringUtils.stripToNull(claveContabilidadField.getText());

      if ("Ordinario".equals(proceso) && "Ejecutivo Nacional".equals(comite) && contabilidad == null) {
        throw new RuntimeException("La clave de contabilidad es requerida");
      }

      // verificar entidades
      for (int i = 0; i < entidadesTable.getRowCount(); i++) {
        IneEntidadDto ent = entidadesTable.getPojoModel().getPojo(i);
        if ("Ordinario".equals(proceso) && ent.getAmbito() != null) {
          throw new RuntimeException("No se debe registrar ámbito cuando el proceso es ordinario");
        } else if ("Precampaña".equals(proceso) || "Campaña".equals(proceso)) {
          if (ent.getAmbito() == null) {
            throw new RuntimeException(
                "El ámbito es requerido cuando el proceso es precampaña o campaña");
          }
        }
      }

      JSONObject ineJson = new JSONObject();
      // ineJson is attached before it is filled; the JSONObject holds the reference, so the puts
      // that follow still end up in extraJson.
      extraJson.put("ine", ineJson);
      ineJson.put("proceso", proceso);

      if (comite != null) {
        ineJson.put("comite", comite);
      }

      if (contabilidad != null) {
        ineJson.put("id_cont", contabilidad);
      }

      // Entities are written under keys "1" to "n" in table order, the layout fillFormFromIngreso
      // reads back; id_cont is omitted for a row without contabilidades.
      if (entidadesTable.getRowCount() > 0) {
        JSONObject entidadesJson = new JSONObject();

        for (int i = 0; i < entidadesTable.getRowCount(); i++) {
          IneEntidadDto ent = entidadesTable.getPojoModel().getPojo(i);
          String key = Integer.toString(i + 1);
          JSONObject obj = new JSONObject();

          obj.put("clave_ent", ent.getClaveEntidad());
          if (ent.getAmbito() != null) {
            obj.put("ambito", ent.getAmbito());
          }

          if (ent.getContabilidades() != null && ent.getContabilidades().size() > 0) {
            JSONArray array = new JSONArray();

            for (String item : ent.getContabilidades()) {
              array.put(item);
            }

            obj.put("id_cont", array);
          }

          entidadesJson.put(key, obj);
        }
        ineJson.put("entidades", entidadesJson);
      }
    }

    // verificar y agregar leyendas fiscales
    extraJson.remove("leyendasFiscales");

    // Checked leyendas are numbered 1, 2 and onward in catalog order, skipping unchecked ones,
    // each storing its disposición (d), norma (n) and text (t); with none checked the key is left
    // out although the complement is enabled.
    if (leyendasCheck != null && leyendasCheck.isSelected()) {
      JSONObject leyendasJson = new JSONObject();
      int index = 0;

      for (LeyendaFiscalDto leyenda : ingresoService.getLeyendasFiscales()) {
        String leyendaId = Integer.toString(leyenda.getId());
        if (leyendaChecks.get(leyendaId).isSelected()) {
          JSONObject obj = new JSONObject();

          obj.put("d", leyenda.getDisposicionFiscal());
          obj.put("n", leyenda.getNorma());
          obj.put("t", leyenda.getTextoLeyenda());

          index += 1;
          leyendasJson.put(Integer.toString(index), obj);
        }
      }

      // agregar leyendas si existen al menos una
      if (leyendasJson.length() > 0) {
        extraJson.put("leyendasFiscales", leyendasJson);
      }
    }

    // copiar datos al objeto ingreso

    // datos generales

    ingreso.setSucursalId(sucursalId);
    // From here on ingreso is overwritten field by field; cuentaPago, motivoDescuento and origenId
    // are always reset, and the agent id becomes 0 when none was chosen.
    ingreso.setPersonaId(persona.getId());
    ingreso.setDomicilioId(domicilio.getId());
    ingreso.setAgenteVentasId(agente != null ? agente.getId() : 0);
    ingreso.setUso(usoCliente);
    ingreso.setFechaExpedicion(fechaExpedicion);
    ingreso.setSerie(serie);
    ingreso.setFormaPago(formaPago);
    ingreso.setCondicionesPago(condicionesPago);
    ingreso.setMetodoPago(metodoPago);
    ingreso.setCuentaPago("");
    ingreso.setExportacion(exportacion);

    // A discount of zero or less is stored as null instead of as an amount.
    ingreso.setDescuento(descuento != null && NumericUtils.gtZero(descuento) ? descuento : null);
    ingreso.setMotivoDescuento("");

    ingreso.setOrigenId(0);

    // totales
    ingreso.setMoneda(moneda);
    ingreso.setTipoCambio(tipoCambio);
    ingreso.setSubtotal(subtotal);
    ingreso.setTotal(total);
    ingreso.setTotalLetra(totalLetra);
    // Writes the per-tax totals rebuilt from the partidas during validation, in impuestos order.
    ingreso.setImpuestos(
        TaxUtils.taxListToJson(totales.values().stream().collect(Collectors.toList())));

    ingreso.setConfirmacion(confirmacion);
    ingreso.setExtra(extraJson.toString());

    return true;
  }

  /**
   * Runs applyFormToIngreso first; a false result keeps the dialog open, and an exception from it
   * prevents any save call. Partidas and related groups are read afterwards, so group numbers are
   * freshly assigned. For a new comprobante the id returned by the service is stored back into
   * ingreso, where the caller can read it.
   */
  @Override
  protected void onConfirm() {
    // aplicar formulario
    if (!applyFormToIngreso()) {
      setKeepOpen(true);
      return;
    }

    // obtener partidas
    List<PartidaIngresoDto> partidas = getPartidas();

    // obtener CFDI's Relacionados
    List<CfdiRelacionadoDto> relacionados = getRelacionadosDtos();

    // grabar datos de factura
    if (ingreso.getId() == 0) {
      // Id 0 means a new comprobante. Non-regular modes insert through saveIngresoPartidas with
      // modoIndex and send no related CFDIs; updates always send them.
      if (modo == OrdenTipo.REGULAR) {
        int id = ingresoService.getLookupService().saveIngreso(ingreso, partidas, relacionados);
        ingreso.setId(id);
      } else {
        int id = ingresoService.getLookupService().saveIngresoPartidas(modoIndex, ingreso, partidas);
        ingreso.setId(id);
      }
    } else {
      ingresoService.getLookupService().updateIngreso(ingreso, partidas, relacionados);
    }
  }

  // --------------------------------------------------------------------------
  // utilidades
  // --------------------------------------------------------------------------

  private void updateTipoCambioField() {
    // No currency, MXN or XXX clear and lock the rate; any other currency resets it to zero and
    // unlocks it, so switching currency discards a rate already typed.
    String moneda = StringUtils.trimToNull((String) monedaCombo.getSelectedItem());

    if (moneda == null || "MXN".equals(moneda) || "XXX".equals(moneda)) {
      tipoCambioField.setValue(null);
      tipoCambioField.setEditable(false);
    } else {
      tipoCambioField.setValue(NumericUtils.ZERO);
      tipoCambioField.setEditable(true);
    }
  }

  /** Recalcula todos los totales de las partidas. */
  protected void recalcularTotales() {
    // obtenemos valores duros
    BigDecimal subtotal = NumericUtils.ZERO;
    // Subtotal, descuento and per-tax sums are built only for ingreso, egreso and nómina; other
    // types end with zeros. A partida with a zero importe is skipped entirely, taxes included.
    BigDecimal descuento = NumericUtils.ZERO;

    Map<String, BigDecimal> totalMap = new HashMap<>();

    // sólo calcular en ingreso, egreso y nómina
    if ("ingreso".equals(ingreso.getTipoComprobante())
        || "egreso".equals(ingreso.getTipoComprobante())
        || "nomina".equals(ingreso.getTipoComprobante())) {
      // recorremos partidas
      for (int i = 0; i < partidasTable.getRowCount(); i += 1) {
        // obtenemos información de la partida
        PartidaIngresoDto partida = partidasTable.getPojoModel().getPojo(i);

        if (NumericUtils.eqZero(partida.getImporte())) {
          continue;
        }

        // subtotal y descuento
        subtotal = NumericUtils.bgAdd(subtotal, partida.getImporte());
        descuento = NumericUtils.bgAdd(descuento, partida.getDescuento());

        // impuestos
        if (partida.getImpuestos() != null) {
          // Reads each filtered tax's "v" value from the partida's JSON map keyed by nombreUnico,
          // using zero when "v" is missing. Example: two partidas with v 16.00 and 8.00 for the
          // same tax leave 24.00 in that tax's field.
          JSONObject map = new JSONObject(partida.getImpuestos());

          for (ImpuestoDto imp : impuestosFiltrados) {
            if (!map.has(imp.getNombreUnico())) {
              continue;
            }
            BigDecimal totalImp = map.getJSONObject(imp.getNombreUnico()).optBigDecimal("v", NumericUtils.ZERO);
            BigDecimal taxValue =
                CfdiReportUtils.sumAmounts(
                    totalImp, totalMap.getOrDefault(imp.getNombreUnico(), NumericUtils.ZERO));

            totalMap.put(imp.getNombreUnico(), taxValue);
          }
        }
      }
    }

    // actualizamos los componentes visuales
    subtotalField.setValue(subtotal);

    descuentoField.setValue(descuento);

    // Every filtered tax field is rewritten, with zero when no partida carried that tax, so no
    // value from an earlier calculation remains.
    for (ImpuestoDto imp : impuestosFiltrados) {
      if (totalMap.containsKey(imp.getNombreUnico())) {
        impuestoFields.get(imp.getNombreUnico()).setValue(totalMap.get(imp.getNombreUnico()));
      } else {
        impuestoFields.get(imp.getNombreUnico()).setValue(NumericUtils.ZERO);
      }
    }

    // actualizar total
    recalcularTotal();
  }

  /** Recalcula el total a partir del subtotal, el descuento y los impuestos. */
  private void recalcularTotal() {
    // restar el descuento al subtotal
    BigDecimal total =
        NumericUtils.bgDel(subtotalField.getValue(), NumericUtils.safeBg(descuentoField.getValue()));

    // Starts from subtotal minus descuento, adds traslado fields and subtracts the rest of the
    // filtered list, counting only taxes applicable to the client. Example: subtotal 500,
    // descuento 50, traslado 72 and retención 45 give 477. A tax field for a tax the client lacks
    // is displayed but leaves the total unchanged.
    for (ImpuestoDto impuesto : impuestosFiltrados) {
      // aplicar sólo los impuestos del cliente
      if (impuestosAplicados.contains(impuesto.getNombreUnico())) {
        BigDecimal tax = NumericUtils.safeBg(impuestoFields.get(impuesto.getNombreUnico()).getValue());
        if (CfdiReportUtils.isTrasladoType(impuesto.getTipo())) {
          total = NumericUtils.bgAdd(total, tax);
        } else {
          total = NumericUtils.bgDel(total, tax);
        }
      }
    }

    totalField.setValue(total);
    updateTotalLetra();
  }

  private void updateTotalLetra() {
    BigDecimal total = totalField.getValue();
    String monedaId = StringUtils.trimToNull((String) monedaCombo.getSelectedItem());

    // No currency chosen yet (none is set as default under Global > Configuraciones Globales):
    // no amount in words; applyFormToIngreso asks for a currency on accepting.
    if (monedaId == null) {
      totalLetraField.setText("");
      return;
    }

    // A currency code missing from the monedas catalog throws instead of leaving old words on
    // screen; otherwise the words come from amountInWords with the total and that currency.
    MonedaDto moneda =
        ingresoService
            .getMonedas()
            .stream()
            .filter(item -> monedaId.equals(item.getCodigo()))
            .findFirst()
            .orElseThrow(
                () ->
                    new RuntimeException(
                        String.format(
                            "El código de moneda '%s' no existe en el catálogo de monedas",
                            monedaId)));

    totalLetraField.setText(CfdiReportUtils.amountInWords(total, moneda));
  }

  /** Agrega una partida vacía. */
  void addPartidaVacia() {
    // creamos el objeto vacío
    PartidaIngresoDto partida = new PartidaIngresoDto();
    // An empty partida starts with zero amounts and no SAT keys; the editor opened by addPartida
    // is where they get filled.
    partida.setCodigoSat(null);
    partida.setUnidadSat(null);
    partida.setCantidad(NumericUtils.ZERO);
    partida.setCodigo(null);
    partida.setUnidad("");
    partida.setDescripcion("");
    partida.setComentarios("");
    partida.setCostoUnitario(NumericUtils.ZERO);
    partida.setImporte(NumericUtils.ZERO);
    partida.setDescuento(NumericUtils.ZERO);
    // Marked as tax object when the client has at least one applicable tax, otherwise as no tax
    // object; addPartidaDesdeProducto uses the same rule.
    partida.setObjetoImpuesto(
        DescriptionCatalog.toKey(
            impuestosAplicadosDtos.size() == 0 ? TaxObjectType.noTaxObject : TaxObjectType.taxObject));

    // agregar impuestos predeterminados en partidas
    List<CfdiImpuestoDto> list = new ArrayList<>();

    // Default taxes come from the whole impuestos list, not only the client's applicable ones,
    // each built with new CfdiImpuestoDto(imp) and no base or valor set here.
    for (ImpuestoDto imp : impuestos) {
      if (imp.isPredeterminadoEnPartidas()) {
        list.add(new CfdiImpuestoDto(imp));
      }
    }

    partida.setImpuestos(TaxUtils.taxListToJson(list));

    // mostramos el formulario
    addPartida(partida, ingresoService.isFlag800(), false);
  }

  /** Busca el producto escrito en el campo de texto y lo agrega como partida. */
  void buscarProducto() {
    // obtenemos el texto
    String texto = busquedaField.getText().trim();
    // Two characters or fewer are refused with a beep, and the text is selected so it can be
    // retyped.
    if (texto.length() <= 2) {
      busquedaField.selectAll();
      busquedaField.requestFocus();
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    // buscar el código en la lista
    List<ProductoDto> productos = null;
    // An exact code match among enabled products is tried first; only when it finds nothing does a
    // second query, filtered on description, run.
    productos =
        ingresoService
            .getConfigService()
            .findProductos(
                CollectionUtils.toList(
                    FilterFactory.eq("e.codigo", texto), FilterFactory.eq("e.deshabilitado", false)),
                CollectionUtils.toList(Order.asc("e.codigo")),
                -1,
                -1);

    ProductoDto producto = null;

    if (productos.size() == 0) {
      productos =
          ingresoService
              .getConfigService()
              .findProductos(
                  CollectionUtils.toList(
                      FilterFactory.con("e.descripcion", texto),
                      FilterFactory.eq("e.deshabilitado", false)),
                  CollectionUtils.toList(Order.asc("e.descripcion")),
                  -1,
                  -1);
      if (productos.size() == 1) {
        // un único resultado
        producto = productos.get(0);
      }
    } else if (productos.size() == 1) {
      // un único resultado
      producto = productos.get(0);
    }

    // Several matches open the selection dialog and no match throws; when the dialog closes
    // without a choice the search text is reselected and nothing is added.
    if (producto == null && productos.size() > 1) {
      // solicitar seleccionar el producto
      producto = seleccionarProducto(productos);
    } else if (producto == null) {
      throw new RuntimeException("No se encontró ningun producto");
    }

    if (producto == null) {
      busquedaField.selectAll();
      busquedaField.requestFocus();
      return;
    }

    // Paquete and Agrupador products are refused; the search text is cleared only after this
    // check, so a refused product keeps the typed text.
    if ("Paquete".equals(producto.getTipo()) || "Agrupador".equals(producto.getTipo())) {
      throw new RuntimeException("Productos de tipo Paquete o Agrupador no se pueden registrar como partidas");
    }

    // agregamos la partida basada en un producto
    busquedaField.setText(null);
    busquedaField.requestFocus();

    addPartidaDesdeProducto(producto);
  }

  /**
   * Writes into each product's costoCompra the price the dialog shows: costoVenta when taxes are
   * included, otherwise costoVenta plus each matching traslado and minus every other matching tax,
   * each rounded to two decimals. Example: costoVenta 100.00 with a traslado of 16.00 and a
   * retención of 10.00 shows 106.00. The costoCompra values of the given products are overwritten.
   */
  private ProductoDto seleccionarProducto(List<ProductoDto> productos) {
    // copiar costos con impuestos
    for (ProductoDto producto : productos) {
      producto.setCostoCompra(producto.getCostoVenta());
      if (!producto.isIncluyeImpuestos()) {
        List<String> taxes = TaxUtils.getProductTaxCodes(producto);
        BigDecimal importeImpuestos = NumericUtils.ZERO;

        for (ImpuestoDto imp : impuestos) {
          if (taxes.contains(imp.getNombreUnico())) {
            BigDecimal valorImpuesto =
                CfdiReportUtils.round2(
                    NumericUtils.bgAmountOfPercent(producto.getCostoCompra(), imp.getPorcentaje()));
            if (CfdiReportUtils.isTrasladoType(imp.getTipo())) {
              importeImpuestos = CfdiReportUtils.sumAmounts(importeImpuestos, valorImpuesto);
            } else {
              importeImpuestos = CfdiReportUtils.subtractAmounts(importeImpuestos, valorImpuesto);
            }
          }
        }

        producto.setCostoCompra(NumericUtils.bgAdd(producto.getCostoCompra(), importeImpuestos));
      }
    }

    // crear el diálogo de selección
    if (productoDialog == null) {
      PojoColumn[] columns = {
        new DefaultPojoColumn("codigo", "Código"),
        new DefaultPojoColumn("unidad", "Unidad"),
        new DefaultPojoColumn("descripcion", "Descripción"),
        new DefaultPojoColumn(
            "costoCompra",
            "Precio",
            "Precio unitario de venta",
            CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
      };

      productoDialog = new FilterableTableDialog<ProductoDto>(this, null, ProductoDto.class, columns);
      productoDialog.setTitle("Seleccionar");
      productoDialog.setFormTitle("La búsqueda arrojó varios resultados");
      productoDialog.setFormDescription("Seleccione un resultado");
      productoDialog.buildLayout();
      productoDialog.setSize(600, 400);
      productoDialog.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
      productoDialog.getTable().getColumnModel().getColumn(0).setPreferredWidth(110);
      productoDialog.getTable().getColumnModel().getColumn(1).setPreferredWidth(60);
      productoDialog.getTable().getColumnModel().getColumn(2).setPreferredWidth(310);
    }

    // showWithItems returns true only when the user picks a row.
    if (productoDialog.showWithItems(productos)) {
      return productoDialog.getSelectedPojo();
    }

    // null tells buscarProducto to reselect the search text without adding a partida.
    return null;
  }

  /**
   * Builds a one-unit partida priced at costoVenta with importe rounded to two decimals, attaching
   * only taxes that are both among the product's tax codes and applicable to the client, each with
   * base equal to the importe and a rounded valor. The editor is told whether the product price
   * includes taxes and asked to update totals.
   */
  private void addPartidaDesdeProducto(ProductoDto producto) {
    // crear el objeto de partida
    PartidaIngresoDto partida = new PartidaIngresoDto();

    partida.setCodigoSat(producto.getCodigoSat());
    partida.setUnidadSat(producto.getUnidadSat());
    partida.setCantidad(NumericUtils.ONE);
    partida.setCodigo(producto.getCodigo());
    partida.setUnidad(producto.getUnidad());
    partida.setDescripcion(producto.getDescripcion());
    partida.setComentarios("");
    partida.setCostoUnitario(producto.getCostoVenta());
    partida.setImporte(CfdiReportUtils.round2(NumericUtils.bgMuliply(partida.getCantidad(), partida.getCostoUnitario())));
    partida.setDescuento(NumericUtils.ZERO);
    partida.setObjetoImpuesto(
        DescriptionCatalog.toKey(
            impuestosAplicadosDtos.size() == 0 ? TaxObjectType.noTaxObject : TaxObjectType.taxObject));

    // obtener lista de impuestos del producto
    List<String> taxes = TaxUtils.getProductTaxCodes(producto);

    List<CfdiImpuestoDto> list = new ArrayList<>();
    for (ImpuestoDto imp : impuestosAplicadosDtos) {
      if (taxes.contains(imp.getNombreUnico())) {
        CfdiImpuestoDto partidaImp = new CfdiImpuestoDto(imp);
        partidaImp.setBase(partida.getImporte());
        partidaImp.setValor(
            CfdiReportUtils.round2(
                NumericUtils.bgAmountOfPercent(partidaImp.getBase(), partidaImp.getPorcentaje())));
        list.add(partidaImp);
      }
    }
    partida.setImpuestos(TaxUtils.taxListToJson(list));

    // mostramos el formulario
    addPartida(partida, producto.isIncluyeImpuestos(), true);
  }

  /** Agrega una nueva partida. */
  protected void addPartida(
      PartidaIngresoDto partida, boolean incluyeImpuestos, boolean updateTotales) {
    // mostramos el formulario con todos los datos
    final ItemEditorPanel form =
        new ItemEditorPanel(
            this,
            ingresoService,
            personas,
            impuestosAplicadosDtos,
            ingreso.getTipoComprobante(),
            incluyeImpuestos,
            ingresoService.isFlag802(),
            ingresoService.isFlag801());
    form.setFormTitle("Agregar Partida");
    // The counter is decremented first and the previous value becomes the id, so every call gets a
    // new negative id, even when the editor is then cancelled. Example: with the counter at -2 the
    // partida gets -2 and the counter becomes -3.
    partidaIdCounter -= 1;
    partida.setId(partidaIdCounter + 1);

    // The row is inserted and totals recalculated only when loadItem reports acceptance; the
    // inserted object is whatever collectItem returns for this partida.
    if (form.loadItem(partida, updateTotales)) {
      partidasTable.getPojoModel().insertPojo(form.collectItem(partida));

      // actualizar el resumen
      recalcularTotales();
    }
  }

  /** Exporta las partidas a un archivo de excel. */
  protected void exportarPartidas() {
    Workbook workbook;
    Sheet sheet;
    Font font;

    try {
      // Writes to a temporary .xlsx that is deleted when the JVM exits and then opens it; any
      // failure along the way is rethrown wrapped in a RuntimeException.
      File file = File.createTempFile("cofac", ".xlsx");
      file.deleteOnExit();
      workbook = ExcelHelper.createWorkbookForFile(file);
      sheet = ExcelHelper.createSheet(workbook, "Hoja 1");
      font = ExcelHelper.createFont(workbook, null, 10, true, false);

      CellStyle style = workbook.createCellStyle();
      style.setFont(font);

      // y is the next row and x the next column; each cell call uses the current value and then
      // advances it.
      int y = 0, x = 0;

      // header de tabla
      Row row = ExcelHelper.getOrCreateRow(sheet, y++);
      // The eleven fixed headers come first in this order, then one SI/NO column per tax in
      // impuestos order; leerPartidasExcel expects this same layout and reads tax headers from
      // column 11.
      ExcelHelper.setCellString(row, x++, "Código SAT").setCellStyle(style);
      ExcelHelper.setCellString(row, x++, "Unidad SAT").setCellStyle(style);
      ExcelHelper.setCellString(row, x++, "Código (opcional)").setCellStyle(style);
      ExcelHelper.setCellString(row, x++, "Unidad (opcional)").setCellStyle(style);
      ExcelHelper.setCellString(row, x++, "Descripción").setCellStyle(style);
      ExcelHelper.setCellString(row, x++, "Cantidad").setCellStyle(style);
      ExcelHelper.setCellString(row, x++, "Precio Unitario").setCellStyle(style);
      ExcelHelper.setCellString(row, x++, "Subtotal").setCellStyle(style);
      ExcelHelper.setCellString(row, x++, "Descuento").setCellStyle(style);
      ExcelHelper.setCellString(row, x++, "Objeto Impuesto").setCellStyle(style);
      ExcelHelper.setCellString(row, x++, "Comentarios (opcional)").setCellStyle(style);

      for (ImpuestoDto imp : impuestos) {
        ExcelHelper.setCellString(row, x++, imp.getNombreUnico() + " (SI/NO)").setCellStyle(style);
      }

      // lineas tablas
      for (int i = 0; i < partidasTable.getRowCount(); i += 1) {
        PartidaIngresoDto partida = partidasTable.getPojoModel().getPojo(i);
        x = 0;

        Row lineRow = ExcelHelper.getOrCreateRow(sheet, y++);

        ExcelHelper.setCellString(lineRow, x++, partida.getCodigoSat());
        ExcelHelper.setCellString(lineRow, x++, partida.getUnidadSat());
        ExcelHelper.setCellString(lineRow, x++, StringUtils.trimToEmpty(partida.getCodigo()));
        ExcelHelper.setCellString(lineRow, x++, StringUtils.trimToEmpty(partida.getUnidad()));
        ExcelHelper.setCellString(lineRow, x++, partida.getDescripcion());
        ExcelHelper.setCellDecimal(lineRow, x++, partida.getCantidad());
        ExcelHelper.setCellDecimal(lineRow, x++, partida.getCostoUnitario());
        ExcelHelper.setCellDecimal(lineRow, x++, partida.getImporte());
        ExcelHelper.setCellDecimal(lineRow, x++, partida.getDescuento());
        // Only the first two characters of the objeto impuesto key are exported; leerPartidasExcel
        // pads them back and maps them to the catalog key.
        ExcelHelper.setCellString(lineRow, x++, StringUtils.substring(partida.getObjetoImpuesto(), 0, 2));
        ExcelHelper.setCellString(lineRow, x++, StringUtils.trimToEmpty(partida.getComentarios()));

        JSONObject map = VentaJsonUtils.parseJsonOrEmpty(partida.getImpuestos());
        for (ImpuestoDto imp : impuestos) {
          // true when the partida's JSON has an entry for the tax, false otherwise.
          ExcelHelper.setCellBoolean(lineRow, x++, map.has(imp.getNombreUnico()));
        }
      }

      // mostrar documento
      GuiUtils.openFile(ExcelHelper.writeWorkbookToFile(workbook, file));
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /** Importa las partidas desde el excel para incluirlas en la tabla de partidas. */
  protected void importarPartidas() {
    // null means the file chooser was cancelled; the whole file is read before any row is
    // inserted, so a bad row leaves the table unchanged.
    List<PartidaIngresoDto> items = leerPartidasExcel();
    if (items != null) {
      items.forEach(dto -> partidasTable.getPojoModel().insertPojo(dto));

      // actualizar totales
      recalcularTotales();
    }
  }

  /**
   * Reads the layout written by exportarPartidas from the first sheet: row 0 holds headers and
   * every following row through the last is a partida. Any invalid value aborts the whole import
   * with a message naming the cell, and the workbook is closed whether reading succeeds or fails.
   */
  protected List<PartidaIngresoDto> leerPartidasExcel() {
    File file = FileChooserHelper.chooseExcel(this);
    if (file == null) {
      return null;
    }

    // Tax lookup by nombreUnico; Collectors.toMap throws IllegalStateException when two taxes
    // share a name.
    Map<String, ImpuestoDto> map =
        impuestos.stream().collect(Collectors.toMap(dto -> dto.getNombreUnico(), dto -> dto));

    Workbook workbook = ExcelHelper.openWorkbookFile(file);
    List<PartidaIngresoDto> partidas = new ArrayList<>();

    int x = 0, y = 0;

    try {
      Sheet sheet = ExcelHelper.getSheetByIndex(workbook, 0);
      int lastRow = sheet.getLastRowNum();
      // A last row number below 1 means the sheet has no data rows after the header.
      if (lastRow < 1) {
        throw new RuntimeException("El archivo está vacío");
      }

      // obtener la lista de impuestos
      Row row = ExcelHelper.getOrCreateRow(sheet, 0);
      // Tax headers start right after the eleven fixed columns and are read until the first blank
      // cell.
      x = 11;
      boolean loop = true;
      List<String> impuestos = new ArrayList<>();

      while (loop) {
        String codigo = StringUtils.trimToNull(ExcelHelper.getCellText(row, x++));
        if (codigo != null) {
          // Cuts a suffix such as " (SI/NO)" at the character before '('. Example: "IVA16 (SI/NO)"
          // has '(' at index 6, so substring 0 to 5 gives "IVA16". Each resulting name must exist
          // in the impuestos list.
          if (StringUtils.indexOf(codigo, '(') > 0) {
            codigo = StringUtils.substring(codigo, 0, StringUtils.indexOf(codigo, '(') - 1);
          }
          if (!map.containsKey(codigo)) {
            throw new RuntimeException("El impuesto '" + codigo + "' no ha sido definido");
          }
          impuestos.add(codigo);
        } else {
          loop = false;
        }
      }

      // leer las líneas
      for (y = 1; y <= lastRow; y++) {
        row = ExcelHelper.getOrCreateRow(sheet, y);
        x = 0;

        // código del SAT
        String codigoSat = StringUtils.trimToNull(ExcelHelper.getCellDisplayText(row, x++));

        // SAT product and unit keys must both exist in the service's catalogs keyed by clave.
        if (codigoSat == null || !ingresoService.getProductosServicioByClave().containsKey(codigoSat)) {
          throw new RuntimeException("El código del SAT '" + codigoSat + "' es invalido");
        }

        // unidad del SAT
        String unidadSat = StringUtils.trimToNull(ExcelHelper.getCellText(row, x++));

        if (unidadSat == null || !ingresoService.getUnidadesMedidaByClave().containsKey(unidadSat)) {
          throw new RuntimeException("La unidad del SAT '" + unidadSat + "' es invalida");
        }

        // código y unidad internas
        String codigo = StringUtils.trimToEmpty(ExcelHelper.getCellDisplayText(row, x++));
        String unidad = StringUtils.trimToEmpty(ExcelHelper.getCellText(row, x++));

        // descripción
        String descripcion = StringUtils.trimToNull(ExcelHelper.getCellText(row, x++));
        if (descripcion == null) {
          throw new RuntimeException("La descripción es invalida");
        }

        // cantidad
        BigDecimal cantidad = NumericUtils.bgRound(ExcelHelper.getCellDecimal(row, x++), 6);
        if (NumericUtils.lteZero(cantidad)) {
          throw new RuntimeException("La cantidad es cero o negativa");
        }

        // costo unitario
        BigDecimal costoUnitario = NumericUtils.bgRound(ExcelHelper.getCellDecimal(row, x++), 6);
        if (NumericUtils.lteZero(costoUnitario)) {
          throw new RuntimeException("El precio unitario es cero o negativa");
        }

        // subtotal = costo unitario * cantidad
        BigDecimal subtotal = CfdiReportUtils.round2(NumericUtils.bgMuliply(cantidad, costoUnitario));
        BigDecimal importe = CfdiReportUtils.round2(ExcelHelper.getCellDecimal(row, x++));
        if (NumericUtils.lteZero(importe)) {
          throw new RuntimeException("El subtotal es cero o negativa");
        }

        if (NumericUtils.ne(subtotal, importe)) {
          throw new RuntimeException(
              "El subtotal calculado ("
                  + FormatUtils.MillionFormat.format(subtotal)
                  + ") y el especificado en excel ("
                  + FormatUtils.MillionFormat.format(importe)
                  + ") no coinciden");
        }

        // descuento
        BigDecimal descuento = CfdiReportUtils.round2(ExcelHelper.getCellDecimal(row, x++));
        // A discount of zero is allowed; only negative values are refused.
        if (NumericUtils.ltZero(descuento)) {
          throw new RuntimeException("El descuento es negativo");
        }

        // objeto impuesto
        String objetoImpuesto =
            StringUtils.trimToEmpty(
                StringUtils.leftPad(ExcelHelper.getCellDisplayText(row, x++), 2, '0'));
        if (TaxObjectType.catalog.find(objetoImpuesto) == null) {
          throw new RuntimeException("El código de objeto impuesto es inválido: " + objetoImpuesto);
        }

        // comentarios
        String comentarios = StringUtils.trimToEmpty(ExcelHelper.getCellText(row, x++));

        // impuestos
        BigDecimal base = CfdiReportUtils.subtractAmounts(importe, descuento);
        List<CfdiImpuestoDto> itemImp = new ArrayList<>();

        for (String tax : impuestos) {
          ImpuestoDto imp = map.get(tax);
          if (ExcelHelper.getCellBoolean(row, x++)) {
            BigDecimal cImporte = NumericUtils.ZERO;
            if (CfdiReportUtils.isTrasladoOrRetension(imp.getTipo())) {
              cImporte = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(base, imp.getPorcentaje()));
            }
            CfdiImpuestoDto cImp = new CfdiImpuestoDto(imp);
            cImp.setBase(base);
            cImp.setValor(cImporte);
            itemImp.add(cImp);
          }
        }

        // crear y agregar la partida
        PartidaIngresoDto partida = new PartidaIngresoDto();
        partida.setCodigoSat(codigoSat);
        partida.setUnidadSat(unidadSat);
        partida.setCantidad(cantidad);
        partida.setCodigo(codigo);
        partida.setUnidad(unidad);
        partida.setDescripcion(descripcion);
        partida.setComentarios(comentarios);
        partida.setCostoUnitario(costoUnitario);
        partida.setImporte(importe);
        partida.setDescuento(descuento);
        partida.setObjetoImpuesto(DescriptionCatalog.findKey(objetoImpuesto, TaxObjectType.catalog));
        partida.setImpuestos(TaxUtils.taxListToJson(itemImp));

        // agregar a la lista local
        partidas.add(partida);
      }

      return partidas;
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(
          "Ocurrió un error al leer una celda, en la fila "
              + ExcelHelper.toCellAddress(y, x - 1)
              + ": "
              + ex.getMessage());
    } finally {
      ExcelHelper.closeWorkbook(workbook);
    }
  }

  /** Edita una partida (desde la tabla). */
  protected void editarPartida() {
    // Edits the selected row's DTO with an editor built on the client's applicable taxes, as in
    // addPartida.
    PartidaIngresoDto partida = partidasTable.getSelectedPojo();

    // mostramos el formulario
    ItemEditorPanel form =
        new ItemEditorPanel(
            this,
            ingresoService,
            personas,
            impuestosAplicadosDtos,
            ingreso.getTipoComprobante(),
            ingresoService.isFlag800(),
            ingresoService.isFlag802(),
            ingresoService.isFlag801());
    form.setFormTitle("Modificar Partida");

    // The row is replaced only when the editor is accepted. Prices are always edited with the
    // global isFlag800 setting.
    if (form.loadItem(partida, false)) {
      partidasTable.getPojoModel().updatePojo(form.collectItem(partida));

      // actualizar el resumen
      recalcularTotales();
    }
  }

  /** Elimina las partidas seleccionadas de la tabla. */
  void eliminarPartidas() {
    // Rows are removed by object, so deletion order does not matter; totals are recalculated even
    // when nothing was selected.
    List<PartidaIngresoDto> partidas = partidasTable.getSelectedPojos();

    for (PartidaIngresoDto partida : partidas) {
      partidasTable.getPojoModel().deletePojo(partida);
    }

    // actualizar resumen
    recalcularTotales();
  }

  /** Agrega un nuevo grupo relacionado a la tabla. */
  protected void agregarRelacionado() {
    // verificar el cliente
    PersonaDto cliente = clienteSelector.getValue();

    // A client must be selected before the related-CFDI editor opens; the editor receives the
    // service through a supplier.
    if (cliente == null) {
      throw new RuntimeException("Seleccione un cliente primero");
    }

    // creamos y asignamos el formulario
    final RelatedCfdiPanel form = new RelatedCfdiPanel(this, () -> ingresoService);

    // loadRelations with null opens an empty form, and the new group is added only when it returns
    // true.
    if (form.loadRelations((CfdiRelacionadosDtoSupport) null)) {
      relacionadosTable.getPojoModel().insertPojo(form.getRelations());
    }
  }

  /** Edita un grupo relacionado de la tabla. */
  protected void editarRelacionado() {
    // verificar el cliente
    PersonaDto cliente = clienteSelector.getValue();

    if (cliente == null) {
      throw new RuntimeException("Seleccione un cliente primero");
    }

    // obtenemos el grupo
    CfdiRelacionadosDtoSupport relaciones = relacionadosTable.getSelectedPojo();

    // creamos y asignamos el formulario
    final RelatedCfdiPanel form = new RelatedCfdiPanel(this, () -> ingresoService);

    // The edited group replaces the selected one only when the editor returns true.
    if (form.loadRelations(relaciones)) {
      relacionadosTable.getPojoModel().updatePojo(form.getRelations());
    }
  }

  /** Elimina los grupos relacionados de la tabla. */
  protected void eliminarRelacionados() {
    // Groups are removed by object, so the selection order does not matter.
    List<CfdiRelacionadosDtoSupport> items = relacionadosTable.getSelectedPojos();
    for (CfdiRelacionadosDtoSupport item : items) {
      relacionadosTable.getPojoModel().deletePojo(item);
    }
  }

  /**
   * Needs a proceso; the dialog receives the proceso, the comité and the claves already in the
   * table, and on acceptance a new row is built from the dialog's values.
   */
  void agregarEntidadIne() {
    // obtener proceso
    String proceso = (String) procesoCombo.getSelectedItem();
    if (proceso == null) {
      throw new RuntimeException("Seleccione un tipo de proceso");
    }

    // obtener tipo de comité
    String comite = (String) comiteCombo.getSelectedItem();

    // agregar entidades registradas actualmente
    List<String> entidades = new ArrayList<>();

    for (int i = 0; i < entidadesTable.getRowCount(); i++) {
      IneEntidadDto ent = entidadesTable.getPojoModel().getPojo(i);
      entidades.add(ent.getClaveEntidad());
    }

    // mostrar diálogo de entidad
    EntidadDialog dialog = new EntidadDialog(this, proceso, comite, entidades);
    dialog.setFormTitle("Agregar Entidad");

    if (dialog.cargarEntidad((IneEntidadDto) null)) {
      // agregar en la tabla
      IneEntidadDto ent = new IneEntidadDto();

      ent.setClaveEntidad(dialog.getEntidadNombre());
      ent.setEntidad(dialog.getEntidadDescripcion());
      ent.setAmbito(dialog.getAmbito());
      ent.setContabilidades(dialog.getClavesContabilidad());

      entidadesTable.getPojoModel().insertPojo(ent);
    }
  }

  void editarEntidadIne() {
    // obtener proceso
    String proceso = (String) procesoCombo.getSelectedItem();
    if (proceso == null) {
      throw new RuntimeException("Seleccione un tipo de proceso");
    }

    // The claves of every other row are passed, leaving the edited row's own clave out; the
    // selected DTO is then updated in place and replaced at the same index.
    int row = entidadesTable.getSelectedRow();
    IneEntidadDto selected = entidadesTable.getPojoModel().getPojo(row);

    // obtener tipo de comité
    String comite = (String) comiteCombo.getSelectedItem();

    // agregar entidades registradas actualmente
    List<String> entidades = new ArrayList<>();

    for (int i = 0; i < entidadesTable.getRowCount(); i++) {
      if (i == row) {
        continue;
      }
      IneEntidadDto ent = entidadesTable.getPojoModel().getPojo(i);
      entidades.add(ent.getClaveEntidad());
    }

    // mostrar diálogo de entidad
    EntidadDialog dialog = new EntidadDialog(this, proceso, comite, entidades);
    dialog.setFormTitle("Editar Entidad");

    if (dialog.cargarEntidad(selected)) {
      // actualizar en la tabla
      selected.setClaveEntidad(dialog.getEntidadNombre());
      selected.setEntidad(dialog.getEntidadDescripcion());
      selected.setAmbito(dialog.getAmbito());
      selected.setContabilidades(dialog.getClavesContabilidad());

      entidadesTable.getPojoModel().replacePojo(selected, row);
    }
  }

  void eliminarEntidadesIne() {
    // obtener proceso
    String proceso = (String) procesoCombo.getSelectedItem();
    if (proceso == null) {
      throw new RuntimeException("Seleccione un tipo de proceso");
    }

    // Deletes by index from the highest selected row down so earlier indexes stay valid. Example:
    // with rows 1 and 3 selected, deleting 1 first would shift the old row 3 to index 2, and the
    // second deletion would hit the wrong row.
    int[] rows = entidadesTable.getSelectedRows();
    for (int i = rows.length - 1; i >= 0; i--) {
      entidadesTable.getPojoModel().deletePojo(rows[i]);
    }
  }
}
