/*
 * Edits a sales quotation in a modal form with two parts: header data (client, contact, email,
 * quoter, series, folio, reason, dates, notes, feature lines, currency) and a table of line items,
 * each carrying its taxes as a JSON object keyed by the tax's unique name. createContent builds
 * the controls and fills the combos from catalogue queries. loadCotizacion builds the layout,
 * copies a quotation into the controls, seeds the temporary line-item id counter and shows the
 * dialog. Line items are added with addPartida, either blank or prefilled by buscarProducto from a
 * product search, and are changed with editarPartida and eliminarPartidas; each of these
 * recomputes the read-only totals when it changes the table. onConfirm validates the form, merges
 * the line-item taxes into one header-level JSON, and saves or updates the quotation through the
 * record service.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.Catalogos.ClientSupplierDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.PlaceholderTextField;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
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

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugs into FormDialog by supplying the form through createContent and the save step through
 * onConfirm; the action and listener objects wired up here are all constructed with this dialog as
 * their owner.
 */
public class CotizacionDialog extends FormDialog {

    /**
     * Catalogue source used here for the active currencies; it is also handed to the client dialog
     * opened by agregarCliente.
     */
    DataAccess catalogService;
    /**
     * Query service behind the client, quoter, quotation-name, fiscal-address and product lookups,
     * including the reload of a client just created in agregarCliente.
     */
    CatalogoDao queryService;
    /**
     * Persists the quotation together with its line items: onConfirm calls saveCotizacion when the
     * id is 0 and updateCotizacion otherwise.
     */
    RecordService cotizacionService;

    /**
     * When positive, onConfirm accepts only a catalogue client with exactly this id; zero or a
     * negative value allows any catalogue client or a typed name.
     */
    int clienteRequeridoId;
    /**
     * Tax catalogue from which line-item tax JSON entries are built, both the default taxes of a
     * blank item and the taxes matching a found product's codes.
     */
    List<ImpuestoDto> impuestos;
    AutoCompletePanel<PersonaDto> clienteSelector;
    JTextField contactoField;
    JTextField correoField;
    JComboBox cotizadorCombo;
    JTextField serieField;
    JTextField folioField;
    JTextField motivoField;
    JXDatePicker fechaPicker;
    JXDatePicker vigenciaPicker;
    JTextArea comentariosArea;
    BigDecimalTextField subtotalField;
    BigDecimalTextField descuentoField;
    BigDecimalTextField impuestosField;
    BigDecimalTextField totalField;
    JComboBox monedaCombo;
    JTextArea caracteristicasArea;
    PlaceholderTextField productoSearchField;
    /**
     * Counter behind nextTempId; loadCotizacion resets it to the lowest loaded line-item id, or to
     * 0 when there are none.
     */
    int tempPartidaId;
    PojoTable partidasTable;
    /**
     * Created on first use by addPartida or editarPartida and then reused, so both share one
     * dialog instance.
     */
    PartidaDialog partidaDialog;
    /**
     * Product picker for searches with several matches; it is created once and reused for later
     * searches.
     */
    FilterableTableDialog productoSelectionDialog;

    /**
     * Series and folio of the loaded quotation; refreshFolioField and onConfirm compare the
     * current series with them to decide whether the folio is editable and whether it must be
     * positive.
     */
    String serieOriginal;
    int folioOriginal;
    /**
     * Id of the quotation being edited; 0 marks a new one until onConfirm stores the id returned
     * by saveCotizacion, which getCotizacionId then reports.
     */
    int cotizacionId;

    public CotizacionDialog(Window parent,
                            DataAccess catalogService,
                            CatalogoDao queryService,
                            RecordService cotizacionService,
                            int clienteRequeridoId,
                            List<ImpuestoDto> impuestos) {
        super(parent);
        this.catalogService = catalogService;
        this.queryService = queryService;
        this.cotizacionService = cotizacionService;
        this.clienteRequeridoId = clienteRequeridoId;
        this.impuestos = impuestos;
        setTitle("Cotización");
        setFormDescription("Los campos con asterisco (*) son requeridos");
    }

