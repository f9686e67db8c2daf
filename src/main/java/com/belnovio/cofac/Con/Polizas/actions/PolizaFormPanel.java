/*
 * Provides a modal form for capturing or editing one accounting póliza. The form holds the header
 * data (type, date, number, concepto), an ordered table of cargo/abono movements with running
 * totals and, when CFDI line items are supplied, a read-only table of those items with one column
 * per tax found. loadPoliza fills the widgets, reserves a number for a new póliza or checks the
 * edit mark for an existing one, and shows the dialog. A finally block then settles any pending
 * reservation and mark. Toolbar actions call back into the package-level methods, which edit the
 * movements and then renumber rows or recompute totals. Accepting runs onConfirm, which validates
 * the form and saves through RecordService.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;

import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.dto.common.support.StringDtoSupport;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.TextCaptureDialog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONException;
import org.json.JSONObject;

public class PolizaFormPanel extends FormDialog
{
    /**
     * estado holds one of these two values, fixed at load time: a póliza whose id is 0 counts as
     * new, and any other id counts as existing.
     */
    private final int ESTADO_NUEVA = 1;
    private final int ESTADO_EXISTENTE = 2;

    DataAccess dataAccess;
    CatalogoDao catalogoDao;
    RecordService recordService;
    AppContext appContext;
    String tipoNumeracion;
    JLabel tipoLabel;
    JXDatePicker fechaPicker;
    JTextField numeroField;
    AutoCompletePanel<StringDtoSupport> conceptoPanel;
    BigDecimalTextField cargoField;
    BigDecimalTextField abonoField;
    BigDecimalTextField diferenciaField;
    PojoTable<PolizaMovimientoDto> movimientosTable;
    PojoTable<CfdiPartidaDto> partidasTable;
    /**
     * Concept texts offered by the concepto autocomplete. They are read once in createContent, so
     * later changes to this list do not reach the panel.
     */
    List<String> conceptos;
    EventList<CuentaContableDto> cuentasList;
    Map<String, CuentaContableDto> cuentasByCodigo;
    /**
     * Only addIsrRetenido and addCreditoDeduccion use these. A null or empty list makes both
     * actions throw before any dialog opens.
     */
    List<String> regimenes;
    /**
     * Each concept name is looked up by key on first use and cached for the life of the form once
     * it is non-empty. An empty lookup leaves the field null, so the next attempt queries again.
     */
    String conceptoDeduccion;
    String conceptoDeduccionVivienda;
    /**
     * CFDI line items shown below the movements. When the list is null or empty, no partidas table
     * is built and partidasTable stays null.
     */
    List<? extends CfdiPartidaDto> partidas;

    /**
     * mode picks the RecordService method onConfirm calls for a new póliza, and whether the date
     * picker is editable. ids is passed unchanged to those save methods.
     */
    TipoPoliza mode;
    List<Integer> ids;
    PolizaDto poliza;
    int estado;

    /**
     * folioReserva is the key of the number reservation this form currently holds, or null when it
     * holds none. usuarioBloqueo is non-null only when no other edit mark was found on load, and
     * updateNumero ignores date and number changes for an existing póliza while it is null.
     */
    String folioReserva;
    String usuarioBloqueo;
    /**
     * ejercicioActual and periodoActual identify the numbering bucket that date changes are
     * compared against. policyNumber keeps the number the póliza was loaded with, so that
     * returning to its bucket can put that number back.
     */
    int ejercicioActual;
    int periodoActual;
    int policyNumber;

    public PolizaFormPanel(Window owner, DataAccess dataAccess, CatalogoDao catalogoDao, RecordService recordService, AppContext appContext, String tipoNumeracion,
                           List<String> conceptos, List<CuentaContableDto> cuentas, List<String> regimenes, List<? extends CfdiPartidaDto> partidas) {
        // Only collaborators and lists are stored here. Every widget is created later in
        // createContent.
        super(owner);
        this.dataAccess = dataAccess;
        this.catalogoDao = catalogoDao;
        this.recordService = recordService;
        this.appContext = appContext;
        this.tipoNumeracion = tipoNumeracion;
        this.conceptos = conceptos;
        this.cuentasList = GlazedLists.eventList(cuentas);
        // Indexes accounts by code for clipboard paste. Collectors.toMap throws
        // IllegalStateException on a repeated code, so account codes must be unique or
        // construction fails.
        this.cuentasByCodigo = cuentas.stream().collect(Collectors.toMap(e -> e.getCuenta(), Function.identity()));
        this.regimenes = regimenes;
        this.partidas = partidas;
    }

    @Override
    protected JComponent createContent() {
        // This flag selects between two layouts: a 150-high movements table followed by the
        // partidas table, or a 300-high movements table alone.
        final boolean hayPartidas = this.partidas != null && this.partidas.size() > 0;
        // Each concept string is wrapped so the autocomplete can show it in its single "valor"
        // column.
        List<StringDtoSupport> items = this.conceptos.stream().map(e -> new StringDtoSupport(e)).collect(Collectors.toList());
        final PojoColumn[] columns = new PojoColumn[]{
                new DefaultPojoColumn("valor", "Concepto")
                        .setSize("600"),};
        this.tipoLabel = GuiUtils.createBoldSizedLabel("", 16);
        this.fechaPicker = GuiUtils.createDatePicker();
        this.numeroField = GuiUtils.createTextField();
        this.conceptoPanel = new AutoCompletePanel<>(StringDtoSupport.class, items, columns, new ValorTextFormatter(this), true);
        // The three amount fields share size, scale and format. They become read-only when added
        // to the layout, and only loadPoliza and refreshTotals write them.
        this.cargoField = new BigDecimalTextField(10, 6, true, BigDecimal.class, FormatUtils.MillionFormatSixDigits);
        this.abonoField = new BigDecimalTextField(10, 6, true, BigDecimal.class, FormatUtils.MillionFormatSixDigits);
        this.diferenciaField = new BigDecimalTextField(10, 6, true, BigDecimal.class, FormatUtils.MillionFormatSixDigits);
        this.fechaPicker.setFormats(FormatUtils.SimpleDateFormat);
        this.cargoField.setFont(new Font(null, Font.BOLD, 14));
        this.cargoField.setHorizontalAlignment(JTextField.RIGHT);
        this.abonoField.setFont(new Font(null, Font.BOLD, 14));
        this.abonoField.setHorizontalAlignment(JTextField.RIGHT);
        this.diferenciaField.setFont(new Font(null, Font.BOLD, 14));
        this.diferenciaField.setHorizontalAlignment(JTextField.RIGHT);

        // The width indices 0–7 set below follow this column order, so adding or reordering a
        // column means adjusting those indices too.
        this.movimientosTable = new PojoTable<>(PolizaMovimientoDto.class, new PojoColumn[]{
                new DefaultPojoColumn("numero", "No.", "Número de movimiento"),
                new DefaultPojoColumn("cuentaContable", "Cuenta", "Clave de la cuenta contable"),
                new DefaultPojoColumn("cuentaContableNombre", "Nombre", "Nombre de la cuenta contable"),
                new DefaultPojoColumn("cuentaContableNaturalezaLetra", "N", "Naturaleza de la cuenta"),
                new DefaultPojoColumn("cargo", "Cargo", "Monto del cargo", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("abono", "Abono", "Monto del abono", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("referencia", "Referencia", "Referencia del movimiento"),
                new DefaultPojoColumn("concepto", "Concepto", "Concepto del movimiento"),
        }, false, false);
        // Sorting is off so that row order always matches the movement numero that the renumbering
        // helpers maintain.
        this.movimientosTable.setSortingType(PojoTable.SORTING_DISABLED);
        this.movimientosTable.setSize(200, 50);
        this.movimientosTable.getColumnModel().getColumn(0).setPreferredWidth(40);
        this.movimientosTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        this.movimientosTable.getColumnModel().getColumn(2).setPreferredWidth(500);
        this.movimientosTable.getColumnModel().getColumn(3).setPreferredWidth(20);
        this.movimientosTable.getColumnModel().getColumn(4).setPreferredWidth(100);
        this.movimientosTable.getColumnModel().getColumn(5).setPreferredWidth(100);
        this.movimientosTable.getColumnModel().getColumn(6).setPreferredWidth(200);
        this.movimientosTable.getColumnModel().getColumn(7).setPreferredWidth(200);

        final JScrollPane movimientosScrollPanel = new JScrollPane(this.movimientosTable);
        // The viewport colour can only be set after the table is wrapped in the JScrollPane.
        // Before that, getParent() has no viewport to return.
        this.movimientosTable.getParent().setBackground(Color.white);

        Color backgroundColorPoliza = new Color(0xCCFFCC);
        Color backgroundColorCuenta = new Color(0x9BCCFF);
        this.movimientosTable.setCellColorer(new MovimientoCellColorer(this, backgroundColorPoliza, backgroundColorCuenta));

        // The header starts with zero sums. The label is handed to TotalsSelectionListener, which
        // runs on every selection change in the movements table.
        LabelWithValueHeaderLabel labelMovimientos = new LabelWithValueHeaderLabel("Suma:", "Cargos=0.00, Abonos=0.00");
        this.movimientosTable.addHeaderLabel(labelMovimientos);

        this.movimientosTable.getSelectionModel().addListSelectionListener(new TotalsSelectionListener(this, labelMovimientos));

        JScrollPane partidasScrollPanel = null;
        if (hayPartidas) {
            List<String> impuestos = new ArrayList<>();
            Map<Integer, JSONObject> objetosImpuestos = new HashMap<>();
            // Each partida with an impuestos JSON text gets a fresh impuestosMap of tax key to its
            // "v" amount, or zero when "v" is missing. Tax keys are gathered once each, in order
            // of first appearance: partida A with keys X and Y, then B with Y and Z, gives columns
            // X, Y and Z. Partidas with null impuestos are skipped, and malformed JSON makes
            // JSONObject throw out of createContent.
            for(CfdiPartidaDto ce: this.partidas){
                if(ce.getImpuestos() == null) continue;
                ce.setImpuestosMap(new HashMap<>());
                JSONObject impuestosObj = new JSONObject(ce.getImpuestos());
                for(String k: impuestosObj.keySet()){
                    JSONObject impuesto = impuestosObj.getJSONObject(k);
                    ce.getImpuestosMap().put(k, impuesto.optBigDecimal("v", NumericUtils.ZERO));
                    CfdiReportUtils.addIfNotNullAndFlag(impuestos, !impuestos.contains(k), k);
                }
                // Keyed by partida id for the selection listener. If two partidas share an id, the
                // later one's taxes replace the earlier one's.
                objetosImpuestos.put(ce.getId(), impuestosObj);
            }
            final List<PojoColumn> columnas = new ArrayList<>();
            columnas.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
            columnas.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
            columnas.add(new DefaultPojoColumn("codigo", "Código", "Código interno"));
            columnas.add(new DefaultPojoColumn("unidad", "Unidad", "Unidad interna"));
            columnas.add(new DefaultPojoColumn("descripcion", "Descripción"));
            columnas.add(new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            columnas.add(new DefaultPojoColumn("costoUnitario", "Precio", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            columnas.add(new DefaultPojoColumn("importe", "Importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            columnas.add(new DefaultPojoColumn("descuento", "Descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
            // One column per gathered tax name, each reading that key from the row's impuestosMap
            // and placed after the nine fixed columns.
            for (String impuesto : impuestos) {
                columnas.add(new MapValueColumn("impuestosMap", BigDecimal.class, impuesto, impuesto, CellRendererFactory.of(FormatUtils.MillionFormatSixDigits), impuesto));
            }
            this.partidasTable = new PojoTable<>(CfdiPartidaDto.class, columnas.toArray(new PojoColumn[columnas.size()]), false, false);
            this.partidasTable.setSize(200, 50);
            // Widths are set only for the nine fixed columns. The tax columns keep the default
            // width.
            this.partidasTable.getColumnModel().getColumn(0).setPreferredWidth(40);
            this.partidasTable.getColumnModel().getColumn(1).setPreferredWidth(40);
            this.partidasTable.getColumnModel().getColumn(2).setPreferredWidth(50);
            this.partidasTable.getColumnModel().getColumn(3).setPreferredWidth(50);
            this.partidasTable.getColumnModel().getColumn(4).setPreferredWidth(400);
            this.partidasTable.getColumnModel().getColumn(5).setPreferredWidth(50);
            this.partidasTable.getColumnModel().getColumn(6).setPreferredWidth(50);
            this.partidasTable.getColumnModel().getColumn(7).setPreferredWidth(50);
            this.partidasTable.getColumnModel().getColumn(8).setPreferredWidth(70);

            partidasScrollPanel = new JScrollPane(this.partidasTable);
            this.partidasTable.getParent().setBackground(Color.white);
            // The raw casts are needed because partidas is typed as List<? extends
            // CfdiPartidaDto>, which the data source constructor does not accept as is.
            this.partidasTable.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource((List) this.partidas));
            // The initial sum text lists every tax between Importe and Total. For taxes X and Y it
            // reads "Subtotal=0, Descuento=0, Importe=0, X=0, Y=0, Total=0".
            StringBuilder sb = new StringBuilder("Subtotal=0, Descuento=0, Importe=0");
            for (String impuesto : impuestos) {
                sb.append(", ");
                sb.append(impuesto);
                sb.append("=0");
            }
            sb.append(", Total=0");
            LabelWithValueHeaderLabel labelPartidas = new LabelWithValueHeaderLabel("Suma:", sb.toString());
            this.partidasTable.addHeaderLabel(labelPartidas);
            this.partidasTable.getSelectionModel().addListSelectionListener(new PartidaSelectionListener(this, objetosImpuestos, impuestos, labelPartidas));
        }

        JPanel movimientosFormPanel = new JPanel(new MigLayout("insets 0"));
        // The edit button is kept in a variable because the double-click listener added below
        // triggers this same button.
        JButton editMovimientoButton = GuiUtils.createButton(new EditarMovimientoAction(this));
        editMovimientoButton = GuiUtils.reporteForm(editMovimientoButton);
        movimientosFormPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarMovimientoAction(this))));
        movimientosFormPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerateLayoutAction(this))));
        movimientosFormPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportarMovimientosAction(this))));
        movimientosFormPanel.add(editMovimientoButton);
        movimientosFormPanel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 3, gapright 3");
        movimientosFormPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CopyMovementsAction(this))));
        movimientosFormPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PegarMovimientosAction(this))));
        movimientosFormPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReferenciaAction(this))));
        movimientosFormPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConceptoAction(this))));
        movimientosFormPanel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 3, gapright 3");
        movimientosFormPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MoveUpAction(this))));
        movimientosFormPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MoveDownAction(this))));
        movimientosFormPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteMovementAction(this))));
        movimientosFormPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new HerramientasAction(this))));

        // The layout has seven fixed-width columns. The row spec adds the partidas row with a
        // 15-pixel gap only when that table exists, and uses a 5-pixel gap otherwise.
        JPanel contentPanel = new JPanel(new MigLayout("insets 10",
                "[70!][100!][60!] [380!][130!][130!][130!]",
                "[][][][fill,grow]" + (partidasScrollPanel != null ? "15[fill,grow]" : "5") + "[][]"));
        contentPanel.add(GuiUtils.createSimpleLabel("Tipo"), "center");
        contentPanel.add(GuiUtils.createSimpleLabel("Fecha"), "center");
        contentPanel.add(GuiUtils.createSimpleLabel("Número"), "center");
        contentPanel.add(GuiUtils.createSimpleLabel("Concepto"), "span, left, wrap 0");

        contentPanel.add(this.tipoLabel, "left");
        contentPanel.add(this.fechaPicker, "growx");
        contentPanel.add(this.numeroField, "growx");
        contentPanel.add(this.conceptoPanel, "span, growx, wrap 10");
        contentPanel.add(movimientosFormPanel, "span, left, wrap");
        contentPanel.add(movimientosScrollPanel, "span, growx, h " + (hayPartidas ? "150" : "300") + ", wrap");
        if (partidasScrollPanel != null) {
            contentPanel.add(partidasScrollPanel, "span, growx, h 150, wrap");
        }
        // skip 3 leaves the first three cells empty, so the label lands in the 380-wide column and
        // the cargo, abono and difference fields line up under the three 130-wide columns.
        contentPanel.add(GuiUtils.createBoldLabel("Sumas Iguales:"), "skip 3, right");
        contentPanel.add(GuiUtils.setReadOnly(this.cargoField), "growx");
        contentPanel.add(GuiUtils.setReadOnly(this.abonoField), "growx");
        contentPanel.add(GuiUtils.setReadOnly(this.diferenciaField), "growx, wrap 10");
        contentPanel.add(this.createAcceptCancelPanel(), "span, center");

        // Double-clicking a movement row fires the edit button, so it goes through the same action
        // as a click on the button.
        this.movimientosTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new ButtonClickListener(this, editMovimientoButton));
        this.fechaPicker.addActionListener(new DatePickerCommitListener(this));
        this.numeroField.addFocusListener(new FocusLostListener(this));

        // Enter moves the focus from the number to the concepto search field, and from there to
        // the accept button.
        bindEnterNavigation(this.numeroField, this.conceptoPanel.getSearchField());
        bindEnterNavigation(this.conceptoPanel.getSearchField(), this.getAcceptButton());
        return contentPanel;
    }

    @Override
    protected Action getAcceptAction() {
        return new AcceptAction(this);
    }

    /**
     * The overloads only turn a single id into a one-element list and default quick to false. All
     * of them end in the last overload.
     */
    public boolean loadPoliza(TipoPoliza aMode, int aId,
                              PolizaDto aPoliza, List<PolizaMovimientoDto> aMovimientos) {
        return this.loadPoliza(aMode, CollectionUtils.toList(aId), aPoliza, aMovimientos, false);
    }

    public boolean loadPoliza(TipoPoliza aMode, int aId,
                              PolizaDto aPoliza, List<PolizaMovimientoDto> aMovimientos,
                              boolean quick) {
        return this.loadPoliza(aMode, CollectionUtils.toList(aId), aPoliza, aMovimientos, quick);
    }

    public boolean loadPoliza(TipoPoliza aMode, List<Integer> aIds,
                              PolizaDto aPoliza, List<PolizaMovimientoDto> aMovimientos) {
        return this.loadPoliza(aMode, aIds, aPoliza, aMovimientos, false);
    }

    public boolean loadPoliza(TipoPoliza aMode, List<Integer> aIds,
                              PolizaDto aPoliza, List<PolizaMovimientoDto> aMovimientos,
                              boolean quick) {
        // Layout is built before anything else, because tipoLabel, fechaPicker, the tables and the
        // amount fields are assigned only in createContent.
        this.buildLayout();

        this.mode = aMode;
        this.ids = aIds;
        this.poliza = aPoliza;
        this.estado = this.poliza.getId() == 0 ? ESTADO_NUEVA : ESTADO_EXISTENTE;
        this.folioReserva = null;
        this.usuarioBloqueo = null;
        // The stored year, month and number let updateNumero tell whether a date change moves the
        // póliza into another numbering bucket. A new póliza holds no number yet, whatever year
        // and month it comes with, so it starts outside every bucket and reserves one.
        this.ejercicioActual = this.estado == ESTADO_NUEVA ? 0 : this.poliza.getEjercicio();
        this.periodoActual = this.estado == ESTADO_NUEVA ? 0 : this.poliza.getPeriodo();
        // The number is captured before any reservation changes the field, so updateNumero can
        // restore it. A number of 0 or less leaves the number field empty.
        this.policyNumber = this.poliza.getNumero();
        this.tipoLabel.setText(this.poliza.getTipoString());
        this.fechaPicker.setDate(this.poliza.getFecha());
        this.numeroField.setText(this.poliza.getNumero() > 0 ? Integer.toString(this.poliza.getNumero()) : null);
        // An empty concepto clears the selection. The póliza's concepto must not be null, since
        // length() is called on it.
        this.conceptoPanel.select(this.poliza.getConcepto().length() == 0 ? null : new StringDtoSupport(this.poliza.getConcepto()));
        this.cargoField.setValue(this.poliza.getTotalCargo());
        this.abonoField.setValue(this.poliza.getTotalAbono());
        this.movimientosTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(aMovimientos));
        // Only Simple and the two cancellation modes let the user change the date, defaulting it
        // to the current date when the póliza has none. In other modes the loaded date is shown
        // disabled and onConfirm does not write it back.
        if (this.mode == TipoPoliza.Simple
                || this.mode == TipoPoliza.CxC_Cancelacion
                || this.mode == TipoPoliza.CxP_Cancelacion) {
            this.fechaPicker.setEnabled(true);
            if (this.poliza.getFecha() == null) this.fechaPicker.setDate(new Date());
        } else {
            this.fechaPicker.setEnabled(false);
        }

        try {
            if (this.estado == ESTADO_NUEVA) {
                this.updateNumero(false);
            } else {
                // An existing póliza first assumes this user holds the edit mark. If existsPair
                // reports a pair for the user and póliza, the mark is dropped and a red warning
                // shown, which also stops updateNumero from reserving numbers for this session.
                this.usuarioBloqueo = Integer.toString(appContext.getUsuarioId());
                if (dataAccess.existsPair(appContext.getUsuarioId(), this.poliza.getId())) {
                    this.usuarioBloqueo = null;
                    this.setFormDescription("<html><font color=\"red\">LA PÓLIZA ESTA SIENDO MODIFICADA POR OTRO USUARIO</font></html>");
                }
            }

            this.refreshTotals();
            // Quick mode saves without showing the dialog, but only when every movement already
            // has an account (id not 0). Otherwise the dialog opens as usual.
            if (quick && aMovimientos.stream().filter(e -> e.getCuentaContableId() == 0).count() <= 0) {
                this.onConfirm();
                return true;
            }
            // The validator is re-evaluated with the loaded data before the dialog opens, and
            // showDialog's result is what callers receive.
            this.formValidatedChanged(this.getFormValidator());
            this.conceptoPanel.getSearchField().requestFocus();
            return this.showDialog();
        } finally {
            // This runs on every exit, including quick saves and exceptions from onConfirm. Any
            // reservation key still held is passed to updateRecordField, and a held edit mark is
            // passed to markPair.
            if (this.folioReserva != null) {
                dataAccess.updateRecordField(appContext.getUsuarioId(), this.folioReserva);
            }
            if (this.usuarioBloqueo != null) {
                dataAccess.markPair(appContext.getUsuarioId(), this.poliza.getId());
            }
        }
    }

    // Recalcula o reserva el número de la póliza según la fecha y el número capturados
    void updateNumero(boolean validate) {
        // A new póliza reserves numbers by bucket (year, or year and month, depending on
        // tipoNumeracion). validate=false reacts to a date change, and validate=true checks a
        // number the user typed.
        if (this.estado == ESTADO_NUEVA) {
            Date fecha = this.fechaPicker.getDate();
            // With no date and no bucket reserved yet, there is nothing to release or reserve, so
            // the method returns without firing NumeroChanged.
            if (fecha == null && this.ejercicioActual == 0 && this.periodoActual == 0) return;

            if (fecha != null) {
                // The time part is removed before the year and month are read, and the same
                // trimmed date is sent with any reservation.
                fecha = DateUtils.trimDate(fecha);
                Calendar cal = DateUtils.getCalendar();
                cal.setTime(fecha);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;

                if (!validate) {
                    // Staying in the same year and month keeps the current reservation and returns
                    // early. Under "Ejercicio", a month change within the same year matches
                    // neither branch, so the number stays as it is.
                    if (this.ejercicioActual == year && this.periodoActual == month) {
                        return;
                    } else if (
                            "Periodo".equals(tipoNumeracion) && (
                                    this.periodoActual != month || this.ejercicioActual != year) ||
                                    "Ejercicio".equals(tipoNumeracion) && this.ejercicioActual != year) {
                        // Before a new reservation is made, any previous key is passed to
                        // updateRecordField, so at most one reservation is outstanding.
                        if (this.folioReserva != null) {
                            dataAccess.updateRecordField(appContext.getUsuarioId(), this.folioReserva);
                        }
                        // The bucket is updated first, and then a new key is reserved with number
                        // 0, which asks for the next number. For example, under "Periodo" with a
                        // bucket of month 3, picking a date in month 4 reserves anew and writes
                        // the returned number into the field.
                        this.folioReserva = FormUtils.randomUuid(appContext);
                        this.ejercicioActual = year;
                        this.periodoActual = month;
                        int next = dataAccess.saveRecordWithDate(appContext.getUsuarioId(), this.folioReserva, fecha, this.poliza.getTipo(), tipoNumeracion, 0);
                        numeroField.setText(Integer.toString(next));
                        this.setFormDescription("Capture la información de la póliza así como la relación de movimientos");
                    }
                } else {
                    // Validation always drops the pending reservation first, then reserves exactly
                    // the typed number if it is free.
                    if (this.folioReserva != null) {
                        dataAccess.updateRecordField(appContext.getUsuarioId(), this.folioReserva);
                        this.folioReserva = null;
                    }
                    // An empty field gives 0. Text that is not an integer makes Integer.parseInt
                    // throw NumberFormatException.
                    int input = this.getNumeroInput();
                    if (input > 0) {
                        // A number is taken when a póliza of the same tipo and year has it, and
                        // under "Periodo" also the same month, matching how numbers are bucketed.
                        List<Filter> filtros = CollectionUtils.toList(
                            FilterFactory.eq("e.tipo", this.poliza.getTipo()),
                            FilterFactory.eq("e.ejercicio", year),
                            FilterFactory.eq("e.numero", input)
                        );
                        if ("Periodo".equals(tipoNumeracion)) {
                            filtros.add(FilterFactory.eq("e.periodo", month));
                        }
                        boolean isUsed = catalogoDao.findPoliza(filtros) != null;
                        if (isUsed) {
                            this.setFormDescription("<html><font color=\"red\">EL NÚMERO INDICADO PERTENECE A OTRA PÓLIZA</font></html>");
                        } else {
                            this.folioReserva = FormUtils.randomUuid(appContext);
                            int next = dataAccess.saveRecordWithDate(appContext.getUsuarioId(), this.folioReserva, fecha, this.poliza.getTipo(), tipoNumeracion, input);
                            // A return of 0 means the requested number could not be reserved, so
                            // no key is kept and the user is told the number is set aside for
                            // another póliza.
                            if (next == 0) {
                                this.folioReserva = null;
                                this.setFormDescription("<html><font color=\"red\">EL NÚMERO FUÉ APARTADO PARA LA CREACIÓN DE OTRA PÓLIZA</font></html>");
                            } else {
                                this.setFormDescription("Capture la información de la póliza así como la relación de movimientos");
                            }
                        }
                    } else {
                        this.setFormDescription("Capture la información de la póliza así como la relación de movimientos");
                    }
                }
            } else {
                // Clearing the date releases the reservation, resets the bucket so the next date
                // reserves again, and shows 0 as the number.
                if (this.folioReserva != null) {
                    dataAccess.updateRecordField(appContext.getUsuarioId(), this.folioReserva);
                    this.folioReserva = null;
                }
                this.ejercicioActual = 0;
                this.periodoActual = 0;
                numeroField.setText(Integer.toString(0));
                this.setFormDescription("Capture la información de la póliza así como la relación de movimientos");
            }
        } else {
            // For an existing póliza nothing happens unless this user holds the edit mark, and
            // then NumeroChanged is not fired either.
            if (this.usuarioBloqueo == null) {
                return;
            }

            // Every change releases the pending key first, so a date or number that returns to the
            // original leaves no reservation behind.
            if (this.folioReserva != null) {
                dataAccess.updateRecordField(appContext.getUsuarioId(), this.folioReserva);
                this.folioReserva = null;
            }
            if (this.fechaPicker.getDate() != null) {
                Date fecha = DateUtils.trimDate(this.fechaPicker.getDate());
                Calendar cal = DateUtils.getCalendar();
                cal.setTime(fecha);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                if (!validate) {
                    // Moving back to the stored numbering bucket restores the póliza's own number,
                    // and no reservation is needed.
                    if (this.ejercicioActual == year && (this.periodoActual == month || "Ejercicio".equals(tipoNumeracion))) {
                        numeroField.setText(Integer.toString(this.policyNumber));
                    } else if (
                            "Periodo".equals(tipoNumeracion) && (
                                    this.periodoActual != month || this.ejercicioActual != year) ||
                                    "Ejercicio".equals(tipoNumeracion) && this.ejercicioActual != year) {
                        // ejercicioActual and periodoActual are not updated here, so every later
                        // comparison is still made against the póliza's stored bucket.
                        this.folioReserva = FormUtils.randomUuid(appContext);
                        int next = dataAccess.saveRecordWithDate(appContext.getUsuarioId(), this.folioReserva, fecha, this.poliza.getTipo(), tipoNumeracion, 0);
                        numeroField.setText(Integer.toString(next));
                    }
                    this.setFormDescription("Capture la información de la póliza así como la relación de movimientos");
                } else {
                    int input = this.getNumeroInput();
                    // Retyping the póliza's own number needs no lookup or reservation.
                    if (input > 0 && input != this.policyNumber) {
                        List<Filter> filtros = CollectionUtils.toList(
                            FilterFactory.eq("e.tipo", this.poliza.getTipo()),
                            FilterFactory.eq("e.ejercicio", year),
                            FilterFactory.eq("e.numero", input)
                        );
                        if ("Periodo".equals(tipoNumeracion)) {
                            filtros.add(FilterFactory.eq("e.periodo", month));
                        }
                        boolean isUsed = catalogoDao.findPoliza(filtros) != null;
                        if (isUsed) {
                            this.setFormDescription("<html><font color=\"red\">EL NÚMERO INDICADO PERTENECE A OTRA PÓLIZA</font></html>");
                        } else {
                            this.folioReserva = FormUtils.randomUuid(appContext);
                            int next = dataAccess.saveRecordWithDate(appContext.getUsuarioId(), this.folioReserva, fecha, this.poliza.getTipo(), tipoNumeracion, input);
                            if (next == 0) {
                                this.folioReserva = null;
                                this.setFormDescription("<html><font color=\"red\">EL NÚMERO FUÉ APARTADO PARA LA CREACIÓN DE OTRA PÓLIZA</font></html>");
                            } else {
                                this.setFormDescription("Capture la información de la póliza así como la relación de movimientos");
                            }
                        }
                    } else {
                        this.setFormDescription("Capture la información de la póliza así como la relación de movimientos");
                    }
                }
            } else {
                // Without a date the field shows 0. No reservation is left, because any pending
                // key was released above.
                numeroField.setText(Integer.toString(0));
                this.setFormDescription("Capture la información de la póliza así como la relación de movimientos");
            }
        }

        // Only paths that run to the end fire this event. The early returns above skip it.
        this.firePropertyChange("NumeroChanged", false, true);
    }

    private Date getFecha() {
        return this.fechaPicker.getDate();
    }

    private int getNumeroInput() {
        // A blank or whitespace-only field counts as no number and gives 0.
        if (this.numeroField.getText().trim().length() == 0) {
            return 0;
        }
        return Integer.parseInt(this.numeroField.getText().trim());
    }

    private String getConcepto2() {
        // A null text from the panel becomes an empty string, and surrounding spaces are removed.
        return StringUtils.trimToEmpty(this.conceptoPanel.getText());
    }

    public BigDecimal getCargoTotal() {
        return this.cargoField.getValue();
    }

    public BigDecimal getAbonoTotal() {
        return this.abonoField.getValue();
    }

    @Override
    public void onConfirm() {
        // Each validation failure throws a RuntimeException whose message is meant for the user,
        // and nothing is saved when one is thrown.
        Date fecha = this.getFecha();
        if (fecha == null) {
            throw new RuntimeException("Seleccione una fecha");
        }

        // A blank number is saved as 0.
        int numero = this.getNumeroInput();

        if (this.getConcepto2().length() == 0) {
            throw new RuntimeException("Escriba un concepto para la póliza");
        }

        List<PolizaMovimientoDto> movimientos = new ArrayList<>();
        // Movements are gathered in table order, and the first one without an account stops the
        // save with its numero in the message.
        for (int i = 0; i < this.movimientosTable.getRowCount(); i++) {
            final PolizaMovimientoDto pojo = this.movimientosTable.getPojoModel().getPojo(i);
            if (pojo.getCuentaContableId() == 0) {
                throw new RuntimeException("El movimiento número " +
                        pojo.getNumero() + " no tiene asignada una cuenta contable");
            }
            movimientos.add(pojo);
        }

        // Year and month always come from the picker date, even in modes where the date itself is
        // not written back.
        Calendar cal = DateUtils.getCalendar();
        cal.setTime(fecha);
        int ejercicio = cal.get(Calendar.YEAR);
        int periodo = cal.get(Calendar.MONTH) + 1;

        if (this.mode == TipoPoliza.Simple
                || this.mode == TipoPoliza.CxC_Cancelacion
                || this.mode == TipoPoliza.CxP_Cancelacion) {
            this.poliza.setFecha(fecha);
        }
        this.poliza.setEjercicio(ejercicio);
        this.poliza.setPeriodo(periodo);
        this.poliza.setNumero(numero);
        this.poliza.setConcepto(this.getConcepto2());
        this.poliza.setTotalCargo(this.getCargoTotal());
        this.poliza.setTotalAbono(this.getAbonoTotal());
        // A new póliza is saved by a RecordService method chosen by mode, and the returned value
        // becomes its id. An existing one is updated in place.
        if (this.poliza.getId() == 0) {
            switch (this.mode) {
                case Simple:
                    this.poliza.setId(recordService.savePolizaMovimientos(poliza, movimientos));
                    break;
                case CxC:
                    this.poliza.setId(recordService.savePolizas(this.ids, poliza, movimientos));
                    break;
                case CxC_Cancelacion:
                    this.poliza.setId(recordService.updatePolizas(this.ids, poliza, movimientos));
                    break;
                case CxP:
                    this.poliza.setId(recordService.listPolizaMovimientos(this.ids, poliza, movimientos));
                    break;
                case CxP_Cancelacion:
                    this.poliza.setId(recordService.validatePolizas(this.ids, poliza, movimientos));
                    break;
                case Cobro:
                    this.poliza.setId(recordService.applyPolizas(this.ids, poliza, movimientos));
                    break;
                case Pago:
                    this.poliza.setId(recordService.countPolizaMovimientos(this.ids, poliza, movimientos));
                    break;
                case Depreciacion:
                    // Depreciacion and Cierre pass only the first id, so ids must hold at least
                    // one element for these modes.
                    this.poliza.setId(recordService.savePolizaEjercicio(this.ids.get(0), poliza, movimientos));
                    break;
                case Cierre:
                    this.poliza.setId(recordService.saveStatusEjercicio(this.ids.get(0), poliza, movimientos));
                    break;
                // Any other mode leaves the id at 0 and saves nothing.
                default:
                    break;
            }
        } else {
            recordService.updatePolizaMovimientos(poliza, movimientos);
        }
    }

    final void addMovimiento() {
        // The dialog gets the current totals along with the accounts. The movement is added only
        // if setMovement returns true.
        MovementEditDialog movementDialog = new MovementEditDialog(this, this.dataAccess, this.catalogoDao, this.recordService, this.cuentasList, this.cargoField.getValue(), this.abonoField.getValue());
        movementDialog.setTitle("Movimiento");
        movementDialog.setFormTitle("Creación de Movimiento");
        movementDialog.setFormDescription("Capture la información solicitada");
        if (movementDialog.setMovement((PolizaMovimientoDto) null)) {
            final CuentaContableDto cuenta = movementDialog.getAccount();
            PolizaMovimientoDto move = new PolizaMovimientoDto();
            // A new movement takes the next number after the last row: with 3 rows it gets 4, and
            // it is appended at the end.
            move.setNumero(this.movimientosTable.getRowCount() + 1);
            move.setCuentaContableId(cuenta.getId());
            move.setCuentaContable(cuenta.getCuenta());
            move.setCuentaContableNombre(cuenta.getNombre());
            move.setCuentaContableNaturaleza(cuenta.getNaturaleza());
            move.setCargo(movementDialog.getCargo());
            move.setAbono(movementDialog.getAbono());
            move.setReferencia(movementDialog.getReference());
            move.setConcepto(movementDialog.getConcept());
            move.setContabilidad(null);
            this.movimientosTable.getPojoModel().insertPojo(move);
            this.refreshTotals();
        }
    }

    protected void exportToExcel() {
        try {
            // The workbook goes to a temp file that is deleted when the JVM exits, then opens in
            // the system's default application.
            File file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();

            Workbook book = ExcelHelper.createWorkbookForFile(file);
            Sheet sheet = ExcelHelper.createSheet(book, "Hoja 1");

            org.apache.poi.ss.usermodel.Font boldFont = ExcelHelper.createFont(book, null, 10, true, false);
            CellStyle boldStyle = book.createCellStyle();
            boldStyle.setFont(boldFont);

            // The five header columns are in the same order that readMovimientosFromExcel reads,
            // so an exported sheet can be imported back.
            int row = 0, col = 0;
            Row view = ExcelHelper.getOrCreateRow(sheet, row++);
            ExcelHelper.setCellString(view, col++, "Cuenta").setCellStyle(boldStyle);
            ExcelHelper.setCellString(view, col++, "Cargo").setCellStyle(boldStyle);
            ExcelHelper.setCellString(view, col++, "Abono").setCellStyle(boldStyle);
            ExcelHelper.setCellString(view, col++, "Referencia (Opcional)").setCellStyle(boldStyle);
            ExcelHelper.setCellString(view, col++, "Concepto (Opcional)").setCellStyle(boldStyle);
            for (int i = 0; i < this.movimientosTable.getRowCount(); i++) {
                PolizaMovimientoDto fila = this.movimientosTable.getPojoModel().getPojo(i);
                col = 0;
                view = ExcelHelper.getOrCreateRow(sheet, row++);
                ExcelHelper.setCellString(view, col++, StringUtils.trimToEmpty(fila.getCuentaContable()));
                ExcelHelper.setCellDecimal(view, col++, fila.getCargo());
                ExcelHelper.setCellDecimal(view, col++, fila.getAbono());
                ExcelHelper.setCellString(view, col++, StringUtils.trimToEmpty(fila.getReferencia()));
                ExcelHelper.setCellString(view, col++, StringUtils.trimToEmpty(fila.getConcepto()));
            }

            // The returned file is used for opening because writeWorkbookToFile hands back its own
            // File.
            file = ExcelHelper.writeWorkbookToFile(book, file);
            GuiUtils.openFile(file);
        } catch (Exception ex) {
            // Any failure, from creating the file to opening it, comes back wrapped in a
            // RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    protected void importFromExcel() {
        // A null result means the file chooser was cancelled, so nothing is inserted. Otherwise
        // all parsed rows are appended, or none if parsing threw.
        List<PolizaMovimientoDto> items = this.readMovimientosFromExcel();
        if (items != null) {
            items.forEach(e -> this.movimientosTable.getPojoModel().insertPojo(e));
            this.movimientosTable.clearSelection();
            this.refreshTotals();
        }
    }

    protected List<PolizaMovimientoDto> readMovimientosFromExcel() {
        File file = FileChooserHelper.chooseExcel(this);
        // Returns null only when no file is chosen. Every other problem throws.
        if (file == null) return null;

        Workbook book = ExcelHelper.openWorkbookFile(file);
        int row = 0, col = 0;
        try {
            final Sheet sheet = ExcelHelper.getSheetByIndex(book, 0);
            final int endRowIndex = sheet.getLastRowNum();
            // A sheet with no rows beyond the header at index 0 is refused. This exception is also
            // caught below and rewrapped with a cell address.
            if (endRowIndex < 1) {
                throw new RuntimeException("El archivo está vacío");
            }

            // Built fresh from cuentasList on each import. A repeated account code makes toMap
            // throw, which also surfaces as a cell error.
            Map<String, CuentaContableDto> cuentas = this.cuentasList.stream().collect(Collectors.toMap(e -> e.getCuenta(), Function.identity()));
            List<PolizaMovimientoDto> items = new ArrayList<>();
            // Imported rows continue the numbering after the existing rows. With 3 rows present,
            // the first imported row gets 4 and the next 5; skipped rows use no number because
            // items.size() only counts kept rows.
            int numberOfRow = this.movimientosTable.getRowCount() + 1;
            for (row = 1; row <= endRowIndex; row++) {
                final Row movimiento = ExcelHelper.getOrCreateRow(sheet, row);

                String cuenta;
                BigDecimal cargo, abono;
                String referencia;
                String concepto;
                col = 0;

                cuenta = StringUtils.trimToEmpty(ExcelHelper.getCellDisplayText(movimiento, col++));
                // A row with an empty account cell is skipped rather than rejected.
                if (cuenta.length() == 0) {
                    continue;
                }
                CuentaContableDto cuentaDto = cuentas.get(cuenta);
                if (cuentaDto == null) {
                    throw new RuntimeException(String.format("La cuenta contable '%s' no existe", cuenta));
                }
                // Both amounts are rounded before the checks. Exactly one must be positive: cargo
                // 0 with abono 0 fails, and so do cargo 10 with abono 5.
                cargo = CfdiReportUtils.round2(ExcelHelper.getCellDecimal(movimiento, col++));
                abono = CfdiReportUtils.round2(ExcelHelper.getCellDecimal(movimiento, col++));
                if (NumericUtils.lteZero(cargo) && NumericUtils.lteZero(abono)) {
                    throw new RuntimeException("El cargo y el abono son ambos cero o negativos");
                }
                if (NumericUtils.gtZero(cargo) && NumericUtils.gtZero(abono)) {
                    throw new RuntimeException("El cargo y el abono son ambos mayores que cero");
                }
                referencia = StringUtils.trimToEmpty(ExcelHelper.getCellText(movimiento, col++));
                concepto = StringUtils.trimToEmpty(ExcelHelper.getCellText(movimiento, col++));

                PolizaMovimientoDto mov = new PolizaMovimientoDto();
                mov.setNumero(numberOfRow + items.size());
                mov.setCuentaContableId(cuentaDto.getId());
                mov.setCuentaContable(cuentaDto.getCuenta());
                mov.setCuentaContableNombre(cuentaDto.getNombre());
                mov.setCuentaContableNaturaleza(cuentaDto.getNaturaleza());
                mov.setCargo(cargo);
                mov.setAbono(abono);
                mov.setReferencia(referencia);
                mov.setConcepto(concepto);
                mov.setContabilidad(null);
                items.add(mov);
            }

            return items;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Every failure, including the account and amount checks, is rethrown with the cell
            // address of the last cell read, since col already points past it.
            throw new RuntimeException("Ocurrió un error al leer una celda, en la fila " + ExcelHelper.toCellAddress(row, col - 1) + ": " + ex.getMessage());
        } finally {
            // The workbook is closed on both success and failure.
            ExcelHelper.closeWorkbook(book);
        }
    }

    final void editMovimiento() {
        // A selected row is required. The movement is edited in place, so its numero and position
        // stay the same.
        int row = this.movimientosTable.getSelectedRow();
        PolizaMovimientoDto mov = this.movimientosTable.getPojoModel().getPojo(row);
        MovementEditDialog movementDialog = new MovementEditDialog(this, this.dataAccess, this.catalogoDao, this.recordService, this.cuentasList, this.cargoField.getValue(), this.abonoField.getValue());
        movementDialog.setTitle("Movimiento");
        movementDialog.setFormTitle("Edición de Movimiento");
        movementDialog.setFormDescription("Capture la información solicitada");
        if (!movementDialog.setMovement(mov)) {
            return;
        }
        final CuentaContableDto cuenta = movementDialog.getAccount();
        mov.setCuentaContableId(cuenta.getId());
        mov.setCuentaContable(cuenta.getCuenta());
        mov.setCuentaContableNombre(cuenta.getNombre());
        mov.setCuentaContableNaturaleza(cuenta.getNaturaleza());
        mov.setCargo(movementDialog.getCargo());
        mov.setAbono(movementDialog.getAbono());
        mov.setReferencia(movementDialog.getReference());
        mov.setConcepto(movementDialog.getConcept());

        // Re-selecting the edited row fires the selection listener again, so the header sums
        // reflect the new amounts.
        this.movimientosTable.clearSelection();
        this.movimientosTable.setRowSelectionInterval(row, row);
        this.refreshTotals();
    }

    final void copyMovimientos() {
        // The clipboard format is one JSON object keyed "0", "1", … in selection order. Each entry
        // holds the account code under "nombre" plus cargo, abono, referencia and concepto.
        final List<PolizaMovimientoDto> moves = this.movimientosTable.getSelectedPojos();
        final JSONObject arregloMovimientos = new JSONObject();
        for (int i = 0; i < moves.size(); i++) {
            final PolizaMovimientoDto move = moves.get(i);
            JSONObject arregloMovimiento = new JSONObject();
            arregloMovimiento.put("nombre", move.getCuentaContable());
            arregloMovimiento.put("cargo", move.getCargo());
            arregloMovimiento.put("abono", move.getAbono());
            arregloMovimiento.put("referencia", move.getReferencia());
            arregloMovimiento.put("concepto", move.getConcepto());
            arregloMovimientos.put(Integer.toString(i), arregloMovimiento);
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(arregloMovimientos.toString()), null);
    }

    final void pasteMovimientos() {
        String bufferData = null;
        try {
            // Clipboard read failures are rethrown as RuntimeException, and a clipboard with no
            // text leaves the table unchanged.
            bufferData = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException ignored) {
            ignored.printStackTrace();
            throw new RuntimeException(ignored);
        } catch (IOException ignored) {
            ignored.printStackTrace();
            throw new RuntimeException(ignored);
        }

        if (bufferData == null || bufferData.length() == 0)
            return;

        JSONObject o = null;
        // Text that is not a JSON object, or is an empty one, is ignored without any message.
        try { o = new JSONObject(bufferData); } catch(JSONException e) {}
        if(o == null || o.length() == 0)
            return;

        int i = 0;
        String real;
        // Keys are read from "0" upward and stop at the first missing index, so gaps end the
        // paste.
        while(true){
            real = Integer.toString(i);
            if(!o.has(real)) break;

            JSONObject arregloMovimiento = o.getJSONObject(real);
            final String cuenta = arregloMovimiento.getString("nombre");
            final BigDecimal cargo = arregloMovimiento.getBigDecimal("cargo");
            final BigDecimal abono = arregloMovimiento.getBigDecimal("abono");
            final String referencia = arregloMovimiento.optString("referencia", null);
            final String concepto = arregloMovimiento.optString("concepto", null);

            // Entries whose account code is not in cuentasByCodigo are skipped without notice.
            // Each pasted row is appended with the next row number.
            final CuentaContableDto cuentaDto = this.cuentasByCodigo.get(cuenta);
            if (cuentaDto != null) {
                PolizaMovimientoDto move = new PolizaMovimientoDto();
                move.setId(0);
                move.setNumero(this.movimientosTable.getRowCount() + 1);
                move.setCuentaContableId(cuentaDto.getId());
                move.setCuentaContable(cuentaDto.getCuenta());
                move.setCuentaContableNombre(cuentaDto.getNombre());
                move.setCuentaContableNaturaleza(cuentaDto.getNaturaleza());
                move.setCargo(cargo);
                move.setAbono(abono);
                move.setReferencia(referencia);
                move.setConcepto(concepto);
                this.movimientosTable.getPojoModel().insertPojo(move);
            }
            i++;
        }

        this.refreshTotals();
    }

    final void editReferencia() {
        final List<PolizaMovimientoDto> moves = this.movimientosTable.getSelectedPojos();

        // At least one row must be selected. The first selected row's reference fills the dialog,
        // and the new value goes to every selected row.
        TextCaptureDialog captureDialog = new TextCaptureDialog(this, 0, 1024);
        captureDialog.setTitle("Referencia");
        captureDialog.setFormTitle("Modificar Referencia");
        captureDialog.setFormDescription("Capture el nuevo valor");
        if (captureDialog.showWithText(moves.get(0).getReferencia())) {
            String newValue = captureDialog.getText();
            for (PolizaMovimientoDto move : moves) {
                move.setReferencia(newValue);
            }
            // Re-selecting makes the table show the changed values.
            SwingHelper.reselectSelectedRows((JTable) this.movimientosTable);
        }
    }

    final void editConcepto() {
        final List<PolizaMovimientoDto> moves = this.movimientosTable.getSelectedPojos();

        // Works like editReferencia, but on the concepto of every selected row, up to 1024
        // characters.
        TextCaptureDialog captureDialog = new TextCaptureDialog(this, 0, 1024);
        captureDialog.setTitle("Concepto");
        captureDialog.setFormTitle("Modificar Concepto");
        captureDialog.setFormDescription("Capture el nuevo valor");
        if (captureDialog.showWithText(moves.get(0).getConcepto())) {
            String newValue = captureDialog.getText();
            for (PolizaMovimientoDto move : moves) {
                move.setConcepto(newValue);
            }
            SwingHelper.reselectSelectedRows((JTable) this.movimientosTable);
        }
    }

    final void moveUp() {
        // Rows are renumbered after the move so numero follows row order. Totals do not change, so
        // they are not refreshed.
        SwingHelper.moveSelectedRowsUp(this.movimientosTable);
        SwingHelper.renumberPolizaMovimientos(this.movimientosTable);
    }

    final void moveDown() {
        SwingHelper.moveSelectedRowsDown(this.movimientosTable);
        SwingHelper.renumberPolizaMovimientos(this.movimientosTable);
    }

    final void deleteMovimientos() {
        // Deletion renumbers the remaining rows and recomputes the totals.
        SwingHelper.deleteSelectedRows(this.movimientosTable);
        SwingHelper.renumberPolizaMovimientos(this.movimientosTable);
        this.refreshTotals();
    }

    final void addIsrRetenido() {
        // Only pólizas whose tipo is 2 are accepted, and each precondition throws with a message
        // for the user before the dialog opens.
        if (this.poliza.getTipo() != 2) {
            throw new RuntimeException("Esta acción solo está disponible en pólizas de Egreso");
        }

        if (this.regimenes == null || this.regimenes.isEmpty()) {
            throw new RuntimeException("No tiene configurados regímenes para declaraciones de impuestos");
        }

        Date fecha = this.getFecha();
        if (fecha == null) {
            throw new RuntimeException("La fecha de la póliza es inválida");
        }

        if (this.conceptoDeduccion == null) {
            this.conceptoDeduccion = StringUtils.trimToNull(this.catalogoDao.nombrePorClave("__145__"));
            if (this.conceptoDeduccion == null) {
                throw new RuntimeException("Debe configurar la 'Clave de concepto de deducción de ISR Retenido al empleado' en Empresa -> Configuraciones -> Contabilidad");
            }
        }

        InsertIsrSalaryDialog insertDialog = new InsertIsrSalaryDialog(this, this.catalogoDao, fecha,
                this.conceptoDeduccion, this.regimenes);
        if (insertDialog.isConfirmed()) {
            List<PolizaMovimientoDto> items = insertDialog.getMovimientos();
            // With no selection the new movements are appended. Otherwise they are inserted
            // starting at the selected row: selected row 2 and three movements put them at rows 2,
            // 3 and 4, pushing the old rows down.
            int row = this.movimientosTable.getSelectedRow();
            if (row == -1) {
                for (PolizaMovimientoDto mov : items) {
                    this.movimientosTable.getPojoModel().insertPojo(mov);
                }
            } else {
                for (PolizaMovimientoDto mov : items) {
                    this.movimientosTable.getPojoModel().insertPojo(mov, row++);
                }
            }

            // Renumbering runs once after all inserts so numero matches the new row order.
            SwingHelper.renumberPolizaMovimientos(this.movimientosTable);
            this.refreshTotals();
        }
    }

    /**
     * Mirrors addIsrRetenido, using the housing credit concept key and
     * HousingCreditBreakdownDialog.
     */
    final void addCreditoDeduccion() {
        if (this.poliza.getTipo() != 2) {
            throw new RuntimeException("Esta acción solo está disponible en pólizas de Egreso");
        }

        if (this.regimenes == null || this.regimenes.isEmpty()) {
            throw new RuntimeException("No tiene configurados regímenes para declaraciones de impuestos");
        }

        Date fechaInicioPago = this.getFecha();
        if (fechaInicioPago == null) {
            throw new RuntimeException("La fecha de la póliza es inválida");
        }

        if (this.conceptoDeduccionVivienda == null) {
            this.conceptoDeduccionVivienda = StringUtils.trimToNull(this.catalogoDao.nombrePorClave("__146__"));
            if (this.conceptoDeduccionVivienda == null) {
                throw new RuntimeException("Debe configurar la 'Clave de concepto de deducción de Pago de Crédito o Préstamo de Vivienda del empleado' en Empresa -> Configuraciones -> Contabilidad");
            }
        }

        HousingCreditBreakdownDialog breakdownDialog = new HousingCreditBreakdownDialog(this, this.catalogoDao, fechaInicioPago,
                this.conceptoDeduccionVivienda, this.regimenes);
        if (breakdownDialog.isAccepted()) {
            List<PolizaMovimientoDto> items = breakdownDialog.getMovements();
            int row = this.movimientosTable.getSelectedRow();
            if (row == -1) {
                for (PolizaMovimientoDto mov : items) {
                    this.movimientosTable.getPojoModel().insertPojo(mov);
                }
            } else {
                for (PolizaMovimientoDto mov : items) {
                    this.movimientosTable.getPojoModel().insertPojo(mov, row++);
                }
            }

            SwingHelper.renumberPolizaMovimientos(this.movimientosTable);
            this.refreshTotals();
        }
    }

    private void refreshTotals() {
        // Sums every row's cargo and abono and shows the absolute difference. Cargos 100 and 50
        // against one abono of 120 give 150, 120 and a difference of 30, with both totals in red.
        // When the sums are equal the totals turn green.
        BigDecimal cargo = NumericUtils.ZERO;
        BigDecimal abono = NumericUtils.ZERO;
        for (int i = 0; i < this.movimientosTable.getRowCount(); i++) {
            PolizaMovimientoDto move = this.movimientosTable.getPojoModel().getPojo(i);
            cargo = NumericUtils.bgAdd(cargo, move.getCargo());
            abono = NumericUtils.bgAdd(abono, move.getAbono());
        }
        this.cargoField.setValue(cargo);
        this.abonoField.setValue(abono);
        this.diferenciaField.setValue(NumericUtils.bgDel(cargo, abono).abs());
        Color color;
        color = NumericUtils.ne(cargo,abono) ? Color.RED : new Color(0x008000);

        this.cargoField.setForeground(color);
        this.abonoField.setForeground(color);
    }
}
