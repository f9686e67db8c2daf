/*
 * Shows, recalculates, stores and exports the yearly ISR computation for the RESICO individual
 * regime of the selected company. When a company is selected or the user picks a year, the content
 * panel is rebuilt. getCalculo loads the saved record for that year and sets calculoId, and
 * buildCalculoPanel creates fresh amount fields and fills them from the saved JSON.
 * loadFromRegimenDto fills the fields from a server-side computation, and recalculateIngresos
 * recomputes the derived income figures; both then run recalculateIsr, which computes the tax and
 * writes the fields back as JSON. calculoId and retentions are shared by every step, and the
 * export, report and retention features use the current field values.
 */
package com.belnovio.cofac.Con.isr;

import static com.belnovio.common.util.NumericUtils.ONE_HUNDRED;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgDivide;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgRound;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.safeBg;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.util2.RetencionTxtExporter;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRegimenDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRetencionDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.facade.reports.MonthlyTaxReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdesktop.swingx.JXTitledSeparator;
import org.json.JSONObject;

/**
 * Unchecked warnings are suppressed because the raw JComboBox receives Integer items through
 * addItem.
 */
@SuppressWarnings("unchecked")
public class ResicoPfAnnualPanel extends AbstractFormPanel {

  /**
   * Holds Integer years. Every method that reads the selection casts it to Number, so any
   * non-numeric item would fail with a ClassCastException.
   */
  JComboBox yearComboBox;
  /**
   * Emptied and refilled by reloadData and by the year listener; it holds either the tabbed
   * calculation view or a message panel.
   */
  JPanel contentPanel;

  // Id del cálculo guardado y retenciones por cliente
  int calculoId;
  /**
   * Per-client retentions. The list is null until it is read from the saved JSON's retList or from
   * the regime DTO, and it is cleared on reload and on year change. buildValoresJson saves it only
   * when it is non-empty, and the details dialog and TXT exporter receive it as it stands.
   */
  List<CalculoDirectoAnualRetencionDto> retentions;

  // Campos Ingresos
  BigDecimalTextField ingresosActEmpresarial;
  BigDecimalTextField ingresosServProf;
  BigDecimalTextField ingresosAgapes;
  BigDecimalTextField ingresosEnajenacion;
  BigDecimalTextField ingresosUsoGoce;
  /**
   * When loaded from the regime DTO, this holds the sum of the five income fields above it.
   * Otherwise it shows the saved "ingresos" value.
   */
  BigDecimalTextField totalIngresosCobrados;
  BigDecimalTextField devoluciones;
  BigDecimalTextField ingresosDisminuir;

  // Campos Ingresos/Deducciones
  BigDecimalTextField ingresosAdicionales;
  /**
   * Derived as (collected + additional) minus (returns + income to reduce) by both
   * recalculateIngresos and loadFromRegimenDto.
   */
  BigDecimalTextField ingresosGravados;
  BigDecimalTextField deduccionesPendientes;
  /**
   * Derived as taxed income minus pending deductions. It is the starting value recalculateIsr uses
   * for the taxable base.
   */
  BigDecimalTextField ingresosGravables;
  BigDecimalTextField perdidasFiscales;

  // Campos Resultado
  BigDecimalTextField baseGravable;
  /**
   * Holds the factor TaxUtils returns for the base. It is shown with a percent format instead of
   * the whole-number amount format.
   */
  BigDecimalTextField tasaAplicable;
  BigDecimalTextField isrDeterminado;

  // Campos Pagos Mensuales
  BigDecimalTextField pagosMensuales;
  BigDecimalTextField subsidio;
  BigDecimalTextField otrosAcreditamientos;

  // Campos ISR Retenido
  BigDecimalTextField isrRetenido;

  // Campos ISR por Pagar
  BigDecimalTextField isrPorPagar;

  public ResicoPfAnnualPanel() {
    super();
  }

  @Override
  public String getTitle() {
    return "Impuestos » Determinación Anual Resico PF";
  }

  @Override
  public String getDescription() {
    return "Muestra información para la determinación anual de ISR para el Régimen Simplificado de " + "Confianza - Persona Física";
  }