    @Override
    protected JComponent createContent() {
        // Catalogues are read once, when the content is built; the client list holds only personas
        // flagged as clients, ordered by name.
        List clientes = queryService.findPersonas(
                FilterBuilders.eq("e.cliente", Boolean.TRUE),
                CollectionUtils.toList(Order.asc("e.nombre")),
                -1,
                -1);
        // Only quoters not marked as disabled are offered, ordered by name.
        List cotizadores = queryService.findCotizadores(
                FilterBuilders.eq("e.deshabilitado", Boolean.FALSE),
                CollectionUtils.toList(Order.asc("e.nombre")),
                -1,
                -1);
        List monedas = catalogService.listMonedasActivas();
        List nombresCotizacion = queryService.listNombresCotizacion();
        // controles
        PojoColumn columns[] = {
                new DefaultPojoColumn("numeroCliente", "Número").setSize("80"),
                new DefaultPojoColumn("rfc", "Rfc").setSize("80"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("300")
        };
        // Client picker over the loaded clients, showing number, RFC and name; per the hint label
        // it also takes a typed name, which onConfirm uses when no catalogue client is selected.
        clienteSelector = new AutoCompletePanel<>(PersonaDto.class,
                clientes,
                columns,
                new PersonaTextFormatter(this),
                true);
        contactoField = GuiUtils.createTextField();
        correoField = GuiUtils.createTextField();
        cotizadorCombo = GuiUtils.createComboBox();
        serieField = GuiUtils.createTextField();
        folioField = GuiUtils.createTextField();
        motivoField = GuiUtils.createTextField();
        comentariosArea = GuiUtils.createTextArea();
        fechaPicker = GuiUtils.createDatePicker();
        vigenciaPicker = GuiUtils.createDatePicker();
        // The four totals fields are set read-only below; their values are written only by
        // loadCotizacion and recalcularTotales.
        subtotalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descuentoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        impuestosField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        monedaCombo = GuiUtils.createComboBox();
        caracteristicasArea = new JTextArea();
        productoSearchField = new PlaceholderTextField(
                "Buscar producto por código o descripción para agregarlo como partida");
        productoSearchField.setToolTipText("Buscar por código o por descripción");
        // alinear a la derecha
        subtotalField.setHorizontalAlignment(SwingConstants.RIGHT);
        descuentoField.setHorizontalAlignment(SwingConstants.RIGHT);
        impuestosField.setHorizontalAlignment(SwingConstants.RIGHT);
        totalField.setHorizontalAlignment(SwingConstants.RIGHT);
        // inicializar
        for (CotizadorDto i : (List<CotizadorDto>) cotizadores) {
            // Each item pairs the quoter id with a "name (email)" label; loadCotizacion selects by
            // that id and onConfirm stores it.
            cotizadorCombo.addItem(new NamedObject(
                    i.getId(),
                    String.format("%s (%s)",
                            i.getNombre(),
                            i.getCorreo()
                    )
            ));
        }
        JComboBox nombresCotizacionCombo = GuiUtils.createEditableAutocompletableComboBox();
        for (String i : (List<String>) nombresCotizacion) {
            nombresCotizacionCombo.addItem(i);
        }
        // The currency combo holds plain code strings, which is why onConfirm casts the selection
        // to String and loadCotizacion selects the stored code directly.
        for (MonedaDto i : (List<MonedaDto>) monedas) {
            monedaCombo.addItem(i.getCodigo());
        }
        GuiUtils.makeAutocompletionComboBox(monedaCombo);
        // partidas
        partidasTable = new PojoTable(PartidaCotizacionDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("unidad", "Unidad", "Unidad de medida del producto o servicio"),
                        new DefaultPojoColumn("codigo", "Código", "Código del producto o servicio"),
                        new DefaultPojoColumn("descripcion", "Descripcion"),
                        new DefaultPojoColumn("cantidad", "Cantidad",
                                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                        new DefaultPojoColumn("precio", "Precio",
                                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                        new DefaultPojoColumn("importe", "Importe",
                                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                        new DefaultPojoColumn("descuento", "Descuento",
                                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                        new DefaultPojoColumn("comentarios", "Comentarios")
                },
                false,
                true
        );
        // Multiple-interval selection lets eliminarPartidas remove several rows in one action.
        partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        partidasTable.setPreferredScrollableViewportSize(new Dimension(
                120,
                100
        ));
        // Sorting is turned off so rows stay in the order they were inserted.
        partidasTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane partidasScroll = new JScrollPane(partidasTable);
        // The table only has a parent (the scroll pane's viewport) once the JScrollPane has been
        // created, so this background change has to follow that line.
        partidasTable.getParent().setBackground(Color.white);
        // construir el formulario
        JPanel panel = new JPanel(new MigLayout(
                "insets 10",
                // columnas
                "[][100!]10[100!]5[100!] 10 [300!]0[50,fill,grow]",
                // filas
                "[][][][][][][][][][][fill,grow][]"));
        // cliente y contacto
        panel.add(GuiUtils.createSimpleLabel("(Puede escribir el nombre de un cliente que no tenga dado de alta"
                + " o seleccionar uno del catálogo)"), "skip 1, span, wrap");
        panel.add(GuiUtils.createBoldLabel("Cliente (*)"), "r");
        JPanel panelCliente = new JPanel(new MigLayout(
                "insets 0",
                "[grow]2[]"
        ));
        panelCliente.add(clienteSelector, "growx");
        // The button beside the selector opens agregarCliente through an action built with this
        // dialog.
        panelCliente.add(GuiUtils.createButton(new AddClienteAction(this)));
        panel.add(panelCliente, "span 4, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Contacto"), "r");
        panel.add(contactoField, "span 3, growx");
        panel.add(GuiUtils.createSimpleLabel("Características (una por línea):"), "wrap");
        // correo, caracteristicas
        panel.add(GuiUtils.createBoldLabel("Correo (*)"), "r");
        panel.add(correoField, "span 3, growx");
        // The features area spans two columns and six rows, sitting beside the rows from Correo
        // down to Comentarios.
        panel.add(new JScrollPane(caracteristicasArea), "span 2 6, grow, wrap");
        // cotizador
        panel.add(GuiUtils.createBoldLabel("Cotizador (*)"), "r");
        panel.add(cotizadorCombo, "span 3, w 315!, growx, wrap");
        // serie, folio
        panel.add(GuiUtils.createBoldLabel("Serie (*)"), "r");
        panel.add(serieField, "grow");
        panel.add(GuiUtils.createBoldLabel("Folio (*)"), "r");
        panel.add(folioField, "grow, wrap");
        // motivo, fecha, vigencia
        panel.add(GuiUtils.createBoldLabel("Motivo/Razón (*)"), "r");
        panel.add(motivoField, "span 3, w 315!, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Fecha (*)"), "r");
        panel.add(fechaPicker, "grow");
        panel.add(GuiUtils.createBoldLabel("Vigencia (*)"), "r");
        panel.add(vigenciaPicker, "grow, wrap");
        // comentarios
        panel.add(GuiUtils.createSimpleLabel("Comentarios"));
        panel.add(new JScrollPane(comentariosArea), "span 3, height 120, grow, wrap");
        // partidas
        JPanel panelPartidas = new JPanel(new MigLayout(
                "insets 0",
                // columnas
                "[][][] 10 [350!]0[fill,grow]",
                // filas
                "[][fill,grow]"));
        // Add, edit and remove buttons sit in front of the product search field, above the
        // line-item table.
        panelPartidas.add(GuiUtils.createButton(new AddConceptoAction(this)));
        panelPartidas.add(GuiUtils.createButton(new EditConceptoAction(this)));
        panelPartidas.add(GuiUtils.createButton(new RemoveConceptoAction(this)));
        panelPartidas.add(productoSearchField, "growx, wrap");
        panelPartidas.add(partidasScroll, "span, grow");
        panel.add(panelPartidas, "span, grow, wrap");
        // totales
        JPanel panelTotales = new JPanel(new MigLayout(
                "insets 0",
                "[fill,grow]3[100!]3[100!]3[100!]3[100!]3[80!]",
                "[]2[]"));
        panelTotales.add(GuiUtils.createBoldLabel("Subtotal"), "skip 1, al r");
        panelTotales.add(GuiUtils.createBoldLabel("Descuento"), "al r");
        panelTotales.add(GuiUtils.createBoldLabel("Impuestos"), "al r");
        panelTotales.add(GuiUtils.createBoldLabel("Total"), "al r");
        panelTotales.add(GuiUtils.createBoldLabel("Moneda"), "al c, wrap");
        panelTotales.add(GuiUtils.setReadOnly(subtotalField), "skip 1, growx");
        panelTotales.add(GuiUtils.setReadOnly(descuentoField), "growx");
        panelTotales.add(GuiUtils.setReadOnly(impuestosField), "growx");
        panelTotales.add(GuiUtils.setReadOnly(totalField), "growx");
        panelTotales.add(monedaCombo, "growx");
        panel.add(panelTotales, "span 5, growx, wrap 15");
        // botones
        panel.add(createAcceptCancelPanel(), "span, align center");
        // navegación
        bindEnterNavigation(
                clienteSelector.getSearchField(),
                contactoField
        );
        bindEnterNavigation(
                contactoField,
                correoField
        );
        bindEnterNavigation(
                correoField,
                cotizadorCombo
        );
        bindEnterNavigation(
                cotizadorCombo,
                serieField
        );
        bindEnterNavigation(
                serieField,
                folioField
        );
        bindEnterNavigation(
                folioField,
                motivoField
        );
        bindEnterNavigation(
                motivoField,
                fechaPicker
        );
        bindEnterNavigation(
                fechaPicker.getEditor(),
                vigenciaPicker
        );
        bindEnterNavigation(
                vigenciaPicker.getEditor(),
                comentariosArea
        );
        bindEnterNavigation(
                comentariosArea,
                productoSearchField
        );
        // Enter on the product search field is mapped, only while that field has focus, to an
        // action built with this dialog and registered under "agregarPartida".
        KeyStroke enterKeyStroke = KeyStroke.getKeyStroke("pressed ENTER");
        productoSearchField.getInputMap(JComponent.WHEN_FOCUSED).put(
                enterKeyStroke,
                "agregarPartida");
        productoSearchField.getActionMap().put(
                "agregarPartida",
                new ForwardActionListener(this));
        // eventos
        clienteSelector.addPropertyChangeListener("elemento",
                (PropertyChangeEvent evt) -> updateCorreoFromCliente()
        );
        serieField.addFocusListener(new RecalcOnFocusLostListener(this));
        folioField.addKeyListener(new SoloNumerosKeyListener());
        partidasTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK,
                new ProductChangeListener(this));
        return panel;
    }

    /**
     * Each call returns one less than the previous value, so new items get ids below every id
     * present at load: loaded ids 5 and 8 seed 5, then new items get 4, 3, …; with no loaded items
     * they get -1, -2, ….
     */
    private int nextTempId() {
        return --tempPartidaId;
    }

    /**
     * Takes the client's sales email; if it is blank, the client's default fiscal address is
     * queried first.
     */
    private void updateCorreoFromCliente() {
        PersonaDto cliente = clienteSelector.getValue();
        if (cliente != null) {
            if (StringUtils.trimToNull(cliente.getClienteCorreoVentas()) == null) {
                // Looks up the fiscal address belonging to this persona that is flagged as the
                // default one.
                DomicilioFiscalDto domFis = this.queryService.findDomicilioFiscal(CollectionUtils.toList(
                        FilterFactory.eq("e.persona_id", cliente.getId()),
                        FilterFactory.eq("e.predeterminado", true)));
                if (domFis != null) {
                    // Both emails are copied into the client DTO held by the selector, so a later
                    // selection of the same client reuses the copied sales email without another
                    // query, provided it is not blank.
                    cliente.setClienteCorreoVentas(domFis.getCorreoElectronico());
                    cliente.setClienteCorreoPagos(domFis.getCorreoPagos());
                }
            }
            correoField.setText(cliente.getClienteCorreoVentas());
        } else {
            correoField.setText(null);
        }
    }

    /**
     * Acts only when an existing quotation is being edited. When the trimmed series equals the
     * original one exactly, the original folio is restored and can be edited. Any other series
     * blanks the folio and locks it. On a new quotation the folio field is left untouched.
     */
    final void refreshFolioField() {
        // si es edición
        if (this.cotizacionId > 0) {
            // comparar series
            if (serieField.getText().trim().equals(this.serieOriginal)) {
                // es la serie original
                folioField.setText(Integer.toString(this.folioOriginal));
                folioField.setEditable(true);
            } else {
                // es serie diferente
                folioField.setText(null);
                folioField.setEditable(false);
            }
        }
    }

    /**
     * Rebuilds the four totals from scratch by summing every row: importe into subtotal, the
     * per-row discount, the taxes summed from each row's JSON, and the per-row total. For example,
     * two rows with importe 100 and 50 and totals 116 and 58 give a subtotal of 150 and a total of
     * 174.
     */
    private void recalcularTotales() {
        BigDecimal sumaImporte = NumericUtils.ZERO;
        BigDecimal sumaDescuento = NumericUtils.ZERO;
        BigDecimal sumaImpuestos = NumericUtils.ZERO;
        BigDecimal sumaTotal = NumericUtils.ZERO;
        // por cada partida
        for (int i = 0; i < partidasTable.getRowCount(); i++) {
            PartidaCotizacionDto p = (PartidaCotizacionDto) partidasTable.getPojoModel().getPojo(i);
            sumaImporte = NumericUtils.bgAdd(sumaImporte, p.getImporte());
            sumaDescuento = NumericUtils.bgAdd(sumaDescuento, p.getDescuento());
            // A row's tax amount is not stored as a field; it is summed out of its tax JSON
            // through TaxUtils.
            sumaImpuestos = NumericUtils.bgAdd(sumaImpuestos, TaxUtils.sumTaxesFromJsonString(p.getImpuestosJson()));
            sumaTotal = NumericUtils.bgAdd(sumaTotal, p.getTotal());
        }
        subtotalField.setValue(sumaImporte);
        descuentoField.setValue(sumaDescuento);
        impuestosField.setValue(sumaImpuestos);
        totalField.setValue(sumaTotal);
    }

    /**
     * Builds the layout first, because the fields written below are only assigned in
     * createContent. It then fills the form from the quotation and its line items and returns the
     * result of showDialog. A quotation id of 0 later makes onConfirm save a new record instead of
     * updating one.
     */
    public boolean loadCotizacion(
                                  CotizacionDto cotizacion,
                                  List<PartidaCotizacionDto> partidas
    ) {
        buildLayout();
        // id
        cotizacionId = cotizacion.getId();
        // cliente
        if (cotizacion.getClienteId() > 0) {
            // Linear search of the selector's items for the stored client id; if that client is
            // not among the loaded clients, nothing gets selected.
            Iterator<PersonaDto> it = clienteSelector.getItems().iterator();
            while (it.hasNext()) {
                PersonaDto observed = it.next();
                if (observed.getId() == cotizacion.getClienteId()) {
                    clienteSelector.select(observed);
                    break;
                }
            }
        } else if (StringUtils.trimToNull(cotizacion.getClienteNombre()) != null) {
            clienteSelector.setText(cotizacion.getClienteNombre());
        }
        // generales
        JSONObject datosExtra = cotizacion.getExtra() != null ? new JSONObject(cotizacion.getExtra())
                : new JSONObject();
        contactoField.setText(cotizacion.getContacto());
        correoField.setText(cotizacion.getCorreo());
        serieField.setText(cotizacion.getSerie());
        // A folio of 0 or less is shown as an empty field.
        folioField.setText(cotizacion.getFolio() > 0 ? Integer.toString(cotizacion.getFolio()) : null);
        motivoField.setText(cotizacion.getMotivo());
        fechaPicker.setDate(cotizacion.getFecha());
        vigenciaPicker.setDate(cotizacion.getVigencia());
        comentariosArea.setText(datosExtra.optString("com"));
        subtotalField.setValue(cotizacion.getSubtotal());
        descuentoField.setValue(cotizacion.getDescuento());
        // The taxes field is summed from the header tax JSON, while subtotal, discount and total
        // come straight from the stored values.
        impuestosField.setValue(TaxUtils.sumTaxesFromJsonString(cotizacion.getImpuestosJson()));
        totalField.setValue(cotizacion.getTotal());
        monedaCombo.setSelectedItem(cotizacion.getMoneda());
        // cotizador
        if (cotizacion.getCotizadorId() > 0) {
            NamedObject found = null;
            for (int i = 0; i < cotizadorCombo.getItemCount(); i++) {
                NamedObject item = (NamedObject) cotizadorCombo.getItemAt(i);
                if (item.getId() == cotizacion.getCotizadorId()) {
                    found = item;
                    break;
                }
            }
            cotizadorCombo.setSelectedItem(found);
        } else {
            cotizadorCombo.setSelectedItem(null);
        }
        // auxiliares para edición
        serieOriginal = cotizacion.getSerie();
        folioOriginal = cotizacion.getFolio();
        // The folio is editable only for an existing quotation; a new quotation keeps it locked.
        folioField.setEditable(cotizacionId > 0);
        // características
        if (datosExtra.has("caracts")) {
            String caracteristicas = StreamSupport
                    .stream(datosExtra.getJSONArray("caracts").spliterator(), false)
                    .map(i -> i.toString())
                    .collect(Collectors.joining(SystemUtils.LINE_SEPARATOR));
            caracteristicasArea.setText(caracteristicas);
        }
        // partidas
        tempPartidaId = 0;
        if (partidas.size() > 0) {
            tempPartidaId = partidas.stream()
                    .map(PartidaCotizacionDto::getId)
                    .min(Comparator.<Integer>naturalOrder())
                    .get();
        }
        partidasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(partidas));
        // Focus starts in the client search field.
        clienteSelector.getSearchField().requestFocusInWindow();
        return showDialog();
    }

