/*
 * Dialog for capturing or viewing one accounting póliza: a header with type, date, number and
 * concepto, a table of cargo/abono movimientos, and totals that must match before saving.
 * loadPoliza fills the widgets built by buildContent and decides whether the póliza is new,
 * existing or closed. For an open póliza it either reserves a number through numeroService or
 * checks the edit lock. updateNumero ties the number to the date's year and month, reserving a new
 * one under a generated key when the date moves to another numbering period, and checks a typed
 * number when finalizing. The add, edit, copy, paste, concepto and delete methods change table
 * rows and then recompute totals with updateTotales, and save validates the form before passing a
 * PolizaDto and its rows to polizaSaver.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.dialogs.ConceptoDialog;
import com.belnovio.cofac.dto.common.support.StringDtoSupport;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.l2fprod.common.swing.renderer.DefaultCellRenderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the BaseDialog hooks buildContent, createSaveAction and save. Fields and row methods
 * have package access so the action and listener classes built with this panel can use them.
 */
public class PolizaPanel extends BaseDialog {
    /**
     * The two values modo can take; loadPoliza picks MODE_NEW when the loaded póliza has id 0.
     */
    private final int MODE_NEW = 1;
    private final int MODE_EXISTING = 2;
    ConfigService numeroService;
    DataService consultaService;
    CrudFacade polizaSaver;
    AppContext sesion;
    /**
     * Compared against the exact strings "Periodo" and "Ejercicio". With "Periodo" the
     * duplicate-number query also filters by periodo, so a number is checked within year and
     * month; with "Ejercicio" it is checked within the year.
     */
    String periodicidad;
    /**
     * 1 shows as Ingreso and 2 as Egreso in the header; any other value shows as Diario. The value
     * is also passed to number reservation and to the duplicate query.
     */
    int tipoPoliza;
    JXDatePicker fechaPicker;
    JTextField numeroField;
    EntityChooserPanel<StringDtoSupport> conceptoBox;
    BigDecimalTextField cargoTotal;
    BigDecimalTextField abonoTotal;
    BigDecimalTextField diferencia;
    JTabbedPane tabs;
    PojoTable movimientosTable;
    List<String> conceptosSugeridos;
    List<CuentaContableDto> cuentasContables;
    /**
     * Built once in the constructor from cuentasContables and keyed by account clave;
     * pasteMovimientos uses it to resolve copied rows back to accounts.
     */
    Map<String, CuentaContableDto> cuentasPorClave;
    /**
     * Source of negative ids for rows not yet saved; loadPoliza resets it to -1, so the first
     * added or pasted row gets -2, the next -3.
     */
    int tempIdCounter;
    /**
     * Highest movimiento number so far; each new row takes the next value.
     */
    int ultimoNumero;
    boolean soloLectura;
    /**
     * Set by loadPoliza when the póliza's periodo is 14; read through isCerrada.
     */
    boolean ejercicioCerrado;
    int modo;
    int polizaId;
    /**
     * Generated key under which the current number reservation is held; null means no reservation
     * is held.
     */
    String numeroReservado;
    /**
     * Non-null only while this panel treats an existing póliza as locked for its own editing;
     * updateNumero does nothing for an existing póliza while this is null.
     */
    String claveBloqueo;
    /**
     * Year and month (1 to 12) that the shown number belongs to; 0 and 0 mean no date yet for a
     * new póliza.
     */
    int ejercicioActual;
    int periodoActual;
    /**
     * Number the póliza had when loaded; an existing póliza keeps it when the date stays in the
     * same year and month.
     */
    int numeroOriginal;

    public PolizaPanel(Window window, ConfigService numeroService,
                       DataService consultaService,
                       CrudFacade polizaSaver,
                       AppContext sesion,
                       String periodicidad,
                       List<String> conceptosSugeridos,
                       List<CuentaContableDto> cuentasContables,
                       int tipoPoliza, boolean soloLectura
    ) {
        super(window);
        this.numeroService = numeroService;
        this.consultaService = consultaService;
        this.polizaSaver = polizaSaver;
        this.sesion = sesion;
        this.periodicidad = periodicidad;
        this.conceptosSugeridos = conceptosSugeridos;
        this.cuentasContables = cuentasContables;
        this.tipoPoliza = tipoPoliza;
        this.soloLectura = soloLectura;
        // If two accounts share a clave, the one later in the list replaces the earlier one.
        this.cuentasPorClave = new HashMap<>();
        for (CuentaContableDto cuentaContableDto : cuentasContables) {
            this.cuentasPorClave.put(cuentaContableDto.getCuenta(), cuentaContableDto);
        }
    }

