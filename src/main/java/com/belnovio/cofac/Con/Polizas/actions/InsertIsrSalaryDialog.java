/*
 * Builds ledger movements for salary income tax withheld, one for each row returned for a chosen
 * calculation regime and year-month. createContent builds three combos and fills the period combo,
 * which is refilled whenever the regime changes. onConfirm checks the selection and loads the
 * deduction concept for clave and the default account relations. It then turns each withholding
 * triple into a debit movement. Callers show the dialog with isConfirmed and read the result with
 * getMovimientos, which stays null until a confirm completes; service lookups for quarter usage
 * and account relations are cached in fields and reused on later confirms.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaSimpleDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Triple;

public class InsertIsrSalaryDialog extends FormDialog {

  CatalogoDao contabilidadService;

  Date fecha;
  /**
   * One month before fecha: its month picks the suggested period and its year anchors the year
   * list.
   */
  LocalDate mesAnterior;

  String clave;
  List<String> regimenes;

  JComboBox<String> comboCalculo;
  JComboBox<NamedObject> comboAnio;
  JComboBox<NamedObject> comboPeriodo;

  String companyRfc;

  Boolean usaBimestres;
  /**
   * Null until the rental regime is first picked, then loaded once from a catalog key lookup and
   * reused on later refills.
   */
  Boolean usaTrimestres;

  /**
   * Default accounts keyed first by the Integer in each withholding triple's left element, then by
   * deduction description; filled on the first confirm only.
   */
  Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesCuentas;
  List<PolizaMovimientoDto> movimientos;

  public InsertIsrSalaryDialog(Window owner, CatalogoDao contabilidadService, Date fecha, String clave, List<String> regimenes) {
    super(owner);
    this.contabilidadService = contabilidadService;
    this.fecha = fecha;
    this.mesAnterior = LocalDateUtils.toLocalDate(fecha).minusMonths(1);
    this.clave = clave;
    this.regimenes = regimenes;
    setTitle("Insertar ISR Retenido por Sueldos");
    setFormTitle("Insertar Desglose por Empleado de ISR Retenido por Sueldos");
    setFormDescription("Seleccione el régimen y periodo para extraer la información");
  }

  @Override
  protected JComponent createContent() {
    comboCalculo = GuiUtils.createComboBox(regimenes);
    new ComboBoxAutoCompletion(comboCalculo);
    comboAnio = GuiUtils.createComboBox();
    new ComboBoxAutoCompletion(comboAnio);
    // The year list starts ten years before the previous month's year.
    FormUtils.fillYears(comboAnio, mesAnterior.getYear() - 10, false, false);
    comboPeriodo = GuiUtils.createComboBox();
    new ComboBoxAutoCompletion(comboPeriodo);

    JPanel pnl = new JPanel(new MigLayout("insets 10", "[]5[300!]"));
    pnl.add(GuiUtils.createSimpleLabel("Cálculo de"), "al r");
    pnl.add(comboCalculo, "growx, wrap");
    pnl.add(GuiUtils.createSimpleLabel("Año"), "al r");
    pnl.add(comboAnio, "w 150!, wrap");
    pnl.add(GuiUtils.createSimpleLabel("Periodo"), "al r");
    pnl.add(comboPeriodo, "w 150!, wrap 15");
    pnl.add(createAcceptCancelPanel(), "span, growx 0, al c");
    // Filling periods directly here is needed because this selection happens before the listener
    // below is attached; with no regimes nothing is selected, the period combo stays empty and
    // onConfirm rejects.
    this.comboCalculo.setSelectedIndex(regimenes.size() > 0 ? 0 : -1);
    if (regimenes.size() > 0) {
      fillPeriods();
    }
    // Reacting only to SELECTED keeps the paired DESELECTED event of a change from rebuilding the
    // list twice.
    comboCalculo.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        fillPeriods();
      }
    });
    return pnl;
  }

  /**
   * Rebuilds comboPeriodo for the selected regime and preselects the period containing the
   * previous month; each item id is the first month of its period, which onConfirm uses as the
   * YearMonth month.
   */
  private void fillPeriods() {
    String calculoSelected = (String) comboCalculo.getSelectedItem();
    comboPeriodo.removeAllItems();
    int periodoSugerido = mesAnterior.getMonth().getValue();
    if ("Incorporación Fiscal".equals(calculoSelected)) {
      comboPeriodo.addItem(new NamedObject(Month.JANUARY.getValue(), "Enero - Febrero"));
      comboPeriodo.addItem(new NamedObject(Month.MARCH.getValue(), "Marzo - Abril"));
      comboPeriodo.addItem(new NamedObject(Month.MAY.getValue(), "Mayo - Junio"));
      comboPeriodo.addItem(new NamedObject(Month.JULY.getValue(), "Julio - Agosto"));
      comboPeriodo.addItem(new NamedObject(Month.SEPTEMBER.getValue(), "Septiembre - Octubre"));
      comboPeriodo.addItem(new NamedObject(Month.NOVEMBER.getValue(), "Noviembre - Diciembre"));
      // Even months step back to the odd month that opens their block, e.g. June (6) becomes 5,
      // then (5 - 1) / 2 = 2 selects "Mayo - Junio".
      if (periodoSugerido % 2 == 0) {
        periodoSugerido--;
      }
      // índice del bimestre que inicia en el mes sugerido
      comboPeriodo.setSelectedIndex(--periodoSugerido / 2);
    } else if ("Arrendamiento".equals(calculoSelected)) {
      // Asked only once per dialog, however often the regime is switched.
      if (this.usaTrimestres == null) {
        this.usaTrimestres = contabilidadService.existePorClave("__361__");
      }
      if (this.usaTrimestres) {
        comboPeriodo.addItem(new NamedObject(Month.JANUARY.getValue(), "Enero - Marzo"));
        comboPeriodo.addItem(new NamedObject(Month.APRIL.getValue(), "Abril - Junio"));
        comboPeriodo.addItem(new NamedObject(Month.JULY.getValue(), "Julio - Septiembre"));
        comboPeriodo.addItem(new NamedObject(Month.OCTOBER.getValue(), "Octubre - Diciembre"));
        // e.g. August (8) becomes 7, then (7 - 1) / 3 = 2 selects "Julio - Septiembre"; months
        // that already open a quarter pass through unchanged.
        if (periodoSugerido == Month.FEBRUARY.getValue() || periodoSugerido == Month.MAY.getValue() || periodoSugerido == Month.AUGUST.getValue()
            || periodoSugerido == Month.NOVEMBER.getValue()) {
          // mes intermedio del trimestre: restamos 1 para quedar en el mes inicial
          periodoSugerido--;
        } else if (periodoSugerido == Month.MARCH.getValue() || periodoSugerido == Month.JUNE.getValue()
            || periodoSugerido == Month.SEPTEMBER.getValue() || periodoSugerido == Month.DECEMBER.getValue()) {
          // restamos 2 meses para quedar en el mes inicial del trimestre
          periodoSugerido -= 2;
        }
        // índice del trimestre que inicia en el mes sugerido
        comboPeriodo.setSelectedIndex(--periodoSugerido / 3);
      }
      // si no está habilitado el uso de trimestres se usarán meses normales
    }
    // No se agregaron periodos para algún esquema especial
    if (comboPeriodo.getItemCount() == 0) {
      // Reached for any other regime and for rental when quarters are off; month n is selected at
      // index n - 1, e.g. March at index 2.
      comboPeriodo.addItem(new NamedObject(Month.JANUARY.getValue(), "Enero"));
      comboPeriodo.addItem(new NamedObject(Month.FEBRUARY.getValue(), "Febrero"));
      comboPeriodo.addItem(new NamedObject(Month.MARCH.getValue(), "Marzo"));
      comboPeriodo.addItem(new NamedObject(Month.APRIL.getValue(), "Abril"));
      comboPeriodo.addItem(new NamedObject(Month.MAY.getValue(), "Mayo"));
      comboPeriodo.addItem(new NamedObject(Month.JUNE.getValue(), "Junio"));
      comboPeriodo.addItem(new NamedObject(Month.JULY.getValue(), "Julio"));
      comboPeriodo.addItem(new NamedObject(Month.AUGUST.getValue(), "Agosto"));
      comboPeriodo.addItem(new NamedObject(Month.SEPTEMBER.getValue(), "Septiembre"));
      comboPeriodo.addItem(new NamedObject(Month.OCTOBER.getValue(), "Octubre"));
      comboPeriodo.addItem(new NamedObject(Month.NOVEMBER.getValue(), "Noviembre"));
      comboPeriodo.addItem(new NamedObject(Month.DECEMBER.getValue(), "Diciembre"));
      comboPeriodo.setSelectedIndex(--periodoSugerido);
    }
  }

  /**
   * Shows the dialog through showDialog and returns its result; getMovimientos is meaningful only
   * after this returns true.
   */
  public boolean isConfirmed() {
    return super.showDialog();
  }

  public List<PolizaMovimientoDto> getMovimientos() {
    return movimientos;
  }

  @Override
  protected void onConfirm() {
    // Problems are reported by throwing RuntimeException with a message for the user, before any
    // service call is made.
    if (comboCalculo.getSelectedIndex() == -1) {
      throw new RuntimeException("Seleccione una opción válida");
    }
    if (comboPeriodo.getSelectedIndex() == -1) {
      throw new RuntimeException("Seleccione un periodo válido");
    }
    String regimenSelected = (String) comboCalculo.getSelectedItem();
    NamedObject anioSelected = (NamedObject) comboAnio.getSelectedItem();
    NamedObject periodoSelected = (NamedObject) comboPeriodo.getSelectedItem();
    // Period ids are opening months, so picking "Marzo - Abril" yields month 3 of the chosen year.
    YearMonth fechaYearMonth = YearMonth.of(anioSelected.getId(), periodoSelected.getId());

    if (companyRfc == null) {
      companyRfc = contabilidadService.nombrePorClave("__004__");
    }
    // Loads every deduction concept for clave; only the first is used, and an empty result aborts
    // the confirm.
    List<DeduccionConsultaDto> deducciones =
        contabilidadService.findDeduccionesConsulta(Filters.on().eq("e.clave", clave).get(), null, 1, -1);
    if (deducciones.isEmpty()) {
      throw new RuntimeException("No se encontraron conceptos de deducción de ISR para el periodo seleccionado de la clave: " + clave);
    }
    DeduccionConsultaDto deduccion = deducciones.get(0);
    if (relacionesCuentas == null) {
      // Non-debit relations for policy types 3 and 2 (Diario and Egreso in PolizaTipoDialog's
      // list) whose description equals the deduction's.
      this.relacionesCuentas = PolizaUtils.indexRelaciones(contabilidadService.findRelacionesPolizaSimple(Filters.on()
          .in("e.tipopoliza", Arrays.asList(3, 2))
          .eq("e.descripcion", deduccion.getDescripcion())
          .eq("e.cargo", false)
          .get(), null, -1, -1));
    }
    List<Triple<Integer, String, BigDecimal>> retenciones =
        contabilidadService.listTripletasImpuestos(regimenSelected, fechaYearMonth);

    // The list is replaced on each confirm, so a repeated confirm never appends to an earlier
    // result.
    movimientos = new ArrayList<>();
    for (Triple<Integer, String, BigDecimal> tri : retenciones) {
      PolizaMovimientoDto mov = new PolizaMovimientoDto();
      mov.setNumero(0);
      // The withheld amount is posted as a debit with a zero credit.
      mov.setCargo(tri.getRight());
      mov.setAbono(NumericUtils.ZERO);
      mov.setReferencia("");
      mov.setConcepto(deduccion.getDescripcion());
      // Agrega la cuenta contable por defecto
      Map<String, RelacionPolizaSimpleDto> relaciones = relacionesCuentas.get(tri.getLeft());
      // With no matching relation no account is set, and the name instead prompts for one, naming
      // the deduction and the triple's middle value; MovimientoCellColorer paints column 2 red
      // when a row's account id is 0.
      if (relaciones != null && relaciones.containsKey(deduccion.getDescripcion())) {
        RelacionPolizaSimpleDto rel = relaciones.get(deduccion.getDescripcion());
        mov.setCuentaContableId(rel.getCuentaContableId());
        mov.setCuentaContable(rel.getCuentaContable());
        mov.setCuentaContableNombre(rel.getCuentaContableNombre());
        mov.setCuentaContableNaturaleza(rel.getCuentaContableNaturaleza());
      } else {
        mov.setCuentaContableNombre(String.format("Doble clic para asignar cuenta de %s para %s", deduccion.getDescripcion(), tri.getMiddle()));
      }
      movimientos.add(mov);
    }
  }
}
