/*
 * Builds, stores, shows and exports a per-persona DIOT summary for one selected year and month.
 * Changing the year or month, or reloading with a company selected, runs loadCalculation. It reads
 * the stored JSON calculation, shows its saved totals at once and then fills each row's payment
 * and refund detail on a daemon thread. generateDiot queries the period's payments and refunds and
 * splits multi-CFDI and multi-beneficiary payments into negative-id parts. It adds the amounts per
 * persona into DiotRow2 rows, scales and rounds them, saves the JSON and redraws. The shared
 * providers list feeds buildSummaryPanel, the TXT export and the Excel export, and diotId decides
 * whether a save inserts a new record or updates the loaded one.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.payroll.ledger.taxes.TaxAmounts;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.diot.ui.process.AccountRow;
import com.belnovio.cofac.dialogs.DiotUpdateDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDiot2025Dto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DiotReportBuilder;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiotReportPanel2 extends AbstractFormPanel {
  /**
   * Status key set on every summary rebuild.
   */
  private static final String DIOT_GENERADA = "DiotGenerada";

  /**
   * Year selector whose items are NamedObject values with the year as id; loadCalculation,
   * generateDiot and exportExcel all cast the selected item to NamedObject and use its id as the
   * year.
   */
  JComboBox yearCombo;
  /**
   * Month selector filled by FormUtils.fillMonths. The selected item's name is the periodicidad
   * used both to find and to save the stored DIOT, and the item is passed with the year to
   * FormUtils.selectedDateTimes to get the date range.
   */
  JComboBox periodCombo;

  /**
   * Holds the grid built by buildSummaryPanel. Each rebuild sets a new viewport view rather than
   * editing the previous panel.
   */
  JScrollPane scrollPane;

  /**
   * Id of the stored DIOT calculation for the selected year and month, or 0 when none is loaded.
   */
  int diotId;
  /**
   * Displayed rows, one per persona. They are cleared on reload and replaced as a whole by
   * generateDiot.
   */
  List<DiotRow2> providers;

  AccountRow diotOptions;
  /**
   * Created on the first refreshProviderLabels call and kept, so later edits reuse the same dialog
   * instance.
   */
  DiotUpdateDialog providerDialog;

  @Override
  public String getTitle() {
    return "Impuestos » DIOT 2025";
  }

  @Override
  public String getDescription() {
    return "Genera la información para la DIOT y la exporta a txt para su carga batch en la aplicación WEB del SAT";
  }

  /**
   * Builds the toolbar row and the scrollable results area below it. The item listeners are
   * attached only after both combos are filled and the year is selected, so filling them here
   * never calls loadCalculation. The returned panel is the form content; the grid itself is placed
   * later by buildSummaryPanel.
   */
  @Override
  protected JComponent createFormContent() {
    yearCombo = GuiUtils.createEditableAutocompletableComboBox();
    periodCombo = GuiUtils.createEditableAutocompletableComboBox();

    // The scroll pane starts empty; its view is set on each call to buildSummaryPanel.
    scrollPane = new JScrollPane();
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    // A unit increment of 16 makes each wheel notch or arrow click move 16 pixels rather than the
    // scroll bar's default single unit.
    scrollPane.getVerticalScrollBar().setUnitIncrement(16);

    // providers must exist before reloadData or a combo listener runs, since both paths clear it
    // before anything else.
    providers = new ArrayList<>();

    // Example: if the current year is Y, the year combo ends up listing Y, Y-1 and so on down to
    // 2025, newest first, and index 0 is the current year.
    var now = YearMonth.now();
    // Years run from 2025 to the current year, newest first.
    IntStream.range(2025, now.getYear() + 1).boxed().sorted(Comparator.reverseOrder()).forEach(i -> yearCombo.addItem(new NamedObject(i, Integer.toString(i))));
    // In January the second entry, the previous year, is selected so the selection lands on the
    // year that holds the month just closed.
    yearCombo.setSelectedIndex(now.getMonth() == Month.JANUARY ? 1 : 0);

    FormUtils.fillMonths(periodCombo, false);

    // Eight column slots: year and month with a 10 gap, then after a 20 gap the generate button,
    // the vertical separator, three more buttons and finally the red note, which fills and grows.
    // The second row, after a 10 gap, fills and grows for the scroll pane.
    var panel = new JPanel(new MigLayout("insets 0", "[]10[]20[]5[]5[]5[]5[]5[fill,grow]", "[]10[fill,grow]"));
    panel.setBorder(BorderFactory.createEmptyBorder(11, 14, 11, 14));
    panel.add(yearCombo);
    panel.add(periodCombo);

    // Each action object receives this panel in its constructor; the button is wrapped by
    // GuiUtils.reporteForm before it is added.
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerarDiotAction(this))));
    panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ClearResultAction(this))));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CargaBatchAction2(this))));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarCalculoAction(this))));
    // wrap closes the toolbar line after the note, so the next component starts the second row.
    panel.add(GuiUtils.createColoredBoldLabel("NOTA: Por el momento CoFac no muestra/genera información sobre importaciones", Color.RED), "wrap");

    // span takes every column of the second row, and the row spec fill,grow lets the scroll pane
    // take the remaining height.
    panel.add(scrollPane, "span, grow");

    // Any year or month change reloads the stored calculation. Errors are reported in a dialog
    // instead of escaping the listener.
    var listener = (ItemListener) e -> {
      try {
        loadCalculation();
      } catch (Exception ex) {
        ex.printStackTrace();
        // CatalogConstants.errorMessage turns the exception into the dialog text, while the stack
        // trace still goes to standard error for diagnosis.
        JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
      }
    };

    // The same listener serves both combos. A JComboBox sends one item event for the deselected
    // item and one for the selected item, and the listener does not check which, so each selection
    // change can call loadCalculation more than once.
    yearCombo.addItemListener(listener);
    periodCombo.addItemListener(listener);
    return panel;
  }

  @Override
  protected void reloadData() {
    // The combos are enabled only while a company is selected.
    yearCombo.setEnabled(getSession().isCompanySelected());
    periodCombo.setEnabled(getSession().isCompanySelected());
    // Clearing before the branch means neither path can show rows left over from a previous
    // company or period.
    providers.clear();

    // With no company the panel is rebuilt empty, since providers was just cleared.
    if (getSession().isCompanySelected()) {
      loadCalculation();
    } else {
      // buildSummaryPanel with the cleared list shows the headers and the "no records" message.
      buildSummaryPanel();
    }

  }

  /**
   * Loads the stored DIOT calculation for the selected year and month and rebuilds the rows from
   * its JSON totals. A background thread then fills each row's payment and refund detail. diotId
   * is reset first so a missing calculation leads to a new save.
   */
  private void loadCalculation() {
    // Both selections must be NamedObject items: the year's id and the month's name are the keys
    // of the stored calculation queried below.
    var year = (NamedObject) yearCombo.getSelectedItem();
    var period = (NamedObject) periodCombo.getSelectedItem();

    providers.clear();
    diotId = 0;

    // The month is matched by its name, the same value generateDiot saves with.
    var calculos = getQueryService().calcularImpuestos(Arrays.asList(
      FilterFactory.eq("e.aplicapara", "DIOT"),
      FilterFactory.eq("e.anio", year.getId()),
      FilterFactory.eq("e.periodicidad", period.getName())
    ));

    // Conserva solo el primer cálculo y elimina los duplicados
    for (var i = calculos.size() - 1; i > 0; i--) {
      // The loop stops at index 1, so only the first calculation survives. With three results,
      // indexes 2 and 1 are deleted.
      getRecordService().cancelEjercicioClave(calculos.get(i).getId());
    }

    // With nothing stored, only the empty grid is drawn and no detail thread is started.
    if (calculos.size() == 0) {
      buildSummaryPanel();
      return;
    }

    // Keeping this id makes the next generateDiot update this calculation instead of inserting
    // another.
    diotId = calculos.get(0).getId();

    // The loader expects the shape generateDiot writes: a version number, the proporcion value and
    // the proveedores array of per-persona entries.
    var txt = calculos.get(0).getValores();
    // new JSONObject throws on text that is not a JSON object; when this runs from a combo change,
    // the listener turns that into the error dialog.
    var json = new JSONObject(txt);
    // Each entry pairs a row with its stored payment ids on the left and refund ids on the right,
    // so the background thread can attach detail to the matching row without reading the JSON
    // again.
    List<Pair<DiotRow2, Pair<List<Integer>, List<Integer>>>> pairs = new ArrayList<>();

    // Only JSON with version 2025.0 is read here; any other content leaves providers empty.
    if (json.has("version") && json.getDouble("version") == 2025.0) {
      // getJSONArray throws when "proveedores" is absent, so a version 2025.0 record must always
      // carry the array, even when it is empty.
      var proveedores = json.getJSONArray("proveedores");

      // Ids are collected in a first pass so every persona can be fetched with one query instead
      // of one query per provider.
      List<Integer> personaIds = new ArrayList<>();
      for (var i = 0; i < proveedores.length(); i++) {
        var obj2 = proveedores.getJSONObject(i);
        personaIds.add(obj2.getInt("personaId"));
      }

      // An empty "proveedores" array shows the "no records" panel without querying personas.
      if (personaIds.size() == 0) {
        buildSummaryPanel();
        return;
      }

      // All personas are fetched in one query and keyed by id. The stored JSON holds one entry per
      // persona, so the keys are unique.
      var personas = getQueryService().findPersonas(Arrays.asList(FilterFactory.anyEq("e.id", personaIds)), null, -1, -1).stream().collect(Collectors.toMap(PersonaDto::getId, Function.identity()));

      // Second pass over the same array, now with the persona map ready, building one row per
      // stored entry in the stored order.
      for (var i = 0; i < proveedores.length(); i++) {
        var obj = proveedores.getJSONObject(i);
        var pagos = obj.getJSONArray("pagos");
        var cobros = obj.getJSONArray("devoluciones");

        // Name, RFC, foreign data and types always come from the current persona record, never
        // from the stored JSON, which keeps only ids and amounts.
        var persona = personas.get(obj.getInt("personaId"));

        var diot = new CalculoDiot2025Dto();
        diot.setPersonaId(obj.getInt("personaId"));
        diot.setRfc(persona.getRfc());
        diot.setNombre(persona.getNombre());
        // Unlike createRow in generateDiot, which copies the foreign fiscal id and country only
        // for the generic foreign RFC, this copies them for every persona.
        diot.setIdFiscal(persona.getIdentificacionFiscal());
        diot.setPaisOrigen(persona.getPaisResidencia());
        diot.setTipoProveedor(persona.getTipoProveedor());
        diot.setTipoServicio(persona.getTipoServicio());

        // These totals are the already rounded and proportioned values written by generateDiot;
        // nothing is recalculated on load.
        diot.setTotalActosZfn(obj.getBigDecimal("totalActosZfn"));
        // org.json getBigDecimal throws JSONException when a key is missing, so every one of the
        // 28 amount keys must exist in each stored entry or the whole load fails.
        diot.setTotalDevsZfn(obj.getBigDecimal("totalDevsZfn"));
        diot.setTotalActosZfs(obj.getBigDecimal("totalActosZfs"));
        diot.setTotalDevsZfs(obj.getBigDecimal("totalDevsZfs"));
        diot.setTotalActosTasa16(obj.getBigDecimal("totalActosTasa16"));
        diot.setTotalDevsTasa16(obj.getBigDecimal("totalDevsTasa16"));

        // The six Acreditable values: for each zone the Actos field holds full-credit IVA and the
        // Prop field the proportioned IVA, as split by generateDiot.
        diot.setAcredActosZfn(obj.getBigDecimal("acredActosZfn"));
        diot.setAcredPropZfn(obj.getBigDecimal("acredPropZfn"));
        diot.setAcredActosZfs(obj.getBigDecimal("acredActosZfs"));
        diot.setAcredPropZfs(obj.getBigDecimal("acredPropZfs"));
        diot.setAcredActosTasa16(obj.getBigDecimal("acredActosTasa16"));
        diot.setAcredPropTasa16(obj.getBigDecimal("acredPropTasa16"));

        // The twelve No Acreditable values, four per zone in the order proportion,
        // requirement-failing acts, exempt and non-object, matching the grid and the export column
        // order.
        diot.setNoAcredPropZfn(obj.getBigDecimal("noAcredPropZfn"));
        diot.setNoAcredActosZfn(obj.getBigDecimal("noAcredActosZfn"));
        diot.setNoAcredExenActosZfn(obj.getBigDecimal("noAcredExenActosZfn"));
        diot.setNoAcredNoObjActosZfn(obj.getBigDecimal("noAcredNoObjActosZfn"));

        diot.setNoAcredPropZfs(obj.getBigDecimal("noAcredPropZfs"));
        diot.setNoAcredActosZfs(obj.getBigDecimal("noAcredActosZfs"));
        diot.setNoAcredExenActosZfs(obj.getBigDecimal("noAcredExenActosZfs"));
        diot.setNoAcredNoObjActosZfs(obj.getBigDecimal("noAcredNoObjActosZfs"));

        diot.setNoAcredPropTasa16(obj.getBigDecimal("noAcredPropTasa16"));
        diot.setNoAcredActosTasa16(obj.getBigDecimal("noAcredActosTasa16"));
        diot.setNoAcredExenActosTasa16(obj.getBigDecimal("noAcredExenActosTasa16"));
        diot.setNoAcredNoObjActosTasa16(obj.getBigDecimal("noAcredNoObjActosTasa16"));

        // The four Datos Adicionales values, the last four of the 28 amounts, read in the same
        // order as the last four grid columns.
        diot.setAdiIvaRetenido(obj.getBigDecimal("adiIvaRetenido"));
        diot.setAdiActosExentos(obj.getBigDecimal("adiActosExentos"));
        diot.setAdiActosTasa0(obj.getBigDecimal("adiActosTasa0"));
        diot.setAdiActosNoObjetoTerrNac(obj.getBigDecimal("adiActosNoObjetoTerrNac"));

        // The stored "pagos" ids and "devoluciones" ids are copied out as Integers; the cast
        // relies on org.json parsing whole numbers in int range as Integer.
        var ids1 = StreamSupport.stream(Spliterators.spliteratorUnknownSize(pagos.iterator(), 0), false)
          .map(e -> (Integer) e).collect(Collectors.toList());

        // Refund ids come from "devoluciones", which generateDiot fills with the ids of each row's
        // attached refunds.
        var ids2 = StreamSupport.stream(Spliterators.spliteratorUnknownSize(cobros.iterator(), 0), false)
          .map(e -> (Integer) e).collect(Collectors.toList());

        // The row's detail collections are filled later by the thread; only the dto totals are set
        // at this point.
        pairs.add(Pair.of(new DiotRow2(this, diot), Pair.of(ids1, ids2)));
      }

      // Rows are shown at once with their stored totals; the detail lists arrive later from the
      // thread.
      providers.addAll(pairs.stream().map(Pair::getKey).collect(Collectors.toList()));
      // Drawing before the thread starts means the totals appear immediately, however long the
      // detail queries below take.
      buildSummaryPanel();

      // Carga en segundo plano el detalle de pagos y devoluciones de cada proveedor
      var queryThread = new Thread(() -> {
        try {
          // This company setting is parsed by TaxUtils.mapTaxNamesByCode into the map every
          // TaxAmounts needs.
          var text = getCompanyService().findJsonObjectByName("__229__");
          // The same code-to-name map is passed to every TaxAmounts built below for payments and
          // refunds.
          var mapImpuestos = TaxUtils.mapTaxNamesByCode(text);

          // Ids from all providers are merged so that payments and refunds each need a single
          // query for the whole calculation.
          List<Integer> pids = new ArrayList<>();
          List<Integer> cids = new ArrayList<>();

          // Counter for pseudo-payment ids: -1, -2, -3 and so on. Each split part gets its own id,
          // which keys its TaxAmounts in resumenes. The counter restarts at -1 on every load,
          // matching the restart in generateDiot.
          var pencil = -1;
          for (var pair1 : pairs) {
            pids.addAll(pair1.getValue().getKey());
            cids.addAll(pair1.getValue().getValue());
          }

          // Empty maps avoid issuing a query with an empty id list.
          Map<Integer, PagoRealizadoDto> pagos = Collections.emptyMap();
          if (pids.size() > 0) {
            // toMap needs unique keys, which a query filtered by id provides; each row then looks
            // its own ids up in this shared map.
            pagos = getQueryService().findPagosRealizados(Arrays.asList(FilterFactory.anyEq("e.id", pids)), null, -1, -1).stream().collect(Collectors.toMap(PagoRealizadoDto::getId, Function.identity()));
          }

          Map<Integer, CobroRealizadoDto> cobros = Collections.emptyMap();
          if (cids.size() > 0) {
            // Refunds are looked up the same way, keyed by their id, for the per-row loop below.
            cobros = getQueryService().findCobrosRealizados(Arrays.asList(FilterFactory.anyEq("e.id", cids)), null, -1, -1).stream().collect(Collectors.toMap(CobroRealizadoDto::getId, Function.identity()));
          }

          // Every row is handled in the stored order; payments first, then refunds.
          for (var pair2 : pairs) {
            if (pids.size() > 0) {
              pair2.getKey().periodos.addAll(pids);
              List<PagoRealizadoDto> pagosRealizados = new ArrayList<>();

              // Only the ids listed in this row's own "pagos" entry are resolved into payment
              // objects for the row.
              for (var id1 : pair2.getValue().getKey()) {
                pagosRealizados.add(pagos.get(id1));
              }

              // Payments are processed in payment-date order, the same order generateDiot uses, so
              // pseudo ids are handed out in the same sequence.
              List<PagoRealizadoDto> treat = pagosRealizados.stream().sorted((e1, e2) -> e1.getFechaPago().compareTo(e2.getFechaPago())).collect(Collectors.toList());
              // The loop re-reads size() on every pass because expansion inserts pseudo-payments
              // right after index i. They are then handled on later passes in date-sorted
              // position. A "CfdiRecibido" pseudo-payment falls to the last branch. A "CxP"
              // pseudo-payment carries a one-key JSON, so it never queries movements and is never
              // split again.
              for (var i = 0; i < treat.size(); i++) {
                // treat can grow during this loop, so the element is read fresh by index each pass
                // instead of through an iterator.
                var pago = treat.get(i);

                // "CfdisRecibidos" (plural) is split into one "CfdiRecibido" part per egreso,
                // exactly as in generateDiot. Only the parts reach the row.
                if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
                  // The payment's tax JSON is parsed once; each egreso's sub-object is later
                  // copied into its own part.
                  var egresosJson = new JSONObject(pago.getImpuestosMxn());
                  // The keys of the payment's tax JSON are egreso ids as strings, and each value
                  // is that egreso's tax JSON.
                  var egresoIds = egresosJson.keySet().stream().map(Integer::new).collect(Collectors.toList());
                  // Only egresos returned by this query become parts, so a key with no matching
                  // egreso produces no part.
                  var egresos = getQueryService().findEgresos(FilterBuilders.eq("e.id", egresoIds), null, -1, -1);
                  List<PagoRealizadoDto> pagos1 = new ArrayList<>();
                  for (var egreso : egresos) {
                    JSONObject pagoJson = new JSONObject();
                    // Each part carries a one-key JSON with only that egreso's tax data, so its
                    // TaxAmounts covers just that CFDI.
                    pagoJson.put(Integer.toString(egreso.getId()), egresosJson.getJSONObject(Integer.toString(egreso.getId())));
                    var pseudoPago = new PagoRealizadoDto();
                    // pencil-- assigns the current counter value to this part and lowers the
                    // counter, so the next part gets the next negative id.
                    pseudoPago.setId(pencil--);
                    pseudoPago.setTipoDocumento("CfdiRecibido");
                    pseudoPago.setConcepto("CFDI " + CfdiReportUtils.egresoLabel(egreso));
                    // The part's beneficiary is taken from the egreso's persona rather than from
                    // the parent payment.
                    pseudoPago.setBeneficiarioId(egreso.getPersonaId());
                    // The deducible class is inherited from the parent payment, since the part
                    // itself has no own record.
                    pseudoPago.setDeducible(pago.getDeducible());
                    pseudoPago.setImpuestosMxn(pagoJson.toString());
                    // Setting movimientos equal to the negative id makes Math.max(id, movimientos)
                    // return that same id when the part is recorded.
                    pseudoPago.setMovimientos(pseudoPago.getId());
                    pagos1.add(pseudoPago);
                  }
                  // Inserting right after i keeps the parts directly behind their parent; the
                  // parent itself reaches neither pagos nor resumenes.
                  treat.addAll(i + 1, pagos1);
                } else if ("CxP".equals(pago.getTipoDocumento())) {
                  // The CxP tax JSON is keyed per account entry; its key count decides whether
                  // movements are queried at all.
                  var obj = new JSONObject(pago.getImpuestosMxn());
                  // Only multi-key CxP payments query their movements; a single key means one
                  // account and no split.
                  var movimientos = obj.length() > 1
                    ? getQueryService().findCuentasPorPagarMovimiento(FilterBuilders.eq("e.pagorealizado_id", pago.getId()), null, -1, -1)
                    : Collections.<CuentaPorPagarMovimientoDto>emptyList();

                  // Split the payment among beneficiaries only when its movements name more than
                  // one; otherwise the payment stays whole.
                  if (movimientos.stream().collect(Collectors.groupingBy(CuentaPorPagarMovimientoDto::getCuentaBeneficiarioId)).size() > 1) {
                    // One part is built per movement, not per beneficiary, so two movements for
                    // the same beneficiary give two parts.
                    List<PagoRealizadoDto> pagos2 = new ArrayList<>();
                    for (var movimiento : movimientos) {
                      // Each part's JSON is keyed by the movement's cuenta egreso id and holds the
                      // slice that TaxUtils.getCuentaEgresoJson takes from the parent's tax JSON.
                      var impuestosMxn = new JSONObject().put(Integer.toString(movimiento.getCuentaEgresoId()), TaxUtils.getCuentaEgresoJson(movimiento, obj));

                      var pseudoPago = new PagoRealizadoDto();
                      pseudoPago.setId(pencil--);
                      pseudoPago.setTipoDocumento("CxP");
                      pseudoPago.setConcepto(movimiento.getCuentaConcepto());
                      // The part is credited to the account's beneficiary, which is what spreads
                      // one payment across several personas.
                      pseudoPago.setBeneficiarioId(movimiento.getCuentaBeneficiarioId());
                      pseudoPago.setDeducible(pago.getDeducible());
                      pseudoPago.setImpuestosMxn(impuestosMxn.toString());
                      pseudoPago.setMovimientos(pseudoPago.getId());
                      pagos2.add(pseudoPago);
                    }
                    // Same insertion rule as the CFDI split: parts follow their parent and are
                    // processed on the next passes.
                    treat.addAll(i + 1, pagos2);
                  } else {
                    // The CxP payment is kept whole and its TaxAmounts is keyed by its own id.
                    pair2.getKey().pagos.add(pago);
                    pair2.getKey().resumenes.put(pago.getId(), new TaxAmounts(pago.getImpuestosMxn(), mapImpuestos));
                  }
                } else {
                  // Any other document type is recorded whole, keyed by its own id in resumenes.
                  pair2.getKey().pagos.add(pago);
                  pair2.getKey().resumenes.put(pago.getId(), new TaxAmounts(pago.getImpuestosMxn(), mapImpuestos));
                }
              }
            }

            // Refunds are attached whatever happened to the payments, including rows whose "pagos"
            // array was empty.
            for (var id2 : pair2.getValue().getValue()) {
              var cobro = cobros.get(id2);
              pair2.getKey().cobros.add(cobro);
              // The refund's TaxAmounts is built from its own tax JSON with the same tax-name map
              // used for payments.
              pair2.getKey().resumenes.put(cobro.getId(), new TaxAmounts(cobro.getImpuestosMxn(), mapImpuestos));
            }
          }
        } catch (Exception ex) {
          // A failure only prints the stack trace; the rows keep their stored totals and whatever
          // detail was attached before the failure.
          ex.printStackTrace();
        }
      });

      // As a daemon thread it does not keep the application alive if the window closes while
      // queries are still running.
      queryThread.setDaemon(true);
      // A fixed name makes this worker easy to pick out in thread dumps.
      queryThread.setName("Diot");
      queryThread.start();

    }
  }

  /**
   * Rebuilds the whole grid from providers: group titles, 31 header cells, one line of 31 cells
   * per row and, when rows exist, a footer line with the count and totals.
   */
  private void buildSummaryPanel() {
    // Every header cell is a bold label whose tooltip carries the long description behind the
    // short caption.
    BiFunction<String, String, JLabel> createHeaderLabel = (text, tooltip) -> {
      var label = GuiUtils.createBoldLabel(text);
      label.setToolTipText(tooltip);
      return label;
    };

    // The layout has 3 fixed data columns plus 28 amount columns, 31 in total, to match "wrap 31".
    // The wider 15 gap comes before amount columns 0, 6, 12 and 24, where the groups Valor,
    // Acreditable, No Acreditable and Adicionales begin.
    var layout = "[200!]3[70!]3[100!]";
    // Example: the string starts "[200!]3[70!]3[100!]15[80!]3[80!]" because amount column 0 gets
    // the 15 gap and column 1 gets 3; every amount column is fixed at 80 pixels.
    for (var i = 0; i < 28; i++) {
      layout += (i == 0 || i == 6 || i == 12 || i == 24) ? "15" : "3";
      layout += "[80!]";
    }

    // wrap 31 makes MigLayout start a new line after every 31 cells, so each header, row and
    // footer list below must add exactly 31 cells or every later line shifts.
    var panel = new JPanel(new MigLayout("insets 0, wrap 31", layout));

    // The group separators span 3 + 6 + 6 + 12 + 4 = 31 columns, one full row, so the header
    // labels start a new line.
    panel.add(DefaultComponentFactory.getInstance().createSeparator("Datos del Tercero Declarado"), "spanx 3, growx");
    panel.add(DefaultComponentFactory.getInstance().createSeparator("Valor de los Actos o Actividades"), "spanx 6, growx");
    panel.add(DefaultComponentFactory.getInstance().createSeparator("IVA Acreditable"), "spanx 6, growx");
    panel.add(DefaultComponentFactory.getInstance().createSeparator("IVA No Acreditable"), "spanx 12, growx");
    panel.add(DefaultComponentFactory.getInstance().createSeparator("Datos Adicionales"), "spanx 4, growx");

    // Header labels go in the same order as the amount fields added per row and in the JSON: 3
    // data columns, then 28 amounts.
    panel.add(createHeaderLabel.apply("Proveedor", "Nombre del Proveedor"), "al left");
    panel.add(createHeaderLabel.apply("Tipo", "Tipo de Proveedor"), "al c");
    panel.add(createHeaderLabel.apply("Servicio", "Tipo de Servicio"), "al c");

    // Valor group: pairs of acts and refunds for the northern border, the southern border and the
    // 16% rate, in the order of the dto getters used per row.
    panel.add(createHeaderLabel.apply("Actos RFN", "Valor total de actos o actividades pagadas / Actos o actividades pagados en la región fronteriza norte"), "align c");
    panel.add(createHeaderLabel.apply("Devs RFN", "Devoluciones, descuentos y bonificaciones / Actos o actividades pagados en la región fronteriza norte"), "align c");
    panel.add(createHeaderLabel.apply("Actos RFS", "Valor total de actos o actividades pagadas / Actos o actividades pagados en la región fronteriza sur"), "align c");
    panel.add(createHeaderLabel.apply("Devs RFS", "Devoluciones, descuentos y bonificaciones / Actos o actividades pagados en la región fronteriza sur"), "align c");
    panel.add(createHeaderLabel.apply("Tasa 16%", "Valor total de actos o actividades pagadas / Actos o actividades totales pagados a la tasa del 16% de IVA"), "align c");
    panel.add(createHeaderLabel.apply("Devs 16%", "Devoluciones, descuentos y bonificaciones / Actos o actividades totales pagados a la tasa del 16% de IVA"), "align c");

    // Acreditable group: per zone the Grav column receives full-credit IVA and the Prop column
    // proportioned IVA, depending on whether the proportion was exactly 1.
    panel.add(createHeaderLabel.apply("Grav RFN", "Exclusivamente de actividades gravadas / Monto del IVA pagado acreditable en la región fronteriza norte"), "align c");
    panel.add(createHeaderLabel.apply("Prop RFN", "Asociado a actividades por las cuales se aplicó una proporción / Monto del IVA pagado acreditable en la región fronteriza norte"), "align c");
    panel.add(createHeaderLabel.apply("Grav RFS", "Exclusivamente de actividades gravadas / Monto del IVA pagado acreditable en la región fronteriza sur"), "align c");
    panel.add(createHeaderLabel.apply("Prop RFS", "Asociado a actividades por las cuales se aplicó una proporción / Monto del IVA pagado acreditable en la región fronteriza sur"), "align c");
    panel.add(createHeaderLabel.apply("Grav T. 16%", "Exclusivamente de actividades gravadas / Monto del IVA pagado (acreditable a la tasa del 16%)"), "align c");
    panel.add(createHeaderLabel.apply("Prop T. 16%", "Asociado a actividades por las cuales se aplicó una proporción / Monto del IVA pagado (acreditable a la tasa del 16%)"), "align c");

    // No Acreditable group, four headers per zone in the order proportion, requirements, exempt
    // and non-object, repeated for northern border, southern border and 16%.
    panel.add(createHeaderLabel.apply("Prop RFN", "Asociado a actividades por las cuales se aplicó una proporción / Monto del IVA pagado no acreditable en la región fronteriza norte"), "align c");
    panel.add(createHeaderLabel.apply("Actos RFN", "Asociado a actividades que no cumple con requisitos / Monto del IVA pagado no acreditable en la región fronteriza norte"), "align c");
    panel.add(createHeaderLabel.apply("Exento RFN", "Asociado a actividades exentas / Monto del IVA pagado no acreditable en la región fronteriza norte"), "align c");
    panel.add(createHeaderLabel.apply("No Obj. RFN", "Asociado a actividades no objeto / Monto del IVA pagado no acreditable en la región fronteriza norte"), "align c");

    panel.add(createHeaderLabel.apply("Prop RFS", "Asociado a actividades por las cuales se aplicó una proporción / Monto del IVA pagado no acreditable en la región fronteriza sur"), "align c");
    panel.add(createHeaderLabel.apply("Actos RFS", "Asociado a actividades que no cumple con requisitos / Monto del IVA pagado no acreditable en la región fronteriza sur"), "align c");
    panel.add(createHeaderLabel.apply("Exento RFS", "Asociado a actividades exentas / Monto del IVA pagado no acreditable en la región fronteriza sur"), "align c");
    panel.add(createHeaderLabel.apply("No Obj. RFS", "Asociado a actividades no objeto / Monto del IVA pagado no acreditable en la región fronteriza sur"), "align c");

    panel.add(createHeaderLabel.apply("Prop T. 16%", "Asociado a actividades por las cuales se aplicó una proporción / Monto del IVA pagado (no acreditable a la tasa del 16%)"), "align c");
    panel.add(createHeaderLabel.apply("Actos T. 16%", "Asociado a actividades que no cumple con requisitos / Monto del IVA pagado (no acreditable a la tasa del 16%)"), "align c");
    panel.add(createHeaderLabel.apply("Exento T. 16%", "Asociado a actividades exentas / Monto del IVA pagado (no acreditable a la tasa del 16%)"), "align c");
    panel.add(createHeaderLabel.apply("No Obj. T. 16%", "Asociado a actividades no objeto / Monto del IVA pagado (no acreditable a la tasa del 16%)"), "align c");

    // Datos Adicionales group: withheld IVA, exempt acts, zero-rate acts and non-object acts.
    panel.add(createHeaderLabel.apply("IVA Ret", "IVA retenido por el contribuyente"), "align c");
    panel.add(createHeaderLabel.apply("IVA Exento", "Actos o actividades pagados por los que no se pagará el IVA (Exentos)"), "align c");
    panel.add(createHeaderLabel.apply("IVA T. 0%", "Demás actos o actividades pagados a la tasa del 0% de IVA"), "align c");
    panel.add(createHeaderLabel.apply("No Obj. Nac", "Actos o actividades no objeto del IVA realizados en territorio nacional"), "align c");

    // The "no records" label spans the rest of the line, and no footer or totals are drawn for an
    // empty list.
    if (providers.size() == 0) {
      panel.add(GuiUtils.createBoldSizedLabel("No se encontraron registros", 16), "span");
    } else {
      // One accumulator per amount column, starting at zero and summed with bgAdd for each row.
      var gtTotalActosZfn = NumericUtils.ZERO;
      var gtTotalDevsZfn = NumericUtils.ZERO;
      var gtTotalActosZfs = NumericUtils.ZERO;
      var gtTotalDevsZfs = NumericUtils.ZERO;
      var gtTotalActosTasa16 = NumericUtils.ZERO;
      var gtTotalDevsTasa16 = NumericUtils.ZERO;

      var gtAcredActosZfn = NumericUtils.ZERO;
      var gtAcredPropZfn = NumericUtils.ZERO;
      var gtAcredActosZfs = NumericUtils.ZERO;
      var gtAcredPropZfs = NumericUtils.ZERO;
      var gtAcredActosTasa16 = NumericUtils.ZERO;
      var gtAcredPropTasa16 = NumericUtils.ZERO;

      var gtNoAcredPropZfn = NumericUtils.ZERO;
      var gtNoAcredActosZfn = NumericUtils.ZERO;
      var gtNoAcredExenActosZfn = NumericUtils.ZERO;
      var gtNoAcredNoObjActosZfn = NumericUtils.ZERO;
      var gtNoAcredPropZfs = NumericUtils.ZERO;
      var gtNoAcredActosZfs = NumericUtils.ZERO;
      var gtNoAcredExenActosZfs = NumericUtils.ZERO;
      var gtNoAcredNoObjActosZfs = NumericUtils.ZERO;
      var gtNoAcredPropTasa16 = NumericUtils.ZERO;
      var gtNoAcredActosTasa16 = NumericUtils.ZERO;
      var gtNoAcredExenActosTasa16 = NumericUtils.ZERO;
      var gtNoAcredNoObjActosTasa16 = NumericUtils.ZERO;

      var gtAdiIvaRetenido = NumericUtils.ZERO;
      var gtAdiActosExentos = NumericUtils.ZERO;
      var gtAdiActosTasa0 = NumericUtils.ZERO;
      var gtAdiActosNoObjetoTerrNac = NumericUtils.ZERO;

      // The three labels belong to the row and are moved into each new grid, so text set by
      // refreshProviderLabels survives a rebuild; the amount fields are created fresh every time.
      for (var row : providers) {
        // wmax caps each label to its fixed column width so a long name cannot widen the column.
        panel.add(row.nombreLabel, "wmax 200, al l");
        panel.add(row.tipoProveedorLabel, "wmax 70, al c");
        panel.add(row.tipoServicioLabel, "wmax 100, al c");

        // Amount cells follow the header order exactly; a cell added out of order would silently
        // land under the wrong header.
        panel.add(createAmountField(row.dto.getTotalActosZfn()), "growx");
        panel.add(createAmountField(row.dto.getTotalDevsZfn()), "growx");
        panel.add(createAmountField(row.dto.getTotalActosZfs()), "growx");
        panel.add(createAmountField(row.dto.getTotalDevsZfs()), "growx");
        panel.add(createAmountField(row.dto.getTotalActosTasa16()), "growx");
        panel.add(createAmountField(row.dto.getTotalDevsTasa16()), "growx");

        panel.add(createAmountField(row.dto.getAcredActosZfn()), "growx");
        panel.add(createAmountField(row.dto.getAcredPropZfn()), "growx");
        panel.add(createAmountField(row.dto.getAcredActosZfs()), "growx");
        panel.add(createAmountField(row.dto.getAcredPropZfs()), "growx");
        panel.add(createAmountField(row.dto.getAcredActosTasa16()), "growx");
        panel.add(createAmountField(row.dto.getAcredPropTasa16()), "growx");

        panel.add(createAmountField(row.dto.getNoAcredPropZfn()), "growx");
        panel.add(createAmountField(row.dto.getNoAcredActosZfn()), "growx");
        panel.add(createAmountField(row.dto.getNoAcredExenActosZfn()), "growx");
        panel.add(createAmountField(row.dto.getNoAcredNoObjActosZfn()), "growx");

        panel.add(createAmountField(row.dto.getNoAcredPropZfs()), "growx");
        panel.add(createAmountField(row.dto.getNoAcredActosZfs()), "growx");
        panel.add(createAmountField(row.dto.getNoAcredExenActosZfs()), "growx");
        panel.add(createAmountField(row.dto.getNoAcredNoObjActosZfs()), "growx");

        panel.add(createAmountField(row.dto.getNoAcredPropTasa16()), "growx");
        panel.add(createAmountField(row.dto.getNoAcredActosTasa16()), "growx");
        panel.add(createAmountField(row.dto.getNoAcredExenActosTasa16()), "growx");
        panel.add(createAmountField(row.dto.getNoAcredNoObjActosTasa16()), "growx");

        panel.add(createAmountField(row.dto.getAdiIvaRetenido()), "growx");
        panel.add(createAmountField(row.dto.getAdiActosExentos()), "growx");
        panel.add(createAmountField(row.dto.getAdiActosTasa0()), "growx");
        panel.add(createAmountField(row.dto.getAdiActosNoObjetoTerrNac()), "growx");

        // The totals are summed from the same dto values shown above, which are already whole
        // numbers after generation or load, so the footer matches the visible cells.
        gtTotalActosZfn = NumericUtils.bgAdd(gtTotalActosZfn, row.dto.getTotalActosZfn());
        gtTotalDevsZfn = NumericUtils.bgAdd(gtTotalDevsZfn, row.dto.getTotalDevsZfn());
        gtTotalActosZfs = NumericUtils.bgAdd(gtTotalActosZfs, row.dto.getTotalActosZfs());
        gtTotalDevsZfs = NumericUtils.bgAdd(gtTotalDevsZfs, row.dto.getTotalDevsZfs());
        gtTotalActosTasa16 = NumericUtils.bgAdd(gtTotalActosTasa16, row.dto.getTotalActosTasa16());
        gtTotalDevsTasa16 = NumericUtils.bgAdd(gtTotalDevsTasa16, row.dto.getTotalDevsTasa16());

        gtAcredActosZfn = NumericUtils.bgAdd(gtAcredActosZfn, row.dto.getAcredActosZfn());
        gtAcredPropZfn = NumericUtils.bgAdd(gtAcredPropZfn, row.dto.getAcredPropZfn());
        gtAcredActosZfs = NumericUtils.bgAdd(gtAcredActosZfs, row.dto.getAcredActosZfs());
        gtAcredPropZfs = NumericUtils.bgAdd(gtAcredPropZfs, row.dto.getAcredPropZfs());
        gtAcredActosTasa16 = NumericUtils.bgAdd(gtAcredActosTasa16, row.dto.getAcredActosTasa16());
        gtAcredPropTasa16 = NumericUtils.bgAdd(gtAcredPropTasa16, row.dto.getAcredPropTasa16());

        gtNoAcredPropZfn = NumericUtils.bgAdd(gtNoAcredPropZfn, row.dto.getNoAcredPropZfn());
        gtNoAcredActosZfn = NumericUtils.bgAdd(gtNoAcredActosZfn, row.dto.getNoAcredActosZfn());
        gtNoAcredExenActosZfn = NumericUtils.bgAdd(gtNoAcredExenActosZfn, row.dto.getNoAcredExenActosZfn());
        gtNoAcredNoObjActosZfn = NumericUtils.bgAdd(gtNoAcredNoObjActosZfn, row.dto.getNoAcredNoObjActosZfn());

        gtNoAcredPropZfs = NumericUtils.bgAdd(gtNoAcredPropZfs, row.dto.getNoAcredPropZfs());
        gtNoAcredActosZfs = NumericUtils.bgAdd(gtNoAcredActosZfs, row.dto.getNoAcredActosZfs());
        gtNoAcredExenActosZfs = NumericUtils.bgAdd(gtNoAcredExenActosZfs, row.dto.getNoAcredExenActosZfs());
        gtNoAcredNoObjActosZfs = NumericUtils.bgAdd(gtNoAcredNoObjActosZfs, row.dto.getNoAcredNoObjActosZfs());

        gtNoAcredPropTasa16 = NumericUtils.bgAdd(gtNoAcredPropTasa16, row.dto.getNoAcredPropTasa16());
        gtNoAcredActosTasa16 = NumericUtils.bgAdd(gtNoAcredActosTasa16, row.dto.getNoAcredActosTasa16());
        gtNoAcredExenActosTasa16 = NumericUtils.bgAdd(gtNoAcredExenActosTasa16, row.dto.getNoAcredExenActosTasa16());
        gtNoAcredNoObjActosTasa16 = NumericUtils.bgAdd(gtNoAcredNoObjActosTasa16, row.dto.getNoAcredNoObjActosTasa16());

        gtAdiIvaRetenido = NumericUtils.bgAdd(gtAdiIvaRetenido, row.dto.getAdiIvaRetenido());
        gtAdiActosExentos = NumericUtils.bgAdd(gtAdiActosExentos, row.dto.getAdiActosExentos());
        gtAdiActosTasa0 = NumericUtils.bgAdd(gtAdiActosTasa0, row.dto.getAdiActosTasa0());
        gtAdiActosNoObjetoTerrNac = NumericUtils.bgAdd(gtAdiActosNoObjetoTerrNac, row.dto.getAdiActosNoObjetoTerrNac());

      }

      // A full-width separator ends the last row line and puts the footer on its own line.
      panel.add(new JSeparator(), "span, growx");

      // The totals line is also 31 cells: label, count, "Totales" label and 28 amounts. Changing a
      // column means changing every list in this method.
      panel.add(GuiUtils.createBoldLabel("No. de Proveedores"), "align r");
      // The count is the number of rows, one per persona.
      panel.add(GuiUtils.createSimpleLabel(Integer.toString(providers.size())), "align c");

      // The "Totales" label takes the third column so the first amount total falls under the first
      // amount column.
      panel.add(GuiUtils.createBoldLabel("Totales"), "align r");
      panel.add(createAmountField(gtTotalActosZfn), "growx");
      panel.add(createAmountField(gtTotalDevsZfn), "growx");
      panel.add(createAmountField(gtTotalActosZfs), "growx");
      panel.add(createAmountField(gtTotalDevsZfs), "growx");
      panel.add(createAmountField(gtTotalActosTasa16), "growx");
      panel.add(createAmountField(gtTotalDevsTasa16), "growx");

      panel.add(createAmountField(gtAcredActosZfn), "growx");
      panel.add(createAmountField(gtAcredPropZfn), "growx");
      panel.add(createAmountField(gtAcredActosZfs), "growx");
      panel.add(createAmountField(gtAcredPropZfs), "growx");
      panel.add(createAmountField(gtAcredActosTasa16), "growx");
      panel.add(createAmountField(gtAcredPropTasa16), "growx");

      panel.add(createAmountField(gtNoAcredPropZfn), "growx");
      panel.add(createAmountField(gtNoAcredActosZfn), "growx");
      panel.add(createAmountField(gtNoAcredExenActosZfn), "growx");
      panel.add(createAmountField(gtNoAcredNoObjActosZfn), "growx");

      panel.add(createAmountField(gtNoAcredPropZfs), "growx");
      panel.add(createAmountField(gtNoAcredActosZfs), "growx");
      panel.add(createAmountField(gtNoAcredExenActosZfs), "growx");
      panel.add(createAmountField(gtNoAcredNoObjActosZfs), "growx");

      panel.add(createAmountField(gtNoAcredPropTasa16), "growx");
      panel.add(createAmountField(gtNoAcredActosTasa16), "growx");
      panel.add(createAmountField(gtNoAcredExenActosTasa16), "growx");
      panel.add(createAmountField(gtNoAcredNoObjActosTasa16), "growx");

      panel.add(createAmountField(gtAdiIvaRetenido), "growx");
      panel.add(createAmountField(gtAdiActosExentos), "growx");
      panel.add(createAmountField(gtAdiActosTasa0), "growx");
      panel.add(createAmountField(gtAdiActosNoObjetoTerrNac), "growx");
    }

    // Setting a new view replaces the previous grid in one step.
    scrollPane.setViewportView(panel);

    // The status key is set after every rebuild, whether or not rows exist.
    fireObjectChange(DIOT_GENERADA, null, null);
  }

  /**
   * Read-only field with 12 columns and no decimals, matching the whole-number amounts produced by
   * generateDiot.
   */
  private JTextField createAmountField(BigDecimal value) {
    // A new field is built per call, so every rebuild creates new fields instead of updating old
    // ones.
    var field = GuiUtils.createBigDecimal(12, 0, FormatUtils.MillionNoDecimalsFormat);
    field.setHorizontalAlignment(JTextField.RIGHT);
    field.setValue(value);
    GuiUtils.setReadOnly(field);
    return field;
  }

  /**
   * Builds the DIOT for the selected year and month from payments and refunds. It rounds the
   * amounts, saves or updates the stored calculation, then redraws the panel.
   */
  final void generateDiot() {
    // Same NamedObject casts as in loadCalculation; the year id and month name are also the keys
    // used when saving.
    var yearObj = (NamedObject) yearCombo.getSelectedItem();
    var periodObj = (NamedObject) periodCombo.getSelectedItem();

    // range holds the start and end date-times of the selected period; its start also supplies the
    // month used to find the IVA calculation.
    var range = FormUtils.selectedDateTimes(yearObj, periodObj);
    // When the company has this setting, generation stops with an error saying RIF taxpayers are
    // exempt from filing the DIOT.
    var isRif = getQueryService().existePorClave("__332__");
    if (isRif) {
      throw new RuntimeException("Las personas físicas que tributan en el RIF están excentos de presentar la DIOT");
    }

    // The IVA calculation is looked up for the same year and for the month name of the range
    // start. Its "ivaProporcion" decides full or proportional crediting and defaults to 1 when
    // missing.
    var calculos = getQueryService().calcularImpuestos(Filters.on().eq("e.aplicapara", "IVA").eq("e.anio", yearObj.getId()).eq("e.periodicidad", CatalogConstants.monthNameByMonth(range.getLeft().getMonth())).get());
    // One is the default, so with no IVA calculation every amount is treated as fully creditable.
    var ivaPropotion = NumericUtils.ONE;

    // Without an IVA calculation the user must confirm before continuing with a proportion of 1.
    // Cancelling leaves providers and the stored DIOT untouched.
    if (calculos.isEmpty()) {
      // The warning says that without the IVA calculation no mixed income is assumed.
      int opc = JOptionPane.showConfirmDialog(getWindow(), "El cálculo de IVA no ha sido realizado, por lo que se considerará que no hay ingresos mixtos, ¿Continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
      if (opc != JOptionPane.OK_OPTION) {
        return;
      }
    } else {
      var json = VentaJsonUtils.parseJsonOrEmpty(calculos.get(0).getValores());
      // optBigDecimal falls back to one when "ivaProporcion" is missing or cannot be read as a
      // number, keeping the full-credit path.
      ivaPropotion = json.optBigDecimal("ivaProporcion", NumericUtils.ONE);
    }

    // Exactly 1 means every amount goes to the "Actos" columns; any other proportion sends it to
    // the "Prop" columns instead.
    var fullDeduction = NumericUtils.eq(ivaPropotion, NumericUtils.ONE);

    // The payments are those dated in the period that have a beneficiary, are not issued CFDIs,
    // and are not marked "No Aplica" or "Personales". They are ordered by payment date so rows
    // accumulate chronologically, and loadCalculation sorts the same way.
    var pagos = getQueryService().findPagosRealizados(Arrays.asList(
      FilterFactory.bw("e.fechapago", range.getLeft(), range.getRight()),
      FilterFactory.notNull("e.beneficiario_id"),
      FilterFactory.notEq("e.tipodocumento", "CfdiEmitido"),
      FilterFactory.notIn("e.deducible", Arrays.asList("No Aplica", "Personales"))
    ), Arrays.asList(Order.asc("e.fechapago")), -1, -1);

    // Refunds are collections on received CFDIs with a client set, in the same date range, not
    // marked "No Aplica" as acumulable.
    var cobros = getQueryService().findCobrosRealizados(Arrays.asList(
      FilterFactory.bw("e.fechapago", range.getLeft(), range.getRight()),
      FilterFactory.notNull("e.cliente_id"),
      FilterFactory.eq("e.tipodocumento", "CfdiRecibido"),
      FilterFactory.notEq("e.acumulable", "No Aplica")
    ), Arrays.asList(Order.asc("e.fechapago")), -1, -1);

    // The persona ids come from both payment beneficiaries and refund clients, deduplicated so
    // that findPersonas receives each id once.
    List<Integer> personaIds = pagos.stream().map(PagoRealizadoDto::getBeneficiarioId).collect(Collectors.toList());
    // Refund clients are added so a persona with refunds but no payments still gets a row.
    if (cobros.size() > 0) {
      personaIds.addAll(cobros.stream().map(CobroRealizadoDto::getClienteId).collect(Collectors.toList()));
    }
    // distinct keeps the first occurrence of each id; the row order comes from sorting later, so
    // this order does not matter.
    personaIds = personaIds.stream().distinct().collect(Collectors.toList());

    // A fresh list replaces the rows; diotId keeps its value so saving updates the loaded
    // calculation.
    providers = new ArrayList<>();

    // With no payments and no refunds, providers stays empty and the empty calculation is still
    // saved below.
    if (personaIds.size() > 0) {
      // The map is extended further down with beneficiaries of split parts who were not among the
      // original payments. createRow looks every persona up here.
      Map<Integer, PersonaDto> personas = getQueryService().findPersonas(Arrays.asList(FilterFactory.anyEq("e.id", personaIds)), null, -1, -1).stream().collect(Collectors.toMap(PersonaDto::getId, e -> e));
      // The company setting is parsed into the code-to-name map each TaxAmounts needs, the same
      // way loadCalculation does it.
      var taxXml = getCompanyService().findJsonObjectByName("__229__");
      var mapImpuestos = TaxUtils.mapTaxNamesByCode(taxXml);

      // Rows by persona id; every payment, part and refund for one persona adds into the same row.
      Map<Integer, DiotRow2> map = new HashMap<>();
      // Pseudo-payment ids count down from -1, so every split part gets a distinct id. That id is
      // its key in resumenes; periodos records the original payment id.
      var pencil = -1;

      // Builds at most one row per persona, keyed by persona id, with every amount starting at
      // zero. The dto version 2.0 is separate from the 2025.0 version written into the stored
      // JSON.
      Function<Integer, DiotRow2> createRow = (id1) -> {
        // A second call for the same persona returns the existing row with its sums intact.
        DiotRow2 row1 = map.get(id1);

        if (row1 == null) {
          // The persona must already be in personas; split parts add theirs before they reach this
          // lookup.
          PersonaDto persona = personas.get(id1);
          var diot = new CalculoDiot2025Dto();
          diot.setVersion(2.0);
          diot.setPersonaId(persona.getId());
          diot.setNombre(persona.getNombre());
          diot.setRfc(persona.getRfc());

          // RFC genérico de residentes en el extranjero
          if ("XEXX010101000".equals(persona.getRfc())) {
            diot.setIdFiscal(persona.getIdentificacionFiscal());
            diot.setPaisOrigen(persona.getPaisResidencia());
          }

          diot.setTipoProveedor(persona.getTipoProveedor());
          diot.setTipoServicio(persona.getTipoServicio());

          diot.setTotalActosZfn(NumericUtils.ZERO);
          diot.setTotalDevsZfn(NumericUtils.ZERO);
          diot.setTotalActosZfs(NumericUtils.ZERO);
          diot.setTotalDevsZfs(NumericUtils.ZERO);
          diot.setTotalActosTasa16(NumericUtils.ZERO);
          diot.setTotalDevsTasa16(NumericUtils.ZERO);

          diot.setAcredActosZfn(NumericUtils.ZERO);
          diot.setAcredPropZfn(NumericUtils.ZERO);
          diot.setAcredActosZfs(NumericUtils.ZERO);
          diot.setAcredPropZfs(NumericUtils.ZERO);
          diot.setAcredActosTasa16(NumericUtils.ZERO);
          diot.setAcredPropTasa16(NumericUtils.ZERO);

          diot.setNoAcredPropZfn(NumericUtils.ZERO);
          diot.setNoAcredActosZfn(NumericUtils.ZERO);
          diot.setNoAcredExenActosZfn(NumericUtils.ZERO);
          diot.setNoAcredNoObjActosZfn(NumericUtils.ZERO);
          diot.setNoAcredPropZfs(NumericUtils.ZERO);
          diot.setNoAcredActosZfs(NumericUtils.ZERO);
          diot.setNoAcredExenActosZfs(NumericUtils.ZERO);
          diot.setNoAcredNoObjActosZfs(NumericUtils.ZERO);
          diot.setNoAcredPropTasa16(NumericUtils.ZERO);
          diot.setNoAcredActosTasa16(NumericUtils.ZERO);
          diot.setNoAcredExenActosTasa16(NumericUtils.ZERO);
          diot.setNoAcredNoObjActosTasa16(NumericUtils.ZERO);

          diot.setAdiIvaRetenido(NumericUtils.ZERO);
          diot.setAdiActosExentos(NumericUtils.ZERO);
          diot.setAdiActosTasa0(NumericUtils.ZERO);
          diot.setAdiActosNoObjetoTerrNac(NumericUtils.ZERO);

          // The new row starts with every amount at zero so later bgAdd and bgDel calls always
          // have a value to work on.
          row1 = new DiotRow2(this, diot);
          map.put(persona.getId(), row1);
        }

        return row1;
      };

      // The loop re-reads size() because expanded payments insert their parts right after index i,
      // and those parts are processed on the following passes. pagos must therefore be a
      // modifiable list. Pseudo-payments never expand again: "CfdiRecibido" is not
      // "CfdisRecibidos", and a "CxP" part carries one key only.
      for (var i = 0; i < pagos.size(); i++) {
        // The element is read by index each pass because inserted parts shift the positions that
        // follow i.
        var pago = pagos.get(i);
        // Un pago de varios CFDIs se divide en pseudo-pagos con ids negativos, uno por CFDI
        if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
          // The keys of this JSON are egreso ids, and each value is that egreso's tax JSON.
          var egresosJson = new JSONObject(pago.getImpuestosMxn());
          // Every key must be a decimal integer, since each one is turned into an Integer for the
          // egreso query.
          var egresoIds = egresosJson.keySet().stream().map(Integer::new).collect(Collectors.toList());
          // Only egresos found by the query become parts, so a key with no matching egreso yields
          // no part.
          var egresos = getQueryService().findEgresos(FilterBuilders.eq("e.id", egresoIds), null, -1, -1);

          List<PagoRealizadoDto> pagos1 = new ArrayList<>();
          for (var egreso : egresos) {
            // The part's JSON has one key, so its TaxAmounts later sees only that CFDI's amounts.
            var pagoJson = new JSONObject().put(Integer.toString(egreso.getId()), egresosJson.getJSONObject(Integer.toString(egreso.getId())));

            var pseudoPago = new PagoRealizadoDto();
            // pencil-- gives this part the current counter value and lowers the counter for the
            // next part.
            pseudoPago.setId(pencil--);
            pseudoPago.setTipoDocumento("CfdiRecibido");
            pseudoPago.setConcepto("CFDI " + CfdiReportUtils.egresoLabel(egreso));
            // The part is credited to the egreso's persona, not to the parent payment's
            // beneficiary.
            pseudoPago.setBeneficiarioId(egreso.getPersonaId());
            pseudoPago.setDeducible(pago.getDeducible());
            pseudoPago.setImpuestosMxn(pagoJson.toString());
            // movimientos holds the original payment id, so Math.max(id, movimientos) on line 920
            // gives back that stored id for periodos.
            pseudoPago.setMovimientos(pago.getId());
            pagos1.add(pseudoPago);

            // A split part may name a persona outside the first query. It is fetched now so
            // createRow finds it when this part is processed.
            if (!personas.containsKey(pseudoPago.getBeneficiarioId())) {
              // The fetched persona is cached in personas, so later parts for the same persona
              // skip this query.
              var egPersona = getQueryService().findPersona(FilterBuilders.byId(pseudoPago.getBeneficiarioId()));
              personas.put(egPersona.getId(), egPersona);
            }
          }

          // The parts are inserted right after the current payment so they are processed next in
          // date order. The "CfdisRecibidos" payment itself is never added to a row.
          pagos.addAll(i + 1, pagos1);
        } else if ("CxP".equals(pago.getTipoDocumento())) {
          // The key count of the CxP tax JSON decides whether movements are queried at all.
          var pagoJson = new JSONObject(pago.getImpuestosMxn());
          // A CxP payment whose tax JSON has a single key covers one account, so no movement query
          // is needed. The empty list then groups to size 0 and takes the else branch.
          var movimientos = pagoJson.length() > 1
            ? getQueryService().findCuentasPorPagarMovimiento(FilterBuilders.eq("e.pagorealizado_id", pago.getId()), null, -1, -1)
            : Collections.<CuentaPorPagarMovimientoDto>emptyList();

          // Splitting happens only when the movements name more than one beneficiary. Movements
          // for a single beneficiary, or no movements at all, leave the payment whole for its own
          // beneficiary. Each split part moves only the tax JSON of its own account-payable entry.
          if (movimientos.stream().collect(Collectors.groupingBy(CuentaPorPagarMovimientoDto::getCuentaBeneficiarioId)).size() > 1) {
            // One part per movement, so several movements for one beneficiary give several parts
            // that add into the same row.
            List<PagoRealizadoDto> pagos2 = new ArrayList<>();
            for (var movimiento : movimientos) {
              // Each part's JSON is keyed by the movement's cuenta egreso id with the slice
              // TaxUtils.getCuentaEgresoJson takes from the parent's tax JSON.
              var impuestosMxn = new JSONObject().put(Integer.toString(movimiento.getCuentaEgresoId()), TaxUtils.getCuentaEgresoJson(movimiento, pagoJson));

              var pseudoPago = new PagoRealizadoDto();
              pseudoPago.setId(pencil--);
              pseudoPago.setTipoDocumento("CxP");
              pseudoPago.setConcepto(movimiento.getCuentaConcepto());
              // Each part goes to the account's beneficiary, so one payment's amounts end up
              // spread over several rows.
              pseudoPago.setBeneficiarioId(movimiento.getCuentaBeneficiarioId());
              pseudoPago.setDeducible(pago.getDeducible());
              pseudoPago.setImpuestosMxn(impuestosMxn.toString());
              // movimientos keeps the parent payment id, so the row of each part records the
              // parent's id in periodos.
              pseudoPago.setMovimientos(pago.getId());
              pagos2.add(pseudoPago);

              // Same caching rule as for CFDI parts: a missing beneficiary is fetched once and
              // stored in personas.
              if (!personas.containsKey(pseudoPago.getBeneficiarioId())) {
                var egPersona = getQueryService().findPersona(FilterBuilders.byId(pseudoPago.getBeneficiarioId()));
                personas.put(egPersona.getId(), egPersona);
              }
            }

            // The parts are processed on the next passes like ordinary payments, through the
            // whole-payment branch below.
            pagos.addAll(i + 1, pagos2);
          } else {
            // Payments whose TaxAmounts use a gravado-based deduction are left out entirely. The
            // row is created only after this check, so a persona with nothing but such payments
            // gets no row unless it also has refunds.
            var table = new TaxAmounts(pago.getImpuestosMxn(), mapImpuestos);
            if (!table.usesGravadoDeduction) {
              // The row is created only when the payment passes the gravado check, so skipped
              // payments never create empty rows.
              var diotRow = createRow.apply(pago.getBeneficiarioId());

              // For "No Deducible" payments only the first positive base among northern border,
              // southern border and 16% is used, in that order. The exempt and non-object bases go
              // to the No Acreditable columns of that same zone. When none of the three bases is
              // positive, the exempt and non-object amounts are not recorded for this payment.
              if ("No Deducible".equals(pago.getDeducible())) {
                // Example: a No Deducible payment with ivaZfnBase 500, ivaExemptBase 100 and
                // proportion 1 adds 500 to NoAcredActosZfn and 100 to NoAcredExenActosZfn, even if
                // its 16% base is also positive.
                if (NumericUtils.gtZero(table.ivaZfnBase)) {
                  if (fullDeduction) {
                    diotRow.dto.setNoAcredActosZfn(NumericUtils.bgAdd(diotRow.dto.getNoAcredActosZfn(), table.ivaZfnBase));
                  } else {
                    diotRow.dto.setNoAcredPropZfn(NumericUtils.bgAdd(diotRow.dto.getNoAcredPropZfn(), table.ivaZfnBase));
                  }
                  // In this branch the exempt and non-object amounts are added without a positive
                  // check, unlike the deductible branch.
                  diotRow.dto.setNoAcredExenActosZfn(NumericUtils.bgAdd(diotRow.dto.getNoAcredExenActosZfn(), table.ivaExemptBase));
                  diotRow.dto.setNoAcredNoObjActosZfn(NumericUtils.bgAdd(diotRow.dto.getNoAcredNoObjActosZfn(), table.nonObjectBase));
                } else if (NumericUtils.gtZero(table.ivaZfsBase)) {
                  if (fullDeduction) {
                    diotRow.dto.setNoAcredActosZfs(NumericUtils.bgAdd(diotRow.dto.getNoAcredActosZfs(), table.ivaZfsBase));
                  } else {
                    diotRow.dto.setNoAcredPropZfs(NumericUtils.bgAdd(diotRow.dto.getNoAcredPropZfs(), table.ivaZfsBase));
                  }

                  diotRow.dto.setNoAcredExenActosZfs(NumericUtils.bgAdd(diotRow.dto.getNoAcredExenActosZfs(), table.ivaExemptBase));
                  diotRow.dto.setNoAcredNoObjActosZfs(NumericUtils.bgAdd(diotRow.dto.getNoAcredNoObjActosZfs(), table.nonObjectBase));
                } else if (NumericUtils.gtZero(table.ivaGeneralBase)) {
                  if (fullDeduction) {
                    diotRow.dto.setNoAcredActosTasa16(NumericUtils.bgAdd(diotRow.dto.getNoAcredActosTasa16(), table.ivaGeneralBase));
                  } else {
                    diotRow.dto.setNoAcredPropTasa16(NumericUtils.bgAdd(diotRow.dto.getNoAcredPropTasa16(), table.ivaGeneralBase));
                  }

                  diotRow.dto.setNoAcredExenActosTasa16(NumericUtils.bgAdd(diotRow.dto.getNoAcredExenActosTasa16(), table.ivaExemptBase));
                  diotRow.dto.setNoAcredNoObjActosTasa16(NumericUtils.bgAdd(diotRow.dto.getNoAcredNoObjActosTasa16(), table.nonObjectBase));
                }
              } else {
                // For deductible payments the base feeds the zone's total-acts column. The IVA
                // goes to the zone's Acreditable column: iva8 for the border zones and ivaOther
                // for 16%. Zero-rate, exempt and non-object bases go to Datos Adicionales whatever
                // the zone.
                if (NumericUtils.gtZero(table.ivaZfnBase)) {
                  // Example: ivaZfnBase 1000 with iva8 80 and proportion 1 adds 1000 to
                  // TotalActosZfn and 80 to AcredActosZfn; with another proportion the 80 goes to
                  // AcredPropZfn.
                  diotRow.dto.setTotalActosZfn(NumericUtils.bgAdd(diotRow.dto.getTotalActosZfn(), table.ivaZfnBase));
                  if (fullDeduction) {
                    diotRow.dto.setAcredActosZfn(NumericUtils.bgAdd(diotRow.dto.getAcredActosZfn(), table.iva8));
                  } else {
                    diotRow.dto.setAcredPropZfn(NumericUtils.bgAdd(diotRow.dto.getAcredPropZfn(), table.iva8));
                  }
                } else if (NumericUtils.gtZero(table.ivaZfsBase)) {
                  diotRow.dto.setTotalActosZfs(NumericUtils.bgAdd(diotRow.dto.getTotalActosZfs(), table.ivaZfsBase));
                  if (fullDeduction) {
                    diotRow.dto.setAcredActosZfs(NumericUtils.bgAdd(diotRow.dto.getAcredActosZfs(), table.iva8));
                  } else {
                    diotRow.dto.setAcredPropZfs(NumericUtils.bgAdd(diotRow.dto.getAcredPropZfs(), table.iva8));
                  }
                } else if (NumericUtils.gtZero(table.ivaGeneralBase)) {
                  // Example: a 16% base of 2000 with ivaOther 320 adds 2000 to TotalActosTasa16
                  // and 320 to AcredActosTasa16, or to AcredPropTasa16 when the proportion is not
                  // exactly 1.
                  diotRow.dto.setTotalActosTasa16(NumericUtils.bgAdd(diotRow.dto.getTotalActosTasa16(), table.ivaGeneralBase));
                  if (fullDeduction) {
                    diotRow.dto.setAcredActosTasa16(NumericUtils.bgAdd(diotRow.dto.getAcredActosTasa16(), table.ivaOther));
                  } else {
                    diotRow.dto.setAcredPropTasa16(NumericUtils.bgAdd(diotRow.dto.getAcredPropTasa16(), table.ivaOther));
                  }
                }

                // These three checks do not depend on the zone branch, so one payment can feed
                // several Datos Adicionales columns at once.
                if (NumericUtils.gtZero(table.ivaZeroBase)) {
                  diotRow.dto.setAdiActosTasa0(NumericUtils.bgAdd(diotRow.dto.getAdiActosTasa0(), table.ivaZeroBase));
                }
                if (NumericUtils.gtZero(table.ivaExemptBase)) {
                  diotRow.dto.setAdiActosExentos(NumericUtils.bgAdd(diotRow.dto.getAdiActosExentos(), table.ivaExemptBase));
                }

                if (NumericUtils.gtZero(table.nonObjectBase)) {
                  diotRow.dto.setAdiActosNoObjetoTerrNac(NumericUtils.bgAdd(diotRow.dto.getAdiActosNoObjetoTerrNac(), table.nonObjectBase));
                }
              }

              // Withheld IVA is added for deductible and non-deductible payments alike.
              if (NumericUtils.gtZero(table.ivaWithheld)) {
                diotRow.dto.setAdiIvaRetenido(NumericUtils.bgAdd(diotRow.dto.getAdiIvaRetenido(), table.ivaWithheld));
              }

              // The id recorded in periodos is the larger of the payment id and its movimientos
              // value, and each id is recorded once per row. periodos is saved as the "pagos"
              // array that loadCalculation reads back.
              var egId = Math.max(pago.getId(), pago.getMovimientos());

              // contains keeps one entry per id, even when several parts of one parent land on the
              // same row.
              if (!diotRow.periodos.contains(egId)) {
                diotRow.periodos.add(egId);
              }

              // pagos and resumenes keep the part itself, keyed in resumenes by its own id,
              // negative for parts.
              diotRow.pagos.add(pago);
              diotRow.resumenes.put(pago.getId(), table);
            }
          }
        } else {
          // Any other document type, including the "CfdiRecibido" parts inserted above, is
          // processed whole under the same rules as an unsplit CxP payment.
          var table = new TaxAmounts(pago.getImpuestosMxn(), mapImpuestos);
          if (!table.usesGravadoDeduction) {
            // As in the CxP branch, the row exists only once the payment passes the gravado check.
            var diotRow = createRow.apply(pago.getBeneficiarioId());

            // Same rule as on line 770: first positive base wins, north before south before 16%,
            // and exempt and non-object amounts follow that zone. Nothing is recorded when no base
            // is positive.
            if ("No Deducible".equals(pago.getDeducible())) {
              // Example: with proportion 0.8, a No Deducible payment with a 16% base of 300 and no
              // border base adds 300 to NoAcredPropTasa16, later scaled to 240.
              if (NumericUtils.gtZero(table.ivaZfnBase)) {
                if (fullDeduction) {
                  diotRow.dto.setNoAcredActosZfn(NumericUtils.bgAdd(diotRow.dto.getNoAcredActosZfn(), table.ivaZfnBase));
                } else {
                  diotRow.dto.setNoAcredPropZfn(NumericUtils.bgAdd(diotRow.dto.getNoAcredPropZfn(), table.ivaZfnBase));
                }
                diotRow.dto.setNoAcredExenActosZfn(NumericUtils.bgAdd(diotRow.dto.getNoAcredExenActosZfn(), table.ivaExemptBase));
                diotRow.dto.setNoAcredNoObjActosZfn(NumericUtils.bgAdd(diotRow.dto.getNoAcredNoObjActosZfn(), table.nonObjectBase));
              } else if (NumericUtils.gtZero(table.ivaZfsBase)) {
                if (fullDeduction) {
                  diotRow.dto.setNoAcredActosZfs(NumericUtils.bgAdd(diotRow.dto.getNoAcredActosZfs(), table.ivaZfsBase));
                } else {
                  diotRow.dto.setNoAcredPropZfs(NumericUtils.bgAdd(diotRow.dto.getNoAcredPropZfs(), table.ivaZfsBase));
                }

                diotRow.dto.setNoAcredExenActosZfs(NumericUtils.bgAdd(diotRow.dto.getNoAcredExenActosZfs(), table.ivaExemptBase));
                diotRow.dto.setNoAcredNoObjActosZfs(NumericUtils.bgAdd(diotRow.dto.getNoAcredNoObjActosZfs(), table.nonObjectBase));
              } else if (NumericUtils.gtZero(table.ivaGeneralBase)) {
                if (fullDeduction) {
                  diotRow.dto.setNoAcredActosTasa16(NumericUtils.bgAdd(diotRow.dto.getNoAcredActosTasa16(), table.ivaGeneralBase));
                } else {
                  diotRow.dto.setNoAcredPropTasa16(NumericUtils.bgAdd(diotRow.dto.getNoAcredPropTasa16(), table.ivaGeneralBase));
                }

                diotRow.dto.setNoAcredExenActosTasa16(NumericUtils.bgAdd(diotRow.dto.getNoAcredExenActosTasa16(), table.ivaExemptBase));
                diotRow.dto.setNoAcredNoObjActosTasa16(NumericUtils.bgAdd(diotRow.dto.getNoAcredNoObjActosTasa16(), table.nonObjectBase));
              }
            } else {
              // Same rule as on line 799: base to the total-acts column, iva8 or ivaOther to
              // Acreditable, and the other bases to Datos Adicionales.
              if (NumericUtils.gtZero(table.ivaZfnBase)) {
                // Border-zone payments credit iva8, while the 16% branch credits ivaOther,
                // matching the CxP branch.
                diotRow.dto.setTotalActosZfn(NumericUtils.bgAdd(diotRow.dto.getTotalActosZfn(), table.ivaZfnBase));
                if (fullDeduction) {
                  diotRow.dto.setAcredActosZfn(NumericUtils.bgAdd(diotRow.dto.getAcredActosZfn(), table.iva8));
                } else {
                  diotRow.dto.setAcredPropZfn(NumericUtils.bgAdd(diotRow.dto.getAcredPropZfn(), table.iva8));
                }
              } else if (NumericUtils.gtZero(table.ivaZfsBase)) {
                diotRow.dto.setTotalActosZfs(NumericUtils.bgAdd(diotRow.dto.getTotalActosZfs(), table.ivaZfsBase));
                if (fullDeduction) {
                  diotRow.dto.setAcredActosZfs(NumericUtils.bgAdd(diotRow.dto.getAcredActosZfs(), table.iva8));
                } else {
                  diotRow.dto.setAcredPropZfs(NumericUtils.bgAdd(diotRow.dto.getAcredPropZfs(), table.iva8));
                }
              } else if (NumericUtils.gtZero(table.ivaGeneralBase)) {
                diotRow.dto.setTotalActosTasa16(NumericUtils.bgAdd(diotRow.dto.getTotalActosTasa16(), table.ivaGeneralBase));
                if (fullDeduction) {
                  diotRow.dto.setAcredActosTasa16(NumericUtils.bgAdd(diotRow.dto.getAcredActosTasa16(), table.ivaOther));
                } else {
                  diotRow.dto.setAcredPropTasa16(NumericUtils.bgAdd(diotRow.dto.getAcredPropTasa16(), table.ivaOther));
                }
              }
              // The Datos Adicionales sums need a positive base, so zero or negative values leave
              // the columns unchanged.
              if (NumericUtils.gtZero(table.ivaZeroBase)) {
                diotRow.dto.setAdiActosTasa0(NumericUtils.bgAdd(diotRow.dto.getAdiActosTasa0(), table.ivaZeroBase));
              }
              if (NumericUtils.gtZero(table.ivaExemptBase)) {
                diotRow.dto.setAdiActosExentos(NumericUtils.bgAdd(diotRow.dto.getAdiActosExentos(), table.ivaExemptBase));
              }

              if (NumericUtils.gtZero(table.nonObjectBase)) {
                diotRow.dto.setAdiActosNoObjetoTerrNac(NumericUtils.bgAdd(diotRow.dto.getAdiActosNoObjetoTerrNac(), table.nonObjectBase));
              }
            }

            // Withheld IVA is added only when positive, for deductible and non-deductible payments
            // alike.
            if (NumericUtils.gtZero(table.ivaWithheld)) {
              diotRow.dto.setAdiIvaRetenido(NumericUtils.bgAdd(diotRow.dto.getAdiIvaRetenido(), table.ivaWithheld));
            }

            // Same rule as on line 838: one entry per id in periodos, later saved as the "pagos"
            // array of the stored calculation.
            var egId = Math.max(pago.getId(), pago.getMovimientos());

            // periodos keeps each id once, and that list becomes the stored "pagos" array.
            if (!diotRow.periodos.contains(egId)) {
              diotRow.periodos.add(egId);
            }

            // Both detail collections receive the payment, so the row holds every payment that
            // reached its sums.
            diotRow.pagos.add(pago);
            diotRow.resumenes.put(pago.getId(), table);
          }
        }
      }

      // Refunds on received CFDIs add their base to the zone's Devs column and subtract their IVA
      // from the matching Acreditable column. Example: a 1000 base payment at 16% with 160 IVA,
      // then a refund of 100 base with 16 IVA, gives TotalActosTasa16 1000, TotalDevsTasa16 100
      // and AcredActosTasa16 144. Refunds skip the usesGravadoDeduction check and create a row
      // even for a persona without payments.
      for (var cobro : cobros) {
        // Refunds are never filtered by the gravado check, so every queried refund affects its
        // row.
        var table = new TaxAmounts(cobro.getImpuestosMxn(), mapImpuestos);
        // The client id is always in personas, because refund clients were part of the first
        // persona query.
        var diotRow = createRow.apply(cobro.getClienteId());

        if (NumericUtils.gtZero(table.ivaZfnBase)) {
          diotRow.dto.setTotalDevsZfn(NumericUtils.bgAdd(diotRow.dto.getTotalDevsZfn(), table.ivaZfnBase));
          if (fullDeduction) {
            // bgDel takes the refund's iva8 out of the same creditable column a payment of that
            // zone would have added it to.
            diotRow.dto.setAcredActosZfn(NumericUtils.bgDel(diotRow.dto.getAcredActosZfn(), table.iva8));
          } else {
            diotRow.dto.setAcredPropZfn(NumericUtils.bgDel(diotRow.dto.getAcredPropZfn(), table.iva8));
          }
        } else if (NumericUtils.gtZero(table.ivaZfsBase)) {
          diotRow.dto.setTotalDevsZfs(NumericUtils.bgAdd(diotRow.dto.getTotalDevsZfs(), table.ivaZfsBase));
          if (fullDeduction) {
            diotRow.dto.setAcredActosZfs(NumericUtils.bgDel(diotRow.dto.getAcredActosZfs(), table.iva8));
          } else {
            diotRow.dto.setAcredPropZfs(NumericUtils.bgDel(diotRow.dto.getAcredPropZfs(), table.iva8));
          }
        } else if (NumericUtils.gtZero(table.ivaGeneralBase)) {
          // The 16% refund base goes to TotalDevsTasa16, while ivaOther comes off the 16%
          // creditable column chosen by the proportion.
          diotRow.dto.setTotalDevsTasa16(NumericUtils.bgAdd(diotRow.dto.getTotalDevsTasa16(), table.ivaGeneralBase));
          if (fullDeduction) {
            diotRow.dto.setAcredActosTasa16(NumericUtils.bgDel(diotRow.dto.getAcredActosTasa16(), table.ivaOther));
          } else {
            diotRow.dto.setAcredPropTasa16(NumericUtils.bgDel(diotRow.dto.getAcredPropTasa16(), table.ivaOther));
          }
        }

        // The Datos Adicionales columns are reduced by the refunded zero-rate, exempt and
        // non-object bases.
        if (NumericUtils.gtZero(table.ivaZeroBase)) {
          // Each refunded base is taken from the same column that a payment's base would have been
          // added to.
          diotRow.dto.setAdiActosTasa0(NumericUtils.bgDel(diotRow.dto.getAdiActosTasa0(), table.ivaZeroBase));
        }
        if (NumericUtils.gtZero(table.ivaExemptBase)) {
          diotRow.dto.setAdiActosExentos(NumericUtils.bgDel(diotRow.dto.getAdiActosExentos(), table.ivaExemptBase));
        }
        if (NumericUtils.gtZero(table.nonObjectBase)) {
          diotRow.dto.setAdiActosNoObjetoTerrNac(NumericUtils.bgDel(diotRow.dto.getAdiActosNoObjetoTerrNac(), table.nonObjectBase));
        }

        // The refund is kept on the row so its id is saved in "devoluciones" and its TaxAmounts
        // stays in resumenes.
        diotRow.cobros.add(cobro);
        diotRow.resumenes.put(cobro.getId(), table);
      }

      // Rows follow DiotRow2's own ordering; that order is used by the panel, the JSON, the TXT
      // and the Excel export.
      providers = CollectionUtils.mapValuesToList(map);
      // Sorting happens after all sums, so the HashMap's iteration order never shows in the grid,
      // the JSON or the exports.
      Collections.sort(providers);

      // Only the "Prop" columns are scaled, and only when the proportion is below 1. Example: a
      // proportion of 0.8 turns AcredPropTasa16 1600 into 1280. The "Actos" columns are never
      // scaled because they are filled only when the proportion is exactly 1.
      if (NumericUtils.lt(ivaPropotion, NumericUtils.ONE)) {
        // Scaling runs once per row, after payments and refunds are both in, so refunds are scaled
        // together with payments.
        for (var row : providers) {
          // Example: proportion 0.6 turns AcredPropZfn 100 into 60 and NoAcredPropTasa16 500 into
          // 300.
          row.dto.setAcredPropZfn(NumericUtils.bgMuliply(row.dto.getAcredPropZfn(), ivaPropotion));
          row.dto.setAcredPropZfs(NumericUtils.bgMuliply(row.dto.getAcredPropZfs(), ivaPropotion));
          row.dto.setAcredPropTasa16(NumericUtils.bgMuliply(row.dto.getAcredPropTasa16(), ivaPropotion));
          row.dto.setNoAcredPropZfn(NumericUtils.bgMuliply(row.dto.getNoAcredPropZfn(), ivaPropotion));
          row.dto.setNoAcredPropZfs(NumericUtils.bgMuliply(row.dto.getNoAcredPropZfs(), ivaPropotion));
          row.dto.setNoAcredPropTasa16(NumericUtils.bgMuliply(row.dto.getNoAcredPropTasa16(), ivaPropotion));
        }
      }

      // Rounding to 0 decimals runs after the proportion is applied, so each stored amount is
      // rounded once. The values saved in JSON and shown in the panel are therefore whole numbers.
      for (var row : providers) {
        // The Total and Adicionales columns are rounded too, although they are never scaled.
        row.dto.setTotalActosZfn(NumericUtils.bgRound(row.dto.getTotalActosZfn(), 0));
        row.dto.setTotalDevsZfn(NumericUtils.bgRound(row.dto.getTotalDevsZfn(), 0));
        row.dto.setTotalActosZfs(NumericUtils.bgRound(row.dto.getTotalActosZfs(), 0));
        row.dto.setTotalDevsZfs(NumericUtils.bgRound(row.dto.getTotalDevsZfs(), 0));
        row.dto.setTotalActosTasa16(NumericUtils.bgRound(row.dto.getTotalActosTasa16(), 0));
        row.dto.setTotalDevsTasa16(NumericUtils.bgRound(row.dto.getTotalDevsTasa16(), 0));

        // Acreditable values are rounded after scaling, so a scaled 1280.4 is rounded once and not
        // first as 1600.
        row.dto.setAcredActosZfn(NumericUtils.bgRound(row.dto.getAcredActosZfn(), 0));
        row.dto.setAcredPropZfn(NumericUtils.bgRound(row.dto.getAcredPropZfn(), 0));
        row.dto.setAcredActosZfs(NumericUtils.bgRound(row.dto.getAcredActosZfs(), 0));
        row.dto.setAcredPropZfs(NumericUtils.bgRound(row.dto.getAcredPropZfs(), 0));
        row.dto.setAcredActosTasa16(NumericUtils.bgRound(row.dto.getAcredActosTasa16(), 0));
        row.dto.setAcredPropTasa16(NumericUtils.bgRound(row.dto.getAcredPropTasa16(), 0));

        // Every No Acreditable column is rounded, proportioned or not.
        row.dto.setNoAcredPropZfn(NumericUtils.bgRound(row.dto.getNoAcredPropZfn(), 0));
        row.dto.setNoAcredActosZfn(NumericUtils.bgRound(row.dto.getNoAcredActosZfn(), 0));
        row.dto.setNoAcredExenActosZfn(NumericUtils.bgRound(row.dto.getNoAcredExenActosZfn(), 0));
        row.dto.setNoAcredNoObjActosZfn(NumericUtils.bgRound(row.dto.getNoAcredNoObjActosZfn(), 0));

        row.dto.setNoAcredPropZfs(NumericUtils.bgRound(row.dto.getNoAcredPropZfs(), 0));
        row.dto.setNoAcredActosZfs(NumericUtils.bgRound(row.dto.getNoAcredActosZfs(), 0));
        row.dto.setNoAcredExenActosZfs(NumericUtils.bgRound(row.dto.getNoAcredExenActosZfs(), 0));
        row.dto.setNoAcredNoObjActosZfs(NumericUtils.bgRound(row.dto.getNoAcredNoObjActosZfs(), 0));

        row.dto.setNoAcredPropTasa16(NumericUtils.bgRound(row.dto.getNoAcredPropTasa16(), 0));
        row.dto.setNoAcredActosTasa16(NumericUtils.bgRound(row.dto.getNoAcredActosTasa16(), 0));
        row.dto.setNoAcredExenActosTasa16(NumericUtils.bgRound(row.dto.getNoAcredExenActosTasa16(), 0));
        row.dto.setNoAcredNoObjActosTasa16(NumericUtils.bgRound(row.dto.getNoAcredNoObjActosTasa16(), 0));

        // After this loop all 28 amounts are whole numbers, and the grid, JSON, TXT and Excel all
        // use those same values.
        row.dto.setAdiIvaRetenido(NumericUtils.bgRound(row.dto.getAdiIvaRetenido(), 0));
        row.dto.setAdiActosExentos(NumericUtils.bgRound(row.dto.getAdiActosExentos(), 0));
        row.dto.setAdiActosTasa0(NumericUtils.bgRound(row.dto.getAdiActosTasa0(), 0));
        row.dto.setAdiActosNoObjetoTerrNac(NumericUtils.bgRound(row.dto.getAdiActosNoObjetoTerrNac(), 0));
      }
    }

    // Serializes the periodos ids; refunds are serialized by their own ids below.
    Function<List<Integer>, JSONArray> toJsonArray = (ids) -> {
      // The ids go in list order, the order periodos received them during accumulation.
      var arr = new JSONArray();
      for (var id : ids) {
        arr.put(id);
      }
      return arr;
    };

    // Refund ids are read from the attached CobroRealizadoDto objects rather than from a separate
    // id list.
    Function<List<CobroRealizadoDto>, JSONArray> toJsonArrayCobros = (cobros1) -> {
      var arr = new JSONArray();
      for (var cobro : cobros1) {
        arr.put(cobro.getId());
      }
      return arr;
    };

    // One JSON object per row, in the sorted row order, so loadCalculation rebuilds rows in the
    // same order.
    var arr = new JSONArray();

    for (var row : providers) {
      var obj = new JSONObject();
      // Only the persona id is stored; name, RFC and types are read from the persona again on
      // load.
      obj.put("personaId", row.dto.getPersonaId());

      // The 28 keys must match the ones loadCalculation reads with getBigDecimal, letter for
      // letter, or the load fails.
      obj.put("totalActosZfn", row.dto.getTotalActosZfn());
      obj.put("totalDevsZfn", row.dto.getTotalDevsZfn());
      obj.put("totalActosZfs", row.dto.getTotalActosZfs());
      obj.put("totalDevsZfs", row.dto.getTotalDevsZfs());
      obj.put("totalActosTasa16", row.dto.getTotalActosTasa16());
      obj.put("totalDevsTasa16", row.dto.getTotalDevsTasa16());

      obj.put("acredActosZfn", row.dto.getAcredActosZfn());
      obj.put("acredPropZfn", row.dto.getAcredPropZfn());
      obj.put("acredActosZfs", row.dto.getAcredActosZfs());
      obj.put("acredPropZfs", row.dto.getAcredPropZfs());
      obj.put("acredActosTasa16", row.dto.getAcredActosTasa16());
      obj.put("acredPropTasa16", row.dto.getAcredPropTasa16());

      obj.put("noAcredPropZfn", row.dto.getNoAcredPropZfn());
      obj.put("noAcredActosZfn", row.dto.getNoAcredActosZfn());
      obj.put("noAcredExenActosZfn", row.dto.getNoAcredExenActosZfn());
      obj.put("noAcredNoObjActosZfn", row.dto.getNoAcredNoObjActosZfn());

      obj.put("noAcredPropZfs", row.dto.getNoAcredPropZfs());
      obj.put("noAcredActosZfs", row.dto.getNoAcredActosZfs());
      obj.put("noAcredExenActosZfs", row.dto.getNoAcredExenActosZfs());
      obj.put("noAcredNoObjActosZfs", row.dto.getNoAcredNoObjActosZfs());

      obj.put("noAcredPropTasa16", row.dto.getNoAcredPropTasa16());
      obj.put("noAcredActosTasa16", row.dto.getNoAcredActosTasa16());
      obj.put("noAcredExenActosTasa16", row.dto.getNoAcredExenActosTasa16());
      obj.put("noAcredNoObjActosTasa16", row.dto.getNoAcredNoObjActosTasa16());

      obj.put("adiIvaRetenido", row.dto.getAdiIvaRetenido());
      obj.put("adiActosExentos", row.dto.getAdiActosExentos());
      obj.put("adiActosTasa0", row.dto.getAdiActosTasa0());
      obj.put("adiActosNoObjetoTerrNac", row.dto.getAdiActosNoObjetoTerrNac());

      // "pagos" holds the periodos ids and "devoluciones" the refund ids. loadCalculation
      // reloads the detail lists from them.
      obj.put("pagos", toJsonArray.apply(row.periodos));
      // The refund list is written even when empty, so the array always exists for
      // loadCalculation.
      obj.put("devoluciones", toJsonArrayCobros.apply(row.cobros));

      arr.put(obj);
    }

    // loadCalculation only reads back JSON whose "version" is 2025.0, so this value and that
    // check must change together.
    var jsonStr = new JSONObject();
    jsonStr.put("version", 2025.0);
    // proporcion records the ratio used for scaling; loadCalculation does not read it back.
    jsonStr.put("proporcion", ivaPropotion);
    // An empty array is still written, which loadCalculation then shows as the "no records" panel.
    jsonStr.put("proveedores", arr);

    // diotId is 0 when no calculation was found for the selected year and month. In that case a
    // new one is saved and its id kept, so the next generation updates instead of inserting.
    if (diotId == 0) {
      // The record is stored under "DIOT" with the year id and month name, the same values
      // loadCalculation filters on, and the returned id is kept for later updates.
      diotId = getRecordService().saveEjercicioCodigo("F", "DIOT", yearObj.getId(), periodObj.getName(), null, jsonStr.toString());
    } else {
      // An update replaces the stored JSON of the calculation already loaded for this year and
      // month.
      getRecordService().setEjercicioNota(diotId, jsonStr.toString());
    }

    // The redraw comes after the save, so if saving throws, the previous grid stays on screen.
    buildSummaryPanel();
  }

  /**
   * Clears only the displayed rows; the stored calculation and diotId stay as they are.
   */
  final void reset() {
    // A later generateDiot still updates the same stored record, because diotId is left as it was.
    providers.clear();
    buildSummaryPanel();
  }

  /**
   * Exporta la DIOT al formato TXT
   */
  final void exportBatchFile() {
    // Writes the current rows as TXT lines built by DiotReportBuilder, in row order. Unlike the
    // Excel export there is no empty check, so an empty row list yields whatever the builder
    // returns for no rows.
    var file = FileChooserHelper.chooseText(getWindow());
    // A cancelled chooser returns null and nothing is written.
    if (file == null) {
      return;
    }

    // The check is case-insensitive, so "X.TXT" keeps its name.
    if (!file.getName().toLowerCase().endsWith(".txt")) {
      // Example: a chosen name of "diot" becomes "diot.txt" in the same folder; the existence
      // check below uses the new name.
      file = new File(file.getParentFile(), file.getName() + ".txt");
    }

    if (file.exists()) {
      // Declining keeps the existing file and writes nothing.
      int opc = JOptionPane.showConfirmDialog(getWindow(), "El archivo ya existe, ¿Desea reemplazarlo?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
      if (opc != JOptionPane.OK_OPTION) {
        return;
      }
      // After confirmation the old file is removed before writing.
      FileUtils.deleteQuietly(file);
    }

    // Only the dtos are passed, so the TXT depends on the rounded amounts and persona fields, not
    // on the detail lists.
    var lines = DiotReportBuilder.buildReport2025(providers.stream().map(e -> e.dto).collect(Collectors.toList()));

    try {
      // FileUtils.writeLines writes each line followed by the platform line separator, using the
      // named UTF8 charset.
      FileUtils.writeLines(file, "UTF8", lines);
    } catch (IOException e) {
      // A failed write removes the partial file and reports the error message.
      FileUtils.deleteQuietly(file);
      // The caller receives the failure as an unchecked exception carrying the IO error message.
      throw new RuntimeException("Ocurrió un problema al guardar el archivo: " + e.getMessage());
    }

    // The success message appears only after the write finished without an IOException.
    JOptionPane.showMessageDialog(getWindow(), "El archivo 'Carga Batch' para la DIOT se ha generado con éxito", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Exports the displayed rows to a temporary workbook and opens it. It needs at least one row.
   */
  final void exportExcel() {
    if (providers.size() == 0) {
      throw new RuntimeException("No existen proveedores");
    }

    // The year id is used only in the sheet's subtitle text.
    var ejercicio = ((NamedObject) yearCombo.getSelectedItem()).getId();
    var periodObj = (NamedObject) periodCombo.getSelectedItem();
    // The company record feeds writeReportHeader's title block at the top of the sheet.
    var empresa = getCompanyService().findEmpresa(getSession().getCompanyId());

    try {
      var workbook = ExcelHelper.createXlsxWorkbook();
      var font = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
      var regularFont = ExcelHelper.createFont(workbook, "Arial", 10, false, false);

      var style = workbook.createCellStyle();
      style.setFont(font);
      style.setAlignment(HorizontalAlignment.CENTER);

      var formatCell = workbook.createCellStyle();
      // Every amount cell shares this style: one fixed data format and the regular font.
      formatCell.setDataFormat((short) 7);
      formatCell.setFont(regularFont);

      // The sheet is named "DIOT"; the header call below fills the rows above the table.
      var sheet = ExcelHelper.createSheet(workbook, "DIOT");
      ExcelHelper.writeReportHeader(workbook, sheet, empresa, "Declaración Informativa de Operaciones con Terceros",
        "Determinación para el año " + ejercicio + " y periodo " + periodObj.getName());

      // Rows before 6 are left to writeReportHeader. Row 6 holds the group titles and row 7 the
      // column titles.
      var rowNumber = 6;

      // The merged ranges cover 4 + 6 + 6 + 12 + 4 = 32 columns. The sheet has an RFC column that
      // the panel lacks, so the groups start one column later than on screen.
      sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(rowNumber, 0, rowNumber, 3)));
      // The group spans 4 to 9, 10 to 15, 16 to 27 and 28 to 31 follow the dto order: 6 Valor, 6
      // Acreditable, 12 No Acreditable and 4 Adicionales.
      sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(rowNumber, 4, rowNumber, 9)));
      sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(rowNumber, 10, rowNumber, 15)));
      sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(rowNumber, 16, rowNumber, 27)));
      sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(rowNumber, 28, rowNumber, 31)));

      // rowNumber++ uses 6 for the group titles and leaves 7 for the column headers.
      var row = ExcelHelper.getOrCreateRow(sheet, rowNumber++);
      ExcelHelper.setCellStringStyled(row, 0, "Datos del Tercero Declarado", style);
      ExcelHelper.setCellStringStyled(row, 4, "Valor de los Actos o Actividades", style);
      ExcelHelper.setCellStringStyled(row, 10, "IVA Acreditable", style);
      ExcelHelper.setCellStringStyled(row, 16, "IVA No Acreditable", style);
      ExcelHelper.setCellStringStyled(row, 28, "Datos Adicionales", style);

      // col restarts at 0 for the header row and for every data row, and each setCell call moves
      // it one column right.
      var col = 0;
      row = ExcelHelper.getOrCreateRow(sheet, rowNumber++);
      ExcelHelper.setCellStringStyled(row, col++, "Proveedor", style);
      ExcelHelper.setCellStringStyled(row, col++, "RFC", style);
      ExcelHelper.setCellStringStyled(row, col++, "Tipo", style);
      ExcelHelper.setCellStringStyled(row, col++, "Servicio", style);

      ExcelHelper.setCellStringStyled(row, col++, "Actos RFN", style);
      ExcelHelper.setCellStringStyled(row, col++, "Devs RFN", style);
      ExcelHelper.setCellStringStyled(row, col++, "Actos RFS", style);
      ExcelHelper.setCellStringStyled(row, col++, "Devs RFS", style);
      ExcelHelper.setCellStringStyled(row, col++, "Tasa 16%", style);
      ExcelHelper.setCellStringStyled(row, col++, "Devs 16%", style);

      ExcelHelper.setCellStringStyled(row, col++, "Grav RFN", style);
      ExcelHelper.setCellStringStyled(row, col++, "Prop RFN", style);
      ExcelHelper.setCellStringStyled(row, col++, "Grav RFS", style);
      ExcelHelper.setCellStringStyled(row, col++, "Prop RFS", style);
      ExcelHelper.setCellStringStyled(row, col++, "Grav T. 16%", style);
      ExcelHelper.setCellStringStyled(row, col++, "Prop T. 16%", style);

      ExcelHelper.setCellStringStyled(row, col++, "Prop RFN", style);
      ExcelHelper.setCellStringStyled(row, col++, "Actos RFN", style);
      ExcelHelper.setCellStringStyled(row, col++, "Exento RFN", style);
      ExcelHelper.setCellStringStyled(row, col++, "No Obj. RFN", style);

      ExcelHelper.setCellStringStyled(row, col++, "Prop RFS", style);
      ExcelHelper.setCellStringStyled(row, col++, "Actos RFS", style);
      ExcelHelper.setCellStringStyled(row, col++, "Exento RFS", style);
      ExcelHelper.setCellStringStyled(row, col++, "No Obj. RFS", style);

      ExcelHelper.setCellStringStyled(row, col++, "Prop T. 16%", style);
      ExcelHelper.setCellStringStyled(row, col++, "Actos T. 16%", style);
      ExcelHelper.setCellStringStyled(row, col++, "Exento T. 16%", style);
      ExcelHelper.setCellStringStyled(row, col++, "No Obj. T. 16%", style);

      ExcelHelper.setCellStringStyled(row, col++, "IVA Ret", style);
      ExcelHelper.setCellStringStyled(row, col++, "IVA Exento", style);
      ExcelHelper.setCellStringStyled(row, col++, "IVA T. 0%", style);
      ExcelHelper.setCellStringStyled(row, col++, "No Obj. Nac", style);

      // Data rows start at index 8, the ninth sheet row, which is why every sum formula below
      // starts at row 9.
      for (var rowDiot : providers) {
        var providerDto = rowDiot.dto;
        col = 0;

        // rowNumber is advanced only after the row is filled, at the end of the loop body.
        row = ExcelHelper.getOrCreateRow(sheet, rowNumber);
        // Text cells are written without a style, in the same order as the header row.
        ExcelHelper.setCellString(row, col++, providerDto.getNombre());
        ExcelHelper.setCellString(row, col++, providerDto.getRfc());
        ExcelHelper.setCellString(row, col++, providerDto.getTipoProveedor());
        ExcelHelper.setCellString(row, col++, providerDto.getTipoServicio());

        // Amount cells use the shared numeric style, in the same order as the panel and the stored
        // JSON.
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getTotalActosZfn(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getTotalDevsZfn(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getTotalActosZfs(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getTotalDevsZfs(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getTotalActosTasa16(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getTotalDevsTasa16(), formatCell);

        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getAcredActosZfn(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getAcredPropZfn(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getAcredActosZfs(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getAcredPropZfs(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getAcredActosTasa16(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getAcredPropTasa16(), formatCell);

        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getNoAcredPropZfn(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getNoAcredActosZfn(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getNoAcredExenActosZfn(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getNoAcredNoObjActosZfn(), formatCell);

        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getNoAcredPropZfs(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getNoAcredActosZfs(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getNoAcredExenActosZfs(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getNoAcredNoObjActosZfs(), formatCell);

        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getNoAcredPropTasa16(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getNoAcredActosTasa16(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getNoAcredExenActosTasa16(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getNoAcredNoObjActosTasa16(), formatCell);

        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getAdiIvaRetenido(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getAdiActosExentos(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getAdiActosTasa0(), formatCell);
        ExcelHelper.setCellDecimalStyled(row, col++, providerDto.getAdiActosNoObjetoTerrNac(), formatCell);

        // After the loop, rowNumber points at the first free row, index 8 plus the number of
        // providers.
        rowNumber++;
      }

      // The footer row sits directly below the last data row.
      row = ExcelHelper.getOrCreateRow(sheet, rowNumber++);

      col = 0;
      ExcelHelper.setCellStringStyled(row, col++, "Total de Proveedores", style);
      // The provider count is written as a numeric cell, not as text.
      ExcelHelper.setCellDouble(row, col++, providers.size());

      // The skipped cell puts "Totales" in column D, so the sums start in column E, the first
      // amount column.
      col++;
      ExcelHelper.setCellStringStyled(row, col++, "Totales", style);

      // Example with 3 providers: data fill sheet rows 9 to 11, so this cell gets SUM(E9:E11),
      // since 8 plus the row count is the last data row.
      var cell = row.createCell(col++);
      cell.setCellFormula("SUM(E" + 9 + ":E" + Integer.toString(8 + providers.size()) + ")");
      cell.setCellType(CellType.FORMULA);

      // Each following formula repeats the same pattern one column letter further, keeping the
      // same row bounds.
      cell = row.createCell(col++);
      cell.setCellFormula("SUM(F" + 9 + ":F" + Integer.toString(8 + providers.size()) + ")");
      cell.setCellType(CellType.FORMULA);

      cell = row.createCell(col++);
      cell.setCellFormula("SUM(G" + 9 + ":G" + Integer.toString(8 + providers.size()) + ")");
      cell.setCellType(CellType.FORMULA);

      cell = row.createCell(col++);
      cell.setCellFormula("SUM(H" + 9 + ":H" + Integer.toString(8 + providers.size()) + ")");
      cell.setCellType(CellType.FORMULA);

      cell = row.createCell(col++);
      cell.setCellFormula("SUM(I" + 9 + ":I" + Integer.toString(8 + providers.size()) + ")");
      cell.setCellType(CellType.FORMULA);

      cell = row.createCell(col++);
      cell.setCellFormula("SUM(J" + 9 + ":J" + Integer.toString(8 + providers.size()) + ")");
      cell.setCellType(CellType.FORMULA);

      cell = row.createCell(col++);
      cell.setCellFormula("SUM(K" + 9 + ":K" + Integer.toString(8 + providers.size()) + ")");
      cell.setCellType(CellType.FORMULA);

      cell = row.createCell(col++);
      cell.setCellFormula("SUM(L" + 9 + ":L" + Integer.toString(8 + providers.size()) + ")");
      cell.setCellType(CellType.FORMULA);

      cell = row.createCell(col++);
      cell.setCellFormula("SUM(M" + 9 + ":M" + Integer.toString(8 + providers.size()) + ")");
      cell.setCellType(CellType.FORMULA);

      cell = row.createCell(col++);
      cell.setCellFormula("SUM(N" + 9 + ":N" + Integer.toString(8 + providers.size()) + ")");
      cell.setCellType(CellType.FORMULA);

      // The workbook is saved to a temporary file and opened; nothing is kept in the panel.
      GuiUtils.openFile(ExcelHelper.saveToTempFile(workbook, "cofac_diot"));

    } catch (Exception ex) {
      // The stack trace is printed before wrapping, so the original trace stays visible even when
      // the caller reports only the message.
      ex.printStackTrace();
      // Any failure is printed and rethrown wrapped as a RuntimeException.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Lets the user edit the persona's provider and service types. The dialog is created once and
   * reused. When loadContribuyente returns true, the types are saved to the persona, then copied
   * into the dto and both labels. loadCalculation reads the types from the persona, so the
   * change survives a reload.
   */
  void refreshProviderLabels(DiotRow2 diotRow) {
    // The dto supplies both the dialog's starting values and the persona id to save against.
    var dto = diotRow.dto;

    if (providerDialog == null) {
      providerDialog = new DiotUpdateDialog(getWindow());
    }

    // The dialog opens with the row's current name, RFC and types; when it returns false nothing
    // is saved or changed.
    if (providerDialog.loadContribuyente(dto.getNombre(), dto.getRfc(), dto.getTipoProveedor(), dto.getTipoServicio())) {
      var tipoProveedor = providerDialog.getTipoTercero();
      var tipoServicio = providerDialog.getTipoServicio();

      // The persona is saved before the dto and labels change, so if the save throws, the screen
      // keeps the old types.
      getRecordService().setPersonaContacto(dto.getPersonaId(), tipoProveedor, tipoServicio);

      dto.setTipoProveedor(tipoProveedor);
      dto.setTipoServicio(tipoServicio);

      // The tooltip repeats the text because the type column is capped in width and can cut the
      // label short.
      diotRow.tipoProveedorLabel.setText(tipoProveedor);
      diotRow.tipoProveedorLabel.setToolTipText(tipoProveedor);

      diotRow.tipoServicioLabel.setText(tipoServicio);
      diotRow.tipoServicioLabel.setToolTipText(tipoServicio);
    }
  }
}