    @Override
    protected JComponent buildContent() {
        // The suggested conceptos are wrapped so the chooser can list them in its single "valor"
        // column.
        List<StringDtoSupport> currencies = new ArrayList<>(conceptosSugeridos.size());
        for (String concepto : conceptosSugeridos) {
            currencies.add(new StringDtoSupport(concepto));
        }
        PojoColumn[] columns = {new DefaultPojoColumn("valor", "Concepto").setSize("600")};
        fechaPicker = GuiUtils.createDatePicker();
        numeroField = GuiUtils.createTextField();
        conceptoBox = new EntityChooserPanel<StringDtoSupport>(StringDtoSupport.class, currencies, columns, new StringDtoTextProvider(this), true);
        // The three totals share one numeric format; they are set as read-only when added to the
        // layout and are only written by loadPoliza and updateTotales.
        cargoTotal = new BigDecimalTextField(10, 6, true, BigDecimal.class, FormatUtils.MillionFormatSixDigits);
        abonoTotal = new BigDecimalTextField(10, 6, true, BigDecimal.class, FormatUtils.MillionFormatSixDigits);
        diferencia = new BigDecimalTextField(10, 6, true, BigDecimal.class, FormatUtils.MillionFormatSixDigits);
        fechaPicker.setFormats(new DateFormat[]{FormatUtils.SimpleDateFormat});
        // In read-only mode the date cannot change, so updateNumero is never triggered by a date
        // edit.
        fechaPicker.setEnabled(!isReadOnly());
        cargoTotal.setFont(new Font(null, Font.BOLD, 14));
        cargoTotal.setHorizontalAlignment(SwingConstants.RIGHT);
        abonoTotal.setFont(new Font(null, Font.BOLD, 14));
        abonoTotal.setHorizontalAlignment(SwingConstants.RIGHT);
        diferencia.setFont(new Font(null, Font.BOLD, 14));
        diferencia.setHorizontalAlignment(SwingConstants.RIGHT);
        tabs = new JTabbedPane();
        tabs.addTab("Movimientos", ResourceUtils.getImage("com/famfamfam/silk/chart_organisation.png"), createMovimientosPanel(), "Pestaña para crear los movimientos de la Póliza");
        String tipo = "Diario";
        // Only the header label depends on this; the rest of the form is the same for every type.
        if (tipoPoliza == 1) {
            tipo = "Ingreso";
        } else if (tipoPoliza == 2) {
            tipo = "Egreso";
        }
        // Thirteen columns and nine rows; row 5 grows and holds the tabs. The xy and xyw indices
        // below refer to this grid, so changing a column spec shifts every cell placed after it.
        FormLayout layout = new FormLayout("40dlu, 3dlu, 55dlu, 3dlu, 40dlu, 3dlu, 267dlu:grow, 3dlu, 90dlu, 3dlu, 90dlu, 3dlu, 90dlu", "p, 3dlu, p, 3dlu, 200dlu:grow, 3dlu, p, 5dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.setDefaultDialogBorder();
        builder.addLabel("Tipo", cc.xy(1, 1, "l, c"));
        builder.addLabel("Fecha", cc.xy(3, 1, "l, c"));
        builder.addLabel("Número", cc.xy(5, 1, "l, c"));
        builder.addLabel("Concepto", cc.xyw(7, 1, 7, "l, c"));
        builder.add(GuiUtils.createBoldSizedLabel(tipo, 16), cc.xy(1, 3));
        builder.add(fechaPicker, cc.xy(3, 3));
        builder.add(numeroField, cc.xy(5, 3));
        builder.add(conceptoBox, cc.xyw(7, 3, 7, "f, f"));
        builder.add(tabs, cc.xyw(1, 5, 13, "f, f"));
        builder.add(GuiUtils.createBoldLabel("Sumas Iguales:"), cc.xyw(1, 7, 7, "r, c"));
        builder.add(GuiUtils.setReadOnly(cargoTotal), cc.xy(9, 7));
        builder.add(GuiUtils.setReadOnly(abonoTotal), cc.xy(11, 7));
        builder.add(GuiUtils.setReadOnly(diferencia), cc.xy(13, 7));
        // The action panel is chosen once, from ejercicioCerrado as it stands when the content is
        // built; loadPoliza later only disables the header fields of a closed póliza.
        if (isCerrada()) {
            builder.add(createClosedActionsPanel(), cc.xyw(1, 9, 13, "c, c"));
        } else {
            builder.add(createOpenActionsPanel(), cc.xyw(1, 9, 13, "c, c"));
        }
        fechaPicker.addActionListener(new DatePickerListener(this));
        numeroField.addFocusListener(new FocusLostHandler(this));
        // Tab order runs from number to concepto and then to the first control of whichever action
        // panel was added above.
        linkFocusOrder(numeroField, conceptoBox.getTextComponent());
        if (this.isCerrada()) {
            linkFocusOrder(conceptoBox.getTextComponent(), getClosedFocusTarget());
        } else {
            linkFocusOrder(conceptoBox.getTextComponent(), getOpenFocusTarget());
        }
        return builder.getPanel();
    }

    private JComponent createMovimientosPanel() {
        // Column keys are PolizaMovimientoDto property names; the width settings at the end of
        // this method address these columns by position.
        movimientosTable = new PojoTable(PolizaMovimientoDto.class, new PojoColumn[]{
                new DefaultPojoColumn("numero", "No.", "Número de movimiento"),
                new DefaultPojoColumn("cuentaContable", "Cuenta", "Clave de la cuenta contable"),
                new DefaultPojoColumn("cuentaContableNombre", "Nombre", "Nombre de la cuenta contable"),
                new DefaultPojoColumn("cargo", "Cargo", "Monto del cargo", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("abono", "Abono", "Monto del abono", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("referencia", "Referencia", "Referencia del movimiento"),
                new DefaultPojoColumn("concepto", "Concepto", "Concepto del movimiento")}, false, false);
        // Handed to MovementColorer, which decides how rows are tinted.
        Color lightBlue = new Color(0x9BCCFF);
        Color lightRed = new Color(0xFF9999);
        movimientosTable.setCellColorer(new MovementColorer(this, lightBlue, lightRed));
        JScrollPane scroller = new JScrollPane(movimientosTable);
        movimientosTable.setSortingType(PojoTable.SORTING_DISABLED);
        // After wrapping in the JScrollPane the table's parent is the viewport, so this whitens
        // the empty area below the last row.
        movimientosTable.getParent().setBackground(Color.WHITE);
        movimientosTable.setSize(200, 50);
        // Left-aligns the number column, which otherwise would use the table's default alignment
        // for that column.
        DefaultCellRenderer dcr = new DefaultCellRenderer();
        dcr.setHorizontalAlignment(SwingConstants.LEFT);
        movimientosTable.getColumnModel().getColumn(0).setCellRenderer(dcr);
        JPanel panel = new JPanel(new MigLayout("insets 5"));
        // Read-only pólizas get only the table, with no row buttons and no double-click editing.
        if (!isReadOnly()) {
            JButton editMovimientoBtn = GuiUtils.reporteForm(GuiUtils.createButton(new EditMovimientoAction(this)));
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddMovementAction(this))));
            panel.add(editMovimientoBtn);
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CopyMovimientosAction(this))), "gapleft 15");
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PasteMovimientosAction(this))));
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConceptoAction(this))));
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteMovimientosAction(this))), "gapleft 15, wrap");
            panel.add(scroller, "width 100%, height 100%, grow, span");
            // Double-click editing is tied to the edit button so it acts the same way the button
            // does.
            movimientosTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new EditOnDoubleClickListener(this, editMovimientoBtn));
        } else {
            panel.add(scroller, "width 100%, height 100%, grow, span");
        }
        // Indices 0 to 6 follow the column order declared above.
        movimientosTable.getColumnModel().getColumn(0).setPreferredWidth(40);
        movimientosTable.getColumnModel().getColumn(1).setPreferredWidth(80);
        movimientosTable.getColumnModel().getColumn(2).setPreferredWidth(500);
        movimientosTable.getColumnModel().getColumn(3).setPreferredWidth(100);
        movimientosTable.getColumnModel().getColumn(4).setPreferredWidth(100);
        movimientosTable.getColumnModel().getColumn(5).setPreferredWidth(200);
        movimientosTable.getColumnModel().getColumn(6).setPreferredWidth(200);
        return panel;
    }

    @Override
    protected Action createSaveAction() {
        return new AcceptAction(this);
    }

    /**
     * Keeps numeroField in step with the date. With finalizar false it reacts to date changes by
     * reserving the next free number when the numbering period changes. With finalizar true it
     * checks the number the user typed. Every path that reaches the end fires NumeroChanged; the
     * early returns do not.
     */
    private void updateNumero(boolean finalizar) {
        if (modo == MODE_NEW) {
            Date d = fechaPicker.getDate();
            // A new póliza with no date and no period yet has nothing reserved and nothing to
            // show.
            if (d == null && this.ejercicioActual == 0 && this.periodoActual == 0) {
                return;
            }
            if (d != null) {
                Date t = DateUtils.trimDate(d);
                Calendar c = DateUtils.getCalendar();
                c.setTime(t);
                int ejercicioFecha = c.get(Calendar.YEAR);
                int periodoFecha = c.get(Calendar.MONTH) + 1;
                if (!finalizar) {
                    // Same year and month as the current number: keep it and fire no event.
                    if (this.ejercicioActual == ejercicioFecha && this.periodoActual == periodoFecha) {
                        return;
                    }
                    // For example, with "Ejercicio" a move from month 3 to month 7 of the same
                    // year fails this test and keeps the number and stored month. With "Periodo"
                    // the same move reserves a new number.
                    if (("Periodo".equals(periodicidad) && (this.periodoActual != periodoFecha || this.ejercicioActual != ejercicioFecha)) || ("Ejercicio".equals(periodicidad) && this.ejercicioActual != ejercicioFecha)) {
                        // The old reservation is released before a new key is made, so at most one
                        // reservation per panel is held by numeroReservado.
                        if (numeroReservado != null) {
                            numeroService.releaseNumero(sesion.getCompanyId(), this.numeroReservado);
                        }
                        this.numeroReservado = CofacUtils.generateUuid(sesion);
                        this.ejercicioActual = ejercicioFecha;
                        this.periodoActual = periodoFecha;
                        // Passing 0 as the last argument asks for the next available number rather
                        // than a specific one.
                        int numero = numeroService.reserveNumero(sesion.getCompanyId(), this.numeroReservado, t, this.tipoPoliza, this.periodicidad, 0);
                        numeroField.setText(Integer.toString(numero));
                        setInstruction("Capture la información de la póliza así como la relación de movimientos");
                    }
                } else {
                    // Finalizing drops the automatic reservation first, so the typed number is
                    // checked on its own.
                    if (numeroReservado != null) {
                        numeroService.releaseNumero(sesion.getCompanyId(), this.numeroReservado);
                        this.numeroReservado = null;
                    }
                    int numero = getNumero();
                    // A zero or negative number is not checked or reserved here.
                    if (numero > 0) {
                        // Looks for another póliza of the same type and year with this number, and
                        // also of the same month under "Periodo"; any result means the number is
                        // taken.
                        List<Filter> filters = FilterFactory.toList(FilterFactory.eq("e.tipo", tipoPoliza), FilterFactory.eq("e.ejercicio", ejercicioFecha), FilterFactory.eq("e.numero", numero));
                        if ("Periodo".equals(periodicidad)) {
                            filters.add(FilterFactory.eq("e.periodo", periodoFecha));
                        }
                        Object r = consultaService.findByFilters(filters);
                        if (r != null) {
                            setInstruction("<html><font color=\"red\">EL NÚMERO INDICADO PERTENECE A OTRA PÓLIZA</font></html>");
                        } else {
                            this.numeroReservado = CofacUtils.generateUuid(sesion);
                            // Asks for exactly the typed number; a result of 0 means it could not
                            // be reserved, so the key is dropped.
                            if (0 == numeroService.reserveNumero(sesion.getCompanyId(), this.numeroReservado, t, this.tipoPoliza, this.periodicidad, numero)) {
                                this.numeroReservado = null;
                                setInstruction("<html><font color=\"red\">EL NÚMERO FUÉ APARTADO PARA LA CREACIÓN DE OTRA PÓLIZA</font></html>");
                            } else {
                                setInstruction("Capture la información de la póliza así como la relación de movimientos");
                            }
                        }
                    } else {
                        setInstruction("Capture la información de la póliza así como la relación de movimientos");
                    }
                }
            } else {
                // Clearing the date releases the reservation and resets the period to 0 and 0, so
                // the next date choice always reserves again.
                if (numeroReservado != null) {
                    numeroService.releaseNumero(sesion.getCompanyId(), this.numeroReservado);
                    this.numeroReservado = null;
                }
                this.ejercicioActual = 0;
                this.periodoActual = 0;
                numeroField.setText(Integer.toString(0));
                setInstruction("Capture la información de la póliza así como la relación de movimientos");
            }
        } else {
            // Without the lock the existing póliza's number is left alone.
            if (this.claveBloqueo == null) {
                return;
            }
            if (numeroReservado != null) {
                numeroService.releaseNumero(sesion.getCompanyId(), this.numeroReservado);
                this.numeroReservado = null;
            }
            if (fechaPicker.getDate() != null) {
                Date t = DateUtils.trimDate(fechaPicker.getDate());
                Calendar c = DateUtils.getCalendar();
                c.setTime(t);
                int ejercicioFecha = c.get(Calendar.YEAR);
                int periodoFecha = c.get(Calendar.MONTH) + 1;
                if (!finalizar) {
                    if (this.ejercicioActual == ejercicioFecha && this.periodoActual == periodoFecha) {
                        // Returning to the original year and month restores the loaded number
                        // instead of reserving one.
                        numeroField.setText(Integer.toString(numeroOriginal));
                    } else if (("Periodo".equals(periodicidad) && (this.periodoActual != periodoFecha || this.ejercicioActual != ejercicioFecha)) || ("Ejercicio".equals(periodicidad) && this.ejercicioActual != ejercicioFecha)) {
                        this.numeroReservado = CofacUtils.generateUuid(sesion);
                        int numero = numeroService.reserveNumero(sesion.getCompanyId(), this.numeroReservado, t, this.tipoPoliza, this.periodicidad, 0);
                        numeroField.setText(Integer.toString(numero));
                    }
                    setInstruction("Capture la información de la póliza así como la relación de movimientos");
                } else {
                    int numero = getNumero();
                    // An unchanged original number needs no duplicate check.
                    if (numero > 0 && numero != this.numeroOriginal) {
                        List<Filter> filters = FilterFactory.toList(FilterFactory.eq("e.tipo", tipoPoliza), FilterFactory.eq("e.ejercicio", ejercicioFecha), FilterFactory.eq("e.numero", numero));
                        if ("Periodo".equals(periodicidad)) {
                            filters.add(FilterFactory.eq("e.periodo", periodoFecha));
                        }
                        Object r = consultaService.findByFilters(filters);
                        if (r != null) {
                            setInstruction("<html><font color=\"red\">EL NÚMERO INDICADO PERTENECE A OTRA PÓLIZA</font></html>");
                        } else {
                            this.numeroReservado = CofacUtils.generateUuid(sesion);
                            if (0 == numeroService.reserveNumero(sesion.getCompanyId(), this.numeroReservado, t, this.tipoPoliza, this.periodicidad, numero)) {
                                this.numeroReservado = null;
                                setInstruction("<html><font color=\"red\">EL NÚMERO FUÉ APARTADO PARA LA CREACIÓN DE OTRA PÓLIZA</font></html>");
                            } else {
                                setInstruction("Capture la información de la póliza así como la relación de movimientos");
                            }
                        }
                    } else {
                        setInstruction("Capture la información de la póliza así como la relación de movimientos");
                    }
                }
            } else {
                numeroField.setText(Integer.toString(0));
                setInstruction("Capture la información de la póliza así como la relación de movimientos");
            }
        }
        firePropertyChange("NumeroChanged", false, true);
    }

    private boolean isReadOnly() {
        return soloLectura;
    }

    final boolean isCerrada() {
        return ejercicioCerrado;
    }

    public boolean loadPoliza(PolizaDto poliza, List<PolizaMovimientoDto> movimientos) {
        // A póliza with periodo 14 is treated as closed: no number reservation or lock check, and
        // the header fields are disabled.
        this.ejercicioCerrado = poliza.getPeriodo() == 14;
        clearMovimientos();
        // An id of 0 means the póliza is not stored yet, which decides between number reservation
        // and the lock check below.
        modo = poliza.getId() == 0 ? MODE_NEW : MODE_EXISTING;
        polizaId = poliza.getId();
        // Clears any reservation or lock key left from a previously loaded póliza before the new
        // one's state is set.
        numeroReservado = null;
        claveBloqueo = null;
        ejercicioActual = poliza.getEjercicio();
        periodoActual = poliza.getPeriodo();
        numeroOriginal = poliza.getNumero();
        fechaPicker.setDate(poliza.getFecha());
        numeroField.setText(Integer.toString(poliza.getNumero()));
        // An empty concepto clears the chooser rather than selecting an empty entry.
        conceptoBox.select(poliza.getConcepto().length() == 0 ? null : new StringDtoSupport(poliza.getConcepto()));
        cargoTotal.setValue(poliza.getTotalCargo());
        abonoTotal.setValue(poliza.getTotalAbono());
        if (isCerrada()) {
            fechaPicker.setEnabled(false);
            numeroField.setEnabled(false);
            conceptoBox.setEnabled(false);
        }
        // A null list is shown as an empty table, which updateTotales then sums to zero.
        movimientosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(movimientos == null ? new ArrayList<>() : movimientos));
        this.tempIdCounter = -1;
        if (movimientos != null && movimientos.size() > 0) {
            // Continues numbering after the highest existing row: rows numbered 1, 2 and 5 give 5,
            // so the next added row is 6. With no rows the value is left as it was.
            this.ultimoNumero = movimientos.stream().mapToInt(m -> m.getNumero()).max().getAsInt();
        }
        try {
            if (!isCerrada()) {
                if (modo == MODE_NEW) {
                    updateNumero(false);
                } else {
                    // Records the lock key as the company id; if the póliza is already locked the
                    // key is cleared so updateNumero and the finally block leave the lock alone.
                    this.claveBloqueo = Integer.toString(sesion.getCompanyId());
                    if (numeroService.isPolizaLocked(sesion.getCompanyId(), this.polizaId)) {
                        this.claveBloqueo = null;
                        setInstruction("<html><font color=\"red\">LA PÓLIZA ESTA SIENDO MODIFICADA POR OTRO USUARIO</font></html>");
                    } else {
                        setInstruction("Capture la información de la póliza así como la relación de movimientos");
                    }
                }
            } else {
                setInstruction("<html><font color=\"red\">LA PÓLIZA ES DEL EJERCICIO</font></html>");
            }
            // Totals are recomputed from the rows, replacing the header totals set above from the
            // DTO.
            updateTotales();
            formValidatedChanged(validateForm());
            conceptoBox.getTextComponent().requestFocus();
            // The return value tells the caller whether the loaded data passes the form
            // validation.
            return isDataValid();
        } finally {
            // release any number reservation and lock still held
            if (this.numeroReservado != null) {
                numeroService.releaseNumero(sesion.getCompanyId(), this.numeroReservado);
            }
            if (this.claveBloqueo != null) {
                numeroService.unlockPoliza(sesion.getCompanyId(), this.polizaId);
            }
        }
    }

    public int getPolizaId() {
        return polizaId;
    }

    public Date getFecha() {
        Date d = fechaPicker.getDate();
        if (d != null) {
            d = DateUtils.trimDate(d);
        }
        return d;
    }

    /**
     * Throws NumberFormatException on non-numeric or empty text; save turns that into a user
     * message.
     */
    public int getNumero() {
        return Integer.parseInt(numeroField.getText().trim());
    }

    /**
     * Trimmed chooser text, with null read as empty, so a blank concepto has length 0 in save's
     * check.
     */
    public String getConcepto2() {
        return StringUtils.trimToEmpty(conceptoBox.getText());
    }

    public BigDecimal getTotalCargo() {
        return (BigDecimal) cargoTotal.getValue();
    }

    public BigDecimal getTotalAbono() {
        return (BigDecimal) abonoTotal.getValue();
    }

    /**
     * Returns the row objects themselves in table order, so changes to them show up in the table.
     */
    public List<PolizaMovimientoDto> getMovimientos() {
        List<PolizaMovimientoDto> pojos = new ArrayList<>();
        for (int i = 0; i < movimientosTable.getRowCount(); i++) {
            PolizaMovimientoDto p = (PolizaMovimientoDto) movimientosTable.getPojoModel().getPojo(i);
            pojos.add(p);
        }
        return pojos;
    }

    /**
     * Checks run in order: date, number, concepto, empty-table confirmation, account on every row,
     * then matching totals. The first failure throws a RuntimeException whose message is meant for
     * the user.
     */
    @Override
    public void save() {
        if (getFecha() == null) {
            throw new RuntimeException("Seleccione una fecha válida");
        }
        int numero = 0;
        try {
            numero = getNumero();
            // Zero passes; only negative numbers are rejected.
            if (numero < 0) {
                throw new RuntimeException("El número debe ser igual o mayor que cero");
            }
        } catch (NumberFormatException e) {
            throw new RuntimeException("El número es inválido");
        }
        if (getConcepto2().length() == 0) {
            throw new RuntimeException("Escriba un concepto para la póliza");
        }
        if (movimientosTable.getRowCount() == 0) {
            int option = JOptionPane.showConfirmDialog(this, "La póliza no tiene movimientos, ¿Desea continuar?", "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (option != JOptionPane.OK_OPTION) {
                // Cancelling the empty-póliza confirmation restores the dialog state and returns
                // without saving.
                restoreState(true);
                return;
            }
        }
        for (int i = 0; i < movimientosTable.getRowCount(); i++) {
            PolizaMovimientoDto m = (PolizaMovimientoDto) movimientosTable.getPojoModel().getPojo(i);
            // An account id of 0 means the row has no account, and saving is refused.
            if (m.getCuentaContableId() == 0) {
                throw new RuntimeException("El movimiento número " + m.getNumero() + " no tiene asignada una cuenta contable");
            }
        }
        if (NumericUtils.ne(getTotalCargo(), getTotalAbono())) {
            throw new RuntimeException("Las sumas no son iguales");
        }
        // Ejercicio and periodo are taken from the date, not from the stored period fields; for
        // example the seventh month gives periodo 7.
        Calendar c = DateUtils.getCalendar();
        c.setTime(getFecha());
        int ejercicio = c.get(Calendar.YEAR);
        int periodo = c.get(Calendar.MONTH) + 1;
        PolizaDto poliza = new PolizaDto();
        poliza.setId(polizaId);
        poliza.setEjercicio(ejercicio);
        poliza.setPeriodo(periodo);
        poliza.setFecha(getFecha());
        poliza.setTipo(tipoPoliza);
        poliza.setTipoString(CofacUtils.getJournalTypeName(poliza.getTipo()));
        poliza.setNumero(numero);
        poliza.setConcepto(getConcepto2());
        poliza.setTotalCargo(getTotalCargo());
        poliza.setTotalAbono(getTotalAbono());
        List<PolizaMovimientoDto> nuevos = new ArrayList<>();
        Map<Integer, PolizaMovimientoDto> map = new HashMap<>();
        for (int i = 0; i < movimientosTable.getRowCount(); i++) {
            PolizaMovimientoDto m = (PolizaMovimientoDto) movimientosTable.getPojoModel().getPojo(i);
            nuevos.add(m);
            map.put(m.getNumero(), m);
        }
        // Id 0 creates the póliza and stores the returned id, so a later save updates it. In
        // read-only mode creation goes through createPolizaForEjercicio with the year from the
        // date.
        if (poliza.getId() == 0) {
            if (!isReadOnly()) {
                polizaId = polizaSaver.createPoliza(poliza, nuevos);
            } else {
                polizaId = polizaSaver.createPolizaForEjercicio(ejercicio, poliza, nuevos);
            }
        } else {
            polizaSaver.updatePoliza(poliza, nuevos);
        }
    }

    /**
     * The dialog receives the current totals; on acceptance the new row gets a negative temporary
     * id and the next movimiento number before it is inserted.
     */
    final void addMovimiento() {
        MovimientoDialog d = new MovimientoDialog(this, numeroService, consultaService, polizaSaver, cuentasContables, (BigDecimal) cargoTotal.getValue(), (BigDecimal) abonoTotal.getValue());
        d.setTitle("Movimiento");
        d.setHeading("Creación de Movimiento");
        d.setInstruction("Capture la información solicitada");
        if (d.showDialog((PolizaMovimientoDto) null)) {
            CuentaContableDto cuentaContable = d.getCuenta();
            PolizaMovimientoDto m = new PolizaMovimientoDto();
            m.setId(--tempIdCounter);
            m.setNumero(++ultimoNumero);
            m.setCuentaContableId(cuentaContable.getId());
            m.setCuentaContable(cuentaContable.getCuenta());
            m.setCuentaContableNombre(cuentaContable.getNombre());
            m.setCuentaContableNaturaleza(cuentaContable.getNaturaleza());
            m.setCargo(d.getCargo());
            m.setAbono(d.getAbono());
            m.setReferencia(d.getReferencia());
            m.setConcepto(d.getConcepto());
            movimientosTable.getPojoModel().insertPojo(m);
            updateTotales();
        }
    }

    /**
     * Edits the selected row object in place; the naturaleza is not reset here, unlike in
     * addMovimiento and paste.
     */
    final void editMovimiento() {
        PolizaMovimientoDto m = (PolizaMovimientoDto) movimientosTable.getSelectedPojo();
        int row = movimientosTable.getSelectedRow();
        MovimientoDialog d = new MovimientoDialog(this, numeroService, consultaService, polizaSaver, cuentasContables, (BigDecimal) cargoTotal.getValue(), (BigDecimal) abonoTotal.getValue());
        d.setTitle("Movimiento");
        d.setHeading("Edición de Movimiento");
        d.setInstruction("Capture la información solicitada");
        // Cancelling leaves the row and the totals untouched.
        if (!d.showDialog(m)) {
            return;
        }
        CuentaContableDto cuentaContable = d.getCuenta();
        m.setCuentaContableId(cuentaContable.getId());
        m.setCuentaContable(cuentaContable.getCuenta());
        m.setCuentaContableNombre(cuentaContable.getNombre());
        m.setCargo(d.getCargo());
        m.setAbono(d.getAbono());
        m.setReferencia(d.getReferencia());
        m.setConcepto(d.getConcepto());
        // Reselects the edited row so the selection stays on it after its values change.
        movimientosTable.clearSelection();
        movimientosTable.setRowSelectionInterval(row, row);
        updateTotales();
    }

    /**
     * Writes the selected rows as a JSON object keyed "0", "1" and so on in selection order;
     * pasteMovimientos reads the same format.
     */
    final void copyMovimientos() {
        List movimientos = movimientosTable.getSelectedPojos();
        JSONObject root = new JSONObject();
        for (int i = 0; i < movimientos.size(); i++) {
            PolizaMovimientoDto m = (PolizaMovimientoDto) movimientos.get(i);
            JSONObject movimiento = new JSONObject();
            // Stored under "nombre" is the account clave, not its name; paste resolves it through
            // cuentasPorClave.
            movimiento.put("nombre", m.getCuentaContable());
            movimiento.put("cargo", m.getCargo());
            movimiento.put("abono", m.getAbono());
            movimiento.put("referencia", m.getReferencia());
            movimiento.put("concepto", m.getConcepto());
            root.put(Integer.toString(i), movimiento);
        }
        StringSelection ss = new StringSelection(root.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
    }

    /**
     * Adds rows from clipboard JSON written by copyMovimientos. Non-JSON or empty text is ignored.
     * Rows whose clave has no account here are skipped.
     */
    final void pasteMovimientos() {
        JSONObject root = null;
        String data;
        try {
            // Clipboard text that cannot be read as a string aborts the paste with a
            // RuntimeException.
            data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException | IOException e1) {
            e1.printStackTrace();
            throw new RuntimeException(e1);
        }
        if (data == null || data.length() == 0) {
            return;
        }
        try {
            root = new JSONObject(data);
        } catch (JSONException e) {
            // clipboard text is not JSON; nothing to paste
        }
        if (root == null || root.length() == 0) {
            return;
        }
        // Reads keys "0", "1", … until the first missing one, so with keys "0" and "2" only "0" is
        // pasted.
        int i = 0;
        while (true) {
            String key = Integer.toString(i);
            if (!root.has(key)) {
                break;
            }
            JSONObject movimiento = root.getJSONObject(key);
            // nombre, cargo and abono must be present: getString and getBigDecimal throw
            // JSONException when a key is missing. Copy leaves out a null referencia or concepto.
            String nombre = movimiento.getString("nombre");
            BigDecimal cargo = movimiento.getBigDecimal("cargo");
            BigDecimal abono = movimiento.getBigDecimal("abono");
            String referencia = movimiento.optString("referencia", null);
            String concepto = movimiento.optString("concepto", null);
            // An unknown clave still advances the key counter but adds no row and uses no number.
            CuentaContableDto cta = cuentasPorClave.get(nombre);
            if (cta != null) {
                PolizaMovimientoDto m = new PolizaMovimientoDto();
                m.setId(--tempIdCounter);
                m.setNumero(++ultimoNumero);
                m.setCuentaContableId(cta.getId());
                m.setCuentaContable(cta.getCuenta());
                m.setCuentaContableNombre(cta.getNombre());
                m.setCuentaContableNaturaleza(cta.getNaturaleza());
                m.setCargo(cargo);
                m.setAbono(abono);
                m.setReferencia(referencia);
                m.setConcepto(concepto);
                movimientosTable.getPojoModel().insertPojo(m);
            }
            ++i;
        }
        // Totals are recomputed once after all rows are inserted.
        updateTotales();
    }

    /**
     * The dialog opens with the concepto of the selected row, and the result is written to every
     * selected row.
     */
    final void editConcepto() {
        int[] filas = movimientosTable.getSelectedRows();
        PolizaMovimientoDto m = (PolizaMovimientoDto) movimientosTable.getSelectedPojo();
        String concepto = m.getConcepto();
        ConceptoDialog dlg = new ConceptoDialog(this, 0, 1024);
        dlg.setTitle("Concepto");
        dlg.setHeading("Modificar Concepto");
        dlg.setInstruction("Capture el nuevo valor");
        if (dlg.showDialog(concepto)) {
            concepto = dlg.getValue();
            for (int i = 0; i < filas.length; i++) {
                m = (PolizaMovimientoDto) movimientosTable.getPojoModel().getPojo(filas[i]);
                m.setConcepto(concepto);
            }
            // Selection is normalized after the concepto is written to the selected rows; the
            // totals are not affected.
            SwingTableUtils.normalizeSelection((JTable) movimientosTable);
        }
    }

    /**
     * Removes each selected row object from the model and then recomputes totals.
     */
    final void deleteMovimientos() {
        for (PolizaMovimientoDto m : (List<PolizaMovimientoDto>) (List) movimientosTable.getSelectedPojos()) {
            movimientosTable.getPojoModel().deletePojo(m);
        }
        updateTotales();
    }

    /**
     * Sums cargo and abono over all rows and shows the absolute result of bgDel on the two sums as
     * diferencia. The two totals turn red when the sums differ and green (0x008000) when they
     * match, which is the same check save uses to reject a póliza.
     */
    private void updateTotales() {
        BigDecimal cargo = NumericUtils.ZERO, abono = NumericUtils.ZERO;
        for (int i = 0; i < movimientosTable.getRowCount(); i++) {
            PolizaMovimientoDto m = (PolizaMovimientoDto) movimientosTable.getPojoModel().getPojo(i);
            cargo = NumericUtils.bgAdd(cargo, m.getCargo());
            abono = NumericUtils.bgAdd(abono, m.getAbono());
        }
        cargoTotal.setValue(cargo);
        abonoTotal.setValue(abono);
        diferencia.setValue(NumericUtils.bgDel(cargo, abono).abs());
        Color color;
        if (NumericUtils.ne(cargo, abono)) {
            color = Color.RED;
        } else {
            color = new Color(0x008000);
        }
        cargoTotal.setForeground(color);
        abonoTotal.setForeground(color);
    }

}