    public int getCotizacionId() {
        return this.cotizacionId;
    }

    /**
     * Validates the form in the order it is laid out and throws a RuntimeException with a Spanish
     * message at the first missing or invalid value, before anything is built or saved. After
     * validation it merges the taxes, builds the quotation DTO and saves or updates it.
     */
    @Override
    protected void onConfirm() {
        // generales
        PersonaDto cliente = clienteSelector.getValue();
        // With a required client set, a typed name is not enough: the selection must be the
        // catalogue client with that exact id.
        if (clienteRequeridoId > 0) {
            if (cliente == null) {
                throw new RuntimeException("Debe seleccionar un cliente");
            } else if (cliente.getId() != clienteRequeridoId) {
                throw new RuntimeException("El cliente seleccionado no corresponde al requerido");
            }
        }
        String clienteNombre = null;
        // Without a catalogue client, the trimmed typed text becomes the client name and must not
        // be blank.
        if (cliente == null) {
            clienteNombre = StringUtils.trimToNull(clienteSelector.getText());
            if (clienteNombre == null) {
                throw new RuntimeException("Debe escribir o seleccionar un cliente");
            }
        }
        // Contact is optional and is stored as an empty string when blank.
        String contacto = StringUtils.trimToEmpty(contactoField.getText());
        String correo = StringUtils.trimToNull(correoField.getText());
        if (correo == null) {
            throw new RuntimeException("El correo es requerido");
        }
        NamedObject cotizador = (NamedObject) cotizadorCombo.getSelectedItem();
        if (cotizador == null) {
            throw new RuntimeException("El cotizador es requerido");
        }
        String serie = StringUtils.trimToEmpty(serieField.getText());
        int folio = CfdiReportUtils.parseIntOrZero(folioField.getText().trim());
        // si es edición con la serie original
        if (this.cotizacionId > 0 && serie.equalsIgnoreCase(this.serieOriginal) && folio <= 0) {
            throw new RuntimeException("El folio debe ser mayor que cero");
        }
        String motivo = StringUtils.trimToNull(motivoField.getText());
        if (motivo == null) {
            throw new RuntimeException("El motivo/razón es requerido");
        }
        Date fecha = fechaPicker.getDate();
        if (fecha == null) {
            throw new RuntimeException("La fecha de la cotización es requerida");
        }
        // vigencia
        Date vigencia = vigenciaPicker.getDate();
        if (vigencia == null) {
            throw new RuntimeException("La vigencia de la cotización es requerida");
        }
        // The selection comes from the combo of currency codes; a null selection is rejected.
        String moneda = (String) monedaCombo.getSelectedItem();
        if (moneda == null) {
            throw new RuntimeException("La moneda es inválida");
        }
        // partidas
        if (partidasTable.getRowCount() == 0) {
            throw new RuntimeException("El listado de partidas está vacío");
        }
        // analizar las partidas y generar impuestos
        JSONObject totalImpuestos = new JSONObject();
        List<PartidaCotizacionDto> partidas = new ArrayList<>();
        for (int i = 0; i < partidasTable.getRowCount(); i++) {
            // convertir partida
            PartidaCotizacionDto p = (PartidaCotizacionDto) partidasTable.getPojoModel().getPojo(i);
            // añadir partida a lista
            partidas.add(p);
            // extraer impuestos
            JSONObject jsPartidaImpuestos = new JSONObject(p.getImpuestosJson());
            // por cada impuesto
            for (String key : jsPartidaImpuestos.keySet()) {
                JSONObject jsPartidaImpuesto = jsPartidaImpuestos.getJSONObject(key);
                // no sumar impuesto exento
                if (CfdiReportUtils.isTrasladoExento(jsPartidaImpuesto.getString("t"))) {
                    continue;
                }
                // si no se ha agregado
                if (!totalImpuestos.has(key)) {
                    JSONObject jsImpuesto = new JSONObject();
                    jsImpuesto.put("b", NumericUtils.ZERO);
                    jsImpuesto.put("s", jsPartidaImpuesto.getString("s"));
                    jsImpuesto.put("pos", jsPartidaImpuesto.getInt("pos"));
                    jsImpuesto.put("por", jsPartidaImpuesto.getBigDecimal("por"));
                    jsImpuesto.put("t", jsPartidaImpuesto.getString("t"));
                    jsImpuesto.put("l", jsPartidaImpuesto.getBoolean("l"));
                    jsImpuesto.put("v", NumericUtils.ZERO);
                    totalImpuestos.put(key, jsImpuesto);
                }
                // obtener impuesto de la lista
                JSONObject jsImpuesto = totalImpuestos.getJSONObject(key);
                // añadir base
                jsImpuesto.put("b", NumericUtils.bgAdd(
                        jsImpuesto.getBigDecimal("b"),
                        jsPartidaImpuesto.getBigDecimal("b")
                ));
                // añadir monto
                jsImpuesto.put("v", NumericUtils.bgAdd(
                        jsImpuesto.optBigDecimal("v", NumericUtils.ZERO),
                        jsPartidaImpuesto.optBigDecimal("v", NumericUtils.ZERO)
                ));
            }
        }
        // recalcular base
        for (String key : totalImpuestos.keySet()) {
            JSONObject jsImpuesto = totalImpuestos.getJSONObject(key);
            BigDecimal currentBase = jsImpuesto.getBigDecimal("b");
            BigDecimal percent = jsImpuesto.getBigDecimal("por");
            jsImpuesto.put("b", CfdiReportUtils.solveTaxBase(jsImpuesto.optBigDecimal("v", NumericUtils.ZERO),
                    percent, currentBase, null));
        }
        // datos extra
        JSONObject datosExtra = new JSONObject();
        if (this.comentariosArea.getText().trim().length() > 0) {
            datosExtra.put("com", this.comentariosArea.getText().trim());
        }
        // características
        if (StringUtils.isNotBlank(caracteristicasArea.getText())) {
            JSONArray caracteristicas = new JSONArray();
            CollectionUtils.toList(
                            StringUtils.split(
                                    caracteristicasArea.getText().trim(),
                                    SystemUtils.LINE_SEPARATOR))
                    .stream().forEach(i -> caracteristicas.put(i));
            datosExtra.put("caracts", caracteristicas);
        }
        // convertir
        CotizacionDto c = new CotizacionDto();
        // Exactly one of the two client fields is meaningful: a selected client sets the id and
        // leaves the name null, while a typed name sets the name and leaves the id at 0.
        c.setId(cotizacionId);
        c.setClienteId(cliente != null ? cliente.getId() : 0);
        c.setClienteNombre(clienteNombre);
        c.setContacto(contacto);
        c.setCorreo(correo);
        c.setCotizadorId(cotizador.getId());
        c.setSerie(serie);
        c.setFolio(folio);
        c.setMotivo(motivo);
        c.setFecha(fecha);
        c.setVigencia(vigencia);
        // Subtotal, discount and total come from the read-only fields, so they reflect the last
        // recalcularTotales call or, if the items were never touched, the values loaded.
        c.setSubtotal(subtotalField.getValue());
        c.setDescuento(descuentoField.getValue());
        c.setTotal(totalField.getValue());
        c.setMoneda(moneda);
        // The header stores the merged tax JSON rather than the value of the taxes field.
        c.setImpuestosJson(totalImpuestos.toString());
        // Extra data is stored as null rather than "{}" when there are neither comments nor
        // features.
        c.setExtra(datosExtra.length() > 0 ? datosExtra.toString() : null);
        // guardar
        if (c.getId() == 0) {
            this.cotizacionId = cotizacionService.saveCotizacion(c, partidas);
        } else {
            cotizacionService.updateCotizacion(c, partidas);
        }
    }

