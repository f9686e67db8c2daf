package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dialogs2.ComprobanteBasePanel;
import com.belnovio.cofac.dialogs2.ConceptoNominaDialog;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.util.FilterUtils;
import com.belnovio.cofac.accounting2.NamedObjectMapper;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.ConceptoDeduccion;
import com.belnovio.payroll.catalog.PayrollConcepts;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.sat.catalogos.TipoContrato;
import com.belnovio.sat.catalogos.TipoNomina;
import com.belnovio.payroll.catalog.UsoCfdi;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class IngresoNominaPanel extends IngresoEditorPanel {

    /**
     * Holds the strings produced by ConceptRegistry.keyOf for each fiscal regime; guardar passes
     * the selected string to findByDescription and refuses to save when it yields null.
     */
    JComboBox regimenCombo2;
    /**
     * Holds contract keys built the same way as the regime items; guardar resolves the selection
     * through TipoContratoLookup and rejects a null match.
     */
    JComboBox contratoCombo;
    /**
     * Double-overtime days, hours and amount; they are wrapped read-only in buildPanel and are
     * only made editable by setHorasExtrasEditable or by cargarValores when a saved overtime entry
     * exists.
     */
    JTextField diasExtrasDoblesField;
    JTextField horasExtrasDoblesField;
    BigDecimalTextField importeExtrasDoblesField;
    /**
     * Triple-overtime counterparts of the double fields; perception edits and deletions reduce the
     * triple amount before the double one.
     */
    JTextField diasExtrasTriplesField;
    JTextField horasExtrasTriplesField;
    BigDecimalTextField importeExtrasTriplesField;
    /**
     * Read-only totals; actualizarMoneda overwrites both from the table rows after every change.
     */
    BigDecimalTextField totalPercepcionesField;
    BigDecimalTextField totalDeduccionesField;
    /**
     * Offers only the ordinary and extraordinary payroll descriptions; the selected string is
     * stored unchanged as the payroll type and restored from nomina.getTipo().
     */
    JComboBox tipoCombo;
    /**
     * Read-only; filled only from the employee record in cargarCatalogosCliente.
     */
    JTextField periodicidadField;
    /**
     * Disabled in buildPanel and set from the employee; guardar uses it with the final pay date to
     * compute antiquity.
     */
    JXDatePicker fechaIngresoPicker;
    JXDatePicker fechaInicialPicker;
    JXDatePicker fechaFinalPicker;
    JXDatePicker fechaPagoPicker;
    BigDecimalTextField diasPagadosField;
    BigDecimalTextField salarioDiarioIntegradoField;
    BigDecimalTextField salarioBaseCotizacionField;
    /**
     * Read-only until a subsidy perception exists; guardar writes its value under the "SubEmpl"
     * metadata key.
     */
    BigDecimalTextField subsidioCausadoField;
    /**
     * Compensation group (favourable balance, year, remainder); setCompensacionEditable resets it
     * to zeros or blanks, and guardar reads it only when reimbursement perceptions total above
     * zero.
     */
    JTextField anioCompensacionField;
    BigDecimalTextField remanenteField;
    BigDecimalTextField totalPagadoField;
    /**
     * Separation group; guardar reads it only for the separation regime and stores it under the
     * "Opps…" metadata keys.
     */
    JTextField aniosServicioField;
    BigDecimalTextField ultimoSalarioField;
    BigDecimalTextField ingresoAcumField;
    BigDecimalTextField ingresoNoAcumField;
    BigDecimalTextField saldoFavorField;
    PojoTable percepcionesTable;
    PojoTable deduccionesTable;
    PojoTable incapacidadesTable;
    /**
     * Built once at the end of buildPanel from the sorted concept lists: true is passed for the
     * perception dialog and false for the deduction dialog. They are reused for both adding and
     * editing, with the title changed on each call.
     */
    ConceptoNominaDialog percepcionDialog;
    ConceptoNominaDialog deduccionDialog;
    ComprobanteBasePanel incapacidadDialog;
    /**
     * True while at least one disability deduction exists. It is read through actualizarMetodoPago
     * and written only through setDeduccionIncapacidad, so that the "DeduccionIncapacidad"
     * property change fires only on a transition.
     */
    boolean incapacidadesHabilitadas;
    /**
     * Employer registration taken from the selected employee and copied into the saved payroll;
     * cleared to null whenever the employee selection is reloaded.
     */
    String registroPatronal;

    public IngresoNominaPanel(Window window, CatalogoCache catalogoCache, IngresoDto ingreso,
                              List<PartidaIngresoDto> partidasIngreso, Map<String, Object> extras,
                              List<PersonaDto> personas, List<String> nombres) {
        // Forwards the caller's voucher, lines, extras, people and names. The other superclass
        // arguments are fixed here as null, false and empty lists, so callers of this panel cannot
        // set them.
        super(window, catalogoCache, ingreso, partidasIngreso, extras, null, personas, null, false, false, false,
                Collections.EMPTY_LIST, nombres, Collections.EMPTY_LIST);
    }

    /**
     * Builds every widget and layout, loads the concept catalogs and returns the content panel
     * holding the tabs and the button row. The tables, fields and both concept dialogs exist only
     * after this runs, so cargarValores and the table actions depend on it running first.
     */
    @Override
    protected JComponent buildPanel() {
        // The perception table shows key, description, and taxed and exempt amounts. Sorting is
        // disabled so that the view's selected row numbers, used by the edit and delete actions,
        // address the same rows in the model.
        percepcionesTable = new PojoTable(PercepcionDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave", "Clave", "Clave de la percepci\u00f3n"),
                        new DefaultPojoColumn("descripcion", "Descripci\u00f3n", "Descripci\u00f3n de la percepci\u00f3n"),
                        new DefaultPojoColumn("importeGravado", "Gravado", "Importe Gravado", FormatUtils.MillionFormatSixDigits),
                        new DefaultPojoColumn("importeExento", "Exento", "Importe Exento", FormatUtils.MillionFormatSixDigits)
                }, false, false
                );
        percepcionesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        percepcionesTable.setPreferredScrollableViewportSize(new java.awt.Dimension(120, 20));
        percepcionesTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scrollPercepciones = new JScrollPane(percepcionesTable);
        // The table's parent is the scroll pane's viewport; painting it white makes the empty area
        // below the rows match the table.
        percepcionesTable.getParent().setBackground(Color.white);
        // Starts with an empty list; cargarValores replaces the data source when a saved payroll
        // is loaded.
        percepcionesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList()));

        // Deductions show only the taxed amount, under the header "Importe".
        // buscarProductoPorCodigo stores every new deduction with a zero exempt amount, so the
        // totals that add taxed plus exempt equal this column.
        deduccionesTable = new PojoTable(DeduccionDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave", "Clave", "Clave de la deducci\u00f3n"),
                        new DefaultPojoColumn("descripcion", "Descripci\u00f3n", "Descripci\u00f3n de la deducci\u00f3n"),
                        new DefaultPojoColumn("importeGravado", "Importe", "Importe", FormatUtils.MillionFormatSixDigits),}, false, false);
        deduccionesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        deduccionesTable.setPreferredScrollableViewportSize(new java.awt.Dimension(120, 20));
        deduccionesTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scrollDeducciones = new JScrollPane(deduccionesTable);
        deduccionesTable.getParent().setBackground(Color.white);
        deduccionesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList()));

        // Disability details show days, type and the amount the employer withheld; guardar
        // requires the withheld amounts to add up to the disability deductions.
        incapacidadesTable = new PojoTable(IncapacidadDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("dias", "Días", "Días de incapacidad"),
                        new DefaultPojoColumn("tipo", "Tipo", "Tipo de la incapacidad"),
                        new DefaultPojoColumn("descuento", "Descuento", "Importe Retenido por el Patrón", FormatUtils.MillionFormatSixDigits)
                }, false, false);
        incapacidadesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        incapacidadesTable.setPreferredScrollableViewportSize(new java.awt.Dimension(120, 20));
        incapacidadesTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scrollIncapacidades = new JScrollPane(incapacidadesTable);
        incapacidadesTable.getParent().setBackground(Color.white);
        incapacidadesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList()));

        regimenCombo2 = GuiUtils.createComboBox();
        contratoCombo = GuiUtils.createComboBox();
        diasExtrasDoblesField = GuiUtils.createTextField();
        horasExtrasDoblesField = GuiUtils.createTextField();
        // Every amount field uses the same createBigDecimal(9, 6, …) setup and the same
        // six-decimal display format as the table amount columns.
        importeExtrasDoblesField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        diasExtrasTriplesField = GuiUtils.createTextField();
        horasExtrasTriplesField = GuiUtils.createTextField();
        importeExtrasTriplesField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        totalPercepcionesField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        totalDeduccionesField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        // The items are plain description strings, so the value guardar reads with getSelectedItem
        // is already the text stored as the payroll type.
        tipoCombo = GuiUtils.createComboBox(Arrays.asList(TipoNomina.ORDINARIA.getDescription(), TipoNomina.EXTRAORDINARIA.getDescription()));
        periodicidadField = GuiUtils.createTextField();
        fechaIngresoPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        fechaInicialPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        fechaFinalPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        fechaPagoPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        diasPagadosField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        salarioDiarioIntegradoField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        salarioBaseCotizacionField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        subsidioCausadoField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        saldoFavorField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        anioCompensacionField = GuiUtils.createTextField();
        remanenteField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        totalPagadoField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        aniosServicioField = GuiUtils.createTextField();
        ultimoSalarioField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        ingresoAcumField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        ingresoNoAcumField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
        // The items are keyOf strings, not catalog objects. cargarCatalogosCliente and
        // cargarValores must select using the same key form, or setSelectedItem will find no match
        // and leave the previous selection in place.
        regimenCombo2.addItem(ConceptRegistry.keyOf(RegimenFiscalUtils.REGIMEN_1));
        regimenCombo2.addItem(ConceptRegistry.keyOf(RegimenFiscalUtils.REGIMEN_2));
        regimenCombo2.addItem(ConceptRegistry.keyOf(RegimenFiscalUtils.REGIMEN_3));
        regimenCombo2.addItem(ConceptRegistry.keyOf(RegimenFiscalUtils.REGIMEN_4));
        regimenCombo2.addItem(ConceptRegistry.keyOf(RegimenFiscalUtils.REGIMEN_5));
        regimenCombo2.addItem(ConceptRegistry.keyOf(RegimenFiscalUtils.REGIMEN_6));
        regimenCombo2.addItem(ConceptRegistry.keyOf(RegimenFiscalUtils.REGIMEN_7));
        regimenCombo2.addItem(ConceptRegistry.keyOf(RegimenFiscalUtils.REGIMEN_8));
        regimenCombo2.addItem(ConceptRegistry.keyOf(RegimenFiscalUtils.REGIMEN_SUELDOS));
        // Contract items follow the same key form as the regime combo, so lookups in guardar and
        // selections on load stay consistent.
        contratoCombo.addItem(ConceptRegistry.keyOf(TipoContrato.CONTRATO_1));
        contratoCombo.addItem(ConceptRegistry.keyOf(TipoContrato.CONTRATO_2));
        contratoCombo.addItem(ConceptRegistry.keyOf(TipoContrato.CONTRATO_3));
        contratoCombo.addItem(ConceptRegistry.keyOf(TipoContrato.CONTRATO_4));
        contratoCombo.addItem(ConceptRegistry.keyOf(TipoContrato.CONTRATO_5));
        contratoCombo.addItem(ConceptRegistry.keyOf(TipoContrato.CONTRATO_6));
        contratoCombo.addItem(ConceptRegistry.keyOf(TipoContrato.CONTRATO_7));
        contratoCombo.addItem(ConceptRegistry.keyOf(TipoContrato.CONTRATO_8));
        contratoCombo.addItem(ConceptRegistry.keyOf(TipoContrato.CONTRATO_9));
        contratoCombo.addItem(ConceptRegistry.keyOf(TipoContrato.CONTRATO_10));

        // Puts regime and contract side by side in fixed 360- and 400-pixel columns, each after
        // its bold label.
        JPanel panelRegimen = new JPanel(new MigLayout("insets 0", "[]3[360!] 10[]3[400!]"));
        panelRegimen.add(GuiUtils.createBoldLabel("Régimen Fiscal (*)"));
        panelRegimen.add(regimenCombo2, "growx");
        panelRegimen.add(GuiUtils.createBoldLabel("Tipo Contrato (*)"));
        panelRegimen.add(contratoCombo, "growx");
        // Each detail panel has a titled separator, then add, edit and delete buttons, then the
        // table in a row fixed at 150 pixels high.
        JPanel panelPercepciones = new JPanel(new MigLayout("insets 0", "[]3[]3[]3[fill,grow]", "[]3[]3[150!]"));
        panelPercepciones.add(DefaultComponentFactory.getInstance().createSeparator("PERCEPCIONES", 2), "span, growx, wrap");
        panelPercepciones.add(GuiUtils.createButton(new AddPerceptionAction(this)));
        panelPercepciones.add(GuiUtils.createButton(new EditPerceptionAction(this)));
        panelPercepciones.add(GuiUtils.createButton(new DeletePerceptionAction(this)), "wrap");
        panelPercepciones.add(scrollPercepciones, "span, grow");
        JPanel panelDeducciones = new JPanel(new MigLayout("insets 0", "[]3[]3[]3[fill,grow]", "[]3[]3[150!]"));
        panelDeducciones.add(DefaultComponentFactory.getInstance().createSeparator("DEDUCCIONES", 2), "span, growx, wrap");
        panelDeducciones.add(GuiUtils.createButton(new AddDeductionAction(this)));
        panelDeducciones.add(GuiUtils.createButton(new EditDeductionAction(this)));
        panelDeducciones.add(GuiUtils.createButton(new DeleteDeductionAction(this)), "wrap");
        panelDeducciones.add(scrollDeducciones, "span, grow");
        // Puts perceptions and deductions side by side in two equal 474-pixel columns.
        JPanel panelDetalles = new JPanel(new MigLayout("insets 0", "[474]10[474]"));
        panelDetalles.add(panelPercepciones, "grow");
        panelDetalles.add(panelDeducciones, "grow");
        // A nine-column grid. The total labels span several columns so each read-only total lines
        // up under its section, and the overtime and disability blocks share the rows below.
        JPanel panelTotales = new JPanel(new MigLayout("insets 0", "[60]5[115]10[60]5[114]5[100] 10 [90]5[75]5[194]5[100]"));
        panelTotales.add(GuiUtils.createSimpleLabel("Total de Percepciones"), "span 4, align right");
        panelTotales.add(GuiUtils.setReadOnly(totalPercepcionesField), "grow");
        panelTotales.add(GuiUtils.createSimpleLabel("Total de Deducciones"), "span 3, align right");
        panelTotales.add(GuiUtils.setReadOnly(totalDeduccionesField), "grow, wrap");
        // Each overtime heading spans two columns, the label column and the field column of its
        // group.
        panelTotales.add(GuiUtils.createSimpleLabel("Horas Extras Dobles"), "span 2, al c");
        panelTotales.add(GuiUtils.createSimpleLabel("Horas Extras Triples"), "span 2, al c");
        // "skip 1" leaves the fifth column empty, so the disability heading and its two buttons
        // start in the sixth column.
        panelTotales.add(GuiUtils.createSimpleLabel("Incapacidades"), "skip 1, al l");
        panelTotales.add(GuiUtils.createButton(new AddIncapacidadAction(this)));
        panelTotales.add(GuiUtils.createButton(new DeleteItemAction(this)), "al l, wrap");
        panelTotales.add(GuiUtils.createSimpleLabel("Dias"), "align right");
        panelTotales.add(GuiUtils.setReadOnly(diasExtrasDoblesField), "grow");
        panelTotales.add(GuiUtils.createSimpleLabel("Dias"), "align right");
        panelTotales.add(GuiUtils.setReadOnly(diasExtrasTriplesField), "grow");
        panelTotales.add(GuiUtils.createSimpleLabel());
        // The disability table takes four columns and three rows, so it sits beside the days,
        // hours and amount rows of both overtime groups.
        panelTotales.add(scrollIncapacidades, "span 4 3, grow, wrap");
        panelTotales.add(GuiUtils.createSimpleLabel("Horas"), "align right");
        panelTotales.add(GuiUtils.setReadOnly(horasExtrasDoblesField), "grow");
        panelTotales.add(GuiUtils.createSimpleLabel("Horas"), "align right");
        panelTotales.add(GuiUtils.setReadOnly(horasExtrasTriplesField), "grow, wrap");
        panelTotales.add(GuiUtils.createSimpleLabel("Importe"), "align right");
        panelTotales.add(GuiUtils.setReadOnly(importeExtrasDoblesField), "grow");
        panelTotales.add(GuiUtils.createSimpleLabel("Importe"), "align right");
        panelTotales.add(GuiUtils.setReadOnly(importeExtrasTriplesField), "grow, wrap");
        // Ten headings go on one row, then the matching editors go on the next row in the same
        // order, each with a fixed width.
        JPanel panelDatosNomina = new JPanel(new MigLayout("insets 0", "[]"));
        panelDatosNomina.add(GuiUtils.createSimpleLabel("Tipo"), "al c");
        panelDatosNomina.add(GuiUtils.createSimpleLabel("Periodicidad"), "al c");
        panelDatosNomina.add(GuiUtils.createSimpleLabel("Fecha Ingreso"), "al c");
        panelDatosNomina.add(GuiUtils.createSimpleLabel("Fecha Inicial"), "al c");
        panelDatosNomina.add(GuiUtils.createSimpleLabel("Fecha Final"), "al c");
        panelDatosNomina.add(GuiUtils.createSimpleLabel("Fecha de Pago"), "al c");
        panelDatosNomina.add(GuiUtils.createSimpleLabel("Días Pag"), "al c");
        panelDatosNomina.add(GuiUtils.createSimpleLabel("SDI"), "al c");
        panelDatosNomina.add(GuiUtils.createSimpleLabel("SBC"), "al c");
        panelDatosNomina.add(GuiUtils.createSimpleLabel("Subsidio Causado"), "al c, wrap");
        panelDatosNomina.add(tipoCombo, "w 95!");
        panelDatosNomina.add(GuiUtils.setReadOnly(periodicidadField), "w 100!");
        panelDatosNomina.add(fechaIngresoPicker, "w 100!");
        panelDatosNomina.add(fechaInicialPicker, "w 100!");
        panelDatosNomina.add(fechaFinalPicker, "w 100!");
        panelDatosNomina.add(fechaPagoPicker, "w 100!");
        panelDatosNomina.add(diasPagadosField, "w 65!");
        panelDatosNomina.add(salarioDiarioIntegradoField, "w 85!");
        panelDatosNomina.add(salarioBaseCotizacionField, "w 85!");
        // The subsidy field stays read-only; only setSubsidioEditable makes it editable once a
        // subsidy perception appears.
        panelDatosNomina.add(GuiUtils.setReadOnly(subsidioCausadoField), "growx");
        // The titled group for compensation of balances; its three fields start read-only and
        // cleared by setCompensacionEditable(false) below.
        JPanel panelCompensacion = new JPanel(new MigLayout("insets 0", "[100!]5[60!]5[100!]"));
        panelCompensacion.setBorder(BorderFactory.createTitledBorder("Compensación de Saldos"));
        panelCompensacion.add(GuiUtils.createSimpleLabel("Saldo a Favor"), "al c");
        panelCompensacion.add(GuiUtils.createSimpleLabel("Año"), "al c");
        panelCompensacion.add(GuiUtils.createSimpleLabel("Remanente"), "al c, wrap");
        panelCompensacion.add(saldoFavorField, "growx");
        panelCompensacion.add(anioCompensacionField, "growx");
        panelCompensacion.add(remanenteField, "growx");
        // The separation/indemnity group, with five fixed-width columns that match the five
        // metadata values guardar writes.
        JPanel panelSeparacion = new JPanel(new MigLayout("insets 0", "[100!]5[80!]5[100!]5[100!]5[100!]"));
        panelSeparacion.setBorder(BorderFactory.createTitledBorder("Separación/Indemnización"));
        panelSeparacion.add(GuiUtils.createSimpleLabel("Total Pagado"), "al c");
        panelSeparacion.add(GuiUtils.createSimpleLabel("Años Servicio"), "al c");
        panelSeparacion.add(GuiUtils.createSimpleLabel("Últ. Sal. Mensual"), "al c");
        panelSeparacion.add(GuiUtils.createSimpleLabel("Ingreso Acum"), "al c");
        panelSeparacion.add(GuiUtils.createSimpleLabel("Ingreso No Acum"), "al c, wrap");
        panelSeparacion.add(totalPagadoField, "growx");
        panelSeparacion.add(aniosServicioField, "growx");
        panelSeparacion.add(ultimoSalarioField, "growx");
        panelSeparacion.add(ingresoAcumField, "growx");
        panelSeparacion.add(ingresoNoAcumField, "growx");
        JPanel panelInferior = new JPanel(new MigLayout("insets 0", "[]10[]"));
        panelInferior.add(panelCompensacion);
        panelInferior.add(panelSeparacion);
        // The Nómina tab stacks regime, detail tables, totals, payroll data and the lower groups,
        // one per row.
        JPanel panelPrincipal = new JPanel(new MigLayout("insets 10", "[]"));
        panelPrincipal.add(panelRegimen, "wrap");
        panelPrincipal.add(panelDetalles, "wrap");
        panelPrincipal.add(panelTotales, "wrap");
        panelPrincipal.add(panelDatosNomina, "wrap");
        panelPrincipal.add(panelInferior, "al l");
        // Assigns the inherited tabs field; the voucher and related-CFDI panels come from the
        // superclass builders and precede the payroll tab.
        tabs = new JTabbedPane();
        tabs.addTab("Comprobante", ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"),
                crearPanelComprobante(), "Capturar la información del comprobante");
        tabs.addTab("CFDI's Relacionados", ResourceUtils.getImage("com/famfamfam/silk/transmit.png"), crearPanelRelacionados(),
                "CFDI's relacionados al nuevo CFDI");
        tabs.addTab("Nómina", ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"),
                panelPrincipal, "Datos de la Nómina");
        JPanel panelContenido = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]10[]"));
        panelContenido.add(tabs, "wrap");
        panelContenido.add(crearPanelBotones(), "grow 0, al center");
        // One listener instance, built with this panel, is shared by the two overtime amount
        // fields; no other field gets it.
        AmountKeyListener listener = new AmountKeyListener(this);
        importeExtrasDoblesField.addKeyListener(listener);
        importeExtrasTriplesField.addKeyListener(listener);
        // Fills the inherited CFDI-use combo with the registry key of every UsoCfdi description.
        UsoCfdi.getAll().forEach(description -> {
            usoCfdiCombo.addItem(ConceptRegistry.keyOf(description));
        });
        // Stamping starts disabled and the employment date cannot be edited. The compensation and
        // separation groups start cleared and read-only until a matching perception is added or
        // loaded.
        timbrarButton.setEnabled(false);
        fechaIngresoPicker.setEnabled(false);
        setCompensacionEditable(false);
        setSeparacionEditable(false);
        // Concepts are grouped by key. Any concept whose type is not exactly "Percepcion" goes to
        // the deduction map. Both queries keep only non-virtual rows that have a SAT key, with no
        // ordering and -1, -1 as paging arguments.
        Map<String, ConceptoNominaDto> percepcionesPorClave = new HashMap<>();
        Map<String, ConceptoNominaDto> deduccionesPorClave = new HashMap<>();
        catalogos.getParametros().findPage(Arrays.asList(new Filter[]{FilterFactory.eq("e.virtual", Boolean.FALSE),
                        FilterFactory.notNull("e.satclave")}), null, -1, -1)
                .forEach(dto -> {
                    if ("Percepcion".equals(dto.getTipo())) {
                        percepcionesPorClave.put(dto.getClave(), dto);
                    } else {
                        deduccionesPorClave.put(dto.getClave(), dto);
                    }
                });
        // The second source feeds the same maps, so when a key exists in both sources, the entry
        // from this query replaces the first one.
        catalogos.getQuerier().findPage(Arrays.asList(new Filter[]{FilterFactory.eq("e.virtual", Boolean.FALSE),
                        FilterFactory.notNull("e.satclave")}), null, -1, -1)
                .forEach(dto -> {
                    if ("Percepcion".equals(dto.getTipo())) {
                        percepcionesPorClave.put(dto.getClave(), dto);
                    } else {
                        deduccionesPorClave.put(dto.getClave(), dto);
                    }
                });
        // HashMap values have no set order, so both lists are sorted by key in natural String
        // order before being handed to the dialogs; for example, keys "2" and "10" end up as "10",
        // "2".
        var percepcionesOrdenadas = percepcionesPorClave.values().stream()
                .sorted((dto1, dto2) -> dto1.getClave().compareTo(dto2.getClave()))
                .collect(Collectors.toList());
        var deduccionesOrdenadas = deduccionesPorClave.values().stream()
                .sorted((dto1, dto2) -> dto1.getClave().compareTo(dto2.getClave()))
                .collect(Collectors.toList());
        percepcionDialog = new ConceptoNominaDialog(this,
                percepcionesOrdenadas, true);
        deduccionDialog = new ConceptoNominaDialog(this,
                deduccionesOrdenadas, false);
        return panelContenido;
    }

    /**
     * Label used by the inherited form for the person selector, since the recipient here is an
     * employee.
     */
    @Override
    protected String getEtiquetaCliente() {
        return "Empleado";
    }

    /**
     * Builds the invoice lines table with no add or remove buttons. In this panel its contents
     * change only through actualizarMoneda, which overwrites row 0 with the payroll totals.
     */
    @Override
    protected JPanel crearPanelPartidas() {
        List<PojoColumn> columnas = new ArrayList<>();
        columnas.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
        columnas.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
        columnas.add(new DefaultPojoColumn("descripcion", "Descripción"));
        columnas.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
        columnas.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo unitario", FormatUtils.MillionFormatSixDigits));
        columnas.add(new DefaultPojoColumn("importe", "Importe", "Importe total", FormatUtils.MillionFormatSixDigits));
        columnas.add(new DefaultPojoColumn("descuento", "Descuento",
                "Descuento aplicado al importe total", FormatUtils.MillionFormatSixDigits));
        // Assigns the inherited partidas field; actualizarMoneda reads row 0 of it.
        this.partidas = new PojoTable(PartidaIngresoDto.class,
                columnas.toArray(new PojoColumn[columnas.size()]), false, false);
        this.partidas.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.partidas.setPreferredScrollableViewportSize(new java.awt.Dimension(120, 20));
        this.partidas.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane scroll = new JScrollPane(partidas);
        this.partidas.getParent().setBackground(Color.white);
        JPanel panel = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[150,fill,grow]"));
        panel.add(scroll, "grow");
        return panel;
    }

    /**
     * Resets every employee-dependent field, then refills the fields from the selected person:
     * addresses after a blank placeholder, and regime, contract, periodicity, employment date and
     * employer registration from the employee payroll record. Related CFDIs are cleared at the
     * end; the editable argument is not read.
     */
    @Override
    protected void cargarCatalogosCliente(boolean editable) {
        this.domicilioCombo.removeAllItems();
        // Index 0 is a blank placeholder with id 0, and setSelectedIndex(0) below selects it again
        // even after addresses are loaded.
        this.domicilioCombo.addItem(new NamedObject(0, ""));
        this.regimenCombo2.setSelectedIndex(-1);
        this.contratoCombo.setSelectedIndex(-1);
        this.periodicidadField.setText((String) null);
        this.fechaIngresoPicker.setDate((Date) null);
        registroPatronal = null;
        PersonaDto persona = this.clienteSelector.getSelected();
        if(persona != null) {
            // Loads the person's addresses sorted by street, exterior number and neighbourhood;
            // peek normalizes each DTO before it is collected, so the combo entries use the
            // normalized values.
            var domicilios = catalogos.getParametros().findAll(
                            FilterUtils.toList(new Filter[]{FilterFactory.eq("e.persona_id", Integer.valueOf(persona.getId()))}),
                            Order.toList(Order.asc("e.calle"), Order.asc("e.exterior"), Order.asc("e.colonia"))).stream()
                    .peek(dto -> CurrencyUtils.normalizeAddress(dto)).collect(Collectors.toList());
            for(int i = 0; i < domicilios.size(); ++i) {
                this.domicilioCombo.addItem(NamedObjectMapper.fiscalAddressToNamedObject(
                        domicilios.get(i)));
            }
            // The result is used without a null check, so any selected person must have an
            // employee payroll record.
            EmpleadoNominaDto empleado = catalogos.getParametros().findOne(FilterUtils.filterEq("e.persona_id", Integer.valueOf(persona.getId())));
            // Looks up the description, then converts it to the registry key, so the value matches
            // the combo items built in buildPanel.
            regimenCombo2.setSelectedItem(ConceptRegistry.keyOf(RegimenFiscalUtils.RegimenFiscalLookup.findByDescription(
                    empleado.getRegimenFiscal())));
            contratoCombo.setSelectedItem(ConceptRegistry.keyOf(TipoContrato.TipoContratoLookup.findByDescription(empleado.getTipoContrato())));
            periodicidadField.setText(empleado.getPeriodicidad());
            fechaIngresoPicker.setDate(empleado.getFechaIngreso());
            registroPatronal = empleado.getRegistroPatronal();
            // SDI and SBC are enabled only for the salary regime. For assimilable regimes both are
            // also set to zero; other regimes keep their previous values but disabled.
            boolean esSueldos = RegimenFiscalUtils.isSalaryRegime(empleado.getRegimenFiscal());
            salarioDiarioIntegradoField.setEnabled(esSueldos);
            salarioBaseCotizacionField.setEnabled(esSueldos);
            if(RegimenFiscalUtils.isAsimilableRegime(empleado.getRegimenFiscal())) {
                salarioDiarioIntegradoField.setValue(NumericUtils.ZERO);
                salarioBaseCotizacionField.setValue(NumericUtils.ZERO);
            }
        }
        this.domicilioCombo.setSelectedIndex(0);
        // Any related-CFDI selection is dropped whenever the employee data is reloaded.
        if(this.relacionados != null) {
            this.relacionados.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList()));
        }
    }

    /**
     * After the base values load, a saved payroll is restored only when extras contains "nomina".
     * The perception, deduction, disability, overtime and metadata entries are then cast and used
     * without checks, so they must all be present; compensation is read only when a reimbursement
     * perception exists.
     */
    @Override
    public void cargarValores() {
        super.cargarValores();
        if(extras.containsKey("nomina")) {
            NominaDto nomina = (NominaDto) extras.get("nomina");
            List<PercepcionDto> percepciones = (List<PercepcionDto>) extras.get("percepciones");
            List<DeduccionDto> deducciones = (List<DeduccionDto>) extras.get("deducciones");
            List<IncapacidadDto> incapacidades = (List<IncapacidadDto>) extras.get("incapacidades");
            List<HoraExtraDto> horasExtras = (List<HoraExtraDto>) extras.get("horasExtras");
            Map<String, String> metadatos = (Map<String, String>) extras.get("metadatos");
            CompensacionNominaDto compensacion = (CompensacionNominaDto) extras.get("compensacion");
            // The tables switch from the empty lists set in buildPanel to the saved ones.
            percepcionesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(percepciones));
            deduccionesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(deducciones));
            incapacidadesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(incapacidades));
            // The overtime fields are cleared and locked first. Each saved entry then refills and
            // unlocks its own group: type "Dobles" goes to the double group, and any other type
            // goes to the triple group.
            setHorasExtrasEditable(false);
            if(horasExtras.size() > 0) {
                for(HoraExtraDto horaExtra : horasExtras) {
                    if("Dobles".equals(horaExtra.getTipo())) {
                        diasExtrasDoblesField.setText(Integer.toString(horaExtra.getDias()));
                        horasExtrasDoblesField.setText(Integer.toString(horaExtra.getHoras()));
                        importeExtrasDoblesField.setValue(horaExtra.getImporte());
                        diasExtrasDoblesField.setEditable(true);
                        horasExtrasDoblesField.setEditable(true);
                        importeExtrasDoblesField.setEditable(true);
                    } else {
                        diasExtrasTriplesField.setText(Integer.toString(horaExtra.getDias()));
                        horasExtrasTriplesField.setText(Integer.toString(horaExtra.getHoras()));
                        importeExtrasTriplesField.setValue(horaExtra.getImporte());
                        diasExtrasTriplesField.setEditable(true);
                        horasExtrasTriplesField.setEditable(true);
                        importeExtrasTriplesField.setEditable(true);
                    }
                }
            }
            // Saved metadata keys replace whatever regime and contract are currently selected;
            // each is set only when its key exists.
            if(metadatos.containsKey("RegimenFiscal")) {
                regimenCombo2.setSelectedItem(metadatos.get("RegimenFiscal"));
            }
            if(metadatos.containsKey("TipoContrato")) {
                contratoCombo.setSelectedItem(metadatos.get("TipoContrato"));
            }
            tipoCombo.setSelectedItem(nomina.getTipo());
            fechaInicialPicker.setDate(nomina.getFechaInicialPago());
            fechaFinalPicker.setDate(nomina.getFechaFinalPago());
            fechaPagoPicker.setDate(nomina.getFechaPago());
            // Days paid goes in as text through ExcelFormat, while the other amounts are set as
            // BigDecimal values.
            diasPagadosField.setText(FormatUtils.ExcelFormat.format(nomina.getDiasPagados()));
            salarioDiarioIntegradoField.setValue(nomina.getSalarioDiarioIntegrado());
            salarioBaseCotizacionField.setValue(nomina.getSalarioBaseCotizacion());
            // SDI and SBC stay enabled only when the saved value is above zero; for example, a
            // payroll saved with 0 in both leaves both fields disabled.
            salarioDiarioIntegradoField.setEnabled(NumericUtils.gtZero(nomina.getSalarioDiarioIntegrado()));
            salarioBaseCotizacionField.setEnabled(NumericUtils.gtZero(nomina.getSalarioBaseCotizacion()));
            boolean hasSubsidio = false;
            boolean hasCompensacion = false;
            boolean hasSeparacion = false;
            // Each perception sets at most one flag, tested in the order subsidy, reimbursement,
            // separation.
            for(PercepcionDto percepcion : percepciones) {
                if(PayrollConcepts.isSubsidyConcept(percepcion.getSatClave())) {
                    hasSubsidio = true;
                } else if(PayrollConcepts.isMedicalReimbursementConcept(percepcion.getSatClave())) {
                    hasCompensacion = true;
                } else if(PayrollConcepts.isSeparationConcept(percepcion.getSatClave())) {
                    hasSeparacion = true;
                }
            }
            // setSubsidioEditable(true) resets the field to zero, so the saved "SubEmpl" value
            // must be written after it; a missing key falls back to "0".
            setSubsidioEditable(hasSubsidio);
            if(hasSubsidio) {
                subsidioCausadoField.setValue(NumericUtils.newBg(metadatos.getOrDefault("SubEmpl", "0")));
                subsidioCausadoField.setEditable(true);
            }
            // The compensation group is reset to defaults when enabled, then overwritten with the
            // saved compensation values.
            setCompensacionEditable(hasCompensacion);
            if(hasCompensacion) {
                saldoFavorField.setValue(compensacion.getSaldoFavor());
                anioCompensacionField.setText(Integer.toString(compensacion.getAnio()));
                remanenteField.setValue(compensacion.getRemanente());
                saldoFavorField.setEditable(true);
                anioCompensacionField.setEditable(true);
                remanenteField.setEditable(true);
            }
            // Separation values come from the "Opps…" metadata keys, each defaulting to "0" when
            // absent. These are the same keys guardar writes for the separation regime.
            setSeparacionEditable(hasSeparacion);
            if(hasSeparacion) {
                totalPagadoField.setValue(NumericUtils.newBg(metadatos.getOrDefault("OppsTotal", "0")));
                aniosServicioField.setText(metadatos.getOrDefault("OppsAnios", "0"));
                ultimoSalarioField.setValue(
                        NumericUtils.newBg(metadatos.getOrDefault("OppsUltimoSueldoMensOrd", "0")));
                ingresoAcumField.setValue(NumericUtils.newBg(metadatos.getOrDefault("OppsIngrAcum", "0")));
                ingresoNoAcumField.setValue(NumericUtils.newBg(metadatos.getOrDefault("OppsIngrNoAcum", "0")));
            }
        }
    }

    /**
     * Returns the disability-deduction flag; the deduction add and delete actions use it to fire
     * "DeduccionIncapacidad" only when the state actually changes.
     */
    final boolean actualizarMetodoPago() {
        return this.incapacidadesHabilitadas;
    }

    /**
     * Writes the flag only; callers fire the matching property change themselves.
     */
    private void setDeduccionIncapacidad(boolean editable) {
        this.incapacidadesHabilitadas = editable;
    }

    // Keeps the double and triple overtime amounts adding up to the overtime perceptions total.
    private void recalcularImporteExtras(BigDecimalTextField campo) {
        // Adds taxed plus exempt for the perceptions whose SAT key equals the overtime concept's
        // name, then gives the other field the remainder. Example: overtime total 500 and double
        // set to 320 give triples 180. No floor is applied, so doubles of 620 give triples of
        // −120.
        BigDecimal totalOvertime = NumericUtils.ZERO;
        for(int row = 0; row < percepcionesTable.getRowCount(); ++row) {
            PercepcionDto percepcion = (PercepcionDto) percepcionesTable.getPojoModel().getPojo(row);
            if(PayrollConcepts.overtime.getName().equals(percepcion.getSatClave())) {
                totalOvertime = NumericUtils.bgAdd(totalOvertime, percepcion.getImporteGravado(),
                        percepcion.getImporteExento());
            }
        }
        // The changed field is identified by reference; any argument other than the double field
        // is treated as the triple field.
        if(campo == importeExtrasDoblesField) {
            BigDecimal importeTriples = NumericUtils.bgDel(totalOvertime,
                    NumericUtils.safeBg((BigDecimal) importeExtrasDoblesField.getValue()));
            importeExtrasTriplesField.setValue(importeTriples);
        } else {
            BigDecimal importeDobles = NumericUtils.bgDel(totalOvertime,
                    NumericUtils.safeBg((BigDecimal) importeExtrasTriplesField.getValue()));
            importeExtrasDoblesField.setValue(importeDobles);
        }
    }

    /**
     * Returns the perception rows as a new list in table order; guardar passes it to the config
     * store.
     */
    public List<PercepcionDto> onHabilitarIneChanged() {
        List<PercepcionDto> percepciones = new ArrayList<>();
        for(int row = 0; row < percepcionesTable.getRowCount(); ++row) {
            percepciones.add((PercepcionDto) percepcionesTable.getPojoModel().getPojo(row));
        }
        return percepciones;
    }

    /**
     * Returns the deduction rows as a new list in table order, for save or update.
     */
    public List<DeduccionDto> onProcesoIneChanged() {
        List<DeduccionDto> deducciones = new ArrayList<>();
        for(int row = 0; row < deduccionesTable.getRowCount(); ++row) {
            deducciones.add((DeduccionDto) deduccionesTable.getPojoModel().getPojo(row));
        }
        return deducciones;
    }

    /**
     * Returns the disability detail rows as a new list in table order, for save or update.
     */
    public List<IncapacidadDto> onComiteIneChanged() {
        List<IncapacidadDto> incapacidades = new ArrayList<>();
        for(int row = 0; row < incapacidadesTable.getRowCount(); ++row) {
            incapacidades.add((IncapacidadDto) incapacidadesTable.getPojoModel().getPojo(row));
        }
        return incapacidades;
    }

    /**
     * Rebuilds overtime entries from the form. An entry is created only when its hours parse above
     * zero, so days or an amount without hours produce nothing. The result has at most two
     * entries, "Dobles" before "Triples", the type strings cargarValores tests for.
     */
    public List<HoraExtraDto> onHabilitarLeyendasChanged() {
        List<HoraExtraDto> horasExtras = new ArrayList<>();
        int horasDobles = CurrencyUtils.parseInt(horasExtrasDoblesField.getText());
        int horasTriples = CurrencyUtils.parseInt(horasExtrasTriplesField.getText());
        if(horasDobles > 0) {
            HoraExtraDto horaExtra = new HoraExtraDto();
            horaExtra.setDias(CurrencyUtils.parseInt(diasExtrasDoblesField.getText()));
            horaExtra.setTipo("Dobles");
            horaExtra.setHoras(horasDobles);
            horaExtra.setImporte(NumericUtils.safeBg((BigDecimal) importeExtrasDoblesField.getValue()));
            horasExtras.add(horaExtra);
        }
        if(horasTriples > 0) {
            HoraExtraDto horaExtra = new HoraExtraDto();
            horaExtra.setDias(CurrencyUtils.parseInt(diasExtrasTriplesField.getText()));
            horaExtra.setTipo("Triples");
            horaExtra.setHoras(horasTriples);
            horaExtra.setImporte(NumericUtils.safeBg((BigDecimal) importeExtrasTriplesField.getValue()));
            horasExtras.add(horaExtra);
        }
        return horasExtras;
    }

    /**
     * Returns the subsidy field's raw value, which is null while the subsidy group is off.
     */
    public BigDecimal onHabilitarAddendaChanged() {
        return (BigDecimal) subsidioCausadoField.getValue();
    }

    /**
     * Switching on sets both amounts to zero and leaves days and hours as they were. Switching off
     * blanks all six fields, so the overtime detail is lost.
     */
    private void setHorasExtrasEditable(boolean editable) {
        diasExtrasDoblesField.setEditable(editable);
        horasExtrasDoblesField.setEditable(editable);
        importeExtrasDoblesField.setEditable(editable);
        diasExtrasTriplesField.setEditable(editable);
        horasExtrasTriplesField.setEditable(editable);
        importeExtrasTriplesField.setEditable(editable);
        if(editable) {
            importeExtrasDoblesField.setValue(NumericUtils.ZERO);
            importeExtrasTriplesField.setValue(NumericUtils.ZERO);
        } else {
            diasExtrasDoblesField.setText((String) null);
            horasExtrasDoblesField.setText((String) null);
            importeExtrasDoblesField.setValue((BigDecimal) null);
            diasExtrasTriplesField.setText((String) null);
            horasExtrasTriplesField.setText((String) null);
            importeExtrasTriplesField.setValue((BigDecimal) null);
        }
    }

    /**
     * Zero when on, null when off; guardar reads this value only when a subsidy perception is
     * present.
     */
    private void setSubsidioEditable(boolean editable) {
        subsidioCausadoField.setEditable(editable);
        if(editable) {
            subsidioCausadoField.setValue(NumericUtils.ZERO);
        } else {
            subsidioCausadoField.setValue((BigDecimal) null);
        }
    }

    /**
     * Switching on writes zero defaults, including year "0", which guardar rejects until it is
     * changed to the payment year or the year before.
     */
    private void setCompensacionEditable(boolean editable) {
        saldoFavorField.setEditable(editable);
        anioCompensacionField.setEditable(editable);
        remanenteField.setEditable(editable);
        if(editable) {
            saldoFavorField.setValue(NumericUtils.ZERO);
            anioCompensacionField.setText("0");
            remanenteField.setValue(NumericUtils.ZERO);
        } else {
            saldoFavorField.setValue((BigDecimal) null);
            anioCompensacionField.setText((String) null);
            remanenteField.setValue((BigDecimal) null);
        }
    }

    /**
     * Switching on fills the five separation fields with zeros, which guardar rejects for total
     * paid and last salary until real values are entered; switching off blanks them.
     */
    private void setSeparacionEditable(boolean editable) {
        totalPagadoField.setEditable(editable);
        aniosServicioField.setEditable(editable);
        ultimoSalarioField.setEditable(editable);
        ingresoAcumField.setEditable(editable);
        ingresoNoAcumField.setEditable(editable);
        if(editable) {
            totalPagadoField.setValue(NumericUtils.ZERO);
            aniosServicioField.setText("0");
            ultimoSalarioField.setValue(NumericUtils.ZERO);
            ingresoAcumField.setValue(NumericUtils.ZERO);
            ingresoNoAcumField.setValue(NumericUtils.ZERO);
        } else {
            totalPagadoField.setValue((BigDecimal) null);
            aniosServicioField.setText((String) null);
            ultimoSalarioField.setValue((BigDecimal) null);
            ingresoAcumField.setValue((BigDecimal) null);
            ingresoNoAcumField.setValue((BigDecimal) null);
        }
    }

    // Updates the totals and mirrors them into the single invoice line.
    private void actualizarMoneda() {
        // Perceptions and deductions are both summed as taxed plus exempt. New deductions get a
        // zero exempt amount, so the deduction total is their taxed sum.
        BigDecimal importePercepciones = NumericUtils.ZERO;
        BigDecimal importeDeducciones = NumericUtils.ZERO;
        for(int row = 0; row < percepcionesTable.getRowCount(); ++row) {
            PercepcionDto percepcion = (PercepcionDto) percepcionesTable.getPojoModel().getPojo(row);
            importePercepciones = NumericUtils.bgAdd(importePercepciones,
                    percepcion.getImporteGravado(), percepcion.getImporteExento());
        }
        for(int row = 0; row < deduccionesTable.getRowCount(); ++row) {
            DeduccionDto deduccion = (DeduccionDto) deduccionesTable.getPojoModel().getPojo(row);
            importeDeducciones = NumericUtils.bgAdd(importeDeducciones,
                    deduccion.getImporteGravado(), deduccion.getImporteExento());
        }
        totalPercepcionesField.setValue(importePercepciones);
        totalDeduccionesField.setValue(importeDeducciones);
        PartidaIngresoDto partida = (PartidaIngresoDto) partidas.getPojoModel().getPojo(0);
        partida.setCostoUnitario(importePercepciones);
        partida.setImporte(importePercepciones);
        partida.setDescuento(importeDeducciones);
        // Runs last so the inherited totals are computed from the line values just written.
        recalcularTotales();
    }

    /**
     * Checks in a fixed order: base voucher, perceptions, overtime, disabilities, regime, dates,
     * subsidy, compensation, separation. The first failure throws a RuntimeException carrying the
     * user message, and nothing is stored unless every check passes; only then is the payroll
     * built and handed to save or update.
     */
    @Override
    protected void guardar() {
        validar();
        if(percepcionesTable.getRowCount() == 0) {
            throw new RuntimeException("Agregue almenos una percepción");
        }
        // Reads both overtime groups once; every later check and the overtime total comparison use
        // these values.
        int horasDoblesDias = CurrencyUtils.parseInt(diasExtrasDoblesField.getText());
        int horasDoblesHoras = CurrencyUtils.parseInt(horasExtrasDoblesField.getText());
        BigDecimal importeDobles = NumericUtils.safeBg((BigDecimal) importeExtrasDoblesField.getValue());
        int triplesDias = CurrencyUtils.parseInt(diasExtrasTriplesField.getText());
        int triplesHoras = CurrencyUtils.parseInt(horasExtrasTriplesField.getText());
        BigDecimal importeTriples = NumericUtils.safeBg((BigDecimal) importeExtrasTriplesField.getValue());
        // For each overtime kind, days, hours and amount must be all zero or all positive. For
        // example, 2 days, 4 hours and amount 0 fails the check triggered by days.
        if(horasDoblesDias < 0) {
            throw new RuntimeException("Los dias de horas extras dobles son negativos");
        }
        if(horasDoblesHoras < 0) {
            throw new RuntimeException("Las horas de horas extras dobles son negativos");
        }
        if(NumericUtils.ltZero(importeDobles)) {
            throw new RuntimeException("El importe de horas extras dobles es negativo");
        }
        if((horasDoblesDias > 0) && (horasDoblesHoras <= 0 || NumericUtils.lteZero(importeDobles))) {
            throw new RuntimeException(
                    "Debe especificar las horas y el importe para las horas extras dobles cuando existen dias");
        }
        if(horasDoblesHoras > 0 && (horasDoblesDias <= 0 || NumericUtils.lteZero(importeDobles))) {
            throw new RuntimeException(
                    "Debe especificar los dias y el importe para las horas extras dobles cuando existen dias");
        }
        if(NumericUtils.gtZero(importeDobles) &&
                (horasDoblesDias <= 0 || horasDoblesHoras <= 0)) {
            throw new RuntimeException(
                    "Debe especificar los dias y las horas para las horas extras dobles cuando existe importe");
        }
        // Triple overtime gets the same all-zero-or-all-positive checks, run in the same order as
        // for doubles.
        if(triplesDias < 0) {
            throw new RuntimeException("Los dias de horas extras triples son negativos");
        }
        if(triplesHoras < 0) {
            throw new RuntimeException("Las horas de horas extras triples son negativos");
        }
        if(NumericUtils.ltZero(importeTriples)) {
            throw new RuntimeException("El importe de horas extras triples es negativo");
        }
        if(triplesDias > 0 && (triplesHoras <= 0 || NumericUtils.lteZero(importeTriples))) {
            throw new RuntimeException(
                    "Debe especificar las horas y el importe para las horas extras triples cuando existen dias");
        }
        if(triplesHoras > 0 && (triplesDias <= 0 || NumericUtils.lteZero(importeTriples))) {
            throw new RuntimeException(
                    "Debe especificar los dias y el importe para las horas extras triples cuando existen dias");
        }
        if(NumericUtils.gtZero(importeTriples) &&
                (triplesDias <= 0 || triplesHoras <= 0)) {
            throw new RuntimeException(
                    "Debe especificar los dias y las horas para las horas extras triples cuando existe importe");
        }
        // The hasX variables are 0/1 flags. The first chain sums overtime and reimbursement and
        // flags subsidy. The second chain sorts each perception for regime matching: anything not
        // pension, stock or separation counts as salary, so overtime, subsidy and reimbursement
        // perceptions also set hasSueldo.
        int hasSueldo = 0;
        int hasPension = 0;
        int hasAcciones = 0;
        int hasSeparacion = 0;
        BigDecimal totalHorasExtras = NumericUtils.ZERO;
        BigDecimal totalCompensacion = NumericUtils.ZERO;
        int hasPercepcionSubsidio = 0;
        for(int row = 0; row < percepcionesTable.getRowCount(); ++row) {
            PercepcionDto percepcion = (PercepcionDto) percepcionesTable.getPojoModel().getPojo(row);
            if(PayrollConcepts.isOvertimeConcept(percepcion.getSatClave())) {
                totalHorasExtras = NumericUtils.bgAdd(totalHorasExtras, percepcion.getImporteGravado(),
                        percepcion.getImporteExento());
            } else if(PayrollConcepts.isSubsidyConcept(percepcion.getSatClave())) {
                hasPercepcionSubsidio = 1;
            } else if(PayrollConcepts.isMedicalReimbursementConcept(percepcion.getSatClave())) {
                totalCompensacion = NumericUtils.bgAdd(totalCompensacion,
                        NumericUtils.bgAdd(percepcion.getImporteGravado(), percepcion.getImporteExento()));
            }
            if(PayrollConcepts.isPensionConcept(percepcion.getSatClave())) {
                hasPension = 1;
            } else if(PayrollConcepts.isStockConcept(percepcion.getSatClave())) {
                hasAcciones = 1;
            } else if(PayrollConcepts.isSeparationConcept(percepcion.getSatClave())) {
                hasSeparacion = 1;
            } else {
                hasSueldo = 1;
            }
        }
        // Overtime perceptions must equal double plus triple amounts exactly; for example, 500
        // against 300 + 150 = 450 fails and both figures appear in the message.
        if(NumericUtils.gtZero(totalHorasExtras)) {
            BigDecimal totalDeclarado = NumericUtils.bgAdd(importeDobles, importeTriples);
            if(NumericUtils.ne(totalHorasExtras, totalDeclarado)) {
                throw new RuntimeException(
                        "Existen percepciones de horas extras y la sumatoria del total no coincide con su detalle: " +
                                FormatUtils.MillionFormatSixDigits.format(totalHorasExtras) + " != " +
                                FormatUtils.MillionFormatSixDigits.format(totalDeclarado));
            }
        }
        // Adds taxed plus exempt for the deductions whose SAT key equals the disability concept's
        // name.
        BigDecimal totalIncapacidadDeducciones = NumericUtils.ZERO;
        for(int row = 0; row < deduccionesTable.getRowCount(); ++row) {
            DeduccionDto deduccion = (DeduccionDto) deduccionesTable.getPojoModel().getPojo(row);
            if(ConceptoDeduccion.INCAPACIDAD.getName().equals(deduccion.getSatClave())) {
                totalIncapacidadDeducciones = NumericUtils.bgAdd(totalIncapacidadDeducciones,
                        deduccion.getImporteGravado(), deduccion.getImporteExento());
            }
        }
        // When disability deductions exist, the detail table must have rows and its discounts must
        // add up to the same amount. With no such deductions the table is not checked.
        if(NumericUtils.gtZero(totalIncapacidadDeducciones)) {
            if(incapacidadesTable.getRowCount() == 0) {
                throw new RuntimeException(
                        "Debe especificar el detalle de incapacidades cuando existen deducciones por incapacidad");
            }
            BigDecimal totalIncapacidades = NumericUtils.ZERO;
            for(int row = 0; row < incapacidadesTable.getRowCount(); ++row) {
                totalIncapacidades = NumericUtils.bgAdd(totalIncapacidades,
                        ((IncapacidadDto) incapacidadesTable.getPojoModel().getPojo(row))
                                .getDescuento());
            }
            if(NumericUtils.ne(totalIncapacidadDeducciones, totalIncapacidades)) {
                throw new RuntimeException(
                        "Existen deducciones por incapacidad y la sumatoria del total no coincide con su detalle: " +
                                FormatUtils.MillionFormatSixDigits.format(totalIncapacidadDeducciones) + " != " +
                                FormatUtils.MillionFormatSixDigits.format(totalIncapacidades));
            }
        }
        String tipoNomina = (String) tipoCombo.getSelectedItem();
        Date fechaIngreso = fechaIngresoPicker.getDate();
        Date fechaInicial = fechaInicialPicker.getDate();
        Date fechaFinal = fechaFinalPicker.getDate();
        Date fechaPago = fechaPagoPicker.getDate();
        BigDecimal diasPagados = NumericUtils.safeBg((BigDecimal) diasPagadosField.getValue());
        BigDecimal salarioDiarioIntegrado = NumericUtils.safeBg((BigDecimal) salarioDiarioIntegradoField.getValue());
        BigDecimal salarioBaseCotizacion = NumericUtils.safeBg((BigDecimal) salarioBaseCotizacionField.getValue());
        // The combo strings are turned back into catalog entries; an empty selection or unknown
        // text gives null and stops the save.
        NamedDescription regimen = RegimenFiscalUtils.RegimenFiscalLookup.findByDescription((String) regimenCombo2.getSelectedItem());
        if(regimen == null) {
            throw new RuntimeException("El régimen de contratación es inválido");
        }
        NamedDescription tipoContrato = TipoContrato.TipoContratoLookup.findByDescription((String) contratoCombo.getSelectedItem());
        if(tipoContrato == null) {
            throw new RuntimeException("El tipo de contrato es inválido");
        }
        // The pension regime is refused outright, before any other regime checks.
        if(RegimenFiscalUtils.isPensionRegime(regimen.getName())) {
            throw new RuntimeException(
                    "CoFac no soporta la creación de CFDI's para el régimen de Jubilaciones y/o Pensiones");
        }
        // The regime falls into one of three classes: salary, assimilable or separation. A regime
        // in none of them still goes through the non-salary checks below, but none of the specific
        // perception-mix checks.
        boolean esSueldos = RegimenFiscalUtils.isSalaryRegime(regimen.getName());
        boolean esAsimilado = RegimenFiscalUtils.isAsimilableRegime(regimen.getName());
        boolean esSeparacion = RegimenFiscalUtils.isSeparationRegime(regimen.getName());
        if(fechaInicial == null) {
            throw new RuntimeException("Debe indicar la fecha inicial de pago");
        }
        if(fechaFinal == null) {
            throw new RuntimeException("Debe indicar la fecha final de pago");
        }
        if(fechaPago == null) {
            throw new RuntimeException("Debe indicar la fecha de pago");
        }
        if(NumericUtils.lteZero(diasPagados)) {
            throw new RuntimeException("Los dias pagados deben ser mayor a cero");
        }
        // The salary regime allows no pension, stock or separation perceptions, needs a subsidy
        // perception (even one of 0), and needs positive SDI and SBC.
        if(esSueldos) {
            if(hasPension != 0 || hasAcciones != 0 || hasSeparacion != 0) {
                throw new RuntimeException(
                        "Seleccionó el régimen de Sueldos y está agregando percepciones para regímenes distintos a éste");
            }
            if(hasPercepcionSubsidio == 0) {
                throw new RuntimeException(
                        "Se debe agregar subsidio al empleo según reglas de la guía de llenado del SAT, si no le corresponde agréguelo en 0");
            }
            if(NumericUtils.lteZero(salarioDiarioIntegrado)) {
                throw new RuntimeException("El salario diario integrado debe ser mayor que cero");
            }
            if(NumericUtils.lteZero(salarioBaseCotizacion)) {
                throw new RuntimeException("El salario base de cotización debe ser mayor que cero");
            }
        } else {
            // Every non-salary regime forbids subsidy, overtime and disability deductions.
            // Assimilable forbids salary, pension and separation perceptions; separation forbids
            // salary, pension and stock perceptions.
            if(hasPercepcionSubsidio != 0) {
                throw new RuntimeException(
                        "No se debe agregar subsidio al empleo cuando el empleado es asimilado");
            }
            if(NumericUtils.gtZero(totalHorasExtras)) {
                throw new RuntimeException(
                        "No se deben agregar horas extras cuando el empleado es asimilado");
            }
            if(NumericUtils.gtZero(totalIncapacidadDeducciones)) {
                throw new RuntimeException(
                        "No se deben agregar incapacidades cuando el empleado es asimilado");
            }
            if(esAsimilado && (hasSueldo != 0 || hasPension != 0 || hasSeparacion != 0)) {
                throw new RuntimeException(
                        "Seleccionó un régimen de Asimilables y está agregando percepciones para regímenes distintos a éste");
            }
            if(esSeparacion && (hasSueldo != 0 || hasPension != 0 || hasAcciones != 0)) {
                throw new RuntimeException(
                        "Seleccionó el régimen de Separación/Indemnización y está agregando percepciones para regímenes distintos a éste");
            }
        }
        // Stays null when there is no subsidy perception, which keeps "SubEmpl" out of the
        // metadata.
        BigDecimal subsidioCausado = null;
        if(hasPercepcionSubsidio != 0) {
            subsidioCausado = NumericUtils.safeBg((BigDecimal) subsidioCausadoField.getValue());
            if(NumericUtils.ltZero(subsidioCausado)) {
                throw new RuntimeException(
                        "Existe la percepción de subsidio al empleo y no ha capturado el subsidio causado");
            }
        }
        CompensacionNominaDto compensacion = null;
        // Built only when reimbursement perceptions total above zero, with that sum stored as the
        // amount. The year must be the payment year Y or Y−1, so a payment in year Y accepts only
        // those two.
        if(NumericUtils.gtZero(totalCompensacion)) {
            BigDecimal saldoFavor = NumericUtils.safeBg((BigDecimal) saldoFavorField.getValue());
            int anio = CurrencyUtils.parseInt(anioCompensacionField.getText());
            BigDecimal remanente = NumericUtils.safeBg((BigDecimal) remanenteField.getValue());
            if(NumericUtils.lteZero(saldoFavor)) {
                throw new RuntimeException(
                        "El campo saldo a favor de la compensación debe ser mayor que cero");
            }
            // The favourable balance must be at least the remainder; for example, a balance of
            // 1,000 with a remainder of 1,200 fails.
            if(NumericUtils.lt(saldoFavor, remanente)) {
                throw new RuntimeException(
                        "El campo saldo a favor de la compensación debe ser mayor o igual que el remanente");
            }
            int anioPago = LocalDateUtils.toLocalDate(fechaPago).getYear();
            if(anioPago != anio && (anioPago - 1) != anio) {
                throw new RuntimeException("El año en la compensación solo puede ser '" +
                        Integer.toString(anioPago - 1) + "' o '" + Integer.toString(anioPago) + "'");
            }
            if(NumericUtils.ltZero(remanente)) {
                throw new RuntimeException(
                        "El campo remanente de la compensación debe ser mayor o igual que cero");
            }
            compensacion = new CompensacionNominaDto();
            compensacion.setAnio(anio);
            compensacion.setSaldoFavor(saldoFavor);
            compensacion.setMonto(totalCompensacion);
            compensacion.setRemanente(remanente);
        }
        List relacionados = this.getRelacionados();
        NominaDto nomina = new NominaDto();
        // The payroll id comes from the voucher's nominaId, which links this payroll to the
        // voucher being saved.
        nomina.setId(ingreso.getNominaId());
        nomina.setTipo(tipoNomina);
        nomina.setFechaPago(fechaPago);
        nomina.setFechaInicialPago(fechaInicial);
        nomina.setFechaFinalPago(fechaFinal);
        nomina.setDiasPagados(diasPagados);
        // Antiquity is computed from the employee's employment date to the final pay date.
        nomina.setAntiguedad(CurrencyUtils.calculateAntiquity(fechaIngreso, fechaFinal));
        nomina.setSalarioDiarioIntegrado(salarioDiarioIntegrado);
        nomina.setSalarioBaseCotizacion(salarioBaseCotizacion);
        nomina.setRegistroPatronal(registroPatronal);
        // These metadata keys are the ones cargarValores reads back when the voucher is reopened.
        Map<String, String> metadatos = new HashMap<>();
        metadatos.put("RegimenFiscal", ConceptRegistry.keyOf(regimen));
        metadatos.put("TipoContrato", ConceptRegistry.keyOf(tipoContrato));
        if(subsidioCausado != null) {
            metadatos.put("SubEmpl", subsidioCausado.toString());
        }
        // Separation data is read and checked only for the separation regime. Accumulated and
        // non-accumulated income may be zero, while total paid and last monthly salary must be
        // positive.
        if(esSeparacion) {
            BigDecimal totalPagado = NumericUtils.safeBg((BigDecimal) totalPagadoField.getValue());
            int aniosServicio = CurrencyUtils.parseInt(aniosServicioField.getText());
            BigDecimal ultimoSueldo = NumericUtils.safeBg((BigDecimal) ultimoSalarioField.getValue());
            BigDecimal ingresoAcum = NumericUtils.safeBg((BigDecimal) ingresoAcumField.getValue());
            BigDecimal ingresoNoAcum = NumericUtils
                    .safeBg((BigDecimal) ingresoNoAcumField.getValue());
            if(NumericUtils.lteZero(totalPagado)) {
                throw new RuntimeException(
                        "El campo total pagado de 'Separación/Indemnización' debe ser mayor que cero");
            }
            if(aniosServicio < 0) {
                throw new RuntimeException(
                        "El campos años de servicio de 'Separación/Indemnización' debe ser igual o mayor que cero");
            }
            if(NumericUtils.lteZero(ultimoSueldo)) {
                throw new RuntimeException(
                        "El campo último salario mensual de 'Separación/Indemnización' debe ser mayor que cero");
            }
            metadatos.put("OppsTotal", totalPagado.toString());
            metadatos.put("OppsAnios", Integer.toString(aniosServicio));
            metadatos.put("OppsUltimoSueldoMensOrd", ultimoSueldo.toString());
            metadatos.put("OppsIngrAcum", ingresoAcum.toString());
            metadatos.put("OppsIngrNoAcum", ingresoNoAcum.toString());
        }
        // Id 0 marks a new voucher. save returns the generated id, which is stored on the voucher
        // so the next guardar goes through update.
        if(ingreso.getId() == 0) {
            int ingresoId = catalogos.getConfigStore().save(ingreso, partidasIngreso, relacionados, nomina,
                    onHabilitarIneChanged(), onProcesoIneChanged(), onComiteIneChanged(), onHabilitarLeyendasChanged(),
                    metadatos, compensacion);
            ingreso.setId(ingresoId);
        } else {
            catalogos.getConfigStore().update(ingreso, partidasIngreso, relacionados, nomina,
                    onHabilitarIneChanged(), onProcesoIneChanged(), onComiteIneChanged(), onHabilitarLeyendasChanged(),
                    metadatos, compensacion);
        }
    }

    /**
     * Adds a perception chosen in the dialog (null means a new entry). Before inserting, it
     * records whether overtime, subsidy, reimbursement and separation perceptions already exist,
     * held in hasSueldo, hasPension, hasAcciones and hasSeparacion. Each group is switched on, and
     * reset, only by the first perception of its kind.
     */
    final void agregarPartidaVacia() {
        percepcionDialog.setTitle("Agregar Percepción");
        if(percepcionDialog.showDialog((PercepcionDto) null)) {
            ConceptoNominaDto concepto = percepcionDialog.getConcepto();
            BigDecimal importeGravado = percepcionDialog.getImporteGravado();
            BigDecimal importeExento = percepcionDialog.getImporteExento();
            int hasSueldo = 0;
            int hasPension = 0;
            int hasAcciones = 0;
            int hasSeparacion = 0;
            for(int row = 0; row < percepcionesTable.getRowCount(); ++row) {
                PercepcionDto percepcion = (PercepcionDto) percepcionesTable.getPojoModel().getPojo(row);
                if(PayrollConcepts.isOvertimeConcept(percepcion.getSatClave())) {
                    hasSueldo = 1;
                }
                if(PayrollConcepts.isSubsidyConcept(percepcion.getSatClave())) {
                    hasPension = 1;
                }
                if(PayrollConcepts.isMedicalReimbursementConcept(percepcion.getSatClave())) {
                    hasAcciones = 1;
                }
                if(PayrollConcepts.isSeparationConcept(percepcion.getSatClave())) {
                    hasSeparacion = 1;
                }
            }
            PercepcionDto nueva = new PercepcionDto();
            nueva.setClave(concepto.getClave());
            nueva.setDescripcion(concepto.getDescripcion());
            nueva.setSatClave(concepto.getSatClave());
            nueva.setImporteGravado(importeGravado);
            nueva.setImporteExento(importeExento);
            percepcionesTable.getPojoModel().insertPojo(nueva);
            // Enabling after the insert resets both overtime amounts to zero, and the step below
            // then adds the new amount to doubles.
            if(hasSueldo == 0 && PayrollConcepts.isOvertimeConcept(nueva.getSatClave())) {
                setHorasExtrasEditable(true);
            }
            if(hasPension == 0 && PayrollConcepts.isSubsidyConcept(nueva.getSatClave())) {
                setSubsidioEditable(true);
            }
            if(hasAcciones == 0 && PayrollConcepts.isMedicalReimbursementConcept(nueva.getSatClave())) {
                setCompensacionEditable(true);
            }
            if(hasSeparacion == 0 && PayrollConcepts.isSeparationConcept(nueva.getSatClave())) {
                setSeparacionEditable(true);
            }
            // New overtime amounts always go to the double field; for example, doubles of 200 plus
            // a perception of 150 taxed and 50 exempt give 400.
            if(PayrollConcepts.overtime.getName().equals(nueva.getSatClave())) {
                BigDecimal importeDobles = NumericUtils.bgAdd(
                        NumericUtils.safeBg((BigDecimal) importeExtrasDoblesField.getValue()),
                        nueva.getImporteGravado(), nueva.getImporteExento());
                importeExtrasDoblesField.setValue(importeDobles);
            }
            actualizarMoneda();
        }
    }

    /**
     * Edits the amounts of the selected perception in place; the concept stays the same.
     * getSelectedRow returns -1 with no selection, so a row must be selected.
     */
    final void recalcularTotal() {
        int selectedRow = percepcionesTable.getSelectedRow();
        PercepcionDto percepcion = (PercepcionDto) percepcionesTable.getPojoModel().getPojo(selectedRow);
        percepcionDialog.setTitle("Modificar Percepción");
        if(percepcionDialog.showDialog(percepcion)) {
            BigDecimal gravadoNuevo = percepcionDialog.getImporteGravado();
            BigDecimal exentoNuevo = percepcionDialog.getImporteExento();
            BigDecimal totalAnterior = NumericUtils.bgAdd(percepcion.getImporteGravado(),
                    percepcion.getImporteExento());
            percepcion.setImporteGravado(gravadoNuevo);
            percepcion.setImporteExento(exentoNuevo);
            BigDecimal totalNuevo = NumericUtils.bgAdd(percepcion.getImporteGravado(),
                    percepcion.getImporteExento());
            // When the total is unchanged this returns before replacePojo and actualizarMoneda,
            // although the object already holds the new split; for example, 100/0 changed to
            // 60/40.
            if(NumericUtils.eq(totalAnterior, totalNuevo)) {
                return;
            }
            percepcionesTable.getPojoModel().replacePojo(percepcion, selectedRow);
            // An overtime increase goes entirely to doubles. A decrease comes out of triples
            // first, then doubles. Example: triples 30 and a decrease of 50 give nuevoTriples −20,
            // so triples become 0 and doubles drop by 20.
            if(PayrollConcepts.overtime.getName().equals(percepcion.getSatClave())) {
                if(NumericUtils.gt(totalNuevo, totalAnterior)) {
                    BigDecimal diferencia = NumericUtils.bgDel(totalNuevo, totalAnterior);
                    importeExtrasDoblesField.setValue(
                            NumericUtils.bgAdd(diferencia,
                                    NumericUtils.safeBg((BigDecimal) importeExtrasDoblesField.getValue())));
                } else {
                    BigDecimal diferencia = NumericUtils.bgDel(totalAnterior, totalNuevo);
                    BigDecimal nuevoTriples = NumericUtils.bgDel(
                            NumericUtils.safeBg((BigDecimal) importeExtrasTriplesField.getValue()),
                            diferencia);
                    if(NumericUtils.gteZero(nuevoTriples)) {
                        importeExtrasTriplesField.setValue(nuevoTriples);
                    } else {
                        importeExtrasTriplesField.setValue(NumericUtils.ZERO);
                        importeExtrasDoblesField.setValue(NumericUtils.bgAdd(
                                NumericUtils.safeBg((BigDecimal) importeExtrasDoblesField.getValue()),
                                nuevoTriples));
                    }
                }
            }
            actualizarMoneda();
        }
    }

    /**
     * Deletes the selected perceptions and updates the dependent groups by comparing before and
     * after. It compares the overtime sum and whether subsidy, reimbursement and separation
     * perceptions are present; those three are held in hasSueldo, hasPension and hasAcciones and
     * their …Restante twins.
     */
    final void actualizarTotalLetra() {
        int[] selectedRows = percepcionesTable.getSelectedRows();
        BigDecimal importeGravadoTotal = NumericUtils.ZERO;
        int hasSueldo = 0;
        int hasPension = 0;
        int hasAcciones = 0;
        for(int row = 0; row < percepcionesTable.getRowCount(); ++row) {
            PercepcionDto percepcion = (PercepcionDto) percepcionesTable.getPojoModel().getPojo(row);
            if(PayrollConcepts.isOvertimeConcept(percepcion.getSatClave())) {
                importeGravadoTotal = NumericUtils.bgAdd(importeGravadoTotal, percepcion.getImporteGravado(),
                        percepcion.getImporteExento());
            } else if(PayrollConcepts.isSubsidyConcept(percepcion.getSatClave())) {
                hasSueldo = 1;
            } else if(PayrollConcepts.isMedicalReimbursementConcept(percepcion.getSatClave())) {
                hasPension = 1;
            } else if(PayrollConcepts.isSeparationConcept(percepcion.getSatClave())) {
                hasAcciones = 1;
            }
        }
        // Going through the selected indexes from last to first keeps the remaining indexes valid
        // as later rows shift up, assuming the indexes are in ascending order.
        for(int row = selectedRows.length - 1; row >= 0; --row) {
            percepcionesTable.getPojoModel().deletePojo(selectedRows[row]);
        }
        BigDecimal importeGravadoRestante = NumericUtils.ZERO;
        int hasSueldoRestante = 0;
        int hasPensionRestante = 0;
        int hasAccionesRestante = 0;
        for(int row = 0; row < percepcionesTable.getRowCount(); ++row) {
            PercepcionDto percepcion = (PercepcionDto) percepcionesTable.getPojoModel().getPojo(row);
            if(PayrollConcepts.isOvertimeConcept(percepcion.getSatClave())) {
                importeGravadoRestante = NumericUtils.bgAdd(importeGravadoRestante,
                        percepcion.getImporteGravado(), percepcion.getImporteExento());
            } else if(PayrollConcepts.isSubsidyConcept(percepcion.getSatClave())) {
                hasSueldoRestante = 1;
            } else if(PayrollConcepts.isMedicalReimbursementConcept(percepcion.getSatClave())) {
                hasPensionRestante = 1;
            } else if(PayrollConcepts.isSeparationConcept(percepcion.getSatClave())) {
                hasAccionesRestante = 1;
            }
        }
        // Removed overtime is taken from triples first, then doubles. If no overtime remains, the
        // whole group is cleared and locked instead. Example: total 500, remaining 300, triples
        // 150: the difference is 200, triples would be −50, so they become 0 and doubles drop by
        // 50.
        if(NumericUtils.gtZero(importeGravadoTotal)) {
            if(NumericUtils.gtZero(importeGravadoRestante)) {
                BigDecimal diferencia = NumericUtils.bgDel(importeGravadoTotal, importeGravadoRestante);
                BigDecimal nuevoTriples = NumericUtils.bgDel(
                        NumericUtils.safeBg((BigDecimal) importeExtrasTriplesField.getValue()), diferencia);
                if(NumericUtils.gteZero(nuevoTriples)) {
                    importeExtrasTriplesField.setValue(nuevoTriples);
                } else {
                    importeExtrasTriplesField.setValue(NumericUtils.ZERO);
                    importeExtrasDoblesField.setValue(NumericUtils.bgAdd(
                            NumericUtils.safeBg((BigDecimal) importeExtrasDoblesField.getValue()),
                            nuevoTriples));
                }
            } else {
                setHorasExtrasEditable(false);
            }
        }
        // A group is switched off only when the last perception of its kind is removed, so its
        // entered values survive partial deletions.
        if(hasSueldo != 0 && hasSueldoRestante == 0) {
            setSubsidioEditable(false);
        }
        if(hasPension != 0 && hasPensionRestante == 0) {
            setCompensacionEditable(false);
        }
        if(hasAcciones != 0 && hasAccionesRestante == 0) {
            setSeparacionEditable(false);
        }
        actualizarMoneda();
    }

    /**
     * Adds a deduction with the exempt amount fixed at zero. The first disability deduction
     * switches disability mode on and fires "DeduccionIncapacidad" from false to true; later ones
     * do not fire again.
     */
    final void buscarProductoPorCodigo() {
        deduccionDialog.setTitle("Agregar Deducción");
        if(deduccionDialog.showDialog((DeduccionDto) null)) {
            ConceptoNominaDto concepto = deduccionDialog.getConcepto();
            BigDecimal importeGravado = deduccionDialog.getImporteGravado();
            DeduccionDto deduccion = new DeduccionDto();
            deduccion.setClave(concepto.getClave());
            deduccion.setDescripcion(concepto.getDescripcion());
            deduccion.setSatClave(concepto.getSatClave());
            deduccion.setImporteGravado(importeGravado);
            deduccion.setImporteExento(NumericUtils.ZERO);
            deduccionesTable.getPojoModel().insertPojo(deduccion);
            if(!actualizarMetodoPago() && ConceptoDeduccion.INCAPACIDAD.getName().equals(deduccion.getSatClave())) {
                setDeduccionIncapacidad(true);
                firePropertyChange("DeduccionIncapacidad", false, true);
            }
            actualizarMoneda();
        }
    }

    /**
     * Edits the taxed amount of the selected deduction, so a row must be selected. When the amount
     * is unchanged it returns early, without replacing the row or updating totals.
     */
    final void buscarProductoPorDescripcion() {
        int selectedRow = deduccionesTable.getSelectedRow();
        DeduccionDto deduccion = (DeduccionDto) deduccionesTable.getPojoModel().getPojo(selectedRow);
        deduccionDialog.setTitle("Modificar Deducción");
        if(deduccionDialog.showDialog(deduccion)) {
            BigDecimal importeGravadoNuevo = deduccionDialog.getImporteGravado();
            BigDecimal importeGravadoAnterior = deduccion.getImporteGravado();
            deduccion.setImporteGravado(importeGravadoNuevo);
            if(NumericUtils.eq(importeGravadoAnterior, importeGravadoNuevo)) {
                return;
            }
            deduccionesTable.getPojoModel().replacePojo(deduccion, selectedRow);
            actualizarMoneda();
        }
    }

    /**
     * Deletes the selected deductions, last index first. If disability mode was on and no
     * disability deduction remains, every disability detail row is removed from the top, the mode
     * is switched off and the change fires from true to false.
     */
    final void buscarProductoRapido() {
        int[] selectedRows = deduccionesTable.getSelectedRows();
        for(int row = selectedRows.length - 1; row >= 0; --row) {
            deduccionesTable.getPojoModel().deletePojo(selectedRows[row]);
        }
        int hasIncapacidad = 0;
        for(int row = 0; row < deduccionesTable.getRowCount(); ++row) {
            DeduccionDto deduccion = (DeduccionDto) deduccionesTable.getPojoModel().getPojo(row);
            if(ConceptoDeduccion.INCAPACIDAD.getName().equals(deduccion.getSatClave())) {
                hasIncapacidad = 1;
                break;
            }
        }
        if(actualizarMetodoPago() && hasIncapacidad == 0) {
            while(incapacidadesTable.getRowCount() > 0) {
                incapacidadesTable.getPojoModel().deletePojo(0);
            }
            setDeduccionIncapacidad(false);
            firePropertyChange("DeduccionIncapacidad", true, false);
        }
        actualizarMoneda();
    }

    /**
     * Adds a disability detail that is limited by what is still available. The available balance
     * is the disability deductions minus the discounts already detailed; for example, deductions
     * of 300 and details of 120 leave 180, which is passed to the dialog. A balance of zero or
     * less throws before the dialog is shown.
     */
    final void eliminarPartidas() {
        ComprobanteBasePanel comprobanteDialog = new ComprobanteBasePanel(this);
        BigDecimal deduccionesIncapacidad = NumericUtils.ZERO;
        for(int row = 0; row < deduccionesTable.getRowCount(); ++row) {
            DeduccionDto deduccion = (DeduccionDto) deduccionesTable.getPojoModel().getPojo(row);
            if(ConceptoDeduccion.INCAPACIDAD.getName().equals(deduccion.getSatClave())) {
                deduccionesIncapacidad = NumericUtils.bgAdd(deduccionesIncapacidad, deduccion.getImporteGravado(),
                        deduccion.getImporteExento());
            }
        }
        BigDecimal descontadoIncapacidades = NumericUtils.ZERO;
        for(int row = 0; row < incapacidadesTable.getRowCount(); ++row) {
            descontadoIncapacidades = NumericUtils.bgAdd(descontadoIncapacidades,
                    ((IncapacidadDto) incapacidadesTable.getPojoModel().getPojo(row)).getDescuento());
        }
        BigDecimal saldoDisponible = NumericUtils.bgDel(deduccionesIncapacidad, descontadoIncapacidades);
        if(NumericUtils.lteZero(saldoDisponible)) {
            throw new RuntimeException(
                    "No puede agregar mas detalles de incapacidad por que se ha utilizado el total descontado");
        }
        // Only the dialog's type, days and discount are copied into the new detail row, and the
        // totals are not refreshed.
        if(comprobanteDialog.showDialog(saldoDisponible)) {
            IncapacidadDto incapacidad = new IncapacidadDto();
            incapacidad.setTipo(comprobanteDialog.getTipo());
            incapacidad.setDias(comprobanteDialog.getDias());
            incapacidad.setDescuento(comprobanteDialog.getDescuento());
            incapacidadesTable.getPojoModel().insertPojo(incapacidad);
        }
    }

    /**
     * Asks for confirmation, and any answer other than OK leaves the table unchanged. The
     * deductions are not touched, so guardar's sum check may fail until the details are added
     * again.
     */
    final void agregarEntidadIne() {
        if(JOptionPane.showConfirmDialog(this, "¿Desea quitar las incapacidades seleccionadas?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // Deletes from the highest selected index down, so the lower indexes still point at their
        // rows.
        int[] selectedRows = incapacidadesTable.getSelectedRows();
        for(int row = selectedRows.length - 1; row >= 0; --row) {
            incapacidadesTable.getPojoModel().deletePojo(selectedRows[row]);
        }
    }
}