  /**
   * Builds the year selector, the three action buttons and an empty content area. The panel's
   * calculation content is first built by reloadData.
   */
  @Override
  protected JComponent createFormContent() {
    yearComboBox = GuiUtils.createAutocompletionComboBox();
    YearMonth yearMonth = YearMonth.now();
    // Adds years from 2022 through the current year, newest first, so index 0 is the current year
    // and index 1 the previous one. In March of a year with four entries, index 1 is preselected.
    // In 2022 there is only one item, so Math.min clamps the index to 0. The selection is made
    // before the item listener is attached, so it does not trigger a rebuild.
    IntStream.range(2022, yearMonth.getYear() + 1).boxed().sorted(Comparator.reverseOrder()).forEach(integer -> yearComboBox.addItem(integer));
    // En el primer semestre se preselecciona el ejercicio anterior
    yearComboBox.setSelectedIndex(Math.min(yearMonth.getMonthValue() <= Month.JUNE.getValue() ? 1 : 0,
            yearComboBox.getItemCount() - 1));

    // Layout
    JButton calculateButton = GuiUtils.createButton(new CalculateIsrAction(this));
    JButton exportExcelButton = GuiUtils.createButton(new ExcelExportDelegateAction(this));
    JButton annualPrintButton = GuiUtils.createButton(new AnnualPrintAction(this));

    // The first row holds the combo box, the three buttons and a growing filler column. The second
    // row holds contentPanel, which spans all columns and grows.
    JPanel mainPanel = new JPanel(new MigLayout("insets 0", "[]15[]5[]5[][fill,grow]", "[]5[fill,grow]"));

    mainPanel.add(yearComboBox);
    mainPanel.add(GuiUtils.reporteForm(calculateButton));
    mainPanel.add(GuiUtils.reporteForm(exportExcelButton));
    mainPanel.add(GuiUtils.reporteForm(annualPrintButton), "wrap");

    contentPanel = new JPanel(new BorderLayout());
    mainPanel.add(contentPanel, "span, grow");

    // Java fires a DESELECTED event as well as a SELECTED one on each change. Filtering for
    // SELECTED rebuilds the content only once per change.
    yearComboBox.addItemListener(event -> {
      if (event.getStateChange() == ItemEvent.SELECTED) {
        try {
          // Cleared first so that a year whose JSON has no retList does not keep the previous
          // year's retention list.
          retentions = null;
          contentPanel.removeAll();
          contentPanel.setLayout(new BorderLayout());
          contentPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
          // updateUI forces the replaced child components to be laid out and repainted.
          contentPanel.updateUI();
        } catch (Exception e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    return mainPanel;
  }

  /**
   * Resets calculoId and retentions before rebuilding. Without a selected company the combo box is
   * disabled and the content area stays empty.
   */
  @Override
  protected void reloadData() {
    yearComboBox.setEnabled(getEmpresaContext().isEmpresaSeleccionada());

    calculoId = 0;
    retentions = null;

    contentPanel.removeAll();
    contentPanel.setLayout(new BorderLayout());

    if (getEmpresaContext().isEmpresaSeleccionada()) {
      contentPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
    }

    contentPanel.updateUI();
  }

  /**
   * Shows the calculation only when the catalog has an entry under the regime key and the name
   * stored under the other key is exactly 13 characters long. Any other length, such as 12,
   * produces the message panel.
   */
  private JComponent buildContentOrMessage() {
    String rfc = getCatalogoDao().nombrePorClave("__004__");

    // Solo aplica con el régimen habilitado y RFC de persona física (13 caracteres)
    if (getCatalogoDao().existePorClave("__336__") && rfc.length() == 13) {
      return buildTabbedPane();
    } else {
      JPanel panel = new JPanel(new MigLayout());
      panel.add(GuiUtils.createBoldSizedLabel("No tiene habilitado el régimen RESICO para Persona Física", 20), "gapleft 50, gaptop 50");
      return panel;
    }
  }

  /**
   * getCalculo runs here, before buildCalculoPanel, so calculoId is already set when the fields
   * are created and filled.
   */
  private JComponent buildTabbedPane() {
    JideTabbedPane tabbedPane = new JideTabbedPane();
    tabbedPane.setTabShape(JideTabbedPane.SHAPE_WINDOWS);
    tabbedPane.addTab("RESICO (PF)", null, SwingHelper.createScrollPane(buildCalculoPanel(getCalculo())), "Resumen de ingresos por RESICO");
    return tabbedPane;
  }


  /**
   * Queries computations filtered by type, applicable party and the selected year, and uses only
   * the first match. With no match it returns null and sets calculoId to 0, which later makes
   * recalculateIsr create a new record instead of updating one.
   */
  private JSONObject getCalculo() {
    final int anio = ((Number) yearComboBox.getSelectedItem()).intValue();
    JSONObject json = null;
    List<CalculoImpuestosDto> list = getCatalogoDao().calcularImpuestos(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.tipo", "ARESICO"),
            FilterFactory.eq("e.aplicapara", "Persona Física"),
            FilterFactory.eq("e.anio", anio)
    }));
    if (list.size() > 0) {
      json = VentaJsonUtils.parseJsonOrEmpty(list.get(0).getValores());
      calculoId = list.get(0).getId();
    } else {
      calculoId = 0;
    }
    return json;
  }

  /**
   * Creates every field anew on each call and replaces the field references, so values from a
   * previous year do not survive. One RefreshAction instance is shared by all editable fields.
   * Only "Ingresos a disminuir", "Deducciones pendientes de aplicar" and "Pérdidas fiscales…" are
   * created editable.
   */
  private JPanel buildCalculoPanel(JSONObject json) {
    JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[120!]5[]5[]"));
    final RefreshAction refreshAction = new RefreshAction(this);

    // Ingresos
    panel.add(new JXTitledSeparator("Ingresos"), "span 2, growx, wrap");
    ingresosActEmpresarial = addField(panel, "Actividad Empresarial", false, false, refreshAction);
    ingresosServProf = addField(panel, "Servicios Profesionales", false, false, refreshAction);
    ingresosAgapes = addField(panel, "Actividades AGAPES", false, false, refreshAction);
    ingresosEnajenacion = addField(panel, "Enajenación de Activos Fijos", false, false, refreshAction);
    ingresosUsoGoce = addField(panel, "Uso o Goce Temporal de bienes", false, false, refreshAction);
    totalIngresosCobrados = addField(panel, "Total de ingresos efectivamente cobrados", true, false, refreshAction);
    devoluciones = addField(panel, "Descuentos, devoluciones y bonificaciones", false, false, refreshAction);
    ingresosDisminuir = addField(panel, "Ingresos a disminuir", false, true, refreshAction);

    ingresosAdicionales = addField(panel, "Ingresos adicionales", false, false, refreshAction);
    ingresosGravados = addField(panel, "Ingresos gravados", true, false, refreshAction);

    // Deducciones
    panel.add(new JXTitledSeparator("Deducciones de ejercicios anteriores pendientes de aplicar"), "span 2, growx, wrap");
    deduccionesPendientes = addField(panel, "Deducciones pendientes de aplicar", false, true, refreshAction);

    // Resultado
    panel.add(new JXTitledSeparator("Resultado"), "span 2, growx, wrap");
    ingresosGravables = addField(panel, "Ingresos gravables", false, false, refreshAction);
    perdidasFiscales = addField(panel, "Pérdidas fiscales de ejercicios anteriores pendientes de aplicar", false, true, refreshAction);
    baseGravable = addField(panel, "Base gravable", true, false, refreshAction);

    // Built directly rather than through addField because it needs the nine-decimal percent
    // format. It is never editable.
    tasaAplicable = GuiUtils.createBigDecimal(19, 6, FormatUtils.PercentNineDecimalsFormat);
    tasaAplicable.setHorizontalAlignment(SwingConstants.RIGHT);
    GuiUtils.setReadOnly(tasaAplicable);
    panel.add(GuiUtils.createSimpleLabel("Tasa aplicable"), "al r");
    panel.add(tasaAplicable, "growx, wrap");

    isrDeterminado = addField(panel, "ISR Determinado", true, false, refreshAction);

    // Pagos Mensuales
    panel.add(new JXTitledSeparator("Pagos mensuales"), "span 2, growx, wrap");
    pagosMensuales = addField(panel, "Pagos mensuales", false, false, refreshAction);
    subsidio = addField(panel, "Subsidio", false, false, refreshAction);
    otrosAcreditamientos = addField(panel, "Otros acreditamientos", false, false, refreshAction);

    // Retenciones
    panel.add(new JXTitledSeparator("Retención de ISR"), "span 2, growx, wrap");
    // The extra true argument places the retention-details and TXT-export buttons after this
    // field.
    isrRetenido = addField(panel, "ISR retenido", false, false, refreshAction, true);

    // ISR por Pagar
    panel.add(new JXTitledSeparator("ISR por Pagar"), "span 2, growx, wrap");
    isrPorPagar = addField(panel, "ISR por pagar", true, false, refreshAction);

    // With no saved computation every field keeps the null value createAmountField gave it.
    if (json != null) {
      ingresosActEmpresarial.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosActEmpr"));
      ingresosServProf.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosServProf"));
      ingresosAgapes.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosAgapes"));
      ingresosEnajenacion.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosEnaActFijos"));
      ingresosUsoGoce.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosUsoGoceTemp"));
      // The JSON keys differ from the field names, and buildValoresJson must write the same keys
      // for a saved computation to load back.
      totalIngresosCobrados.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresos"));
      devoluciones.setValue(CfdiReportUtils.getJsonBigDecimal(json, "devoluciones"));
      ingresosDisminuir.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosPorDisminuir"));

      ingresosAdicionales.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosAdicionales"));
      ingresosGravados.setValue(CfdiReportUtils.getJsonBigDecimal(json, "totalIngresos"));
      deduccionesPendientes.setValue(CfdiReportUtils.getJsonBigDecimal(json, "deduccionesPorAplicar"));
      ingresosGravables.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosAcumulables"));
      perdidasFiscales.setValue(CfdiReportUtils.getJsonBigDecimal(json, "resicoPerdidasFiscales"));

      baseGravable.setValue(CfdiReportUtils.getJsonBigDecimal(json, "baseGravable"));
      tasaAplicable.setValue(CfdiReportUtils.getJsonBigDecimal(json, "tasaAplicable"));
      isrDeterminado.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrDeterminado"));

      pagosMensuales.setValue(CfdiReportUtils.getJsonBigDecimal(json, "pagosProvisionales"));
      subsidio.setValue(CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleo"));
      otrosAcreditamientos.setValue(CfdiReportUtils.getJsonBigDecimal(json, "otrosAcreditamientos"));

      isrRetenido.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrRetenido"));
      isrPorPagar.setValue(CfdiReportUtils.getJsonBigDecimal(json, "isrPorPagar"));

      // retList maps each RFC to an object with c (client), i (amount) and r (retention), the same
      // shape buildValoresJson writes. JSONObject key order is not defined, so the list is sorted
      // by the DTO's natural order to keep the display stable.
      if (json.has("retList")) {
        retentions = new ArrayList<>();
        JSONObject retList = json.getJSONObject("retList");
        for (String rfc : retList.keySet()) {
          JSONObject detalles = retList.getJSONObject(rfc);
          CalculoDirectoAnualRetencionDto dto = new CalculoDirectoAnualRetencionDto(detalles.getString("c"), rfc);
          dto.setImporte(detalles.getBigDecimal("i"));
          dto.setRetencion(detalles.getBigDecimal("r"));
          retentions.add(dto);
        }
        Collections.sort(retentions);
      }
    }

    return panel;
  }

  /**
   * Does nothing until a computation exists. For example, with collected 500000, additional 10000,
   * returns 20000 and to-reduce 5000, taxed income is 510000 minus 25000, which is 485000. With
   * pending deductions of 15000, taxable income is 470000. recalculateIsr then computes the tax
   * and stores the result.
   */
  final void recalculateIngresos() {
    if (calculoId == 0)
      return;
    ingresosGravados.setValue(CfdiReportUtils.subtractAmounts(sumFields(totalIngresosCobrados, ingresosAdicionales), sumFields(devoluciones, ingresosDisminuir)));
    ingresosGravables.setValue(CfdiReportUtils.subtractAmounts(fieldValue(ingresosGravados), fieldValue(deduccionesPendientes)));
    recalculateIsr();
  }

  /**
   * Same as the six-argument form, without the retention buttons.
   */
  private BigDecimalTextField addField(JPanel panel, String label, boolean bold, boolean canEdit, Action action) {
    return addField(panel, label, bold, canEdit, action, false);
  }

  /**
   * Bold fields get a bold label and blue text. In the retention layout the row's final button
   * carries "wrap", so the next field starts on a new row.
   */
  private BigDecimalTextField addField(JPanel panel, String label, boolean bold, boolean canEdit, Action action, boolean retencionAction) {
    final BigDecimalTextField field;

    if (!bold) {
      field = createAmountField(false);
      panel.add(GuiUtils.createSimpleLabel(label), "al r");
    } else {
      field = createAmountField(true);
      panel.add(GuiUtils.createBoldLabel(label), "al r");
    }

    if (!retencionAction) {
      panel.add(field, "growx, wrap");
    } else {
      panel.add(field, "growx");
      panel.add(GuiUtils.createButton(new RetencionDetailsAction(this)));
      panel.add(GuiUtils.createButton(new ExportarTxtAction(this)), "wrap");
    }

    // Non-editable fields stay read-only as createAmountField left them. The Enter binding uses
    // the WHEN_FOCUSED map, so the action runs only while this field has focus.
    if (canEdit) {
      field.setEditable(canEdit);
      KeyStroke enterKS = KeyStroke.getKeyStroke("pressed ENTER");
      field.getInputMap(JComponent.WHEN_FOCUSED).put(enterKS, "enterCalcular");
      field.getActionMap().put("enterCalcular", action);
    }

    return field;
  }

  /**
   * Every amount field starts empty and read-only and shows whole numbers. addField makes it
   * editable when needed.
   */
  private BigDecimalTextField createAmountField(boolean bold) {
    BigDecimalTextField field = GuiUtils.createBigDecimal(19, 6, FormatUtils.MillionNoDecimalsFormat);
    field.setHorizontalAlignment(SwingConstants.RIGHT);
    field.setValue(null);
    GuiUtils.setReadOnly(field);

    if (bold) {
      field.setForeground(Color.blue);
    }

    return field;
  }

  /**
   * Passes the field's value through safeBg so callers can use it directly in BigDecimal
   * arithmetic.
   */
  private BigDecimal fieldValue(BigDecimalTextField field) {
    return safeBg(field.getValue());
  }

  /**
   * Starts from ZERO and skips null field references, so a call with no fields returns ZERO.
   */
  private BigDecimal sumFields(BigDecimalTextField... fields) {
    BigDecimal result = ZERO;
    for (BigDecimalTextField field : fields) {
      if (field != null) {
        result = bgAdd(result, safeBg(field.getValue()));
      }
    }
    return result;
  }

  /**
   * Refuses to run when validarPoliza reports the year as closed. Each DTO amount is rounded to 0
   * decimals before it is shown. Income to reduce, pending deductions and fiscal losses are not
   * overwritten here, so values the user typed are kept in the computation.
   */
  final void loadFromRegimenDto() {
    final int anio = ((Number) yearComboBox.getSelectedItem()).intValue();

    if (getCatalogoDao().validarPoliza(anio)) {
      throw new RuntimeException("El ejercicio ha sido cerrado");
    }

    CalculoDirectoAnualRegimenDto dto = getCatalogoDao().calcularDirectoAnualRegimen(anio);

    ingresosActEmpresarial.setValue(bgRound(dto.getIngresosActividadEmpresarial(), 0));
    ingresosServProf.setValue(bgRound(dto.getIngresosServiciosProfesionales(), 0));
    ingresosAgapes.setValue(bgRound(dto.getIngresosAgapes(), 0));
    ingresosEnajenacion.setValue(bgRound(dto.getIngresosEnajenacionActivosFijos(), 0));
    ingresosUsoGoce.setValue(bgRound(dto.getIngresosUsoGoceTemporalBienes(), 0));

    // Summed from the already rounded fields, so the total always matches the displayed parts; for
    // example, 120000 + 30000 + 0 + 0 + 0 gives 150000.
    totalIngresosCobrados.setValue(sumFields(ingresosActEmpresarial, ingresosServProf, ingresosAgapes, ingresosEnajenacion, ingresosUsoGoce));

    devoluciones.setValue(bgRound(dto.getIngresosDevueltos(), 0));
    ingresosAdicionales.setValue(bgRound(dto.getOtrosIngresos(), 0));

    // Uses the same formulas as recalculateIngresos, so a change to one must be matched in the
    // other.
    ingresosGravados.setValue(CfdiReportUtils.subtractAmounts(sumFields(totalIngresosCobrados, ingresosAdicionales), sumFields(devoluciones, ingresosDisminuir)));
    ingresosGravables.setValue(CfdiReportUtils.subtractAmounts(fieldValue(ingresosGravados), fieldValue(deduccionesPendientes)));

    pagosMensuales.setValue(bgRound(dto.getPagoProvisional(), 0));
    subsidio.setValue(bgRound(dto.getSubsidio(), 0));
    otrosAcreditamientos.setValue(bgRound(dto.getOtrosAcreditamientos(), 0));
    isrRetenido.setValue(bgRound(dto.getIsrRetenido(), 0));

    // Write retentions
    if (gtZero(bgRound(dto.getIsrRetenido(), 0))) {
      retentions = CollectionUtils.mapValuesToList(dto.getRetencionesMap());
      Collections.sort(retentions);
      retentions.forEach(retItem -> {
        retItem.setImporte(bgRound(retItem.getImporte(), 0));
        retItem.setRetencion(bgRound(retItem.getRetencion(), 0));
      });
    }

    recalculateIsr();
  }

  /**
   * Computes the base as taxable income minus fiscal losses, applies TaxUtils' annual factor as a
   * percentage, and rounds the result to whole units. For example, if the factor for a base of
   * 300000 were 1.5, the tax would be 300000 × 0.015 = 4500. The amount payable is that tax minus
   * monthly payments, subsidy, other credits and retained ISR; for example, 4500 − 3000 − 0 − 200
   * − 800 = 500.
   */
  private void recalculateIsr() {
    final int anio = ((Number) yearComboBox.getSelectedItem()).intValue();

    BigDecimal gravable = CfdiReportUtils.subtractAmounts(fieldValue(ingresosGravables), fieldValue(perdidasFiscales));
    baseGravable.setValue(gravable);

    BigDecimal factor = TaxUtils.getAnnualFactor(gravable);
    BigDecimal isrDet = bgMuliply(gravable, bgDivide(factor, ONE_HUNDRED));
    isrDet = bgRound(isrDet, 0);

    tasaAplicable.setValue(factor);
    isrDeterminado.setValue(isrDet);

    BigDecimal mp = fieldValue(pagosMensuales);
    BigDecimal dec = fieldValue(subsidio);
    BigDecimal ioa = fieldValue(otrosAcreditamientos);
    BigDecimal ir = fieldValue(isrRetenido);
    // subtractAmounts takes the monthly payments, subsidy, other credits and retained ISR together
    // and subtracts them all from the determined tax.
    isrDet = CfdiReportUtils.subtractAmounts(isrDet, mp, dec, ioa, ir);

    isrPorPagar.setValue(isrDet);

    // The JSON is built after every field has been updated, so the stored snapshot includes the
    // new base, rate and tax. The first save stores the returned id in calculoId, and later saves
    // update that record's note instead of inserting again.
    JSONObject valores = buildValoresJson();
    if (calculoId == 0) {
      calculoId = getRecordService().saveEjercicioCodigo("ARESICO", "Persona Física", anio, "Anual", null, valores.toString());
    } else {
      getRecordService().setEjercicioNota(calculoId, valores.toString());
    }

    JOptionPane.showMessageDialog(getWindow(), "El cálculo ha terminado", "Información", JOptionPane.INFORMATION_MESSAGE);

  }

  /**
   * Requires a stored computation. It writes one sheet to a temporary .xlsx file, deleted when the
   * JVM exits, and then opens it. The income section contains only the totals, not the five income
   * categories.
   */
  final void exportExcel() {
    if (calculoId == 0) {
      throw new RuntimeException("No existe cálculo anual");
    }

    File file = null;
    try {
      file = File.createTempFile("cofac", ".xlsx");
      file.deleteOnExit();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    final int anio = ((Number) yearComboBox.getSelectedItem()).intValue();

    Workbook workbook = ExcelHelper.createWorkbookForFile(file);
    Font font10b = ExcelHelper.createFont(workbook, null, 10, true, false);
    Font font10 = ExcelHelper.createFont(workbook, null, 10, false, false);
    Font font10bBlue = ExcelHelper.createColoredFont(workbook, null, 10, true, false, IndexedColors.BLUE.getIndex());
    Font font10Blue = ExcelHelper.createColoredFont(workbook, null, 10, false, false, IndexedColors.BLUE.getIndex());

    CellStyle titleStyle = ExcelHelper.createCellStyle(workbook, font10bBlue);

    CellStyle rightStyle = ExcelHelper.createCellStyle(workbook, font10);
    rightStyle.setAlignment(HorizontalAlignment.RIGHT);
    CellStyle rightBoldStyle = ExcelHelper.createCellStyle(workbook, font10b);
    rightBoldStyle.setAlignment(HorizontalAlignment.RIGHT);

    CellStyle leftNumStyle = ExcelHelper.createCellStyleWithFormat(workbook, font10, (short) 3);
    CellStyle leftNumStyleColored = ExcelHelper.createCellStyleWithFormat(workbook, font10Blue, (short) 3);

    final EmpresaDto empresa = getCompanyService().findEmpresa(getEmpresaContext().getEmpresaId());

    // Creates the sheet and its header in one step: company alias in row 0, year in row 1. POI
    // widths are in 1/256 of a character, so 5 * 1024 gives 20 characters and 3 * 1024 gives 12.
    Sheet sheet = ((BiFunction<Workbook, String, Sheet>) (wbook, sheetName) -> {
      Sheet s = ExcelHelper.createSheet(wbook, sheetName);
      s.setColumnWidth(0, 5 * 1024);
      s.setColumnWidth(1, 5 * 1024);
      s.setColumnWidth(2, 5 * 1024);
      s.setColumnWidth(3, 3 * 1024);
      Row row = ExcelHelper.getOrCreateRow(s, 0);
      ExcelHelper.setCellString(row, 0, empresa.getAlias());
      row = ExcelHelper.getOrCreateRow(s, 1);
      ExcelHelper.setCellString(row, 0, "Año");
      ExcelHelper.setCellDouble(row, 1, anio);
      return s;
    }).apply(workbook, "Actividad Empresarial");

    // Row 2 is left blank. Each write post-increments currentRow, so adding or removing a line
    // shifts every row after it.
    int currentRow = 3;

    // Ingresos
    writeTextRow(sheet, currentRow++, "Ingresos", titleStyle);
    writeAmountRow(sheet, currentRow++, "Total de ingresos efectivamente cobrados",
            totalIngresosCobrados, rightStyle, leftNumStyle);
    writeAmountRow(sheet, currentRow++, "Descuentos, devoluciones y bonificaciones",
            devoluciones, rightStyle, leftNumStyle);
    writeAmountRow(sheet, currentRow++, "Ingresos a disminuir",
            ingresosDisminuir, rightStyle, leftNumStyle);
    writeAmountRow(sheet, currentRow++, "Ingresos adicionales",
            ingresosAdicionales, rightStyle, leftNumStyle);
    writeAmountRow(sheet, currentRow++, "Ingresos gravados",
            ingresosGravados, rightBoldStyle, leftNumStyleColored);

    // Deducciones de ejercicios anteriores
    writeTextRow(sheet, currentRow++, "Deducciones de ejercicios anteriores pendientes de aplicar", titleStyle);
    writeAmountRow(sheet, currentRow++, "Deducciones pendientes de aplicar",
            deduccionesPendientes, rightStyle, leftNumStyle);

    // Resultado
    writeIndentedRow(sheet, currentRow++, "Resultado", titleStyle);
    writeAmountRow(sheet, currentRow++, "Ingresos gravables",
            ingresosGravables, rightStyle, leftNumStyle);
    writeAmountRow(sheet, currentRow++, "Pérdidas fiscales de ejercicios anteriores pendientes de aplicar",
            perdidasFiscales, rightStyle, leftNumStyle);
    writeAmountRow(sheet, currentRow++, "Base gravable",
            baseGravable, rightStyle, leftNumStyle);
    writeAmountRow(sheet, currentRow++, "Tasa aplicable",
            tasaAplicable, rightStyle, leftNumStyle);
    writeAmountRow(sheet, currentRow++, "ISR Determinado",
            isrDeterminado, rightStyle, leftNumStyle);

    // Pagos mensuales
    writeIndentedRow(sheet, currentRow++, "Pagos mensuales", titleStyle);
    writeAmountRow(sheet, currentRow++, "Pagos mensuales",
            pagosMensuales, rightBoldStyle, leftNumStyleColored);
    writeAmountRow(sheet, currentRow++, "Subsidio",
            subsidio, rightStyle, leftNumStyle);
    writeAmountRow(sheet, currentRow++, "Otros acreditamientos",
            otrosAcreditamientos, rightBoldStyle, leftNumStyleColored);

    // Retención de ISR
    writeTextRow(sheet, currentRow++, "Retención de ISR", titleStyle);
    writeAmountRow(sheet, currentRow++, "ISR retenido",
            isrRetenido, rightBoldStyle, leftNumStyleColored);

    // ISR por Pagar
    writeTextRow(sheet, currentRow++, "ISR por Pagar", titleStyle);
    writeAmountRow(sheet, currentRow++, "ISR por pagar",
            isrPorPagar, rightStyle, leftNumStyle);

    // The stream is closed in finally, and a failure while closing is ignored. A write failure is
    // rethrown unchecked before the file is opened.
    FileOutputStream fileOutputStream = null;
    try {
      fileOutputStream = new FileOutputStream(file);
      workbook.write(fileOutputStream);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      if (fileOutputStream != null)
        try {
          fileOutputStream.close();
        } catch (IOException ignored) {
        }
    }

    GuiUtils.openFile(file);
  }

  /**
   * Writes a section heading in column 0.
   */
  private void writeTextRow(Sheet sheet, int rowIndex, String text, CellStyle style) {
    Row row = ExcelHelper.getOrCreateRow(sheet, rowIndex);
    ExcelHelper.setCellStringStyled(row, 0, text, style);
  }

  private void writeIndentedRow(Sheet sheet, int rowIndex, String text, CellStyle style) {
    Row row = ExcelHelper.getOrCreateRow(sheet, rowIndex);
    ExcelHelper.setCellStringStyled(row, 0, "     " + text, style);
  }

  /**
   * Puts the caption in column 2 and the amount in column 3. safeBg gives the cell a value even
   * when the field is empty.
   */
  private void writeAmountRow(Sheet sheet, int rowIndex, String caption, BigDecimalTextField field, CellStyle captionStyle, CellStyle amountStyle) {
    Row row = ExcelHelper.getOrCreateRow(sheet, rowIndex);
    ExcelHelper.setCellStringStyled(row, 2, caption, captionStyle);
    ExcelHelper.setCellDecimalStyled(row, 3, safeBg(field.getValue()), amountStyle);
  }

  /**
   * Despite its name, this builds the JSON from the current fields and passes it, with the year,
   * to the report viewer. Nothing here writes the stored record; that happens only in
   * recalculateIsr.
   */
  final void saveCalculo() {
    if (calculoId == 0) {
      throw new RuntimeException("No existe cálculo anual");
    }

    // Write json
    JSONObject json = buildValoresJson();

    final int anio = ((Number) yearComboBox.getSelectedItem()).intValue();

    Map<String, Object> params = new HashMap<>();
    params.put("aplicaPara", "ARESICO");
    params.put("anio", anio);
    params.put("valores", json);
    getBean(JasperReportService.class).showAwt(MonthlyTaxReport.class, params);
  }

  /**
   * Amounts are stored as strings from BigDecimal.toString. The keys must match the ones
   * buildCalculoPanel reads. retList is keyed by RFC, so if two items share an RFC only the last
   * one put is kept.
   */
  private JSONObject buildValoresJson() {
    JSONObject json = new JSONObject();

    json.put("ingresosActEmpr", fieldValue(ingresosActEmpresarial).toString());
    json.put("ingresosServProf", fieldValue(ingresosServProf).toString());
    json.put("ingresosAgapes", fieldValue(ingresosAgapes).toString());
    json.put("ingresosEnaActFijos", fieldValue(ingresosEnajenacion).toString());
    json.put("ingresosUsoGoceTemp", fieldValue(ingresosUsoGoce).toString());
    json.put("ingresos", fieldValue(totalIngresosCobrados).toString());
    json.put("devoluciones", fieldValue(devoluciones).toString());
    json.put("ingresosPorDisminuir", fieldValue(ingresosDisminuir).toString());
    json.put("ingresosAdicionales", fieldValue(ingresosAdicionales).toString());
    json.put("totalIngresos", fieldValue(ingresosGravados).toString());
    json.put("deduccionesPorAplicar", fieldValue(deduccionesPendientes).toString());
    json.put("ingresosAcumulables", fieldValue(ingresosGravables).toString());
    json.put("resicoPerdidasFiscales", fieldValue(perdidasFiscales).toString());
    json.put("baseGravable", fieldValue(baseGravable).toString());
    json.put("tasaAplicable", fieldValue(tasaAplicable).toString());
    json.put("isrDeterminado", fieldValue(isrDeterminado).toString());
    json.put("pagosProvisionales", fieldValue(pagosMensuales).toString());
    json.put("subsidioEmpleo", fieldValue(subsidio).toString());
    json.put("otrosAcreditamientos", fieldValue(otrosAcreditamientos).toString());
    json.put("isrRetenido", fieldValue(isrRetenido).toString());
    json.put("isrPorPagar", fieldValue(isrPorPagar).toString());

    if (retentions != null && retentions.size() > 0) {
      JSONObject retJson = new JSONObject();
      for (CalculoDirectoAnualRetencionDto item : retentions) {
        // Amount and retention go in as BigDecimal values rather than strings, and
        // buildCalculoPanel reads them back with getBigDecimal.
        retJson.put(item.getRfc(), new JSONObject().put("c", item.getCliente()).put("i", item.getImporte()).put("r", item.getRetencion()));
      }
      json.put("retList", retJson);
    }

    return json;
  }

  /**
   * Columns are bound to the DTO's rfc, cliente, importe and retencion properties. The header
   * label starts at zero and SelectionTotalsListener updates it whenever the table selection
   * changes.
   */
  final void showRetentionDetails() {
    PojoColumn[] coldefs = new PojoColumn[]{new DefaultPojoColumn("rfc", "RFC"),
            new DefaultPojoColumn("cliente", "Cliente"),
            new DefaultPojoColumn("importe", "Importe", CellRendererFactory.of(FormatUtils.MillionNoDecimalsFormat)),
            new DefaultPojoColumn("retencion", "Retención", CellRendererFactory.of(FormatUtils.MillionNoDecimalsFormat))
    };

    PojoTable pojotable = new PojoTable(CalculoDirectoAnualRetencionDto.class, coldefs, false, true);
    LabelWithValueHeaderLabel headerLabel = new LabelWithValueHeaderLabel("Sumas:", "Importe=0, Retención=0");
    pojotable.addHeaderLabel(headerLabel);
    pojotable.getSelectionModel().addListSelectionListener(new SelectionTotalsListener(this, pojotable, headerLabel));

    SingleTableDialog dialog = new SingleTableDialog(getWindow(), pojotable);
    dialog.setTitle("Detalles");
    dialog.setFormTitle("Visor de Detalles");
    dialog.setFormDescription("Clientes que realizaron retención de ISR");
    dialog.buildLayout();
    dialog.setSize(600, 500);
    dialog.showWithItems(retentions);
  }

  /**
   * Hands the current retention list, as loaded or computed, to the TXT exporter with this panel's
   * window as parent.
   */
  final void printRetentions() {
    RetencionTxtExporter.exportRetenciones(getWindow(), retentions);
  }
}