    /**
     * Starts a new persona marked as a client and not as a supplier, with empty name, RFC and
     * CURP, and edits it in the client/supplier dialog.
     */
    final void agregarCliente() {
        PersonaDto cliente = new PersonaDto();
        cliente.setNombre("");
        cliente.setRfc("");
        cliente.setCurp("");
        cliente.setCliente(true);
        cliente.setNumeroCliente(null);
        cliente.setProveedor(false);
        cliente.setNumeroProveedor(null);
        cliente.setTipoProveedor(null);
        cliente.setTipoServicio(null);
        ClientSupplierDialog dlg = new ClientSupplierDialog(this,
                catalogService,
                queryService,
                cotizacionService);
        dlg.setTitle("Cliente");
        dlg.setFormDescription("Rellene la información correspondiente");
        dlg.buildLayout();
        // Enter on the client dialog's RFC field is rerouted to an action built with this dialog
        // and that client dialog.
        bindRfcCheck(dlg);
        dlg.setFormTitle("Agregar Cliente");
        // When the client dialog is accepted, the client is reloaded by its new id, appended to
        // the selector's items and selected.
        if (dlg.loadPerson(cliente, new ArrayList())) {
            int clientId = dlg.getPersonId();
            PersonaDto newClient = queryService.findPersona(
                    CollectionUtils.toList(FilterFactory.eq("e.id", clientId)));
            clienteSelector.getItems().add(newClient);
            clienteSelector.select(newClient);
        }
    }

