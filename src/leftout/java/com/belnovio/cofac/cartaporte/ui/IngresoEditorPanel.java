/*
 * Edits one comprobante (IngresoDto) in a tabbed Swing dialog: its general data and lines, the
 * related CFDIs, and the optional INE, fiscal legend and addenda data kept in the document's extra
 * JSON. cargarDatos builds the widgets, and cargarValores then copies the document into them.
 * Choosing a client reloads its addresses, CFDI uses, sales agent and the taxes that apply to it.
 * Every change to the lines runs recalcularTotales, which refreshes subtotal, discount, the tax
 * totals, the total and the amount in words. On save, validar checks each field, rebuilds extra
 * and writes the values back into the DTO, and guardar then creates or updates the document
 * through the config store.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.catalogos.sat.IneCatalog;
import com.belnovio.catalogos.sat.MetodoPagoCatalog;
import com.belnovio.payroll.catalog.TipoRelacionCatalog;
import com.belnovio.catalogos.sat.UsoCfdiCatalog;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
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
import com.belnovio.cofac.dto.empresa.support.IneEntidadDto;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.dto.global.LeyendaFiscalDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.accounting2.NamedObjectMapper;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.ui.dialogs.ProductSearchDialog;
import com.belnovio.cofac.ui.ventas.comprobantes.dialogos.IneEntidadDialog;
import com.belnovio.cofac.dialogs2.SearchInvoiceDialog;
import com.belnovio.cofac.cartaporte.transporte.AddendaEditor;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.swing.components.EditableComboBoxAutoCompletion;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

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
 * Diálogo para capturar un comprobante: datos generales, partidas, CFDI relacionados
 * y complementos de INE y Leyendas Fiscales.
 */
public class IngresoEditorPanel extends BaseDialog {

    /**
     * Branch list. When it is null, the branch combo is never created and validar saves branch id
     * 0.
     */
    protected List<SucursalDto> sucursales;
    protected List<PersonaDto> personas;
    protected List<AgenteVentasDto> agentesVentas;
    /**
     * Shared source of catalog lists, queries (getParametros) and persistence (getConfigStore).
     * Every lookup and save in the dialog goes through it.
     */
    protected CatalogoCache catalogos;
    /**
     * The document being edited. cargarValores reads from it and validar writes every captured
     * value back into the same object, so the caller sees the edits after the dialog closes.
     */
    protected IngresoDto ingreso;
    /**
     * Lines passed in by the caller. When non-null, cargarValores hands this list to the table as
     * its data source; otherwise the table starts with an empty list.
     */
    protected List<PartidaIngresoDto> partidasOriginales;
    /**
     * Optional map from the caller. Only its "relaciones" entry, a list of CfdiRelacionadoDto, is
     * read, to fill the related CFDI table.
     */
    protected Map<String, Object> extras;
    protected JTabbedPane tabs;
    /**
     * Created only when sucursales is non-null. Index 0 always holds the id-0 "<Sin Sucursal>"
     * entry.
     */
    protected ActionEventDisableableComboBox sucursalCombo;
    protected EntityChooserPanel<PersonaDto> clienteSelector;
    protected JComboBox domicilioCombo;
    protected EntityChooserPanel<AgenteVentasDto> agenteSelector;
    protected JComboBox usoCfdiCombo;
    protected JComboBox regimenCombo;
    protected JComboBox serieCombo;
    protected DateField fechaExpedicion;
    protected JComboBox formaPagoCombo;
    protected JComboBox condicionesPagoCombo;
    protected JComboBox metodoPagoCombo;
    protected JTextField confirmacion;
    protected JTextField comentarios;
    /**
     * Totals fields are read-only and are written only by cargarValores, recalcularTotales and
     * recalcularTotal. validar reads them back as the amounts to check and save.
     */
    protected BigDecimalTextField subtotal;
    protected BigDecimalTextField descuento;
    protected BigDecimalTextField total;
    protected JTextField totalLetra;
    protected ActionEventDisableableComboBox monedaCombo;
    protected BigDecimalTextField tipoCambio;
    protected JLabel tipoComprobanteLabel;

    protected JTextField buscarPartida;
    /**
     * Rows are PartidaIngresoDto. Each row's impuestos property is a JSON object keyed by tax
     * nombreUnico.
     */
    protected PojoTable partidas;

    protected JComboBox tipoRelacionCombo;
    protected PojoTable relacionados;

    /**
     * INE widgets are package-private and are created by crearPestanaIne. cargarValores and
     * validar test habilitarIne for null before touching any of them.
     */
    JCheckBox habilitarIne;
    JComboBox procesoIneCombo;
    JComboBox comiteIneCombo;
    JTextField claveContabilidadField;
    /**
     * Entity rows are IneEntidadDto. Row order becomes the "1", "2", ... numbering of the saved
     * complement.
     */
    PojoTable entidadesIne;

    JCheckBox habilitarLeyendas;
    /**
     * Both maps are keyed by the fiscal legend id as a decimal string, holding one check box and
     * one read-only text field per catalog legend.
     */
    Map<String, JCheckBox> leyendaChecks;
    Map<String, JTextField> leyendaFields;

    /**
     * Set only by crearPestanaAddenda. While it is null, loading and saving skip the addenda
     * block.
     */
    JCheckBox habilitarAddenda;
    AddendaEditor addendaPanel;

    /**
     * Counter for the negative temporary ids given to new lines. It only decreases, so new ids
     * never repeat. cargarValores first lowers it below every loaded id, so new ids also never
     * match a loaded line.
     */
    protected int tempIdPartidas = -1;
    /**
     * Same scheme for related CFDI rows. cargarValores lowers it below the ids of the loaded
     * relations.
     */
    protected int tempIdRelacionados = -1;
    /**
     * Passed to the line editor as the "prices include taxes" flag whenever a line has no
     * product-specific setting.
     */
    protected boolean incluyeImpuestosPorDefecto;
    protected boolean modoEdicion;
    protected boolean permiteExtras;
    /**
     * Every tax the dialog knows. It drives the line table's tax columns, the Excel layout, the
     * active-tax selection and the tax list built in validar.
     */
    protected List<ImpuestoDto> impuestos;
    /**
     * Subset of impuestos whose type has a rate according to CurrencyUtils.hasRate. Only these
     * taxes get a total field, are summed in recalcularTotales and enter the total.
     */
    protected List<ImpuestoDto> impuestosFiltrados;
    /**
     * Read-only total field per rate-bearing tax, keyed by nombreUnico and filled in
     * crearPanelTotales. It never holds an entry for a tax without a rate.
     */
    protected Map<String, BigDecimalTextField> impuestoFields;
    protected List<String> series;
    protected List<String> condicionesPagoOpciones;
    /**
     * REGULAR shows the line toolbar and saves new documents through create. Any other mode hides
     * the toolbar and saves new documents through createWithVentana.
     */
    protected LineType modoRegistro;
    /**
     * Read only by guardar when modoRegistro is not REGULAR. Call setVentanaId before saving a new
     * document in that mode.
     */
    protected int ventanaId;

    /**
     * Names of the taxes that apply to the selected client, rebuilt by cargarCatalogosCliente. The
     * DTO list below holds the same taxes in impuestos order and is handed to the line editor.
     */
    protected Set<String> impuestosActivos;
    protected List<ImpuestoDto> impuestosActivosDto;

    /**
     * The search dialogs and the product chooser are created on first use and kept, so later
     * searches reuse the same instance.
     */
    protected ProductSearchDialog buscadorCodigo;
    protected ProductSearchDialog buscadorDescripcion;
    protected AccountSelectorDialog2<ProductoDto> seleccionProducto;

    /**
     * Delegates with LineType.REGULAR, the mode with the full line toolbar and the plain create
     * path on save.
     */
    public IngresoEditorPanel(Window parent, CatalogoCache catalogos,
            IngresoDto ingreso, List<PartidaIngresoDto> partidas, Map<String, Object> extras,
            List<SucursalDto> sucursales, List<PersonaDto> personas,
            List<AgenteVentasDto> agentes, boolean impuestosPorDefecto,
            boolean modoEdicion, boolean permiteExtras, List<ImpuestoDto> impuestos,
            List<String> series, List<String> condicionesPago) {
        this(parent, catalogos, ingreso, partidas, extras, sucursales, personas, agentes,
                impuestosPorDefecto, modoEdicion, permiteExtras, impuestos, series,
                condicionesPago, LineType.REGULAR);
    }

    /**
     * Only stores the inputs; the widgets are created later by buildPanel and its helpers.
     * impuestos must be non-null, because it is streamed here to derive impuestosFiltrados.
     */
    public IngresoEditorPanel(Window parent, CatalogoCache catalogos,
            IngresoDto ingreso, List<PartidaIngresoDto> partidas, Map<String, Object> extras,
            List<SucursalDto> sucursales, List<PersonaDto> personas,
            List<AgenteVentasDto> agentes, boolean impuestosPorDefecto,
            boolean modoEdicion, boolean permiteExtras, List<ImpuestoDto> impuestos,
            List<String> series, List<String> condicionesPago, LineType modoRegistro) {
        super(parent);
        this.catalogos = catalogos;
        this.ingreso = ingreso;
        this.partidasOriginales = partidas;
        this.extras = extras;
        this.sucursales = sucursales;
        this.personas = personas;
        this.agentesVentas = agentes;
        this.incluyeImpuestosPorDefecto = impuestosPorDefecto;
        this.modoEdicion = modoEdicion;
        this.permiteExtras = permiteExtras;
        this.impuestos = impuestos;
        this.impuestosFiltrados = impuestos.stream()
                .filter(dto -> CurrencyUtils.hasRate(dto.getTipo())).collect(Collectors.toList());
        this.series = series;
        this.condicionesPagoOpciones = condicionesPago;
        this.modoRegistro = modoRegistro;
        this.impuestoFields = new HashMap<>();
        this.impuestosActivos = new HashSet<>();
        this.impuestosActivosDto = new ArrayList<>();
    }

    public void setVentanaId(int ventanaId) {
        this.ventanaId = ventanaId;
    }

