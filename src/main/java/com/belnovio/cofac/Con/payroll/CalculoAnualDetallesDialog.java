/*
 * Shows a read-only breakdown of one annual payroll tax calculation. Twelve summary amounts from
 * the CalculoAnualNominaDto go into text fields, and a table is built from its detail JSON.
 * createContent parses that JSON into one row per month and adds a Totales row that sums each
 * amount key. When a "deter" object is present, it also appends a header row and one row per step
 * of the tax determination, each holding its amount in the first amount column. The constructor
 * only stores the calculation and sets the titles, and mostrarDetalles builds the layout and shows
 * the dialog.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.RegistroDetallesAnualDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;

import java.awt.Color;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class CalculoAnualDetallesDialog extends FormDialog {

  /* catalog services */
  CatalogoDao catalogo;
  
  /* model */
  CalculoAnualNominaDto calculo;
  
  /* view */
  BigDecimalTextField totalPercepcionesField, percepcionesExentasField, 
    deduccionesField, impuestoLocalField, baseGravableField, subsidioField, isrProvisionalField, isrProvisionalSigField, 
    isrReintegradoField, isrReintegradoSigField, isrRetenidoField, isrCompensadoField;
  
  /**
   * Stores the calculation that createContent reads; the form title joins its numero and empleado
   * with " - ", and the description names its year.
   */
  public CalculoAnualDetallesDialog(Window parentWindow, CatalogoDao catalogo, CalculoAnualNominaDto calculo) {
    super(parentWindow);
    this.catalogo = catalogo;
    this.calculo = calculo;
    setTitle("Visor de Detalles");
    setFormTitle(calculo.getNumero() + " - " + calculo.getEmpleado());
    setFormDescription("Información detallada del cálculo anual año " + calculo.getAnio());
  }

  @Override
  protected JComponent createContent() {

    // All twelve summary fields share the same size and six-digit million format; each is made
    // read-only only when it is added to the panel below.
    totalPercepcionesField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    percepcionesExentasField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    deduccionesField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    impuestoLocalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    baseGravableField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    subsidioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    isrProvisionalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    isrProvisionalSigField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    isrReintegradoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    isrReintegradoSigField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    isrRetenidoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    isrCompensadoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
       
    // These values come straight from the DTO getters and are not recomputed from the monthly
    // rows, so the summary and the Totales row come from separate sources.
    totalPercepcionesField.setValue(calculo.getTotalPercepciones());
    percepcionesExentasField.setValue(calculo.getPercepcionesExentas());
    deduccionesField.setValue(calculo.getDeducciones());
    impuestoLocalField.setValue(calculo.getImpuestoLocal());
    baseGravableField.setValue(calculo.getBaseGravable());
    subsidioField.setValue(calculo.getSubsidioCorrespondido());
    isrProvisionalField.setValue(calculo.getIsrProvisional());
    isrProvisionalSigField.setValue(calculo.getIsrProvisionalSig());
    isrReintegradoField.setValue(calculo.getIsrReintegrado());
    isrReintegradoSigField.setValue(calculo.getIsrReintegradoSig());
    isrRetenidoField.setValue(calculo.getIsrRetenido());
    isrCompensadoField.setValue(calculo.getIsrCompensado());
    
    // The detail JSON is keyed by month index as a string, "0" to "11", plus an optional "deter"
    // object; the constructor throws JSONException if getDetalleJson() is not valid JSON.
    JSONObject ar = new JSONObject(calculo.getDetalleJson());
    List<RegistroDetallesAnualDto> detalles = new ArrayList<>();
    
    // Every month gets a row named by monthNameByIndex(i), even when its key is absent from the
    // JSON; such a row carries no amounts.
    for (int i = 0; i <= 11; i++) {
      String num = Integer.toString(i);
      RegistroDetallesAnualDto d = new RegistroDetallesAnualDto(CatalogConstants.monthNameByIndex(i));
      detalles.add(d);
      if (ar.has(num)) {
        JSONObject mes = ar.getJSONObject(num);
        // optBigDecimal with a null default stores the key even when the value is missing or not
        // numeric, so the map can hold null entries, which the totals loop skips.
        d.getImportesMap().put("totper", mes.optBigDecimal("totper", null));
        d.getImportesMap().put("perexe", mes.optBigDecimal("perexe", null));
        d.getImportesMap().put("ded", mes.optBigDecimal("ded", null));
        d.getImportesMap().put("imploc", mes.optBigDecimal("imploc", null));
        d.getImportesMap().put("subcor", mes.optBigDecimal("subcor", null));
        d.getImportesMap().put("subquenocor", mes.optBigDecimal("subquenocor", null));
        d.getImportesMap().put("isrprov", mes.optBigDecimal("isrprov", null));
        d.getImportesMap().put("isrreint", mes.optBigDecimal("isrreint", null));
        d.getImportesMap().put("subent", mes.optBigDecimal("subent", null));
        d.getImportesMap().put("subentnocor", mes.optBigDecimal("subentnocor", null));
      }
    }
    
    // Fila de totales
    RegistroDetallesAnualDto total = new RegistroDetallesAnualDto("Totales");
    // Sums each key across the month rows, skipping nulls, so a key that is null in every month
    // never enters the Totales map. For example, totper 1000 in month 0 and 500 in month 1, absent
    // elsewhere, gives a Totales totper of 1500.
    for (RegistroDetallesAnualDto mes : detalles) {
      // The raw double cast views the map's key set as strings so that each key can be looked up
      // again in both maps.
      for (String col : (Set<String>) (Set) mes.getImportesMap().keySet()) {
        BigDecimal i = mes.getImportesMap().get(col);
        if (i != null) {
          total.getImportesMap().put(col, NumericUtils.bgAdd(
              NumericUtils.safeBg(total.getImportesMap().get(col)), i));
        }
      }
    }
    // Totales is added only after the loop, so it is not summed into itself, and it sits directly
    // after the twelve month rows.
    detalles.add(total);
    
    if (ar.has("deter")) {
      // mostrar el detalle
      JSONObject deter = ar.getJSONObject("deter");
      // This row only labels the section and has no amounts; fec_lim selects a proportional-tariff
      // label carrying that date, and without it the full annual tariff label is used.
      detalles.add(new RegistroDetallesAnualDto(deter.has("fec_lim") ? "Tarifa Proporcional al " + deter.getString("fec_lim") : "Tarifa Anual Completa"));
      // Each detail row keeps its single amount under "totper", so it shows in the Total
      // Percepciones column beside the Mes label. Base Gravable, Subsidio Causado and ISR Retenido
      // come from the DTO, the rest from deter.
      detalles.add(crearFilaDetalle("Base Gravable", calculo.getBaseGravable()));
      // getBigDecimal throws JSONException when a key is missing or not numeric, so every one of
      // these deter keys is required once deter exists; only isr_car and isr_fav are optional.
      detalles.add(crearFilaDetalle("Límite Inferior", deter.getBigDecimal("lim_inf")));
      detalles.add(crearFilaDetalle("Base Excedente", deter.getBigDecimal("bas_exc")));
      detalles.add(crearFilaDetalle("Por. Excedente", deter.getBigDecimal("por_exc")));
      detalles.add(crearFilaDetalle("Excedente", deter.getBigDecimal("excedente")));
      detalles.add(crearFilaDetalle("Cuota Fija", deter.getBigDecimal("cuo_fij")));
      detalles.add(crearFilaDetalle("ISR Determinado", deter.getBigDecimal("isr_anu")));
      detalles.add(crearFilaDetalle("Subsidio Causado", calculo.getSubsidioCorrespondido()));
      detalles.add(crearFilaDetalle("ISR Neto", deter.getBigDecimal("isr_net")));
      detalles.add(crearFilaDetalle("ISR Retenido", calculo.getIsrRetenido()));
      if (deter.has("isr_car")) {
        detalles.add(crearFilaDetalle("ISR A Cargo", deter.getBigDecimal("isr_car")));
      }
      if (deter.has("isr_fav")) {
        detalles.add(crearFilaDetalle("ISR A Favor", deter.getBigDecimal("isr_fav")));
      }
    }
    
    // Mes reads the row's mes property; each following MapValueColumn reads one key of
    // importesMap, and its last argument is the key written into the maps above.
    List<PojoColumn> cols = new ArrayList<>();
    cols.add(new DefaultPojoColumn("mes", "Mes", "Mes"));
    cols.add(new MapValueColumn("importesMap", BigDecimal.class, "Total Percepciones", 
        CellRendererFactory.of(FormatUtils.MillionFormat), "totper"));
    cols.add(new MapValueColumn("importesMap", BigDecimal.class, "Percepciones Exentas", 
        CellRendererFactory.of(FormatUtils.MillionFormat), "perexe"));
    cols.add(new MapValueColumn("importesMap", BigDecimal.class, "Deducciones", 
        CellRendererFactory.of(FormatUtils.MillionFormat), "ded"));
    cols.add(new MapValueColumn("importesMap", BigDecimal.class, "Impuesto Local", 
        CellRendererFactory.of(FormatUtils.MillionFormat), "imploc"));
    cols.add(new MapValueColumn("importesMap", BigDecimal.class, "Sub Causado", 
        CellRendererFactory.of(FormatUtils.MillionFormat), "subcor"));
    cols.add(new MapValueColumn("importesMap", BigDecimal.class, "Sub Que No Correspondía", 
        CellRendererFactory.of(FormatUtils.MillionFormat), "subquenocor"));
    cols.add(new MapValueColumn("importesMap", BigDecimal.class, "Isr Provisional", 
        CellRendererFactory.of(FormatUtils.MillionFormat), "isrprov"));
    cols.add(new MapValueColumn("importesMap", BigDecimal.class, "Isr Reintegrado", 
        CellRendererFactory.of(FormatUtils.MillionFormat), "isrreint"));
    cols.add(new MapValueColumn("importesMap", BigDecimal.class, "Sub Entregado", 
        CellRendererFactory.of(FormatUtils.MillionFormat), "subent"));
    cols.add(new MapValueColumn("importesMap", BigDecimal.class, "Sub Ajustado", 
        CellRendererFactory.of(FormatUtils.MillionFormat), "subentnocor"));

    
    PojoTable table = new PojoTable(RegistroDetallesAnualDto.class, cols.toArray(new PojoColumn[cols.size()]), false, true);
    // The list is handed over as built, so display order is the twelve months, then Totales, then
    // the determination rows.
    table.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(detalles));
    JScrollPane sp = new JScrollPane(table);

    // Sorting is disabled to keep that order; sorting would mix Totales and the determination rows
    // in among the months.
    table.setSortingType(PojoTable.SORTING_DISABLED);
    // getParent() is the scroll pane's viewport because the JScrollPane constructor above
    // installed the table as its view, so this call must follow it; painting it white fills the
    // area below the last row.
    table.getParent().setBackground(Color.white);
    table.setSize(200, 50); 
    
    // Six fixed 120 px columns hold six labels or fields per row, and a seventh growing column
    // takes spare width. Rows run labels, fields, labels, fields, then the 440 px growing table
    // row, then the buttons.
    JPanel p = new JPanel(new MigLayout("insets 10", 
        "[120!]2[120!]2[120!]2[120!]2[120!]2[120!]2[70,fill,grow]", 
        "[]2[]5[]2[]10[440,fill,grow]15[]"));
    
    JLabel lbl1, lbl2, lbl3, lbl4, lbl5, lbl6, lbl7, lbl8, lbl9, lbl10, lbl11;
    
    // Each label carries a tooltip explaining the amount in the field directly below it; "wrap"
    // after the sixth label starts the field row.
    p.add(lbl1 = GuiUtils.createBoldLabel("Tot Percepciones"));
    lbl1.setToolTipText("Total de percepciones (exentas y gravadas) obtenidas durante el ejercicio");
    p.add(lbl2 = GuiUtils.createBoldLabel("Percepciones Exentas"));
    lbl2.setToolTipText("Total de percepciones exentas");
    p.add(lbl3 = GuiUtils.createBoldLabel("Deducciones"));
    lbl3.setToolTipText("Sumatoria de deducciones aplicables al cálculo anual");
    p.add(lbl4 = GuiUtils.createBoldLabel("Impuesto Local"));
    lbl4.setToolTipText("Total de impuesto local retenido durante el ejercicio");
    p.add(lbl5 = GuiUtils.createBoldLabel("Base Gravable"));
    lbl5.setToolTipText("Base gravable del ejercicio (total de percepciones menos exentas, deducciones e impuesto local)");
    p.add(lbl6 = GuiUtils.createBoldLabel("Sub. Causado"), "wrap");
    lbl6.setToolTipText("Total de subsidio que le correspondió en todo el ejercicio");

    // Fields are added in the same order as the labels above, so each one sits under its caption.
    p.add(GuiUtils.setReadOnly(totalPercepcionesField), "growx");
    p.add(GuiUtils.setReadOnly(percepcionesExentasField), "growx");
    p.add(GuiUtils.setReadOnly(deduccionesField), "growx");
    p.add(GuiUtils.setReadOnly(impuestoLocalField), "growx");
    p.add(GuiUtils.setReadOnly(baseGravableField), "growx");
    p.add(GuiUtils.setReadOnly(subsidioField), "growx, wrap");

    p.add(lbl7 = GuiUtils.createBoldLabel("Isr Prov"));
    lbl7.setToolTipText("ISR provisional retenido durante el ejercicio");
    p.add(lbl8 = GuiUtils.createBoldLabel("Isr Prov Sig Año"));
    lbl8.setToolTipText("ISR provisional retenido en el siguiente ejercicio (por que las nóminas del actual ya habian sido calculadas)");
    p.add(lbl9 = GuiUtils.createBoldLabel("Isr Reintegrado"));
    lbl9.setToolTipText("ISR reintegrado durante el ejercicio");
    p.add(lbl10 = GuiUtils.createBoldLabel("Isr Reint Sig Año"));
    lbl10.setToolTipText("ISR reintegrado en el siguiente ejercicio (por que las nóminas del actual ya habian sido calculadas)");
    p.add(lbl11 = GuiUtils.createBoldLabel("Isr Retenido Neto"));
    lbl11.setToolTipText("Total de ISR retenido aplicable al cálculo anual");
    p.add(lbl11 = GuiUtils.createBoldLabel("Isr Compensado"), "wrap");
    lbl11.setToolTipText("Monto total de ISR que ha sido compensado en caso de que el cálculo anual tuviera un saldo a favor y no se pudo reintegrar");
    
    p.add(GuiUtils.setReadOnly(isrProvisionalField), "growx");
    p.add(GuiUtils.setReadOnly(isrProvisionalSigField), "growx");
    p.add(GuiUtils.setReadOnly(isrReintegradoField), "growx");
    p.add(GuiUtils.setReadOnly(isrReintegradoSigField), "growx");
    p.add(GuiUtils.setReadOnly(isrRetenidoField), "growx");
    p.add(GuiUtils.setReadOnly(isrCompensadoField), "growx, wrap");
    
    // spanx lets the table cross all seven columns and fill the growing table row.
    p.add(sp, "spanx, grow, wrap");

    // Only a close button is offered because nothing in the form is editable; "growx 0, al c"
    // keeps the panel at its natural width and centered.
    p.add(createCloseOnlyPanel(), "spanx, growx 0, al c");

    return p;
    
  }
  
  /**
   * Builds a determination row whose only amount sits under "totper"; a fresh HashMap is set, so
   * every other key stays absent from this row.
   */
  private RegistroDetallesAnualDto crearFilaDetalle(String nombre, BigDecimal importe) {
    RegistroDetallesAnualDto d = new RegistroDetallesAnualDto(nombre);
    d.setImportesMap(new HashMap<>());
    d.getImportesMap().put("totper", importe);
    return d;
  }
  
  /**
   * Calls buildLayout and then showDialog, returning showDialog's result.
   */
  public boolean mostrarDetalles() {
    buildLayout();
    return showDialog();
  }
  
}