    /**
     * Registers the RFC check under the "checkRfc" action key, bound to Enter only while the RFC
     * field has focus.
     */
    private void bindRfcCheck(ClientSupplierDialog dlg) {
        // verificación del RFC
        KeyStroke enterKeyStroke = KeyStroke.getKeyStroke("pressed ENTER");
        dlg.getRfcField().getInputMap(JComponent.WHEN_FOCUSED).put(
                enterKeyStroke,
                "checkRfc");
        dlg.getRfcField().getActionMap().put(
                "checkRfc",
                new RfcFieldAction(this, dlg));
    }

    final void buscarProducto() {
        String buscarTexto = productoSearchField.getText().trim();
        // Searches need at least three characters after trimming; shorter input is selected and
        // refocused without any query.
        if (buscarTexto.length() <= 2) {
            productoSearchField.selectAll();
            productoSearchField.requestFocus();
            return;
        }
        // Tries the exact product code first, then the exact internal code, then a contains-match
        // on the description, always limited to products that are not disabled; each later search
        // runs only when the previous one found nothing.
        List<ProductoDto> productos = queryService.findProductos(
                CollectionUtils.toList(
                        FilterFactory.eq("e.codigo", buscarTexto),
                        FilterFactory.eq("e.deshabilitado", false)
                ),
                null,
                -1,
                -1
        );
        ProductoDto productoSeleccionado = null;
        // si no se encontró
        if (productos.size() == 0) {
            // buscar por código interno
            productos = queryService.findProductos(
                    CollectionUtils.toList(
                            FilterFactory.eq("e.codigointerno", buscarTexto),
                            FilterFactory.eq("e.deshabilitado", false)
                    ),
                    CollectionUtils.toList(Order.asc("e.codigo")),
                    -1,
                    -1
            );
            // si no se encontró
            if (productos.size() == 0) {
                // buscar el texto en la descripción
                productos = queryService.findProductos(
                        CollectionUtils.toList(
                                FilterFactory.con("e.descripcion", buscarTexto),
                                FilterFactory.eq("e.deshabilitado", false)
                        ),
                        CollectionUtils.toList(Order.asc("e.descripcion")),
                        -1,
                        -1
                );
                // si se encontró uno
                if (productos.size() == 1) {
                    productoSeleccionado = productos.get(0);
                }
            } else {
                // With the code searches the first match is taken directly, even when there are
                // several.
                productoSeleccionado = productos.get(0);
            }
        } else {
            productoSeleccionado = productos.get(0);
        }
        // si se encontró más de uno
        if (productoSeleccionado == null && productos.size() > 1) {
            // inicializar dialogo de selección
            if (productoSelectionDialog == null) {
                PojoColumn columns[] = new PojoColumn[]{
                        new DefaultPojoColumn("codigo", "Código"),
                        new DefaultPojoColumn("unidad", "Unidad"),
                        new DefaultPojoColumn("descripcion", "Descripción"),
                };
                productoSelectionDialog = new FilterableTableDialog(
                        this,
                        null,
                        ProductoDto.class,
                        columns);
                productoSelectionDialog.setTitle("Seleccionar");
                productoSelectionDialog.setFormTitle("La búsqueda arrojó varios resultados");
                productoSelectionDialog.setFormDescription("Seleccione un resultado");
                productoSelectionDialog.buildLayout();
                productoSelectionDialog.setSize(600, 400);
                productoSelectionDialog.getTable()
                        .setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
                productoSelectionDialog.getTable()
                        .getColumnModel()
                        .getColumn(0)
                        .setPreferredWidth(110);
                productoSelectionDialog.getTable()
                        .getColumnModel()
                        .getColumn(1)
                        .setPreferredWidth(60);
                productoSelectionDialog.getTable()
                        .getColumnModel()
                        .getColumn(2)
                        .setPreferredWidth(310);
            }
            // Closing the picker without accepting abandons the search and adds nothing.
            if (!productoSelectionDialog.showWithItems(productos)) {
                return;
            }
            productoSeleccionado = (ProductoDto) productoSelectionDialog.getSelectedPojo();
        }
        // Covers the case where every search came back empty: the text is reselected for retyping
        // before the error is thrown.
        if (productoSeleccionado == null) {
            // error: no se encontró
            productoSearchField.selectAll();
            productoSearchField.requestFocus();
            throw new RuntimeException("No se encontró ningun producto");
        } else {
            productoSearchField.setText(null);
            productoSearchField.requestFocus();
            // crear partida
            PartidaCotizacionDto pojo = new PartidaCotizacionDto();
            pojo.setUnidad(productoSeleccionado.getUnidad());
            pojo.setCodigo(productoSeleccionado.getCodigo());
            pojo.setDescripcion(productoSeleccionado.getDescripcion());
            pojo.setCantidad(NumericUtils.ONE);
            pojo.setPrecio(productoSeleccionado.getCostoVenta());
            pojo.setImporte(NumericUtils.ZERO);
            pojo.setDescuento(NumericUtils.ZERO);
            pojo.setTotal(NumericUtils.ZERO);
            pojo.setComentarios("");
            // preparar base y porcentaje de impuestos
            List<String> productImpuestosCodes = TaxUtils.getProductTaxCodes(productoSeleccionado);
            JSONObject jsonImpuestos = new JSONObject();
            BigDecimal totalPercent = NumericUtils.ZERO;
            for (ImpuestoDto impuesto : impuestos) {
                if (productImpuestosCodes.contains(impuesto.getNombreUnico())) {
                    JSONObject jsonImpuesto = new JSONObject();
                    jsonImpuesto.put("b", NumericUtils.ZERO);
                    jsonImpuesto.put("s", impuesto.getSiglas());
                    jsonImpuesto.put("pos", impuesto.getPosicion());
                    jsonImpuesto.put("por", impuesto.getPorcentaje());
                    jsonImpuesto.put("t", impuesto.getTipo());
                    jsonImpuesto.put("l", impuesto.isLocal());
                    jsonImpuesto.put("v", NumericUtils.ZERO);
                    jsonImpuestos.put(impuesto.getNombreUnico(), jsonImpuesto);
                    // The combined rate adds transfer-tax rates and subtracts withholding rates;
                    // for example, IVA 16 transferred with a 4 withheld gives 12.
                    if ("Traslado".equals(impuesto.getTipo())) {
                        totalPercent = NumericUtils.bgAdd(totalPercent, impuesto.getPorcentaje());
                    } else if ("Retension".equals(impuesto.getTipo())) {
                        totalPercent = NumericUtils.bgDel(totalPercent, impuesto.getPorcentaje());
                    }
                }
            }
            // si el precio incluye impuestos
            if (productoSeleccionado.isIncluyeImpuestos()) {
                // dividir el precio entre factor
                totalPercent = NumericUtils.bgDivide(totalPercent, NumericUtils.ONE_HUNDRED);
                totalPercent = NumericUtils.bgAdd(totalPercent, NumericUtils.ONE);
                pojo.setPrecio(CfdiReportUtils.round2(
                                NumericUtils.bgDivide(pojo.getPrecio(), totalPercent)
                        )
                );
            }
            // recalcular
            pojo.setImporte(CfdiReportUtils.round2(
                            NumericUtils.bgMuliply(pojo.getCantidad(), pojo.getPrecio())
                    )
            );
            // Each tax's base is the item's importe, and its amount comes from
            // NumericUtils.bgAmountOfPercent with that base and the tax rate, rounded to two
            // decimals.
            for (String key : jsonImpuestos.keySet()) {
                JSONObject jsonImpuesto = jsonImpuestos.getJSONObject(key);
                jsonImpuesto.put("b", pojo.getImporte());
                jsonImpuesto.put("v", CfdiReportUtils.round2(
                                NumericUtils.bgAmountOfPercent(
                                        pojo.getImporte(),
                                        jsonImpuesto.getBigDecimal("por")
                                )
                        )
                );
            }
            // The item total is the importe plus the tax amounts that TaxUtils.sumAmountsByType
            // sums over the tax JSON.
            pojo.setTotal(NumericUtils.bgAdd(pojo.getImporte(),
                    TaxUtils.sumAmountsByType(jsonImpuestos)));
            pojo.setImpuestosJson(jsonImpuestos.toString());
            // The prefilled item still passes through the item dialog, so it is added only if the
            // user accepts it there.
            addPartida(pojo);
        }
    }