    @Override
    protected JComponent buildPanel() {
        tabs = new JTabbedPane();
        tabs.addTab("Comprobante", ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"),
                crearPestanaComprobante(), "Capturar la información del comprobante");
        tabs.addTab("CFDI's Relacionados", ResourceUtils.getImage("com/famfamfam/silk/transmit.png"),
                crearPestanaRelacionados(), "CFDI's relacionados al nuevo CFDI");
        tabs.addTab("INE", ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/ine.png"),
                crearPestanaIne(), "Capturar complemento del INE");
        tabs.addTab("Leyendas Fiscales", ResourceUtils.getImage("com/famfamfam/silk/layers.png"),
                crearPestanaLeyendas(), "Capturar complemento de Leyendas Fiscales");

        JPanel panel = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]10[]"));
        panel.add(tabs, "wrap");
        panel.add(buildButtonPanel(), "grow 0, al center");
        return panel;
    }

    /**
     * Stacks general data, the line table and the totals, with the table in the only growing row.
     * The result is wrapped in a scroll pane that scrolls only vertically.
     */
    protected JComponent crearPestanaComprobante() {
        JPanel panel = new JPanel(new MigLayout("insets 5", "[fill,grow]20", "[][fill,grow][]"));
        panel.add(crearPanelDatosGenerales(), "wrap");
        panel.add(crearPanelPartidas(), "span, grow, wrap");
        panel.add(crearPanelTotales());

        JScrollPane pane = SwingTableUtils.wrapInScrollPane(panel);
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        return pane;
    }

    /**
     * The relation type combo lists the catalog keys behind a leading null entry, so no type is
     * chosen until the user picks one. validar requires a type only when the table has rows.
     */
    protected JPanel crearPestanaRelacionados() {
        tipoRelacionCombo = GuiUtils.createComboBox();
        TipoRelacionCatalog.getAll().forEach(dto -> tipoRelacionCombo.addItem(ConceptRegistry.keyOf(dto)));
        tipoRelacionCombo.insertItemAt(null, 0);
        new ComboBoxAutoCompletion(tipoRelacionCombo);

        List<DefaultPojoColumn> columnas = new ArrayList<>();
        columnas.add(new DefaultPojoColumn("destinoFechaExpedicion", "Fecha Expedición", FormatUtils.TimestampSatFormat));
        columnas.add(new DefaultPojoColumn("destinoSerieFolio", "Serie/Folio"));
        columnas.add(new DefaultPojoColumn("destinoStatus", "Status"));
        columnas.add(new DefaultPojoColumn("destinoUuid", "UUID"));

        // Sorting is off, so the row order on screen is the model order that getRelacionados
        // reads.
        relacionados = new PojoTable(CfdiRelacionadoDto.class, columnas.toArray(new PojoColumn[columnas.size()]),
                false, false);
        relacionados.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        relacionados.setPreferredScrollableViewportSize(new Dimension(120, 20));
        relacionados.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane pane = new JScrollPane(relacionados);
        relacionados.getParent().setBackground(Color.white);
        Color aprobado = new Color(0xFFFF99);
        Color rechazado = new Color(0x9999FF);
        Color postergado = new Color(0xFF9999);
        Color borradores = new Color(0xCCFFCC);
        Color emitidos = new Color(0x66FF66);
        // Row colors come from StatusRowColorer, which is given the five colors in this order.
        relacionados.setCellColorer(new StatusRowColorer(this, aprobado, postergado, rechazado, borradores, emitidos));

        JPanel panel = new JPanel(new MigLayout("insets 10", "[][][fill,grow]", "[][][][fill,grow]"));
        panel.add(GuiUtils.createSimpleLabel("Indique el motivo para la relación de los siguientes UUID"),
                "span, al l, wrap");
        panel.add(tipoRelacionCombo, "span, gapleft 20, w 420!, wrap 10");
        panel.add(GuiUtils.createButton(new AddRelatedCfdiAction(this)));
        panel.add(GuiUtils.createButton(new DeleteRelatedCfdiAction(this)), "wrap");
        panel.add(pane, "span, grow");
        tipoRelacionCombo.setSelectedItem(null);
        return panel;
    }

    /**
     * The process and committee combos hold fixed literals. The same literals are compared in the
     * change handlers and in validar, so renaming one means changing it in every place.
     */
    protected JPanel crearPestanaIne() {
        habilitarIne = GuiUtils.createCheckBox("Habilitar Complemento para INE");
        procesoIneCombo = GuiUtils.createComboBox();
        comiteIneCombo = GuiUtils.createComboBox();
        claveContabilidadField = GuiUtils.createTextField();

        procesoIneCombo.addItem("Ordinario");
        procesoIneCombo.addItem("Precampaña");
        procesoIneCombo.addItem("Campaña");

        comiteIneCombo.addItem("Ejecutivo Nacional");
        comiteIneCombo.addItem("Ejecutivo Estatal");
        comiteIneCombo.addItem("Directivo Estatal");

        new ComboBoxAutoCompletion(procesoIneCombo);
        new ComboBoxAutoCompletion(comiteIneCombo);

        entidadesIne = new PojoTable(IneEntidadDto.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("entidad", "Entidad", "Nombre de la entidad"),
                    new DefaultPojoColumn("claveEntidad", "Clave", "Clave de la entidad"),
                    new DefaultPojoColumn("ambito", "Ámbito", "Indica el ámbito local o federal"),
                    new DefaultPojoColumn("contabilidades", "Contabilidades", "Listado de claves de contabilidad")
                }, false, false);
        entidadesIne.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        entidadesIne.setPreferredScrollableViewportSize(new Dimension(120, 20));
        entidadesIne.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane entidadesScroll = new JScrollPane(entidadesIne);
        entidadesIne.getParent().setBackground(Color.white);

        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[150!]3[fill,grow]", "[][][][][][fill,grow]"));
        panel.add(habilitarIne, "span, al l, wrap");

        panel.add(GuiUtils.createBoldLabel("Tipo de Proceso (*)"), "al r");
        panel.add(procesoIneCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Comité"), "al r");
        panel.add(comiteIneCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Clave de Contabilidad"), "al r");
        panel.add(claveContabilidadField, "growx");
        panel.add(GuiUtils.createSimpleLabel("(Registrar si se trata de un tipo de proceso ordinario y un comité ejecutivo nacional)"),
                "wrap 10");

        JPanel botonesPanel = new JPanel(new MigLayout("insets 0"));
        botonesPanel.add(GuiUtils.createButton(new AddEntityAction(this)));
        botonesPanel.add(GuiUtils.createButton(new EditAction(this)));
        botonesPanel.add(GuiUtils.createButton(new CheckableActionBar(this)));
        panel.add(botonesPanel, "span, al l, wrap");
        panel.add(entidadesScroll, "span, grow");

        // Listeners are attached after the widgets are filled, so filling the combos here triggers
        // no handler. Item listeners fire on programmatic selection too, and cargarValores relies
        // on that.
        habilitarIne.addActionListener(evt -> onHabilitarIneChanged());
        procesoIneCombo.addItemListener(evt -> onProcesoIneChanged());
        comiteIneCombo.addItemListener(evt -> onComiteIneChanged());
        claveContabilidadField.addKeyListener(new SoloNumerosKeyListener());
        return panel;
    }

    /**
     * Turning the complement off clears the process, the committee, the key and every entity row,
     * deleting row 0 until the table is empty. Either way the committee combo and key field start
     * locked, and the process and committee handlers unlock them later. The event passes opposite
     * old and new values because firePropertyChange sends nothing when the two are equal.
     */
    private void onHabilitarIneChanged() {
        if (!habilitarIne.isSelected()) {
            procesoIneCombo.setSelectedItem(null);
            comiteIneCombo.setSelectedItem(null);
            claveContabilidadField.setText(null);
            while (entidadesIne.getRowCount() > 0) {
                entidadesIne.getPojoModel().deletePojo(0);
            }
        }
        boolean habilitar = habilitarIne.isSelected();
        procesoIneCombo.setEnabled(habilitar);
        comiteIneCombo.setEnabled(false);
        claveContabilidadField.setEditable(false);
        firePropertyChange("ine", !habilitar, habilitar);
    }

    /**
     * Only the "Ordinario" process allows a committee; any other choice, including none, clears
     * and locks it. If a committee was selected, clearing it fires onComiteIneChanged, which also
     * empties and locks the key field.
     */
    private void onProcesoIneChanged() {
        if ("Ordinario".equals((String) procesoIneCombo.getSelectedItem())) {
            comiteIneCombo.setEnabled(true);
        } else {
            comiteIneCombo.setSelectedItem(null);
            comiteIneCombo.setEnabled(false);
        }
        // Old false and new true always differ, so listeners of the "ine" property are notified on
        // every change.
        firePropertyChange("ine", false, true);
    }

    /**
     * Choosing "Ejecutivo Nacional" opens the accounting key field and removes every entity row;
     * any other committee locks and empties the key. Swing sends both a deselect and a select
     * event per change, so both branches must be safe to run twice.
     */
    private void onComiteIneChanged() {
        if ("Ejecutivo Nacional".equals((String) comiteIneCombo.getSelectedItem())) {
            claveContabilidadField.setEditable(true);
            while (entidadesIne.getRowCount() > 0) {
                entidadesIne.getPojoModel().deletePojo(0);
            }
        } else {
            claveContabilidadField.setEditable(false);
            claveContabilidadField.setText(null);
        }
        firePropertyChange("ine", false, true);
    }

    /**
     * Adds one check box and one read-only text row per catalog legend, both registered under the
     * legend id. With an empty catalog only a hint label is shown and both maps stay empty.
     */
    protected JPanel crearPestanaLeyendas() {
        habilitarLeyendas = GuiUtils.createCheckBox("Habilitar Complemento para Leyendas Fiscales");
        leyendaChecks = new HashMap<>();
        leyendaFields = new HashMap<>();

        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[800!]"));
        panel.add(habilitarLeyendas, "span, al l, wrap");

        if (catalogos.getLeyendasFiscales().size() == 0) {
            panel.add(GuiUtils.createBoldSizedLabel("Ingrese en Global -> Leyendas Fiscales para agregar leyendas", 12),
                    "span, gapleft 30, wrap");
        } else {
            for (LeyendaFiscalDto ley : catalogos.getLeyendasFiscales()) {
                // This id string is the key shared by leyendaChecks, leyendaFields and the lookups
                // in cargarValores and validar.
                String id = Integer.toString(ley.getId());
                JCheckBox check = GuiUtils.createCheckBox("");
                check.setActionCommand(id);
                JTextField texto = GuiUtils.createTextField();
                texto.setText(ley.getTextoLeyenda());
                leyendaChecks.put(id, check);
                leyendaFields.put(id, texto);
                panel.add(check, "gapleft 30");
                panel.add(GuiUtils.setReadOnly(texto), "growx, wrap");
            }
        }
        habilitarLeyendas.addActionListener(evt -> onHabilitarLeyendasChanged());
        return panel;
    }

    /**
     * Enabling turns every legend row on. Disabling also unchecks each selected legend, so no
     * selection is left over when the complement is re-enabled.
     */
    private void onHabilitarLeyendasChanged() {
        boolean habilitar = habilitarLeyendas.isSelected();
        leyendaChecks.values().stream().forEach(c -> {
            c.setEnabled(habilitar);
            if (!habilitar && c.isSelected()) {
                c.setSelected(false);
            }
        });
        leyendaFields.values().stream().forEach(t -> t.setEnabled(habilitar));
    }

    /**
     * The suppliers read ingreso and the current table lines each time they are called, so the
     * addenda editor sees the latest values rather than a snapshot taken here.
     */
    protected JPanel crearPestanaAddenda() {
        Supplier<IngresoDto> ingresoSupplier = () -> ingreso;
        Supplier<List<PartidaIngresoDto>> partidasSupplier = () -> getPartidas();

        habilitarAddenda = GuiUtils.createCheckBox("Habilitar Addenda");
        addendaPanel = new AddendaEditor(this, catalogos.getQuerier(), ingresoSupplier, partidasSupplier);

        JPanel panel = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[]5[fill,grow]"));
        panel.add(habilitarAddenda, "al l, wrap");
        panel.add(addendaPanel, "grow");
        habilitarAddenda.addActionListener(evt -> onHabilitarAddendaChanged());
        return panel;
    }

    /**
     * The addenda editor follows the check box. cargarValores calls this directly after
     * setSelected, because setSelected sends no action event.
     */
    private void onHabilitarAddendaChanged() {
        addendaPanel.setEnabled(habilitarAddenda.isSelected());
    }

    /**
     * Builds the general-data fields, fills the fixed combos, lays them out, and then applies the
     * rules for the document type read from ingreso. ingreso must therefore be set before the
     * panel is built.
     */
    protected JPanel crearPanelDatosGenerales() {
        sucursalCombo = sucursales != null ? new ActionEventDisableableComboBox(false) : null;
        PojoColumn[] columnas = {new DefaultPojoColumn("rfc", "RFC").setSize("120"), new DefaultPojoColumn("nombre", "Nombre").setSize("500")};
        // The client chooser lists personas with RFC and name columns and shows the chosen client
        // as "RFC - Nombre".
        clienteSelector = new EntityChooserPanel<>(PersonaDto.class, personas, columnas, dto -> dto.getRfc() + " - " + dto.getNombre());
        domicilioCombo = GuiUtils.createComboBox();
        if (agentesVentas != null) {
            agenteSelector = new EntityChooserPanel<>(AgenteVentasDto.class, agentesVentas, new PojoColumn[]{
                new DefaultPojoColumn("alias", "Alias").setSize("100"), new DefaultPojoColumn("nombre", "Nombre").setSize("400")}, new SalesAgentTextFormatter(this));
        }

        usoCfdiCombo = GuiUtils.createComboBox();
        regimenCombo = GuiUtils.createComboBox(catalogos.getListaCatalogo002());
        serieCombo = GuiUtils.createComboBox();
        fechaExpedicion = GuiUtils.createDateField("dd/MM/yyyy HH:mm:ss");
        formaPagoCombo = GuiUtils.createComboBox();
        condicionesPagoCombo = GuiUtils.createComboBox();
        metodoPagoCombo = GuiUtils.createComboBox();
        confirmacion = GuiUtils.createTextField();
        comentarios = GuiUtils.createTextField();

        if (sucursales != null) {
            // "<Sin Sucursal>" carries id 0, the same value validar saves when there is no branch
            // combo.
            sucursalCombo.addItem(new NamedObject(0, "<Sin Sucursal>"));
            for (SucursalDto sucursal : sucursales) {
                sucursalCombo.addItem(NamedObjectMapper.branchToNamedObject(sucursal));
            }
        }
        series.forEach(s -> serieCombo.addItem(s));
        CatalogConstants.getFormasPago().forEach(dto -> formaPagoCombo.addItem(ConceptRegistry.keyOf(dto)));
        condicionesPagoOpciones.forEach(dto -> condicionesPagoCombo.addItem(dto));
        MetodoPagoCatalog.getAll().forEach(dto -> metodoPagoCombo.addItem(ConceptRegistry.keyOf(dto)));

        new ComboBoxAutoCompletion(usoCfdiCombo);
        new ComboBoxAutoCompletion(regimenCombo);
        new ComboBoxAutoCompletion(serieCombo);
        new ComboBoxAutoCompletion(formaPagoCombo);
        // Payment conditions is the only editable combo, so the user may type terms that are not
        // among the offered options. validar takes the typed text trimmed, or null when it is
        // blank.
        condicionesPagoCombo.setEditable(true);
        new EditableComboBoxAutoCompletion(condicionesPagoCombo);
        new ComboBoxAutoCompletion(metodoPagoCombo);

        JPanel panel = new JPanel(new MigLayout("insets 0", "[]5[100!]0[150!] 20 []5[120!]0[130!][100!]"));
        if (sucursalCombo != null) {
            panel.add(GuiUtils.createBoldLabel("Sucursal"), "right");
            panel.add(sucursalCombo, "span 3, growx, wrap");
        }
        panel.add(GuiUtils.createSimpleLabel(getEtiquetaCliente()), "right");
        panel.add(clienteSelector, "span 5, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Domicilio"), "right");
        panel.add(domicilioCombo, "span 5, growx, wrap");
        if (agenteSelector != null) {
            panel.add(GuiUtils.createSimpleLabel("Agente de Ventas"), "right");
            panel.add(agenteSelector, "span 3, growx, wrap");
        }
        panel.add(GuiUtils.createSimpleLabel("Uso para el Cliente"), "right");
        panel.add(usoCfdiCombo, "span 5, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Régimen Fiscal"), "right");
        panel.add(regimenCombo, "span 3, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Serie"), "right");
        panel.add(serieCombo, "w 100!");
        panel.add(GuiUtils.createSimpleLabel("Fecha de Expedición"), "skip 1, right");
        panel.add(fechaExpedicion, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Forma de Pago"), "right");
        panel.add(formaPagoCombo, "growx, span 2");
        panel.add(GuiUtils.createSimpleLabel("Condiciones de Pago"), "right");
        panel.add(condicionesPagoCombo, "span 2, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Método de Pago"), "right");
        panel.add(metodoPagoCombo, "growx, span 2");
        panel.add(GuiUtils.createSimpleLabel("Clave de Confirmación"), "right");
        panel.add(confirmacion, "span 2, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        panel.add(comentarios, "span 5, growx, wrap");

        // Picking a client fires the "elemento" property change, which ReloadOnChangeListener
        // handles.
        clienteSelector.addPropertyChangeListener("elemento", new ReloadOnChangeListener(this));
        // Each input is bound to the next one in layout order. The chain skips the branch and
        // agent links when those widgets do not exist, and combos are bound through their editor
        // component.
        if (sucursalCombo != null) {
            bindFields(sucursalCombo, clienteSelector.getInputComponent());
        }
        bindFields(clienteSelector.getInputComponent(), domicilioCombo);
        if (agenteSelector == null) {
            bindFields((JComponent) domicilioCombo.getEditor().getEditorComponent(), usoCfdiCombo);
        } else {
            bindFields((JComponent) domicilioCombo.getEditor().getEditorComponent(), agenteSelector.getInputComponent());
            bindFields(agenteSelector.getInputComponent(), usoCfdiCombo);
        }
        bindFields((JComponent) usoCfdiCombo.getEditor().getEditorComponent(), regimenCombo);
        bindFields((JComponent) regimenCombo.getEditor().getEditorComponent(), serieCombo);
        bindFields((JComponent) serieCombo.getEditor().getEditorComponent(), fechaExpedicion);
        bindFields(fechaExpedicion, formaPagoCombo);
        bindFields((JComponent) formaPagoCombo.getEditor().getEditorComponent(), condicionesPagoCombo);
        bindFields((JComponent) condicionesPagoCombo.getEditor().getEditorComponent(), metodoPagoCombo);
        bindFields((JComponent) metodoPagoCombo.getEditor().getEditorComponent(), confirmacion);

        // Traslado and pago documents carry no payment form or method, so both are cleared and
        // locked together with the client and the CFDI use. Nómina locks use, form and method but
        // keeps the client editable. Only the remaining types listen for payment form changes.
        if ("traslado".equals(this.ingreso.getTipoComprobante()) || "pago".equals(this.ingreso.getTipoComprobante())) {
            formaPagoCombo.setSelectedItem(null);
            metodoPagoCombo.setSelectedItem(null);
            formaPagoCombo.setEnabled(false);
            metodoPagoCombo.setEnabled(false);
            clienteSelector.setEnabled(false);
            usoCfdiCombo.setEnabled(false);
        } else if ("nomina".equals(this.ingreso.getTipoComprobante())) {
            usoCfdiCombo.setEnabled(false);
            formaPagoCombo.setEnabled(false);
            metodoPagoCombo.setEnabled(false);
        } else {
            formaPagoCombo.addItemListener(new TypeChangeListener(this));
        }

        // These three types also never carry payment conditions or a confirmation key.
        if ("traslado".equals(this.ingreso.getTipoComprobante()) || "pago".equals(this.ingreso.getTipoComprobante())
                || "nomina".equals(this.ingreso.getTipoComprobante())) {
            condicionesPagoCombo.setSelectedItem(null);
            condicionesPagoCombo.setEnabled(false);
            confirmacion.setText(null);
            confirmacion.setEnabled(false);
        }
        return panel;
    }

    /**
     * Caption for the client row; subclasses can return a different label.
     */
    protected String getEtiquetaCliente() {
        return "Cliente";
    }

    /**
     * No form clears the method. A form whose text starts with the FORMA_PAGO_ESPECIAL name
     * selects the method at index 1, and any other form selects index 0, so the result depends on
     * the order in which MetodoPagoCatalog.getAll() filled the combo.
     */
    private void actualizarMetodoPago() {
        String forma = (String) formaPagoCombo.getSelectedItem();
        if (forma == null) {
            metodoPagoCombo.setSelectedItem(null);
        } else if (forma.startsWith(CatalogConstants.FORMA_PAGO_ESPECIAL.getName())) {
            metodoPagoCombo.setSelectedIndex(1);
        } else {
            metodoPagoCombo.setSelectedIndex(0);
        }
    }

    /**
     * Builds one tax column per entry in impuestos, each reading the line's "impuestos" JSON under
     * that tax's nombreUnico, followed by the fixed columns.
     */
    protected JPanel crearPanelPartidas() {
        List<PojoColumn> columnas = new ArrayList<>();
        for (ImpuestoDto impuesto : impuestos) {
            columnas.add(new JsonMapColumn("impuestos", impuesto.getNombreUnico(), impuesto.getDescripcion(), impuesto.getNombreUnico()));
        }
        columnas.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
        columnas.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
        columnas.add(new DefaultPojoColumn("codigo", "Código", "Código Interno"));
        columnas.add(new DefaultPojoColumn("unidad", "Unidad", "Unidad Interna"));
        columnas.add(new DefaultPojoColumn("descripcion", "Descripción"));
        columnas.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
        columnas.add(new DefaultPojoColumn("costoUnitario", "Precio", "Precio unitario", FormatUtils.MillionFormatSixDigits));
        columnas.add(new DefaultPojoColumn("importe", "Importe", "Importe total", FormatUtils.MillionFormatSixDigits));
        // The discount column is left out for traslado and pago.
        if (!"traslado".equals(ingreso.getTipoComprobante()) && !"pago".equals(ingreso.getTipoComprobante())) {
            columnas.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento aplicado al importe total", FormatUtils.MillionFormatSixDigits));
        }
        columnas.add(new DefaultPojoColumn("comentarios", "Comentarios", "Comentarios"));

        partidas = new PojoTable(PartidaIngresoDto.class,
                columnas.toArray(new PojoColumn[columnas.size()]), false, false);
        partidas.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        partidas.setPreferredScrollableViewportSize(new Dimension(120, 20));
        partidas.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane pane = new JScrollPane(partidas);
        partidas.getParent().setBackground(Color.white);

        buscarPartida = GuiUtils.createTextField();
        buscarPartida.setToolTipText("Buscar por código o por descripción");

        // In REGULAR mode a toolbar row sits above the table; otherwise the table takes the only
        // row.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][][][][][][][grow]",
                modoRegistro == LineType.REGULAR ? "[][120,fill,grow]" : "[120,fill,grow]"));
        if (modoRegistro == LineType.REGULAR) {
            panel.add(GuiUtils.createButton(new SearchByCodeAction(this)));
            panel.add(GuiUtils.createButton(new AddByDescriptionAction(this)));
            panel.add(GuiUtils.createButton(new ExportAction(this)));
            panel.add(GuiUtils.createButton(new TemplateAction(this)));
            panel.add(GuiUtils.createButton(new ImportAction(this)));
            panel.add(GuiUtils.createButton(new AddEmptyPartidaAction(this)), "gapleft 10");
            panel.add(GuiUtils.createButton(new DeletePartidasAction(this)));
            panel.add(buscarPartida, "growx, wrap");
        }
        panel.add(pane, "span, grow");

        // Enter in the quick search field runs RefreshAction. The binding is made even outside
        // REGULAR mode, where the field is not added to the panel.
        RefreshAction buscarAction = new RefreshAction(this);
        KeyStroke enterKey = KeyStroke.getKeyStroke("pressed ENTER");
        buscarPartida.getInputMap(JComponent.WHEN_FOCUSED).put(enterKey, "agregarPartida");
        buscarPartida.getActionMap().put("agregarPartida", buscarAction);
        return panel;
    }

    protected JPanel crearPanelTotales() {
        subtotal = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descuento = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        total = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        totalLetra = GuiUtils.createTextField();
        monedaCombo = new ActionEventDisableableComboBox();
        tipoCambio = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        tipoComprobanteLabel = GuiUtils.createBoldSizedLabel("", 14);

        new ComboBoxAutoCompletion(monedaCombo);
        monedaCombo.setMaximumSize(new Dimension(60, 25));

        subtotal.setHorizontalAlignment(SwingConstants.RIGHT);
        descuento.setHorizontalAlignment(SwingConstants.RIGHT);
        total.setHorizontalAlignment(SwingConstants.RIGHT);

        // Pago and traslado offer only XXX, which, like MXN, needs no exchange rate in
        // actualizarMoneda and validar. Other types list the currencies from
        // catalogos.getMonedasValidas().
        if ("pago".equals(ingreso.getTipoComprobante()) || "traslado".equals(ingreso.getTipoComprobante())) {
            monedaCombo.addItem("XXX");
        } else {
            for (MonedaDto moneda : catalogos.getMonedasValidas()) {
                monedaCombo.addItem(moneda.getCodigo());
            }
        }

        JPanel impuestosPanel = new JPanel(new MigLayout("insets 0", "[100!]5[100!]"));
        // Adds one read-only field per rate-bearing tax and binds each field to the next one. The
        // last field is bound to getDefaultComponent() and ends its row with "wrap 0". For
        // example, with taxes A and B, A binds to B and B binds to the default component.
        for (int i = 0; i < impuestosFiltrados.size(); i++) {
            ImpuestoDto impuesto = impuestosFiltrados.get(i);
            boolean hayMas = i < impuestosFiltrados.size() - 1;
            BigDecimalTextField impuestoText = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
            impuestoText.setHorizontalAlignment(SwingConstants.RIGHT);
            GuiUtils.setReadOnly(impuestoText);
            impuestoFields.put(impuesto.getNombreUnico(), impuestoText);
            impuestosPanel.add(GuiUtils.createSimpleLabel(impuesto.getNombreUnico()), "right");
            impuestosPanel.add(impuestoText, "growx, wrap" + (hayMas ? "" : " 0"));

            JComponent siguiente = hayMas
                    ? impuestoFields.get(impuestosFiltrados.get(i + 1).getNombreUnico())
                    : getDefaultComponent();
            bindFields(impuestoFields.get(impuesto.getNombreUnico()), siguiente);
        }

        JPanel panel = new JPanel(new MigLayout("insets 0", "[400!]0[100!]5[100!]5[80!]5[80!]"));
        panel.add(tipoComprobanteLabel, "left");
        panel.add(GuiUtils.createSimpleLabel("Subtotal"), "right");
        panel.add(GuiUtils.setReadOnly(subtotal), "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Descuento"), "skip 1, right");
        panel.add(GuiUtils.setReadOnly(descuento), "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Total con Letra"), "left, aligny bottom");
        panel.add(impuestosPanel, "grow, span 2");
        panel.add(GuiUtils.createSimpleLabel("Moneda"), "al center, aligny bottom");
        panel.add(GuiUtils.createSimpleLabel("T. Cambio"), "al center, aligny bottom, wrap");
        panel.add(GuiUtils.setReadOnly(totalLetra), "growx");
        panel.add(GuiUtils.createSimpleLabel("Total"), "right");
        panel.add(GuiUtils.setReadOnly(total), "growx");
        panel.add(monedaCombo, "center");
        panel.add(GuiUtils.decorateBigDecimal(tipoCambio), "growx");

        // Continues the chain from the general data: confirmation goes to discount, then discount
        // goes to the first tax field, or to the default component when no tax has a rate.
        bindFields(confirmacion, descuento);
        bindFields(descuento, impuestosFiltrados.size() > 0
                ? impuestoFields.get(impuestosFiltrados.get(0).getNombreUnico())
                : getDefaultComponent());

        // Pago locks the currency on XXX. For other types, changing the currency runs
        // ReloadActionListener.
        if ("pago".equals(ingreso.getTipoComprobante()))
        { monedaCombo.setEnabled(false); }
        else
        { monedaCombo.addActionListener(new ReloadActionListener(this)); }
        return panel;
    }

    /**
     * Rebuilds everything that depends on the chosen client: addresses, CFDI uses, sales agent and
     * the set of applicable taxes. With no client, only the blank address remains, no use is
     * listed and the agent is cleared.
     */
    protected void cargarCatalogosCliente(boolean recalcular) {
        domicilioCombo.removeAllItems();
        usoCfdiCombo.removeAllItems();
        impuestosActivos.clear();
        impuestosActivosDto.clear();
        // Index 0 is a blank address with id 0. validar asks for confirmation when it stays
        // selected.
        domicilioCombo.addItem(new NamedObject(0, ""));

        int seleccionado = 0;
        PersonaDto cliente = clienteSelector.getSelected();
        if (cliente != null) {
            // Addresses come from the client's rows, ordered by street, exterior number and
            // neighborhood, and each is normalized before being shown.
            List<DomicilioFiscalDto> domicilios = catalogos.getParametros().query(FilterFactory.toList(
                    FilterFactory.eq("e.persona_id", cliente.getId())),
                    Order.toList(Order.asc("e.calle"), Order.asc("e.exterior"), Order.asc("e.colonia")))
                    .stream().peek(dto -> CurrencyUtils.normalizeDomicilio(dto)).collect(Collectors.toList());
            for (int i = 0; i < domicilios.size(); i++) {
                DomicilioFiscalDto domicilio = domicilios.get(i);
                domicilioCombo.addItem(NamedObjectMapper.fiscalAddressToNamedObject(domicilio));
                // The index is i + 1 because the blank entry takes index 0; a default address
                // third in the list selects index 3. When several addresses are marked as default,
                // the last one wins.
                if (domicilio.isPredeterminado()) seleccionado = i + 1;
            }

            // A 12-character RFC gets the legal-entity (persona moral) uses; an RFC of any other
            // length gets the natural-person uses.
            if (cliente.getRfc().length() == 12) {
                UsoCfdiCatalog.getUsosPersonaMoral().forEach(dto -> usoCfdiCombo.addItem(ConceptRegistry.keyOf(dto)));
            } else {
                UsoCfdiCatalog.getUsosPersonaFisica().forEach(dto -> usoCfdiCombo.addItem(ConceptRegistry.keyOf(dto)));
            }

            if (agenteSelector != null) {
                // A client agent id above zero selects the matching agent, and an id with no match
                // leaves the agent selection untouched. An id of zero clears it.
                if (cliente.getAgenteVentasId() > 0) {
                    for (AgenteVentasDto agente : agentesVentas) {
                        if (cliente.getAgenteVentasId() == agente.getId()) {
                            agenteSelector.select(agente);
                            break;
                        }
                    }
                } else {
                    agenteSelector.select((AgenteVentasDto) null);
                }
            }

        } else {
            if (agenteSelector != null) {
                agenteSelector.select((AgenteVentasDto) null);
            }
        }

        domicilioCombo.setSelectedIndex(seleccionado);
        usoCfdiCombo.setSelectedItem(cliente != null
                ? cliente.getUsoPredeterminado()
                : null);

        // A tax applies when it is marked for natural persons and the RFC has 13 characters, or
        // when it is marked for legal entities and the RFC has 12. Any other length activates no
        // tax.
        if (cliente != null) {
            for (ImpuestoDto impuesto : impuestos) {
                if (impuesto.isAplicaFisica() && cliente.getRfc().length() == 13) {
                    impuestosActivos.add(impuesto.getNombreUnico());
                    impuestosActivosDto.add(impuesto);
                } else if (impuesto.isAplicaMoral() && cliente.getRfc().length() == 12) {
                    impuestosActivos.add(impuesto.getNombreUnico());
                    impuestosActivosDto.add(impuesto);
                }
            }
        }

        // cargarValores passes false, so the stored totals are shown as saved instead of being
        // recomputed from the lines.
        if (recalcular) {
            recalcularTotales();
        }
        // Related CFDIs are tied to the previous client, so the table is replaced by an empty list
        // whenever the client is reloaded.
        if (relacionados != null) {
            relacionados.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<>()));
        }
    }

    /**
     * Entry point for the dialog. initialize must come first, because cargarValores fills
     * components that the panel builders create. The method returns whatever showDialog returns.
     */
    public final boolean cargarDatos() {
        initialize();
        cargarValores();
        return showDialog();
    }

    /**
     * Copies the document into the widgets, and the order of steps matters. The client is selected
     * before cargarCatalogosCliente fills the address and use combos and clears the related table.
     * Only after that are the stored address, use and relations applied.
     */
    protected void cargarValores() {
        // Action events from the currency combo are switched off here and switched back on after
        // the currency, exchange rate and totals are loaded.
        monedaCombo.setEventEnabled(false);

        if (sucursalCombo != null) {
            sucursalCombo.setEventEnabled(false);
            // A branch id with no matching item falls back to index 0, the "<Sin Sucursal>" entry.
            if (ingreso.getSucursalId() != 0) {
                int index = 0;
                for (int i = 0; i < sucursalCombo.getItemCount(); i++) {
                    NamedObject sucursal = (NamedObject) sucursalCombo.getItemAt(i);
                    if (sucursal.getId() == ingreso.getSucursalId()) {
                        index = i;
                        break;
                    }
                }
                sucursalCombo.setSelectedIndex(index);
            } else {
                sucursalCombo.setSelectedIndex(0);
            }
            sucursalCombo.setEventEnabled(true);
        }

        for (PersonaDto cliente : personas) {
            if (ingreso.getPersonaId() == cliente.getId()) {
                clienteSelector.select(cliente);
                break;
            }
        }
        // False keeps the stored totals. The call also clears the related CFDI table, which is
        // refilled from extras further down.
        cargarCatalogosCliente(false);
        // A stored address is applied only when it is found at an index above 0. Otherwise the
        // client's default address, chosen by cargarCatalogosCliente, stays selected.
        if (ingreso.getDomicilioId() > 0) {
            int index = 0;
            for (int i = 0; i < domicilioCombo.getItemCount(); i++) {
                NamedObject domicilio = (NamedObject) domicilioCombo.getItemAt(i);
                if (domicilio.getId() == ingreso.getDomicilioId()) {
                    index = i;
                    break;
                }
            }
            if (index > 0) {
                domicilioCombo.setSelectedIndex(index);
            }
        }
        // The stored agent overrides the client's default agent set by cargarCatalogosCliente.
        if (agenteSelector != null && ingreso.getAgenteVentasId() > 0) {
            for (AgenteVentasDto agente : agentesVentas) {
                if (ingreso.getAgenteVentasId() == agente.getId()) {
                    agenteSelector.select((AgenteVentasDto) agente);
                    break;
                }
            }
        }
        // extra holds the JSON with the regime ("rf"), the comments ("com") and the optional
        // "ine", "leyendasFiscales" and "addenda" complements.
        JSONObject extra = ExtraJsonParser.parse(ingreso.getExtra());
        usoCfdiCombo.setSelectedItem(ingreso.getUso());
        regimenCombo.setSelectedItem(extra.optString("rf", null));
        serieCombo.setSelectedItem(ingreso.getSerie());
        fechaExpedicion.setDate(ingreso.getFechaExpedicion());
        formaPagoCombo.setSelectedItem(StringUtils.trimToNull(ingreso.getFormaPago()));
        condicionesPagoCombo.setSelectedItem(StringUtils.trimToNull(ingreso.getCondicionesPago()));
        metodoPagoCombo.setSelectedItem(StringUtils.trimToNull(ingreso.getMetodoPago()));
        confirmacion.setText(StringUtils.trimToNull(ingreso.getConfirmacion()));
        subtotal.setValue(ingreso.getSubtotal());
        descuento.setValue(ingreso.getDescuento());
        total.setValue(ingreso.getTotal());
        // actualizarMoneda resets the exchange rate to null or zero, so the stored rate must be
        // set after that call.
        monedaCombo.setSelectedItem(ingreso.getMoneda());
        actualizarMoneda();
        tipoCambio.setValue(ingreso.getTipoCambio());
        tipoComprobanteLabel.setText(ingreso.getTipoComprobante());

        // Example: loaded ids 5 and 9 give min(-1, 5, 9) = -1, and the decrement makes -2 the
        // first new id. Loaded ids -3 and 4 give -4.
        if (partidasOriginales != null) {
            partidas.getPojoModel().setDataSource(new LocalListPojoDataSource(partidasOriginales));
            for (PartidaIngresoDto partida : partidasOriginales) {
                tempIdPartidas = Math.min(tempIdPartidas, partida.getId());
            }
            --tempIdPartidas;
        } else {
            partidas.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<>()));
        }

        // Stored tax totals are copied only into existing fields, that is, rate-bearing taxes.
        // Other taxes in the JSON are ignored here.
        List<CfdiImpuestoDto> totales = CfdiTaxUtils.parseTaxesFromJson(ingreso.getImpuestos());
        for (CfdiImpuestoDto impuesto : totales) {
            if (impuestoFields.containsKey(impuesto.getNombreUnico())) {
                impuestoFields.get(impuesto.getNombreUnico()).setValue(impuesto.getValor());
            }
        }
        // Needs the currency selected above, because the amount in words is built from the total
        // and that currency's catalog entry.
        actualizarTotalLetra();
        monedaCombo.setEventEnabled(true);
        // The first relation's type is shown for the whole table. validar later writes the chosen
        // type onto every row.
        if (extras != null && extras.containsKey("relaciones")) {
            List<CfdiRelacionadoDto> cfdis = (List<CfdiRelacionadoDto>) extras.get("relaciones");
            tipoRelacionCombo.setSelectedItem(cfdis.size() > 0 ? cfdis.get(0).getTipoRelacion() : null);
            relacionados.getPojoModel().setDataSource(new LocalListPojoDataSource(cfdis));
            for (CfdiRelacionadoDto cfdi : cfdis) {
                tempIdRelacionados = Math.min(tempIdRelacionados, cfdi.getId());
            }
            --tempIdRelacionados;
        }

        comentarios.setText(extra.optString("com"));

        // The INE widgets are reset first. onHabilitarIneChanged is called directly because
        // setSelected sends no action event to its listener.
        if (habilitarIne != null) {
            habilitarIne.setSelected(extra.has("ine"));
            procesoIneCombo.setSelectedItem(null);
            comiteIneCombo.setSelectedItem(null);
            claveContabilidadField.setText(null);
            entidadesIne.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<>()));
            onHabilitarIneChanged();
            if (habilitarIne.isSelected()) {
                JSONObject complemento = extra.getJSONObject("ine");
                // Selecting the process and committee fires their item listeners. The committee
                // listener may empty the key or the entity table, so the key and the entity rows
                // are loaded only after it has run.
                procesoIneCombo.setSelectedItem(complemento.getString("proceso"));
                comiteIneCombo.setSelectedItem(StringUtils.trimToNull(complemento.optString("comite")));
                claveContabilidadField.setText(StringUtils.trimToNull(complemento.optString("id_cont")));
                if (complemento.has("entidades")) {
                    JSONObject entidades = complemento.getJSONObject("entidades");
                    // Entities are stored under consecutive keys starting at "1". Reading stops at
                    // the first missing key or after key 76, which matches the numbering validar
                    // writes.
                    for (int i = 1; i <= 76; i++) {
                        String clave = Integer.toString(i);
                        if (!entidades.has(clave)) {
                            break;
                        }
                        JSONObject entidad = entidades.getJSONObject(clave);
                        // The stored clave_ent is looked up in IneCatalog.ENTIDADES to recover the
                        // entity's key and name for the row.
                        NamedDescription ent = IneCatalog.ENTIDADES.findByClave(entidad.getString("clave_ent"));
                        IneEntidadDto nueva = new IneEntidadDto();
                        nueva.setClaveEntidad(ent.getName());
                        nueva.setEntidad(ent.getDescription());
                        nueva.setAmbito(StringUtils.trimToNull(entidad.optString("ambito")));
                        nueva.setContabilidades(new ArrayList<>());
                        if (entidad.has("id_cont")) {
                            JSONArray contabilidades = entidad.getJSONArray("id_cont");
                            for (int j = 0; j < contabilidades.length(); j++) {
                                nueva.getContabilidades().add(contabilidades.getString(j));
                            }
                        }
                        entidadesIne.getPojoModel().insertPojo(nueva);
                    }
                }
            }
            // Re-applies the process rule, so the committee combo ends up unlocked when the
            // process is "Ordinario".
            onProcesoIneChanged();
        }

        if (habilitarLeyendas != null) {
            // Legends are stored under keys "1" to n. Each stored text is matched against the
            // catalog by exact text, and a text with no catalog match or no check box is skipped.
            habilitarLeyendas.setSelected(extra.has("leyendasFiscales"));
            onHabilitarLeyendasChanged();
            if (habilitarLeyendas.isSelected()) {
                JSONObject leyendas = extra.getJSONObject("leyendasFiscales");
                for (int i = 1; i <= leyendas.length(); i++) {
                    String texto = leyendas.getJSONObject(Integer.toString(i)).getString("t");
                    LeyendaFiscalDto ley = catalogos.getLeyendasFiscales().stream().filter(l -> l.getTextoLeyenda().equals(texto)).findFirst().orElse(null);
                    if (ley != null && leyendaChecks.containsKey(Integer.toString(ley.getId()))) {
                        leyendaChecks.get(Integer.toString(ley.getId())).setSelected(true);
                    }
                }
            }
        }

        if (habilitarAddenda != null) {
            habilitarAddenda.setSelected(extra.has("addenda"));
            onHabilitarAddendaChanged();
            // The addenda editor receives the stored addenda JSON only when that key exists in
            // extra.
            if (habilitarAddenda.isSelected()) {
                addendaPanel.setState(extra.getJSONObject("addenda"));
            }
        }
    }

    /**
     * Returns a new list of the row objects in table order. The objects are the ones held by the
     * model, so changing them changes the table rows.
     */
    public List<PartidaIngresoDto> getPartidas() {
        List<PartidaIngresoDto> datos = new ArrayList<>();
        for (int i = 0; i < partidas.getRowCount(); i++) {
            datos.add((PartidaIngresoDto) partidas.getPojoModel().getPojo(i));
        }
        return datos;
    }

    /**
     * Same approach as getPartidas, for the related CFDI rows.
     */
    protected List<CfdiRelacionadoDto> getRelacionados() {
        List<CfdiRelacionadoDto> datos = new ArrayList<>();
        for (int i = 0; i < relacionados.getRowCount(); i++) {
            datos.add((CfdiRelacionadoDto) relacionados.getPojoModel().getPojo(i));
        }
        return datos;
    }

    /**
     * Returns false only when the user cancels one of the two confirmation prompts; any invalid
     * value throws a RuntimeException with a Spanish message. ingreso's setters run only at the
     * end, after every check has passed.
     */
    protected boolean validar() {
        int sucursalId = 0;
        if (sucursalCombo != null) {
            NamedObject sucursal = (NamedObject) sucursalCombo.getSelectedItem();
            if (sucursal == null) {
                throw new RuntimeException("La sucursal es inválida");
            }
            sucursalId = sucursal.getId();
        }
        PersonaDto cliente = clienteSelector.getSelected();
        if (cliente == null) {
            throw new RuntimeException("Seleccione un cliente válido");
        }
        if (domicilioCombo.getSelectedItem() == null) {
            throw new RuntimeException("El domicilio es inválido");
        }
        NamedObject domicilio = (NamedObject) domicilioCombo.getSelectedItem();
        // A blank address (id 0) is accepted only after the user confirms.
        if (domicilio.getId() == 0) {
            if (JOptionPane.showConfirmDialog(this, "No se seleccionó ningún domicilio, ¿Continuar?",
                    "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return false;
            }
        }
        AgenteVentasDto agente = null;
        if (agenteSelector != null) {
            agente = agenteSelector.getSelected();
            if (agente == null) {
                if (JOptionPane.showConfirmDialog(this, "No se seleccionó ningún agente de ventas, ¿Continuar?",
                        "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                    return false;
                }
            }
        }

        String usoCfdi = (String) usoCfdiCombo.getSelectedItem();
        if (usoCfdi == null) {
            throw new RuntimeException("El uso del CFDI para el cliente es requerido");
        }
        String regimen = (String) regimenCombo.getSelectedItem();
        if (regimen == null) {
            throw new RuntimeException("Requiere asignar el régimen fiscal");
        }
        String serie = StringUtils.trimToEmpty((String) serieCombo.getSelectedItem());
        Date fecha = fechaExpedicion.getDate();
        if (fecha == null) {
            throw new RuntimeException("Escriba la fecha de expedición");
        }
        // Form and method stay empty strings for traslado and pago. Ingreso, egreso and nómina
        // require both.
        String formaPago = "";
        String metodoPago = "";
        if ("ingreso".equals(ingreso.getTipoComprobante())
                || "egreso".equals(ingreso.getTipoComprobante())
                || "nomina".equals(ingreso.getTipoComprobante())) {
            formaPago = (String) formaPagoCombo.getSelectedItem();
            if (formaPago == null) {
                throw new RuntimeException("Escriba una forma de págo válida");
            }
            metodoPago = StringUtils.trimToNull((String) metodoPagoCombo.getSelectedItem());
            if (metodoPago == null) {
                throw new RuntimeException("Seleccione un método de págo válido");
            }
        }
        String condicionesPago = StringUtils.trimToNull((String) condicionesPagoCombo.getSelectedItem());
        String confirmacionTexto = StringUtils.trimToNull(confirmacion.getText());
        List<PartidaIngresoDto> datosPartidas = getPartidas();
        if (datosPartidas.size() == 0) {
            throw new RuntimeException("No existen partidas para la factura");
        }
        // Amounts are read from the display fields, so validar checks and saves exactly what the
        // totals panel shows.
        BigDecimal subtotalTotal = (BigDecimal) subtotal.getValue();
        BigDecimal descuentoTotal = (BigDecimal) descuento.getValue();
        BigDecimal total1 = (BigDecimal) total.getValue();
        String textoTotal = totalLetra.getText();
        // The expected total starts as subtotal minus discount; the loop below adds or subtracts
        // the tax amounts.
        BigDecimal totalCalculado = CurrencyUtils.subtractMoney(subtotalTotal, descuentoTotal);

        // Collects every tax name that appears as a key in any line's tax JSON. Only those taxes
        // go into the document's tax list.
        Set<String> impuestosUsados = new HashSet<>();
        for (PartidaIngresoDto partida : datosPartidas) {
            if (StringUtils.isNotBlank(partida.getImpuestos())) {
                JSONObject impuestos = new JSONObject(partida.getImpuestos());
                for (String key : impuestos.keySet()) {
                    impuestosUsados.add(key);
                }
            }
        }
        List<CfdiImpuestoDto> impuestosCalculados = new ArrayList<>();
        // Taxes without a rate are listed with value zero. Rate-bearing taxes take the value from
        // their total field, which exists only for them.
        for (ImpuestoDto impuesto : impuestos) {
            if (!impuestosUsados.contains(impuesto.getNombreUnico())) {
                continue;
            }
            CfdiImpuestoDto calculado = new CfdiImpuestoDto();
            calculado.setNombreUnico(impuesto.getNombreUnico());
            calculado.setBase(null);
            calculado.setSiglas(impuesto.getSiglas());
            calculado.setTipo(impuesto.getTipo());
            calculado.setPosicion(impuesto.getPosicion());
            calculado.setPorcentaje(impuesto.getPorcentaje());
            calculado.setLocal(impuesto.isLocal());
            calculado.setValor(NumericUtils.ZERO);
            if (CurrencyUtils.hasRate(impuesto.getTipo())) {
                calculado.setValor(NumericUtils.safeBg((BigDecimal) impuestoFields.get(impuesto.getNombreUnico()).getValue()));
            }
            impuestosCalculados.add(calculado);
            if (CurrencyUtils.hasRate(impuesto.getTipo()) && impuestosActivos.contains(impuesto.getNombreUnico())) {
                // Withholdings lower the expected total and every other active rate-bearing tax raises
                // it. This must agree with how recalcularTotal built the displayed total.
                if (CurrencyUtils.isRetencion(impuesto.getTipo())) {
                    totalCalculado = CurrencyUtils.subtractMoney(totalCalculado, calculado.getValor());
                } else {
                    totalCalculado = CurrencyUtils.addMoney(totalCalculado, calculado.getValor());
                }
            }
        }
        // The total shown must equal subtotal minus discount, plus each active rate-bearing transfer tax
        // and minus each active withholding, using the values in the tax fields. For example, subtotal
        // 1000.00, discount 100.00, a transfer of 144.00 and a withholding of 90.00 give 954.00.
        // Any other total fails this assertion, and the document is not saved.
        Assert.isTrue(NumericUtils.eq(total1, totalCalculado), "El total ("
                + CofacUtils.formatMillions(total1) + ") no coincide con los impuesto marcados en las partidas ("
                + CofacUtils.formatMillions(totalCalculado) + ")");
        String moneda = StringUtils.trimToNull((String) monedaCombo.getSelectedItem());
        if (moneda == null) {
            throw new RuntimeException("Seleccione una moneda válida");
        }
        // MXN and XXX need no exchange rate. Any other currency needs a rate above zero, with null
        // counted as zero.
        BigDecimal tc = (BigDecimal) tipoCambio.getValue();
        if (!"MXN".equals(moneda) && !"XXX".equals(moneda) && NumericUtils.lteZero(NumericUtils.safeBg(tc))) {
            throw new RuntimeException("Cuando la moneda no es MXN, debe escribir el tipo de cambio");
        }
        List<CfdiRelacionadoDto> cfdis = null;
        if (relacionados != null) {
            cfdis = getRelacionados();
            if (cfdis.size() > 0) {
                String tipoRelacion = (String) tipoRelacionCombo.getSelectedItem();
                if (tipoRelacion == null) {
                    throw new RuntimeException("El tipo de relación ");
                }
                // Every related row gets the selected type and group 1, replacing any value it
                // had.
                for (CfdiRelacionadoDto cfdi : cfdis) {
                    cfdi.setTipoRelacion(tipoRelacion);
                    cfdi.setGrupo(1);
                }
            }
        }
        // Starts from the stored extra JSON, so keys this dialog does not manage are kept. Each
        // managed key is removed and written again only when there is content for it.
        JSONObject extra = StringUtils.isNotBlank(ingreso.getExtra()) ? new JSONObject(ingreso.getExtra()) : new JSONObject();
        extra.put("rf", regimen);
        extra.remove("com");
        if (comentarios.getText().trim().length() > 0) {
            extra.put("com", comentarios.getText().trim());
        }

        extra.remove("ine");
        if (habilitarIne != null && habilitarIne.isSelected()) {
            String proceso = (String) procesoIneCombo.getSelectedItem();
            if (proceso == null) {
                throw new RuntimeException("El tipo de proceso es requerido");
            }
            String comite = (String) comiteIneCombo.getSelectedItem();
            String clave = StringUtils.stripToNull(claveContabilidadField.getText());

            // An "Ordinario" process with the "Ejecutivo Nacional" committee needs an accounting
            // key. Every entity must have no scope when the process is "Ordinario", and must have
            // a scope when it is "Precampaña" or "Campaña".
            if ("Ordinario".equals(proceso) && "Ejecutivo Nacional".equals(comite) && clave == null) {
                throw new RuntimeException("La clave de contabilidad es requerida");
            }
            for (int i = 0; i < entidadesIne.getRowCount(); i++) {
                IneEntidadDto entidad = (IneEntidadDto) entidadesIne.getPojoModel().getPojo(i);
                if ("Ordinario".equals(proceso) && entidad.getAmbito() != null) {
                    throw new RuntimeException("No se debe registrar ámbito cuando el proceso es ordinario");
                }
                if (("Precampaña".equals(proceso) || "Campaña".equals(proceso))
                        && entidad.getAmbito() == null) {
                    throw new RuntimeException("El ámbito es requerido cuando el proceso es precampaña o campaña");
                }
            }

            // complemento is placed into extra before it is filled; extra holds this same object,
            // so the later puts still appear in extra.
            JSONObject complemento = new JSONObject();
            extra.put("ine", complemento);
            complemento.put("proceso", proceso);
            if (comite != null) {
                complemento.put("comite", comite);
            }
            if (clave != null) {
                complemento.put("id_cont", clave);
            }
            // Entities are written under keys "1", "2", ... in table order, the numbering that
            // cargarValores reads back.
            if (entidadesIne.getRowCount() > 0) {
                JSONObject entidades = new JSONObject();
                for (int i = 0; i < entidadesIne.getRowCount(); i++) {
                    IneEntidadDto entidad = (IneEntidadDto) entidadesIne.getPojoModel().getPojo(i);
                    String key = Integer.toString(i + 1);
                    JSONObject datos = new JSONObject();
                    datos.put("clave_ent", entidad.getClaveEntidad());
                    if (entidad.getAmbito() != null) {
                        datos.put("ambito", entidad.getAmbito());
                    }
                    if (entidad.getContabilidades() != null && entidad.getContabilidades().size() > 0) {
                        JSONArray cont = new JSONArray();
                        for (String contabilidad : entidad.getContabilidades()) {
                            cont.put(contabilidad);
                        }
                        datos.put("id_cont", cont);
                    }
                    entidades.put(key, datos);
                }
                complemento.put("entidades", entidades);
            }
        }

        extra.remove("leyendasFiscales");
        if (habilitarLeyendas != null && habilitarLeyendas.isSelected()) {
            JSONObject leyendas = new JSONObject();
            // index grows only for checked legends, so keys run from "1" to n without gaps. With
            // legends A, B and C and only A and C checked, A is saved as "1" and C as "2".
            int index = 0;
            for (LeyendaFiscalDto ley : catalogos.getLeyendasFiscales()) {
                String id = Integer.toString(ley.getId());
                if (leyendaChecks.get(id).isSelected()) {
                    JSONObject nueva = new JSONObject();
                    nueva.put("d", ley.getDisposicionFiscal());
                    nueva.put("n", ley.getNorma());
                    nueva.put("t", ley.getTextoLeyenda());
                    index++;
                    leyendas.put(Integer.toString(index), nueva);
                }
            }
            // When no legend is checked the key is left out, so on reload the complement appears
            // disabled.
            if (leyendas.length() > 0) {
                extra.put("leyendasFiscales", leyendas);
            }
        }

        extra.remove("addenda");
        if (habilitarAddenda != null && habilitarAddenda.isSelected()) {
            // The editor saves its state before toJson, so the JSON reflects the latest input.
            addendaPanel.save();
            extra.put("addenda", addendaPanel.toJson());
        }
        ingreso.setSucursalId(sucursalId);
        ingreso.setPersonaId(cliente.getId());
        ingreso.setDomicilioId(domicilio.getId());
        ingreso.setAgenteVentasId(agente != null ? agente.getId() : 0);
        ingreso.setUso(usoCfdi);
        ingreso.setFechaExpedicion(fecha);
        ingreso.setSerie(serie);
        ingreso.setFormaPago(formaPago);
        ingreso.setCondicionesPago(condicionesPago);
        ingreso.setMetodoPago(metodoPago);
        ingreso.setCuentaPago("");
        // A zero or missing discount is stored as null.
        ingreso.setDescuento(descuentoTotal != null && NumericUtils.gtZero(descuentoTotal) ? descuentoTotal : null);
        ingreso.setMotivoDescuento("");
        ingreso.setOrigenId(0);
        ingreso.setMoneda(moneda);
        ingreso.setTipoCambio(tc);
        ingreso.setSubtotal(subtotalTotal);
        ingreso.setTotal(total1);
        ingreso.setTotalLetra(textoTotal);
        ingreso.setImpuestos(CfdiTaxUtils.serializeTaxes(impuestosCalculados));
        ingreso.setConfirmacion(confirmacionTexto);
        ingreso.setExtra(extra.toString());

        return true;
    }

    /**
     * When validar returns false, the dialog stays open and nothing is saved; exceptions from
     * validar propagate from here. A new document (id 0) is created and receives the returned id.
     */
    @Override
    protected void guardar() {
        if (!validar()) {
            setKeepOpen(true);
            return;
        }
        List<PartidaIngresoDto> datosPartidas = getPartidas();
        List<CfdiRelacionadoDto> cfdis = getRelacionados();
        if (ingreso.getId() == 0) {
            // REGULAR mode creates the document with its lines and related CFDIs. Other modes
            // create it through the ventana id and pass no related CFDIs.
            if (modoRegistro == LineType.REGULAR) {
                int id = catalogos.getConfigStore().create(ingreso, datosPartidas, cfdis);
                ingreso.setId(id);
            } else {
                int id = catalogos.getConfigStore().createWithVentana(ventanaId, ingreso, datosPartidas);
                ingreso.setId(id);
            }
        } else {
            catalogos.getConfigStore().update(ingreso, datosPartidas, cfdis);
        }
    }

    /**
     * No currency, MXN or XXX clears and locks the exchange rate. Any other currency sets it to
     * zero and unlocks it, and validar rejects that zero until a positive rate is typed.
     */
    private void actualizarMoneda() {
        String moneda = StringUtils.trimToNull((String) monedaCombo.getSelectedItem());
        if (moneda == null || "MXN".equals(moneda) || "XXX".equals(moneda)) {
            tipoCambio.setValue(null);
            tipoCambio.setEditable(false);
        } else {
            tipoCambio.setValue(NumericUtils.ZERO);
            tipoCambio.setEditable(true);
        }
    }

    /**
     * Sums the lines into subtotal, discount and per-tax totals, then recomputes the total. Only
     * ingreso, egreso and nómina sum anything; other types show zero for all three. Lines with a
     * zero amount are skipped entirely, including their discount and taxes.
     */
    protected void recalcularTotales() {
        BigDecimal importe = NumericUtils.ZERO;
        BigDecimal descuentoTotal = NumericUtils.ZERO;
        Map<String, BigDecimal> totales = new HashMap<>();
        if ("ingreso".equals(ingreso.getTipoComprobante())
                || "egreso".equals(ingreso.getTipoComprobante())
                || "nomina".equals(ingreso.getTipoComprobante())) {
            for (int i = 0; i < partidas.getRowCount(); i++) {
                PartidaIngresoDto datos = (PartidaIngresoDto) partidas.getPojoModel().getPojo(i);
                if (NumericUtils.eqZero(datos.getImporte())) {
                    continue;
                }
                importe = NumericUtils.bgAdd(importe, datos.getImporte());
                descuentoTotal = NumericUtils.bgAdd(descuentoTotal, datos.getDescuento());
                if (datos.getImpuestos() != null) {
                    JSONObject impuestos = new JSONObject(datos.getImpuestos());
                    for (ImpuestoDto impuesto : impuestosFiltrados) {
                        if (!impuestos.has(impuesto.getNombreUnico())) {
                            continue;
                        }
                        // Each line's tax JSON maps a tax name to an object whose "v" is the
                        // amount, and a missing "v" counts as zero. Example: lines whose A values
                        // are 16.00 and 32.00 put 48.00 in A's field.
                        BigDecimal valor = impuestos.getJSONObject(impuesto.getNombreUnico()).optBigDecimal("v", NumericUtils.ZERO);
                        totales.put(impuesto.getNombreUnico(), NumericUtils.bgAdd(valor, NumericUtils.safeBg(totales.get(impuesto.getNombreUnico()))));
                    }
                }
            }
        }
        subtotal.setValue(importe);
        descuento.setValue(descuentoTotal);
        // Taxes with no amount on any line are reset to zero, so no value from an earlier
        // calculation is left behind.
        for (ImpuestoDto impuesto : impuestosFiltrados) {
            if (totales.containsKey(impuesto.getNombreUnico())) {
                impuestoFields.get(impuesto.getNombreUnico()).setValue(totales.get(impuesto.getNombreUnico()));
            } else {
                impuestoFields.get(impuesto.getNombreUnico()).setValue(NumericUtils.ZERO);
            }
        }
        recalcularTotal();
    }

    /**
     * The total is subtotal minus discount, plus each active rate-bearing tax whose type is a
     * transfer, minus each other active one. Taxes not active for the client are left out even if
     * their field holds a value. Example: subtotal 500.00, discount 0, an active transfer of 80.00
     * and another active tax of 50.00 give 530.00.
     */
    private void recalcularTotal() {
        BigDecimal resultado = NumericUtils.bgDel((BigDecimal) subtotal.getValue(), NumericUtils.safeBg((BigDecimal) descuento.getValue()));
        for (ImpuestoDto impuesto : impuestosFiltrados) {
            if (!impuestosActivos.contains(impuesto.getNombreUnico())) {
                continue;
            }
            BigDecimal valor = NumericUtils.safeBg((BigDecimal) impuestoFields.get(impuesto.getNombreUnico()).getValue());
            if (CurrencyUtils.isTraslado(impuesto.getTipo())) {
                resultado = NumericUtils.bgAdd(resultado, valor);
            } else {
                resultado = NumericUtils.bgDel(resultado, valor);
            }
        }
        total.setValue(resultado);
        actualizarTotalLetra();
    }

    /**
     * The selected currency code must exist in catalogos.getMonedas(); the lookup has no fallback
     * value.
     */
    private void actualizarTotalLetra() {
        BigDecimal importe = (BigDecimal) total.getValue();
        String codigo = (String) monedaCombo.getSelectedItem();
        MonedaDto moneda = catalogos.getMonedas().stream().filter(m -> codigo.equals(m.getCodigo())).findFirst().get();
        totalLetra.setText(CurrencyUtils.amountToText(importe, moneda));
    }

    /**
     * Starts a blank line with zero quantity, price, amount and discount, preloaded with every tax
     * flagged as a default for lines. It then opens the line editor with the dialog's default
     * tax-inclusion flag.
     */
    private void agregarPartidaVacia() {
        PartidaIngresoDto partida = new PartidaIngresoDto();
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
        List<CfdiImpuestoDto> calculados = new ArrayList<>();
        for (ImpuestoDto impuesto : this.impuestos) {
            if (impuesto.isPredeterminadoEnPartidas()) {
                calculados.add(new CfdiImpuestoDto(impuesto));
            }
        }
        partida.setImpuestos(CfdiTaxUtils.serializeTaxes(calculados));
        abrirDialogoPartida(partida, null, false);
    }

    /**
     * Searches enabled products by code, either exact or containing the text, as chosen in the
     * search dialog. No match throws, one match is used directly, and several go through
     * seleccionarProducto, where cancelling adds nothing.
     */
    private void buscarProductoPorCodigo() {
        if (buscadorCodigo == null) {
            buscadorCodigo = new ProductSearchDialog(this, true);
            buscadorCodigo.setTitle("Buscar");
            buscadorCodigo.setHeaderText("Buscar Producto por Código");
            buscadorCodigo.setPrompt("Escriba el código a buscar");
        }
        // Nothing is searched when the search dialog is not confirmed.
        if (!buscadorCodigo.isConfirmed()) {
            return;
        }
        List<ProductoDto> resultados = catalogos.getParametros().findPaged(FilterFactory.toList(
                buscadorCodigo.isExactMatch()
                        ? FilterFactory.eq("e.codigo", buscadorCodigo.getSearchText())
                        : FilterFactory.con("e.codigo", buscadorCodigo.getSearchText()),
                FilterFactory.eq("deshabilitado", Boolean.FALSE)),
                Order.toList(Order.asc("e.codigo")), -1, -1);
        ProductoDto producto = null;
        if (resultados.size() == 0) {
            throw new RuntimeException("No se encontró ningun producto con el código");
        }
        if (resultados.size() == 1) {
            producto = resultados.get(0);
        } else {
            producto = seleccionarProducto(resultados);
        }
        if (producto != null) {
            agregarPartidaDeProducto(producto);
        }
    }

    /**
     * Same flow as the code search, but matches and orders by description.
     */
    private void buscarProductoPorDescripcion() {
        if (buscadorDescripcion == null) {
            buscadorDescripcion = new ProductSearchDialog(this, false);
            buscadorDescripcion.setTitle("Buscar");
            buscadorDescripcion.setHeaderText("Buscar Producto por Descripción");
            buscadorDescripcion.setPrompt("Escriba la descripción a buscar");
        }
        if (!buscadorDescripcion.isConfirmed()) {
            return;
        }
        List<ProductoDto> resultados = catalogos.getParametros().findPaged(FilterFactory.toList(
                buscadorDescripcion.isExactMatch()
                        ? FilterFactory.eq("e.descripcion", buscadorDescripcion.getSearchText())
                        : FilterFactory.con("e.descripcion", buscadorDescripcion.getSearchText()),
                FilterFactory.eq("deshabilitado", Boolean.FALSE)),
                Order.toList(Order.asc("e.descripcion")), -1, -1);
        ProductoDto producto = null;
        if (resultados.size() == 0) {
            throw new RuntimeException("No se encontró ningun producto con la descripción");
        }
        if (resultados.size() == 1) {
            producto = resultados.get(0);
        } else {
            producto = seleccionarProducto(resultados);
        }
        if (producto != null) {
            agregarPartidaDeProducto(producto);
        }
    }

    /**
     * Quick search from the line search field. Text of two characters or fewer is only selected
     * again. An exact match on enabled codes is tried first, and the text is searched inside
     * descriptions only when that finds nothing.
     */
    private void buscarProductoRapido() {
        String codigo = buscarPartida.getText().trim();
        if (codigo.length() <= 2) {
            buscarPartida.selectAll();
            buscarPartida.requestFocus();
            return;
        }
        List<ProductoDto> resultados = catalogos.getParametros().findPaged(FilterFactory.toList(
                FilterFactory.eq("e.codigo", codigo), FilterFactory.eq("deshabilitado", Boolean.FALSE)),
                Order.toList(Order.asc("e.codigo")), -1, -1);
        ProductoDto producto = null;
        if (resultados.size() == 0) {
            resultados = catalogos.getParametros().findPaged(FilterFactory.toList(
                    FilterFactory.con("e.descripcion", codigo), FilterFactory.eq("deshabilitado", Boolean.FALSE)),
                    Order.toList(Order.asc("e.descripcion")), -1, -1);
            if (resultados.size() == 1) {
                producto = resultados.get(0);
            }
        } else if (resultados.size() == 1) {
            producto = resultados.get(0);
        }
        // When producto is still null here, several results go to the chooser and no result
        // throws. A cancelled chooser leaves producto null, and the text is selected for another
        // try.
        if (producto == null && resultados.size() > 1) {
            producto = seleccionarProducto(resultados);
        } else if (producto == null) {
            throw new RuntimeException("No se encontró ningun producto");
        }
        if (producto == null) {
            buscarPartida.selectAll();
            buscarPartida.requestFocus();
        } else if ("Paquete".equals(producto.getTipo()) || "Agrupador".equals(producto.getTipo())) {
            throw new RuntimeException("Productos de tipo Paquete o Agrupador no se pueden registrar como partidas");
        } else {
            // The field is cleared and refocused before the line editor opens, ready for the next
            // code.
            buscarPartida.setText(null);
            buscarPartida.requestFocus();
            agregarPartidaDeProducto(producto);
        }
    }

    /**
     * Before the chooser opens, each product's costoCompra is overwritten with its sale price. For
     * products whose price excludes taxes, each of the product's taxes is then applied, rounded:
     * transfers add and others subtract. Example: a price of 100.00 with a 16.00 transfer and a
     * 10.00 other tax shows 106.00. The change stays on the product objects, and the line itself
     * still uses costoVenta.
     */
    private ProductoDto seleccionarProducto(List<ProductoDto> productos) {
        for (ProductoDto producto : productos) {
            producto.setCostoCompra(producto.getCostoVenta());
            if (!producto.isIncluyeImpuestos()) {
                List<String> keys = CfdiTaxUtils.getProductoImpuestosKeys(producto);
                BigDecimal totalImpuestos = NumericUtils.ZERO;
                for (ImpuestoDto imp : impuestos) {
                    if (keys.contains(imp.getNombreUnico())) {
                        BigDecimal calculado = CurrencyUtils.roundMoney(NumericUtils.bgAmountOfPercent(producto.getCostoCompra(), imp.getPorcentaje()));
                        if (CurrencyUtils.isTraslado(imp.getTipo())) {
                            totalImpuestos = CurrencyUtils.addMoney(totalImpuestos, calculado);
                        } else {
                            totalImpuestos = CurrencyUtils.subtractMoney(totalImpuestos, calculado);
                        }
                    }
                }
                producto.setCostoCompra(NumericUtils.bgAdd(producto.getCostoCompra(), totalImpuestos));
            }
        }
        // The chooser is built once with its columns and size, then reused.
        if (seleccionProducto == null) {
            PojoColumn[] columnas = new PojoColumn[]{
                new DefaultPojoColumn("codigo", "Código"),
                new DefaultPojoColumn("unidad", "Unidad"),
                new DefaultPojoColumn("descripcion", "Descripción"),
                new DefaultPojoColumn("costoCompra", "Precio", "Precio unitario de venta", FormatUtils.MillionFormatSixDigits)
            };

            seleccionProducto = new AccountSelectorDialog2<>(this, null, ProductoDto.class, columnas);
            seleccionProducto.setTitle("Seleccionar");
            seleccionProducto.setHeaderText("La búsqueda arrojó varios resultados");
            seleccionProducto.setPrompt("Seleccione un resultado");
            seleccionProducto.build();
            seleccionProducto.setSize(600, 400);
        }

        if (seleccionProducto.showOptions(productos)) {
            return seleccionProducto.getSelectedItem();
        }
        return null;
    }

    /**
     * Builds a one-unit line at the product's sale price, with the rounded price as its amount.
     * Only taxes that are active for the client and listed by the product are attached, each with
     * the amount as its base. The editor is opened with soloLectura set and the product's own
     * tax-inclusion flag.
     */
    private void agregarPartidaDeProducto(ProductoDto producto) {
        PartidaIngresoDto partida = new PartidaIngresoDto();
        partida.setCodigoSat(producto.getCodigoSat());
        partida.setUnidadSat(producto.getUnidadSat());
        partida.setCantidad(NumericUtils.ONE);
        partida.setCodigo(producto.getCodigo());
        partida.setUnidad(producto.getUnidad());
        partida.setDescripcion(producto.getDescripcion());
        partida.setComentarios("");
        partida.setCostoUnitario(producto.getCostoVenta());
        partida.setImporte(CurrencyUtils.roundMoney(NumericUtils.bgMuliply(partida.getCantidad(), partida.getCostoUnitario())));
        partida.setDescuento(NumericUtils.ZERO);

        List<String> impKeys =  CfdiTaxUtils.getProductoImpuestosKeys(producto);
        List<CfdiImpuestoDto> calculados = new ArrayList<>();
        for (ImpuestoDto imp : impuestosActivosDto) {
            if (impKeys.contains(imp.getNombreUnico())) {
                CfdiImpuestoDto calculado = new CfdiImpuestoDto(imp);
                calculado.setBase(partida.getImporte());
                calculado.setValor(CurrencyUtils.roundMoney(NumericUtils.bgAmountOfPercent(calculado.getBase(), calculado.getPorcentaje())));
                calculados.add(calculado);
            }
        }
        partida.setImpuestos(CfdiTaxUtils.serializeTaxes(calculados));
        abrirDialogoPartida(partida, producto.isIncluyeImpuestos(), true);
    }

    /**
     * A null incluyeImpuestos falls back to incluyeImpuestosPorDefecto. The line gets its
     * temporary id before the editor opens, so even a cancelled editor uses up one id. On accept,
     * the values are copied back, the line is inserted and the totals are recalculated.
     */
    protected void abrirDialogoPartida(PartidaIngresoDto partida, Boolean incluyeImpuestos, boolean soloLectura) {
        boolean impuestosIncluidos = incluyeImpuestos != null ? incluyeImpuestos : this.incluyeImpuestosPorDefecto;
        ItemDialog editor = new ItemDialog(this, catalogos, impuestosActivosDto, ingreso.getTipoComprobante(), impuestosIncluidos, modoEdicion, permiteExtras);
        editor.setHeaderText("Agregar Partida");
        partida.setId(tempIdPartidas--);
        if (editor.fillFromItem(partida, soloLectura)) {
            partida.setCodigoSat(editor.getProductKey());
            partida.setUnidadSat(editor.getUnitKey());
            partida.setUnidad(editor.getUnitText());
            partida.setCodigo(editor.getCode());
            partida.setDescripcion(editor.getDescription());
            partida.setCantidad(editor.getQuantity());
            partida.setCostoUnitario(editor.getUnitPrice());
            partida.setImporte(editor.getAmount());
            partida.setDescuento(editor.getDiscount());
            partida.setImpuestos(editor.getTaxesJson());
            partida.setComentarios(editor.getComments());
            partidas.getPojoModel().insertPojo(partida);
            recalcularTotales();
        }
    }

    /**
     * Writes the lines to a temporary .xlsx file, deleted when the JVM exits, and opens it. The
     * columns are ten fixed ones, then one per tax titled "<name> (SI/NO)" showing whether the
     * line's tax JSON contains that tax. This is the layout leerPartidasExcel expects back, and
     * any failure is rethrown wrapped in a RuntimeException.
     */
    protected void exportarPartidasExcel() {
        try {
            File file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();

            Workbook book = ExcelUtils.createWorkbook(file);
            Sheet sh = ExcelUtils.createSheet(book, "Hoja 1");
            Font negrita = ExcelUtils.createFont(book, null, 10, true, false);
            CellStyle boldStyle = book.createCellStyle();
            boldStyle.setFont(negrita);
            int col = 0;
            int row = 0;
            Row r = ExcelUtils.getRow(sh, row++);
            ExcelUtils.writeCell(r, col++, "Código SAT").setCellStyle(boldStyle);
            ExcelUtils.writeCell(r, col++, "Unidad SAT").setCellStyle(boldStyle);
            ExcelUtils.writeCell(r, col++, "Código (opcional)").setCellStyle(boldStyle);
            ExcelUtils.writeCell(r, col++, "Unidad (opcional)").setCellStyle(boldStyle);
            ExcelUtils.writeCell(r, col++, "Descripción").setCellStyle(boldStyle);
            ExcelUtils.writeCell(r, col++, "Cantidad").setCellStyle(boldStyle);
            ExcelUtils.writeCell(r, col++, "Precio Unitario").setCellStyle(boldStyle);
            ExcelUtils.writeCell(r, col++, "Subtotal").setCellStyle(boldStyle);
            ExcelUtils.writeCell(r, col++, "Descuento").setCellStyle(boldStyle);
            ExcelUtils.writeCell(r, col++, "Comentarios (opcional)").setCellStyle(boldStyle);
            for (ImpuestoDto impuesto : impuestos) {
                ExcelUtils.writeCell(r, col++, impuesto.getNombreUnico() + " (SI/NO)")
                        .setCellStyle(boldStyle);
            }

            for (int i = 0; i < partidas.getRowCount(); i++) {
                PartidaIngresoDto partida = (PartidaIngresoDto) partidas.getPojoModel().getPojo(i);
                col = 0;
                r = ExcelUtils.getRow(sh, row++);
                ExcelUtils.writeCell(r, col++, partida.getCodigoSat());
                ExcelUtils.writeCell(r, col++, partida.getUnidadSat());
                ExcelUtils.writeCell(r, col++, StringUtils.trimToEmpty(partida.getCodigo()));
                ExcelUtils.writeCell(r, col++, StringUtils.trimToEmpty(partida.getUnidad()));
                ExcelUtils.writeCell(r, col++, partida.getDescripcion());
                ExcelUtils.writeCell(r, col++, partida.getCantidad());
                ExcelUtils.writeCell(r, col++, partida.getCostoUnitario());
                ExcelUtils.writeCell(r, col++, partida.getImporte());
                ExcelUtils.writeCell(r, col++, partida.getDescuento());
                ExcelUtils.writeCell(r, col++, StringUtils.trimToEmpty(partida.getComentarios()));
                JSONObject impuesto = ExtraJsonParser.parse(partida.getImpuestos());
                for (ImpuestoDto imp : impuestos) {
                    ExcelUtils.writeCell(r, col++, impuesto.has(imp.getNombreUnico()));
                }
            }
            GuiUtils.openFile(ExcelUtils.saveWorkbook(book, file));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts all lines read from the file and recalculates once. A cancelled file choice returns
     * null and changes nothing. Reading finishes before any insert, so a bad row adds none of the
     * lines.
     */
    protected void importarPartidasExcel() {
        List<PartidaIngresoDto> nuevas = leerPartidasExcel();
        if (nuevas != null) {
            nuevas.forEach(p -> partidas.getPojoModel().insertPojo(p));
            recalcularTotales();
        }
    }

    /**
     * Reads the first sheet, with row 0 as the header and data rows after it. Each data row is
     * checked and its tax amounts recomputed. Any error, including these checks, is rethrown as a
     * message naming the last cell read, and the workbook is closed in every case.
     */
    protected List<PartidaIngresoDto> leerPartidasExcel() {
        File file = FileChooserUtils.chooseFile(this);
        if (file == null) {
            return null;
        }
        // Collectors.toMap fails on duplicate keys, so tax names must be unique.
        Map<String, ImpuestoDto> mapaImpuestos = impuestos.stream().collect(Collectors.toMap(ImpuestoDto::getNombreUnico, Function.identity()));
        Workbook book = ExcelUtils.readWorkbook(file);
        int row = 0;
        int col = 0;
        try {
            Sheet sh = ExcelUtils.getSheet(book, 0);
            // getLastRowNum is zero-based, so a value below 1 means the sheet has at most a header
            // and no data row.
            int rows = sh.getLastRowNum();
            if (rows < 1) {
                throw new RuntimeException("El archivo está vacío");
            }
            Row r = ExcelUtils.getRow(sh, 0);
            // Tax headers start at column 10, the first column after the ten fixed ones written by
            // exportarPartidasExcel, and end at the first empty header.
            col = 10;
            boolean sigue = true;
            List<String> columnasImpuestos = new ArrayList<>();
            while (sigue) {
                String nombValida = StringUtils.trimToNull(ExcelUtils.readString(r, col++));
                if (nombValida != null) {
                    // Se descarta la indicación entre paréntesis y el espacio que la precede
                    if (StringUtils.indexOf(nombValida, '(') > 0) {
                        // Example: "X (SI/NO)" has '(' at index 2, so the substring up to index 1
                        // gives "X" and drops the space too. A '(' at index 0 is left as it is.
                        nombValida = StringUtils.substring(nombValida, 0, StringUtils.indexOf(nombValida, '(') - 1);
                    }
                    if (!mapaImpuestos.containsKey(nombValida)) {
                        throw new RuntimeException("El impuesto '" + nombValida + "' no ha sido definido");
                    }
                    columnasImpuestos.add(nombValida);
                } else {
                    sigue = false;
                }
            }

            List<PartidaIngresoDto> datos = new ArrayList<>();
            for (row = 1; row <= rows; row++) {
                r = ExcelUtils.getRow(sh, row);
                col = 0;
                String codigoSat = StringUtils.trimToNull(ExcelUtils.readCode(r, col++));
                if (codigoSat == null || !catalogos.getProductosPorClave().containsKey(codigoSat)) {
                    throw new RuntimeException("El código del SAT '" + codigoSat + "' es invalido");
                }
                String unidadSat = StringUtils.trimToNull(ExcelUtils.readString(r, col++));
                if (unidadSat == null || !catalogos.getUnidadesPorClave().containsKey(unidadSat)) {
                    throw new RuntimeException("La unidad del SAT '" + unidadSat + "' es invalida");
                }
                String codigo = StringUtils.trimToEmpty(ExcelUtils.readString(r, col++));
                String unidad = StringUtils.trimToEmpty(ExcelUtils.readString(r, col++));
                String descripcion = StringUtils.trimToNull(ExcelUtils.readString(r, col++));
                if (descripcion == null) {
                    throw new RuntimeException("La descripción es invalida");
                }
                // Quantity keeps six decimals; price, subtotal and discount are rounded as money.
                BigDecimal cantidad = NumericUtils.bgRound(ExcelUtils.readNumber(r, col++), 6);
                if (NumericUtils.lteZero(cantidad)) {
                    throw new RuntimeException("La cantidad es cero o negativa");
                }
                BigDecimal costoUnitario = CurrencyUtils.roundMoney(ExcelUtils.readNumber(r, col++));
                if (NumericUtils.lteZero(costoUnitario)) {
                    throw new RuntimeException("El precio unitario es cero o negativa");
                }
                // The subtotal cell must equal quantity times price rounded as money: quantity 3
                // and price 12.50 need a subtotal of 37.50.
                BigDecimal importe = CurrencyUtils.roundMoney(NumericUtils.bgMuliply(cantidad, costoUnitario));
                BigDecimal subtotal = CurrencyUtils.roundMoney(ExcelUtils.readNumber(r, col++));
                if (NumericUtils.lteZero(subtotal)) {
                    throw new RuntimeException("El subtotal es cero o negativa");
                }
                if (NumericUtils.ne(importe, subtotal)) {
                    throw new RuntimeException("El subtotal calculado (" + FormatUtils.MillionFormat.format(importe)
                            + ") y el especificado en excel (" + FormatUtils.MillionFormat.format(subtotal) + ") no coinciden");
                }
                BigDecimal descuento = CurrencyUtils.roundMoney(ExcelUtils.readNumber(r, col++));
                if (NumericUtils.ltZero(descuento)) {
                    throw new RuntimeException("El descuento es negativo");
                }
                String comentarios = StringUtils.trimToEmpty(ExcelUtils.readString(r, col++));
                // The tax base is subtotal minus discount. Only rate-bearing taxes get a computed
                // value; the others are attached with value zero. A tax cell read as false
                // attaches nothing for that tax.
                BigDecimal baseTotal = CurrencyUtils.subtractMoney(subtotal, descuento);
                List<CfdiImpuestoDto> impuestos = new ArrayList<>();
                for (String nombreImpuesto : columnasImpuestos) {
                    ImpuestoDto impuestoDto = mapaImpuestos.get(nombreImpuesto);
                    boolean aplicaImpuesto = ExcelUtils.readBoolean(r, col++);
                    if (aplicaImpuesto) {
                        BigDecimal valor = NumericUtils.ZERO;
                        if (CurrencyUtils.hasRate(impuestoDto.getTipo())) {
                            valor = CurrencyUtils.roundMoney(NumericUtils.bgAmountOfPercent(baseTotal, impuestoDto.getPorcentaje()));
                        }
                        CfdiImpuestoDto impuesto = new CfdiImpuestoDto(impuestoDto);
                        impuesto.setBase(baseTotal);
                        impuesto.setValor(valor);
                        impuestos.add(impuesto);
                    }
                }
                PartidaIngresoDto partida = new PartidaIngresoDto();
                partida.setCodigoSat(codigoSat);
                partida.setUnidadSat(unidadSat);
                partida.setCantidad(cantidad);
                partida.setCodigo(codigo);
                partida.setUnidad(unidad);
                partida.setDescripcion(descripcion);
                partida.setComentarios(comentarios);
                partida.setCostoUnitario(costoUnitario);
                // The line amount is the subtotal cell that was just checked.
                partida.setImporte(subtotal);
                partida.setDescuento(descuento);
                partida.setImpuestos(CfdiTaxUtils.serializeTaxes(impuestos));
                datos.add(partida);
            }
            return datos;
        } catch (Exception e) {
            e.printStackTrace();
            // col - 1 points at the last column read, because every read post-increments col.
            throw new RuntimeException("Ocurrió un error al leer una celda, en la fila "
                    + ExcelUtils.formatCellRef(row, col - 1) + ": " + e.getMessage());
        } finally {
            ExcelUtils.closeWorkbook(book);
        }
    }

    /**
     * Edits the selected line in place with the default tax-inclusion flag. On accept, the same
     * object is updated in the model, keeping its id, and the totals are recomputed.
     */
    protected void modificarPartida() {
        PartidaIngresoDto partida = (PartidaIngresoDto) partidas.getSelectedPojo();
        ItemDialog editor = new ItemDialog(this, catalogos, impuestosActivosDto, ingreso.getTipoComprobante(), incluyeImpuestosPorDefecto, modoEdicion, permiteExtras);
        editor.setHeaderText("Modificar Partida");
        if (editor.fillFromItem(partida, false)) {
            partida.setCodigoSat(editor.getProductKey());
            partida.setUnidadSat(editor.getUnitKey());
            partida.setUnidad(editor.getUnitText());
            partida.setCodigo(editor.getCode());
            partida.setDescripcion(editor.getDescription());
            partida.setCantidad(editor.getQuantity());
            partida.setCostoUnitario(editor.getUnitPrice());
            partida.setImporte(editor.getAmount());
            partida.setDescuento(editor.getDiscount());
            partida.setImpuestos(editor.getTaxesJson());
            partida.setComentarios(editor.getComments());
            partidas.getPojoModel().updatePojo(partida);
            recalcularTotales();
        }
    }

    /**
     * Deletes each selected line object, then recalculates once at the end.
     */
    private void eliminarPartidas() {
        for (Object o : partidas.getSelectedPojos()) {
            partidas.getPojoModel().deletePojo(o);
        }
        recalcularTotales();
    }

    /**
     * Requires a client. The search offers that client's documents that have an XML and are not
     * pagos. A selected UUID that is already in the table throws, and rows inserted earlier in the
     * same loop stay in the table.
     */
    protected void agregarRelacionados() {
        PersonaDto cliente = clienteSelector.getSelected();
        if (cliente == null) {
            throw new RuntimeException("Seleccione un cliente primero");
        }
        SearchInvoiceDialog buscador = new SearchInvoiceDialog(this, catalogos.getParametros(), cliente,
                CurrencyUtils.buildFilters(FilterFactory.notNull("e.xml_id"), FilterFactory.not_eq("e.tipocomprobante", "pago")),
                true);

        if (buscador.search((String) null)) {
            List<IngresoDto> seleccionados = buscador.getSelectedVouchers();

            Set<String> folios = new HashSet<>();
            for (int i = 0; i < relacionados.getRowCount(); i++) {
                folios.add(((CfdiRelacionadoDto) relacionados.getPojoModel().getPojo(i)).getDestinoUuid());
            }

            for (IngresoDto seleccionado : seleccionados) {
                if (folios.contains(seleccionado.getUuid())) {
                    throw new RuntimeException("El UUID " + seleccionado.getUuid() + " ya fué agregado");
                }
                CfdiRelacionadoDto nuevo = new CfdiRelacionadoDto();
                nuevo.setId(--this.tempIdPartidas);
                nuevo.setDestinoId(seleccionado.getId());
                nuevo.setDestinoFechaExpedicion(seleccionado.getFechaExpedicion());
                nuevo.setDestinoSerieFolio(CurrencyUtils.formatSerieFolio(seleccionado));
                nuevo.setDestinoStatus(seleccionado.getStatus());
                nuevo.setDestinoUuid(seleccionado.getUuid());
                relacionados.getPojoModel().insertPojo(nuevo);
            }
        }
    }

    /**
     * Deletes the selected relations by object rather than by index, so each deletion does not
     * shift the rows still to be removed.
     */
    protected void eliminarRelacionados() {
        for (CfdiRelacionadoDto relacionado : (List<CfdiRelacionadoDto>) (List) relacionados.getSelectedPojos()) {
            relacionados.getPojoModel().deletePojo(relacionado);
        }
    }

    /**
     * Requires a process. The dialog receives the process, the committee and the keys already in
     * the table, and a confirmed dialog adds a new entity row with its key, name, scope and
     * accounting keys.
     */
    private void agregarEntidadIne() {
        String proceso = (String) procesoIneCombo.getSelectedItem();
        if (proceso == null) {
            throw new RuntimeException("Seleccione un tipo de proceso");
        }
        String comite = (String) comiteIneCombo.getSelectedItem();
        List<String> claves = new ArrayList<>();
        for (int i = 0; i < entidadesIne.getRowCount(); i++) {
            claves.add(((IneEntidadDto) entidadesIne.getPojoModel().getPojo(i)).getClaveEntidad());
        }
        IneEntidadDialog dialogo = new IneEntidadDialog(this, proceso, comite, claves);
        dialogo.setHeaderText("Agregar Entidad");
        if (dialogo.open((IneEntidadDto) null)) {
            IneEntidadDto nueva = new IneEntidadDto();
            nueva.setClaveEntidad(dialogo.getClave());
            nueva.setEntidad(dialogo.getEntidadNombre());
            nueva.setAmbito(dialogo.getAmbito());
            nueva.setContabilidades(dialogo.getContabilidades());
            entidadesIne.getPojoModel().insertPojo(nueva);
        }
    }

    /**
     * Edits the selected entity. Its own key is left out of the list passed to the dialog, so the
     * entity may keep that key, and the edited object is put back at the same row.
     */
    final void editarEntidadIne() {
        String proceso = (String) procesoIneCombo.getSelectedItem();
        if (proceso == null) {
            throw new RuntimeException("Seleccione un tipo de proceso");
        }
        int row = entidadesIne.getSelectedRow();
        IneEntidadDto pojo = (IneEntidadDto) entidadesIne.getPojoModel().getPojo(row);
        String comite = (String) comiteIneCombo.getSelectedItem();
        List<String> claves = new ArrayList<>();
        for (int i = 0; i < entidadesIne.getRowCount(); i++) {
            if (i == row) {
                continue;
            }
            claves.add(((IneEntidadDto) entidadesIne.getPojoModel().getPojo(i)).getClaveEntidad());
        }
        IneEntidadDialog dialogo = new IneEntidadDialog(this, proceso, comite, claves);
        dialogo.setHeaderText("Editar Entidad");
        if (dialogo.open(pojo)) {
            pojo.setClaveEntidad(dialogo.getClave());
            pojo.setEntidad(dialogo.getEntidadNombre());
            pojo.setAmbito(dialogo.getAmbito());
            pojo.setContabilidades(dialogo.getContabilidades());
            entidadesIne.getPojoModel().replacePojo(pojo, row);
        }
    }

    final void eliminarEntidadesIne() {
        String proceso = (String) procesoIneCombo.getSelectedItem();
        if (proceso == null) {
            throw new RuntimeException("Seleccione un tipo de proceso");
        }
        // Rows are deleted from the last selected index down, so each deletion leaves the indices
        // still to be deleted unchanged. Selecting rows 1 and 3 deletes row 3 first, then row 1.
        int[] rows = entidadesIne.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--) {
            entidadesIne.getPojoModel().deletePojo(rows[i]);
        }
    }

}