    /**
     * Agrega una partida
     */
    void addPartida(PartidaCotizacionDto pojo) {
        // One PartidaDialog is created on first use and shared with editarPartida.
        if (partidaDialog == null) {
            partidaDialog = new PartidaDialog(this, impuestos);
        }
        // A null argument means a blank item: quantity 1, zero amounts, and the taxes the
        // catalogue marks as defaults for line items.
        if (pojo == null) {
            pojo = new PartidaCotizacionDto();
            pojo.setCantidad(NumericUtils.ONE);
            pojo.setPrecio(NumericUtils.ZERO);
            pojo.setImporte(NumericUtils.ZERO);
            pojo.setDescuento(NumericUtils.ZERO);
            pojo.setTotal(NumericUtils.ZERO);
            JSONObject jsImpuestos = new JSONObject();
            for (ImpuestoDto i : impuestos) {
                if (i.isPredeterminadoEnPartidas()) {
                    JSONObject jsonImpuesto = new JSONObject();
                    jsonImpuesto.put("b", NumericUtils.ZERO);
                    jsonImpuesto.put("s", i.getSiglas());
                    jsonImpuesto.put("pos", i.getPosicion());
                    jsonImpuesto.put("por", i.getPorcentaje());
                    jsonImpuesto.put("t", i.getTipo());
                    jsonImpuesto.put("l", i.isLocal());
                    jsonImpuesto.put("v", NumericUtils.ZERO);
                    jsImpuestos.put(i.getNombreUnico(), jsonImpuesto);
                }
            }
            pojo.setImpuestosJson(jsImpuestos.toString());
        }
        partidaDialog.setFormTitle("Agregar Partida");
        // On acceptance a fresh DTO is built from the dialog's values with a new temporary id; the
        // DTO passed in is never itself inserted into the table.
        if (partidaDialog.loadPartida(pojo)) {
            PartidaCotizacionDto pCotizacion = new PartidaCotizacionDto();
            pCotizacion.setId(nextTempId());
            pCotizacion.setUnidad(partidaDialog.getUnidad());
            pCotizacion.setCodigo(partidaDialog.getCodigo());
            pCotizacion.setDescripcion(partidaDialog.getDescripcion());
            pCotizacion.setCantidad(partidaDialog.getCantidad());
            pCotizacion.setPrecio(partidaDialog.getPrecio());
            pCotizacion.setImporte(partidaDialog.getImporte());
            pCotizacion.setDescuento(partidaDialog.getDescuento());
            pCotizacion.setTotal(partidaDialog.getTotal());
            pCotizacion.setImpuestosJson(partidaDialog.getImpuestosJson());
            pCotizacion.setComentarios(partidaDialog.getComentarios());
            partidasTable.getPojoModel().insertPojo(pCotizacion);
            // Totals are recomputed after each insertion so the read-only fields stay in step with
            // the table.
            recalcularTotales();
        }
    }

    /**
     * Edits the selected row's DTO in place with the dialog's values, only if the dialog is
     * accepted.
     */
    final void editarPartida() {
        PartidaCotizacionDto pojo = (PartidaCotizacionDto) partidasTable.getSelectedPojo();
        if (partidaDialog == null) {
            partidaDialog = new PartidaDialog(this, impuestos);
        }
        partidaDialog.setFormTitle("Modificar Concepto");
        if (partidaDialog.loadPartida(pojo)) {
            pojo.setUnidad(partidaDialog.getUnidad());
            pojo.setCodigo(partidaDialog.getCodigo());
            pojo.setDescripcion(partidaDialog.getDescripcion());
            pojo.setCantidad(partidaDialog.getCantidad());
            pojo.setPrecio(partidaDialog.getPrecio());
            pojo.setImporte(partidaDialog.getImporte());
            pojo.setDescuento(partidaDialog.getDescuento());
            pojo.setTotal(partidaDialog.getTotal());
            pojo.setImpuestosJson(partidaDialog.getImpuestosJson());
            pojo.setComentarios(partidaDialog.getComentarios());
            // updatePojo refreshes the changed row before the totals are recomputed.
            partidasTable.getPojoModel().updatePojo(pojo);
            recalcularTotales();
        }
    }

    /**
     * Deletes every selected row and recomputes the totals once, after all deletions are done.
     */
    final void eliminarPartidas() {
        for (PartidaCotizacionDto pojo : (List<PartidaCotizacionDto>) partidasTable.getSelectedPojos()) {
            partidasTable.getPojoModel().deletePojo(pojo);
        }
        recalcularTotales();
    }
}
