/*
 * Builds a per-provider DIOT summary of VAT amounts for a chosen year and month period, and
 * exports it as a batch text file or an Excel workbook. loadCalculation reads the stored
 * calculation for the selection from its JSON and rebuilds the rows. It then fills each row's
 * payments, refunds and tax details on a background thread. generate instead derives the rows from
 * the period's payments and refunds and saves them, updating the record that loadCalculation found
 * when calculoId is set. The rows list is shared by the load, generate, clear and export methods,
 * and showTable must run after rows change to redraw the grid and totals.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.payroll.ledger.taxes.TaxAmounts;
import com.belnovio.cofac.diot.ui.process.AccountRow;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dialogs.DiotUpdateDialog;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDiotDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DiotReportBuilder;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the year and period selectors, a scrollable grid and the current rows. The package-private
 * methods below are open to other classes of this package, such as the row and action types built
 * here.
 */
public class DiotReportPanel extends AbstractFormPanel {

    /**
     * Name passed to fireObjectChange after every redraw of the grid.
     */
    private static final String reportName = "DiotGenerada";

    /**
     * Both selectors hold NamedObject items. The year's id is the numeric year, and the period's
     * name is what the queries and the saved record use.
     */
    JComboBox yearCombo;
    JComboBox periodCombo;
    JScrollPane scrollPane;

    /**
     * Id of the stored calculation for the current selection, or 0 when none was found. generate
     * saves a new record when it is 0 and overwrites the stored JSON otherwise.
     */
    int calculoId;
    /**
     * Rows shown in the grid, one per provider. generate swaps in a new list, so code still
     * holding the old list keeps the old rows.
     */
    List<DiotRow> rows;
    AccountRow helper;
    /**
     * Created on the first edit and reused afterwards.
     */
    DiotUpdateDialog providerEditor;

    @Override
    public String getTitle() {
        return "Impuestos » Generación de la DIOT (Descontinuada)";
    }

    @Override
    public String getDescription() {
        return "Genera la información para la DIOT y la exporta a txt para su carga batch desde los CFDI's";
    }

    @Override
    protected JComponent createFormContent() {
        this.yearCombo = GuiUtils.createEditableAutocompletableComboBox();
        this.periodCombo = GuiUtils.createEditableAutocompletableComboBox();
        this.scrollPane = new JScrollPane();
        this.scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Scrolls 16 pixels per unit step of the vertical bar.
        this.scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        // Starts empty so reloadData and showTable can run before any calculation is loaded.
        this.rows = new ArrayList<>();


        // The upper bound of range is exclusive. The years are added newest first, so selecting
        // index 0 picks the newest year in the list.
        IntStream.range(2014, 2025)
                .boxed()
                .sorted(Comparator.reverseOrder())
                .forEach((integer) -> {
                    yearCombo.addItem(new NamedObject(integer, Integer.toString(integer)));
                });
        yearCombo.setSelectedIndex(0);
        FormUtils.fillMonthPeriods(periodCombo, false);

        // The first row holds the selectors, the buttons and a separator, and ends with wrap. The
        // second row gives the scroll pane the full width and the growing height.
        JPanel gui = new JPanel(new MigLayout("insets 0",
                "[]10[]20[]5[]5[]5[]5[]5[fill,grow]",
                "[]10[fill,grow]"));
        gui.setBorder(BorderFactory.createEmptyBorder(11, 14, 11, 14));
        gui.add(this.yearCombo);
        gui.add(this.periodCombo);
        gui.add(GuiUtils.reporteForm(GuiUtils.createButton(new DiotReportAction(this))));
        gui.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        gui.add(GuiUtils.reporteForm(GuiUtils.createButton(new ClearAction(this))));
        gui.add(GuiUtils.reporteForm(GuiUtils.createButton(new CargaBatchAction(this))));
        gui.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportExcelAction2(this))), "wrap");
        gui.add(this.scrollPane, "span, grow");

        // Both selectors share one listener that reloads the stored calculation for the new year
        // and period. Any exception is printed and shown in an error dialog instead of reaching
        // the event thread.
        ItemListener listener = (evt) -> {
            try {
                this.loadCalculation();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex), "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        };
        yearCombo.addItemListener(listener);
        periodCombo.addItemListener(listener);
        return gui;
    }

    @Override
    protected void reloadData() {
        // The selectors are usable only while a company is selected.
        yearCombo.setEnabled(this.getContext().isCompanySelected());
        periodCombo.setEnabled(this.getContext().isCompanySelected());
        // Rows are cleared first so that, with no company, the grid shows the empty message.
        this.rows.clear();
        if (this.getContext().isCompanySelected()) {
            this.loadCalculation();
        }
        else {
            this.showTable();
        }
    }

    /**
     * Rebuilds rows from the stored calculation for the selected year and period. It queries the
     * DIOT calculations for that year and period name, keeps the first one, reads its JSON
     * provider list and looks up each provider's persona for name, RFC and types. It copies the
     * stored amounts into one CalculoDiotDto per provider. The grid is drawn at once; the payment
     * and refund records listed by id in the JSON are fetched afterwards on a daemon thread and
     * attached to each row for the Excel details sheet.
     */
    @SuppressWarnings({"unchecked", "boxing"})
    private void loadCalculation() {

        final NamedObject selectedYear = (NamedObject) yearCombo.getSelectedItem();
        final NamedObject selectedPeriod = (NamedObject) periodCombo.getSelectedItem();
        // Reset first, so that every early return leaves no rows and no record id from the
        // previous selection.
        this.rows.clear();
        this.calculoId = 0;

        List<CalculoImpuestosDto> calculos = this.getDataService()
                .calcularImpuestos(Arrays.asList(
                        FilterFactory.eq("e.aplicapara", "DIOT"),
                        FilterFactory.eq("e.anio", selectedYear.getId()),
                        FilterFactory.eq("e.periodicidad", selectedPeriod.getName())));

        // only the first stored calculation is kept
        for (int index = 1; index < calculos.size(); index++) {
            // Cancelling runs before the empty check. With three matches, the second and third are
            // cancelled and only the first stays linked through calculoId.
            getRecordService().cancelEjercicioClave(calculos.get(index).getId());
        }

        // With no stored calculation the empty grid is shown and calculoId stays 0, so the next
        // generate creates a new record.
        if (calculos.size() == 0) {
            this.showTable();
            return;
        }

        this.calculoId = calculos.get(0).getId();
        // The calculation's valores string is parsed as the provider JSON that generate writes.
        final JSONObject json = new JSONObject(calculos.get(0).getValores());

        final List<Pair<DiotRow, Pair<List<Integer>, List<Integer>>>> rowsWithIds = new ArrayList<>(); // rows with pays and collects as a lists of ids

        // JSON carrying a version key is not read here: rows stay empty and the grid is not
        // redrawn.
        if (json.has("version")) {
            return;
        }

        final JSONArray jsonProveedores = json.getJSONArray("proveedores");
        // Provider ids are collected first so that all personas load in one query.
        final List<Integer> providerIds = new ArrayList<>();
        for (int index = 0; index < jsonProveedores.length(); index++) {
            providerIds.add(jsonProveedores.getJSONObject(index).getInt("personaId"));
        }

        // An empty provider array shows the empty grid but keeps calculoId, so a later generate
        // overwrites this same record.
        if (providerIds.size() == 0) {
            this.showTable();
            return;
        }

        // Personas keyed by id for the loop below. Each stored personaId needs a match here, since
        // the loop reads name, RFC and types from it.
        final Map<Integer, PersonaDto> personas = getDataService()
                .findPersonas(Arrays.asList(FilterFactory.anyEq("e.id", providerIds)), null, -1, -1).stream()
                .collect(Collectors.toMap(p -> p.getId(), p -> p));

        // build the collection of elements
        for (int index = 0; index < jsonProveedores.length(); index++) {
            final JSONObject jsonProveedor = jsonProveedores.getJSONObject(index);
            final JSONArray jsonPagos = jsonProveedor.getJSONArray("pagos");
            final JSONArray jsonCobros = jsonProveedor.getJSONArray("devoluciones");
            // Identity and type fields come from the current persona record, while every amount
            // comes from the stored JSON, where the neto keys hold the bases.
            final PersonaDto persona = personas.get(jsonProveedor.getInt("personaId"));
            final CalculoDiotDto calculo = new CalculoDiotDto();
            calculo.setPersonaId(jsonProveedor.getInt("personaId"));
            calculo.setRfc(persona.getRfc());
            calculo.setNombre(persona.getNombre());
            calculo.setIdFiscal(persona.getIdentificacionFiscal());
            calculo.setTipoProveedor(persona.getTipoProveedor());
            calculo.setTipoServicio(persona.getTipoServicio());
            calculo.setIva16Acreditable(jsonProveedor.getBigDecimal("iva16Acreditable"));
            calculo.setIva16NoAcreditable(jsonProveedor.getBigDecimal("iva16NoAcreditable"));
            calculo.setBaseIva16Acreditable(jsonProveedor.getBigDecimal("netoIva16Acreditable"));
            calculo.setBaseIva16NoAcreditable(jsonProveedor.getBigDecimal("netoIva16NoAcreditable"));
            calculo.setIva8Acreditable(jsonProveedor.getBigDecimal("iva8Acreditable"));
            calculo.setIva8NoAcreditable(jsonProveedor.getBigDecimal("iva8NoAcreditable"));
            calculo.setBaseIva8Acreditable(jsonProveedor.getBigDecimal("netoIva8Acreditable"));
            calculo.setBaseIva8NoAcreditable(jsonProveedor.getBigDecimal("netoIva8NoAcreditable"));
            calculo.setBaseIva0(jsonProveedor.getBigDecimal("netoIva0"));
            calculo.setBaseIvaExento(jsonProveedor.getBigDecimal("netoIvaExento"));
            calculo.setIvaDevuelto(jsonProveedor.getBigDecimal("ivaDevuelto"));
            calculo.setIvaRetenido(jsonProveedor.getBigDecimal("ivaRetenido"));

            // The stored pagos array holds the row keys written by generate, and devoluciones
            // holds refund ids. Each element is cast to Integer.
            final List<Integer> pagoIds = StreamSupport.stream(Spliterators.spliteratorUnknownSize(jsonPagos.iterator(), 0), false)
                    .map(o -> (Integer) o).collect(Collectors.toList());

            final List<Integer> devolucionIds = StreamSupport.stream(Spliterators.spliteratorUnknownSize(jsonCobros.iterator(), 0), false)
                    .map(o -> (Integer) o).collect(Collectors.toList());

            // Each row is paired with its two id lists so that the background thread can attach
            // records to the right row.
            rowsWithIds.add(Pair.of(new DiotRow(this, calculo), Pair.of(pagoIds, devolucionIds)));
        }

        // Only the rows are published to the grid; the id pairs stay local to this method and its
        // thread.
        this.rows.addAll(rowsWithIds.stream().map(s -> s.getLeft())
                .collect(Collectors.toList()));

        // Drawn before the background load, so the grid and totals show the stored amounts at
        // once. The thread never changes any calculo amount.
        this.showTable();

        // loads the payments and collects of each provider in the background
        final Thread thread = new Thread(() -> {
            try {
                // The tax-name map comes from the company's named JSON object and is used by every
                // TaxAmounts built below.
                final Map<String, String> taxNames = TaxUtils.mapTaxNamesByCode(
                        this.getCompanyService().findJsonObjectByName("__229__"));
                final List<Integer> factorIds = new ArrayList<>();
                final List<Integer> cobrosPagoId = new ArrayList<>();

                // Counting down from -1 gives each synthetic payment made below a distinct
                // negative id within this run.
                int id = -1;

                // Ids from every row go into one list per kind, so payments and refunds are each
                // fetched in a single query.
                for (final Pair<DiotRow, Pair<List<Integer>, List<Integer>>> kvp : rowsWithIds) {
                    factorIds.addAll(kvp.getRight().getLeft());
                    cobrosPagoId.addAll(kvp.getRight().getRight());
                }

                // An empty map is used when there are no ids, so no query runs with an empty id
                // filter.
                Map<Integer, PagoRealizadoDto> pagos = Collections.emptyMap();
                if (factorIds.size() > 0) {
                    pagos = this.getDataService()
                            .findPagosRealizados(Arrays.asList(FilterFactory.anyEq("e.id", factorIds)), null, -1, -1).stream()
                            .collect(Collectors.toMap(p -> p.getId(), p -> p));
                }

                Map<Integer, CobroRealizadoDto> cobros = Collections.emptyMap();
                if (cobrosPagoId.size() > 0) {
                    cobros = this.getDataService()
                            .findCobrosRealizados(Arrays.asList(FilterFactory.anyEq("e.id", cobrosPagoId)), null, -1, -1).stream()
                            .collect(Collectors.toMap(p -> p.getId(), p -> p));
                }

                for (final Pair<DiotRow, Pair<List<Integer>, List<Integer>>> ids : rowsWithIds) {
                    // Each row is locked while its lists are filled. exportExcel locks the same
                    // row while reading them, so the details sheet never reads a half-filled row.
                    synchronized (ids.getLeft()) {

                    if (factorIds.size() > 0) {
                        ids.getLeft().factorIds.addAll(factorIds);

                        List<PagoRealizadoDto> pagosLinked = new ArrayList<>();
                        // Payments are looked up by this row's own ids.
                        for (final int pagoId : ids.getRight().getLeft()) {
                            pagosLinked.add(pagos.get(pagoId));
                        }

                        // Sorting by payment date makes the details sheet list each provider's
                        // payments oldest first.
                        pagosLinked = pagosLinked.stream()
                                .sorted((a, b) -> a.getFechaPago().compareTo(b.getFechaPago()))
                                .collect(Collectors.toList());

                        // pagosLinked grows while it is walked. Split parts are inserted right
                        // after index i, so the loop visits them next and handles each part by its
                        // own type.
                        for (int i = 0; i < pagosLinked.size(); i++) {
                            final PagoRealizadoDto cobroRealizado = pagosLinked.get(i);

                            // A grouped received-CFDI payment has one tax entry per expense id,
                            // keyed by that id. One synthetic CfdiRecibido payment is made per
                            // expense found and carries only that expense's entry. For entries
                            // keyed 10 and 11, two payments are made. The grouped payment itself
                            // is not added to the row.
                            if ("CfdisRecibidos".equals(cobroRealizado.getTipoDocumento())) {
                                JSONObject keyset = new JSONObject(cobroRealizado.getImpuestosMxn());
                                List<Integer> collect = keyset.keySet().stream().map(Integer::new)
                                        .collect(Collectors.toList());
                                List<EgresoDto> egresosfound = getDataService().findEgresos(
                                        FilterBuilders.in("e.id", collect), null, -1, -1);
                                List<PagoRealizadoDto> pagos2add = new ArrayList<>();
                                for (EgresoDto egresoDto : egresosfound) {
                                    JSONObject impuestos = new JSONObject();
                                    impuestos.put(Integer.toString(egresoDto.getId()),
                                            keyset.getJSONObject(Integer.toString(egresoDto.getId())));
                                    PagoRealizadoDto newPago = new PagoRealizadoDto();
                                    newPago.setId(id--);
                                    newPago.setTipoDocumento("CfdiRecibido");
                                    newPago.setConcepto("CFDI " + CfdiReportUtils.egresoLabel(egresoDto));
                                    newPago.setBeneficiarioId(egresoDto.getPersonaId());
                                    newPago.setDeducible(cobroRealizado.getDeducible());
                                    newPago.setImpuestosMxn(impuestos.toString());
                                    newPago.setMovimientos(newPago.getId());
                                    pagos2add.add(newPago);
                                }

                                // The parts are inserted after i, so the next passes handle each
                                // one as its own payment.
                                pagosLinked.addAll(i + 1, pagos2add);
                            }
                            else if ("CxP".equals(cobroRealizado.getTipoDocumento())) {

                                final JSONObject impuestos = new JSONObject(cobroRealizado.getImpuestosMxn());
                                // A CxP payment is split only when its tax JSON has more than one
                                // entry and its movements reach more than one beneficiary account.
                                // Otherwise it is kept whole.
                                if (impuestos.length() > 1) {
                                    final List<CuentaPorPagarMovimientoDto> movimientos = this.getDataService()
                                            .findCuentasPorPagarMovimiento(FilterBuilders.eq("e.pagorealizado_id", cobroRealizado.getId()), null, -1, -1);

                                    final Map<Integer, List<CuentaPorPagarMovimientoDto>> byBeneId =
                                            movimientos.stream().collect(Collectors.groupingBy(CuentaPorPagarMovimientoDto::getCuentaBeneficiarioId));

                                    // One synthetic payment is made per movement, not per
                                    // beneficiary. Three movements across two beneficiaries give
                                    // three payments, each carrying only the tax JSON for its
                                    // expense account.
                                    if (byBeneId.size() > 1) {
                                        // split by CuentaEgreso
                                        final List<PagoRealizadoDto> pagos2add = new ArrayList<>();
                                        for (final CuentaPorPagarMovimientoDto cuentaPorPagar : movimientos) {
                                            final JSONObject alteredImpuestos = new JSONObject()
                                                    .put(Integer.toString(cuentaPorPagar.getCuentaEgresoId()),
                                                            TaxUtils.getCuentaEgresoJson(cuentaPorPagar, impuestos));

                                            final PagoRealizadoDto newPago = new PagoRealizadoDto();
                                            newPago.setId(id--);
                                            newPago.setTipoDocumento("CxP");
                                            newPago.setConcepto(cuentaPorPagar.getCuentaConcepto());
                                            newPago.setBeneficiarioId(cuentaPorPagar.getCuentaBeneficiarioId());
                                            newPago.setDeducible(cobroRealizado.getDeducible());
                                            newPago.setImpuestosMxn(alteredImpuestos.toString());
                                            newPago.setMovimientos(newPago.getId());
                                            pagos2add.add(newPago);
                                        }

                                        pagosLinked.addAll(i + 1, pagos2add);
                                        // continue keeps the grouped CxP payment out of the row;
                                        // its parts are handled on the next passes.
                                        continue;
                                    }
                                }

                                // An unsplit CxP payment, like any other payment type, is added as
                                // it is, with its tax details stored under its payment id.
                                ids.getLeft().pagos.add(cobroRealizado);
                                ids.getLeft().detallesById.put(cobroRealizado.getId(), new TaxAmounts(cobroRealizado.getImpuestosMxn(), taxNames));
                            }
                            else {
                                ids.getLeft().pagos.add(cobroRealizado);
                                ids.getLeft().detallesById.put(cobroRealizado.getId(), new TaxAmounts(cobroRealizado.getImpuestosMxn(), taxNames));
                            }
                        }
                    }

                    // Refunds are attached even when no payment ids exist, since this loop sits
                    // outside the payment check.
                    for (final int collectId : ids.getRight().getRight()) {
                        final CobroRealizadoDto cobroRealizado = cobros.get(collectId);
                        ids.getLeft().cobros.add(cobroRealizado);
                        ids.getLeft().detallesById.put(cobroRealizado.getId(), new TaxAmounts(cobroRealizado.getImpuestosMxn(), taxNames));
                    }
                    }
                }
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
        });

        // As a daemon thread, the loader does not keep the application running at exit.
        thread.setDaemon(true);
        thread.setName("Diot");
        thread.start();
    }

    /**
     * Redraws the grid from rows. It shows two header rows, then one line per row with its three
     * labels and ten read-only amounts, then a footer with the provider count and the column
     * totals. With no rows, only the headers and a no-records message appear. A new panel replaces
     * the scroll pane's view on every call.
     */
    @SuppressWarnings("unchecked")
    private void showTable() {
        // wrap 13 starts a new grid row every 13 cells: three label cells plus ten amounts per
        // provider.
        final JPanel inner = new JPanel(new MigLayout("insets 0, wrap 13", "[][][][80!][80!][80!][80!][80!][80!][80!][80!]"));
        inner.add(GuiUtils.createBoldLabel("Proveedor"));
        inner.add(GuiUtils.createBoldLabel("Tipo"), "align c");
        inner.add(GuiUtils.createBoldLabel("Servicio"), "align c");
        inner.add(GuiUtils.createBoldLabel("Base IVA 16"), "align c");
        inner.add(GuiUtils.createBoldLabel("IVA 16"), "align c");
        inner.add(GuiUtils.createBoldLabel("IVA 16"), "align c");
        inner.add(GuiUtils.createBoldLabel("Base IVA 8"), "align c");
        inner.add(GuiUtils.createBoldLabel("IVA 8"), "align c");
        inner.add(GuiUtils.createBoldLabel("IVA 8"), "align c");
        inner.add(GuiUtils.createBoldLabel("IVA 0"), "align c");
        inner.add(GuiUtils.createBoldLabel("IVA Exento"), "align c");
        inner.add(GuiUtils.createBoldLabel("IVA Retenido"), "align c");
        inner.add(GuiUtils.createBoldLabel("IVA Devuelto"), "align c");
        // skip 3 leaves the three label columns empty, so the Acred and No Acred captions sit
        // under the IVA 16 and IVA 8 columns.
        inner.add(GuiUtils.createBoldLabel("Acred"), "skip 3, align c");
        inner.add(GuiUtils.createBoldLabel("Acred"), "align c");
        inner.add(GuiUtils.createBoldLabel("No Acred"), "align c");
        inner.add(GuiUtils.createBoldLabel("Acred"), "align c");
        inner.add(GuiUtils.createBoldLabel("Acred"), "align c");
        inner.add(GuiUtils.createBoldLabel("No Acred"), "align c, wrap");

        if (this.rows.size() == 0) {
            inner.add(GuiUtils.createBoldSizedLabel("No se encontraron registros", 16), "span");
        }
        else {
            // Running totals start at zero, and bgAdd adds each row's values as the rows are laid
            // out.
            BigDecimal baseIva16Acred = NumericUtils.ZERO;
            BigDecimal iva16Acred = NumericUtils.ZERO;
            BigDecimal iva16NoAcred = NumericUtils.ZERO;
            BigDecimal baseIva8Acred = NumericUtils.ZERO;
            BigDecimal iva8Acred = NumericUtils.ZERO;
            BigDecimal iva8NoAcred = NumericUtils.ZERO;
            BigDecimal baseIvaZero = NumericUtils.ZERO;
            BigDecimal baseIvaExento = NumericUtils.ZERO;
            BigDecimal ivaRetenido = NumericUtils.ZERO;
            BigDecimal ivaDevuelto = NumericUtils.ZERO;

            for (final DiotRow row : this.rows) {
                inner.add(row.nombreLabel, "wmin 50, wmax 280");
                inner.add(row.tipoProveedorLabel);
                inner.add(row.tipoServicioLabel, "wmin 100, wmax 100");

                inner.add(this.createAmountField(row.calculo.getBaseIva16Acreditable()), "growx");
                inner.add(this.createAmountField(row.calculo.getIva16Acreditable()), "growx");
                inner.add(this.createAmountField(row.calculo.getIva16NoAcreditable()), "growx");

                inner.add(this.createAmountField(row.calculo.getBaseIva8Acreditable()), "growx");
                inner.add(this.createAmountField(row.calculo.getIva8Acreditable()), "growx");
                inner.add(this.createAmountField(row.calculo.getIva8NoAcreditable()), "growx");
                inner.add(this.createAmountField(row.calculo.getBaseIva0()), "growx");
                inner.add(this.createAmountField(row.calculo.getBaseIvaExento()), "growx");
                inner.add(this.createAmountField(row.calculo.getIvaRetenido()), "growx");
                inner.add(this.createAmountField(row.calculo.getIvaDevuelto()), "growx");

                baseIva16Acred = NumericUtils.bgAdd(baseIva16Acred, row.calculo.getBaseIva16Acreditable());
                iva16Acred = NumericUtils.bgAdd(iva16Acred, row.calculo.getIva16Acreditable());
                iva16NoAcred = NumericUtils.bgAdd(iva16NoAcred, row.calculo.getIva16NoAcreditable());
                baseIva8Acred = NumericUtils.bgAdd(baseIva8Acred, row.calculo.getBaseIva8Acreditable());
                iva8Acred = NumericUtils.bgAdd(iva8Acred, row.calculo.getIva8Acreditable());
                iva8NoAcred = NumericUtils.bgAdd(iva8NoAcred, row.calculo.getIva8NoAcreditable());
                baseIvaZero = NumericUtils.bgAdd(baseIvaZero, row.calculo.getBaseIva0());
                baseIvaExento = NumericUtils.bgAdd(baseIvaExento, row.calculo.getBaseIvaExento());
                ivaRetenido = NumericUtils.bgAdd(ivaRetenido, row.calculo.getIvaRetenido());
                ivaDevuelto = NumericUtils.bgAdd(ivaDevuelto, row.calculo.getIvaDevuelto());
            }

            // The separator spans the full width. The footer then fills the three label columns
            // with the count and the Totales caption, followed by the ten sums in table order.
            inner.add(new JSeparator(), "span, growx");
            inner.add(GuiUtils.createBoldLabel("No. de Proveedores"), "wmin 50, wmax 280, align r");
            inner.add(GuiUtils.createSimpleLabel(Integer.toString(this.rows.size())), "align c");
            inner.add(GuiUtils.createBoldLabel("Totales"), "align r");
            inner.add(this.createAmountField(baseIva16Acred), "growx");
            inner.add(this.createAmountField(iva16Acred), "growx");
            inner.add(this.createAmountField(iva16NoAcred), "growx");
            inner.add(this.createAmountField(baseIva8Acred), "growx");
            inner.add(this.createAmountField(iva8Acred), "growx");
            inner.add(this.createAmountField(iva8NoAcred), "growx");
            inner.add(this.createAmountField(baseIvaZero), "growx");
            inner.add(this.createAmountField(baseIvaExento), "growx");
            inner.add(this.createAmountField(ivaRetenido), "growx");
            inner.add(this.createAmountField(ivaDevuelto), "growx");
        }

        this.scrollPane.setViewportView(inner);
        // Fired after every redraw, including the empty one.
        this.fireObjectChange(reportName, null, null);
    }

    /**
     * Builds a right-aligned, read-only amount field for the grid using the million format.
     */
    private JTextField createAmountField(final BigDecimal value) {
        final BigDecimalTextField textField = GuiUtils.createBigDecimal(19, 6, FormatUtils.MillionFormat);
        textField.setHorizontalAlignment(SwingConstants.RIGHT);
        textField.setValue(value);
        GuiUtils.setReadOnly(textField);
        return textField;
    }

    /**
     * Recalculates the DIOT from the period's payments and refunds and saves it. Payments are
     * grouped per beneficiary and refunds per client, one row each. Grouped received-CFDI payments
     * and multi-beneficiary CxP payments are first split into synthetic payments. The rows are
     * then sorted, serialized to the provider JSON that loadCalculation reads, stored, and drawn.
     */
    @SuppressWarnings("unchecked")
    final void generate() {
        final NamedObject selectedYear = (NamedObject) yearCombo.getSelectedItem();
        final NamedObject selectedPeriod = (NamedObject) periodCombo.getSelectedItem();
        // dates[0] and dates[1] bound the selected period and serve as the between range for both
        // queries.
        final java.util.Date[] dates = FormUtils.selectedDates(selectedYear, selectedPeriod);

        final List<PagoRealizadoDto> pagos = this.getDataService().findPagosRealizados(Arrays.asList(
                FilterFactory.bw("e.fechapago", dates[0], dates[1]),
                FilterFactory.notNull("e.beneficiario_id"),
                FilterFactory.notEq("e.tipodocumento", "CfdiEmitido"),
                FilterFactory.notIn("e.deducible", Arrays.asList("No Aplica", "Personales"))
        ), Arrays.asList(Order.asc("e.fechapago")), -1, -1);

        final List<CobroRealizadoDto> cobros = this.getDataService().findCobrosRealizados(Arrays.asList(
                FilterFactory.bw("e.fechapago", dates[0], dates[1]),
                FilterFactory.notNull("e.cliente_id"),
                FilterFactory.eq("e.tipodocumento", "CfdiRecibido"),
                FilterFactory.notEq("e.acumulable", "No Aplica")
        ), Arrays.asList(Order.asc("e.fechapago")), -1, -1);

        // Provider ids are the union of payment beneficiaries and refund clients with duplicates
        // removed, so one persona query covers both.
        final List<Integer> beneficiaryIds = pagos.stream().map(p -> p.getBeneficiarioId()).collect(Collectors.toList());

        if (cobros.size() > 0) {
            beneficiaryIds.addAll(cobros.stream().map(p -> p.getClienteId()).collect(Collectors.toList()));
        }

        final List<Integer> personaIds = beneficiaryIds.stream().distinct().collect(Collectors.toList());

        // A fresh list replaces rows. With no provider ids it stays empty, and an empty provider
        // array is still saved.
        this.rows = new ArrayList<>();

        if (personaIds.size() > 0) {
            final Map<Integer, PersonaDto> personas = this.getDataService().findPersonas(Arrays.asList(
                    FilterFactory.anyEq("e.id", personaIds)), null, -1, -1)
                    .stream().collect(Collectors.toMap(p -> p.getId(), p -> p));

            final Map<String, String> taxNames = TaxUtils.mapTaxNamesByCode(
                    this.getCompanyService().findJsonObjectByName("__229__"));

            final Map<Integer, DiotRow> rowsById = new HashMap<>();
            // Counting down from -1 gives each synthetic payment a distinct negative id within
            // this run.
            int id = -1;

            // Returns the row for a persona id. On the first appearance of a persona it creates a
            // row with every amount at zero, and it returns that same row afterwards.
            Function<Integer, DiotRow> rowFor = o -> {
                DiotRow row = rowsById.get(o);
                if (row == null) {
                    final PersonaDto persona = personas.get(o);
                    final CalculoDiotDto calculo = new CalculoDiotDto();
                    calculo.setPersonaId(persona.getId());
                    calculo.setNombre(persona.getNombre());
                    calculo.setRfc(persona.getRfc());
                    calculo.setIdFiscal(persona.getIdentificacionFiscal());
                    calculo.setTipoProveedor(persona.getTipoProveedor());
                    calculo.setTipoServicio(persona.getTipoServicio());
                    calculo.setIva16Acreditable(NumericUtils.ZERO);
                    calculo.setIva16NoAcreditable(NumericUtils.ZERO);
                    calculo.setBaseIva16Acreditable(NumericUtils.ZERO);
                    calculo.setBaseIva16NoAcreditable(NumericUtils.ZERO);
                    calculo.setIva8Acreditable(NumericUtils.ZERO);
                    calculo.setIva8NoAcreditable(NumericUtils.ZERO);
                    calculo.setBaseIva8Acreditable(NumericUtils.ZERO);
                    calculo.setBaseIva8NoAcreditable(NumericUtils.ZERO);
                    calculo.setBaseIva0(NumericUtils.ZERO);
                    calculo.setBaseIvaExento(NumericUtils.ZERO);
                    calculo.setIvaDevuelto(NumericUtils.ZERO);
                    calculo.setIvaRetenido(NumericUtils.ZERO);
                    row = new DiotRow(this, calculo);
                    rowsById.put(persona.getId(), row);
                }
                return row;
            };

            // pagos is extended while it is walked. Parts of a split payment are inserted right
            // after index i and visited next, and continue keeps the grouped payment itself out of
            // every row.
            pagoLoop:
            for (int i = 0; i < pagos.size(); i++) {
                final PagoRealizadoDto p = pagos.get(i);

                // Each tax entry of a grouped received-CFDI payment is keyed by an expense id. One
                // synthetic payment per found expense carries only that entry and points back to
                // the grouped payment through movimientos. On the first split of a run, entries
                // keyed 10 and 11 become payments with ids -1 and -2.
                if ("CfdisRecibidos".equals(p.getTipoDocumento())) {
                    JSONObject keyset = new JSONObject(p.getImpuestosMxn());
                    List<Integer> collect = keyset.keySet().stream().map(Integer::new)
                            .collect(Collectors.toList());
                    List<EgresoDto> egresosfound = getDataService().findEgresos(
                            FilterBuilders.in("e.id", collect), null, -1, -1);
                    List<PagoRealizadoDto> pagos2add = new ArrayList<>();
                    for (EgresoDto egresoDto : egresosfound) {
                        JSONObject impuestos = new JSONObject();
                        impuestos.put(Integer.toString(egresoDto.getId()),
                                keyset.getJSONObject(Integer.toString(egresoDto.getId())));
                        PagoRealizadoDto newPago = new PagoRealizadoDto();
                        newPago.setId(id--);
                        newPago.setTipoDocumento("CfdiRecibido");
                        newPago.setConcepto("CFDI " + CfdiReportUtils.egresoLabel(egresoDto));
                        newPago.setBeneficiarioId(egresoDto.getPersonaId());
                        newPago.setDeducible(p.getDeducible());
                        newPago.setImpuestosMxn(impuestos.toString());
                        newPago.setMovimientos(p.getId());
                        pagos2add.add(newPago);
                        // A split part may name a beneficiary outside the first persona query, so
                        // that persona is fetched and added before rowFor needs it.
                        if (!personas.containsKey(newPago.getBeneficiarioId())) {
                            PersonaDto persona = getDataService()
                                    .findPersona(FilterBuilders.byId(newPago.getBeneficiarioId()));
                            personas.put(persona.getId(), persona);
                        }
                    }

                    // The parts are inserted after i, so the next passes count each one on its
                    // own.
                    pagos.addAll(i + 1, pagos2add);
                    continue;
                }
                else if ("CxP".equals(p.getTipoDocumento())) {
                    final JSONObject impuestos = new JSONObject(p.getImpuestosMxn());
                    // The payment is split only when its tax JSON has more than one entry and its
                    // movements reach more than one beneficiary account. Otherwise it falls
                    // through and is counted whole.
                    if (impuestos.length() > 1) {
                        final List<CuentaPorPagarMovimientoDto> movimientos = this.getDataService()
                                .findCuentasPorPagarMovimiento(FilterBuilders.eq("e.pagorealizado_id", p.getId()), null, -1, -1);

                        final Map<Integer, List<CuentaPorPagarMovimientoDto>> byBeneId =
                                movimientos.stream().collect(Collectors.groupingBy(CuentaPorPagarMovimientoDto::getCuentaBeneficiarioId));

                        // Each movement becomes its own payment, keyed by its expense account and
                        // carrying that account's share of the taxes from getCuentaEgresoJson.
                        if (byBeneId.size() > 1) {
                            // split by CuentaEgreso
                            final List<PagoRealizadoDto> pagos2add = new ArrayList<>();
                            for (final CuentaPorPagarMovimientoDto cuentaPorPagar : movimientos) {
                                final JSONObject alteredImpuestos = new JSONObject()
                                        .put(Integer.toString(cuentaPorPagar.getCuentaEgresoId()),
                                                TaxUtils.getCuentaEgresoJson(cuentaPorPagar, impuestos));

                                final PagoRealizadoDto newPago = new PagoRealizadoDto();
                                newPago.setId(id--);
                                newPago.setTipoDocumento("CxP");
                                newPago.setConcepto(cuentaPorPagar.getCuentaConcepto());
                                newPago.setBeneficiarioId(cuentaPorPagar.getCuentaBeneficiarioId());
                                newPago.setDeducible(p.getDeducible());
                                newPago.setImpuestosMxn(alteredImpuestos.toString());
                                newPago.setMovimientos(p.getId());
                                pagos2add.add(newPago);
                                if (!personas.containsKey(newPago.getBeneficiarioId())) {
                                    PersonaDto persona = getDataService()
                                            .findPersona(FilterBuilders.byId(newPago.getBeneficiarioId()));
                                    personas.put(persona.getId(), persona);
                                }
                            }

                            pagos.addAll(i + 1, pagos2add);
                            continue;
                        }
                    }
                }

                // Tax amounts are parsed from the payment's taxes JSON with the company's tax
                // names. They drive every total below and are kept for the details sheet.
                final TaxAmounts itemTaxes = new TaxAmounts(p.getImpuestosMxn(), taxNames);

                // A payment whose TaxAmounts sets usesGravadoDeduction is skipped and adds nothing
                // to any row.
                if (itemTaxes.usesGravadoDeduction) {
                    continue pagoLoop;
                }

                // A payment with all five bases at zero is skipped, so a provider that has only
                // such payments gets no row.
                if (NumericUtils.eqZero(itemTaxes.ivaGeneralBase) &&
                        NumericUtils.eqZero(itemTaxes.ivaZfnBase) &&
                        NumericUtils.eqZero(itemTaxes.ivaZfsBase) &&
                        NumericUtils.eqZero(itemTaxes.ivaZeroBase) &&
                        NumericUtils.eqZero(itemTaxes.ivaExemptBase)) {
                    continue pagoLoop;
                }

                // The row is created only here, after both skips.
                final DiotRow row = rowFor.apply(p.getBeneficiarioId());

                // No Deducible payments touch only the non-creditable IVA 16 and IVA 8 columns;
                // their zero-rate, exempt and withheld amounts are not accumulated.
                if ("No Deducible".equals(p.getDeducible())) {
                    row.calculo.setIva16NoAcreditable(NumericUtils.bgAdd(row.calculo.getIva16NoAcreditable(), itemTaxes.ivaOther));
                    row.calculo.setBaseIva16NoAcreditable(NumericUtils.bgDel(row.calculo.getBaseIva16NoAcreditable(), itemTaxes.ivaGeneralBase));
                    row.calculo.setIva8NoAcreditable(NumericUtils.bgAdd(row.calculo.getIva8NoAcreditable(), itemTaxes.iva8));
                    row.calculo.setBaseIva8NoAcreditable(NumericUtils.bgDel(row.calculo.getBaseIva8NoAcreditable(), NumericUtils.bgAdd(itemTaxes.ivaZfnBase, itemTaxes.ivaZfsBase)));
                }
                else {
                    // IVA 16 takes ivaOther and its base takes the general base. The IVA 8 base is
                    // the sum of the two zone bases, so 100 plus 50 adds 150.
                    row.calculo.setIva16Acreditable(NumericUtils.bgAdd(row.calculo.getIva16Acreditable(), itemTaxes.ivaOther));
                    row.calculo.setBaseIva16Acreditable(NumericUtils.bgAdd(row.calculo.getBaseIva16Acreditable(), itemTaxes.ivaGeneralBase));
                    row.calculo.setIva8Acreditable(NumericUtils.bgAdd(row.calculo.getIva8Acreditable(), itemTaxes.iva8));
                    row.calculo.setBaseIva8Acreditable(NumericUtils.bgAdd(row.calculo.getBaseIva8Acreditable(), NumericUtils.bgAdd(itemTaxes.ivaZfnBase, itemTaxes.ivaZfsBase)));
                    row.calculo.setBaseIva0(NumericUtils.bgAdd(row.calculo.getBaseIva0(), itemTaxes.ivaZeroBase));
                    row.calculo.setBaseIvaExento(NumericUtils.bgAdd(row.calculo.getBaseIvaExento(), itemTaxes.ivaExemptBase));
                    row.calculo.setIvaRetenido(NumericUtils.bgAdd(row.calculo.getIvaRetenido(), itemTaxes.ivaWithheld));
                }

                // The larger of the payment id and its movement reference is kept as the row's
                // key, and each key is listed once however many payments share it. For a synthetic
                // split payment this is the id of the grouped payment it came from.
                final int key = Math.max(p.getId(), p.getMovimientos());
                if (!row.factorIds.contains(key)) {
                    row.factorIds.add(key);
                }

                // Every counted payment, split or not, is kept with its TaxAmounts under its own
                // id for the details sheet.
                row.pagos.add(p);
                row.detallesById.put(p.getId(), itemTaxes);
            }

            // Refunds count only when they carry IVA 16 or IVA 8. The sum of both goes to IVA
            // Devuelto, so 16 and 8 add 24.
            for (final CobroRealizadoDto p : cobros) {
                final TaxAmounts itemTaxes = new TaxAmounts(p.getImpuestosMxn(), taxNames);

                if (NumericUtils.eqZero(itemTaxes.ivaOther) && NumericUtils.eqZero(itemTaxes.iva8)) {
                    continue;
                }

                final DiotRow row = rowFor.apply(p.getClienteId());
                row.calculo.setIvaDevuelto(NumericUtils.bgAdd(row.calculo.getIvaDevuelto(), itemTaxes.ivaOther, itemTaxes.iva8));
                row.cobros.add(p);
                row.detallesById.put(p.getId(), itemTaxes);
            }

            // Rows come out of the map in no set order, so they are sorted with DiotRow's own
            // ordering before display and saving.
            this.rows = CollectionUtils.mapValuesToList(rowsById);
            Collections.sort(this.rows);
        }

        // Serializes a row's payment keys as a JSON array of numbers.
        final Function<List<Integer>, JSONArray> arrayFor = (factorIds) -> {
            final JSONArray array = new JSONArray();
            for (final Integer pagoId : factorIds) {
                array.put(pagoId);
            }
            return array;
        };

        // Serializes the ids of a row's refund records.
        final Function<List<CobroRealizadoDto>, JSONArray> cobroArrayFor = (collectIds) -> {
            final JSONArray array = new JSONArray();
            for (final CobroRealizadoDto collectId : collectIds) {
                array.put(collectId.getId());
            }
            return array;
        };

        // These keys must match the ones read back in loadCalculation. The "neto" keys hold the
        // base amounts, "pagos" holds the row's payment keys and "devoluciones" holds the refund
        // ids.
        final JSONArray array = new JSONArray();
        for (final DiotRow row : this.rows) {
            final JSONObject object = new JSONObject();
            object.put("personaId", row.calculo.getPersonaId());
            object.put("iva16Acreditable", row.calculo.getIva16Acreditable());
            object.put("iva16NoAcreditable", row.calculo.getIva16NoAcreditable());
            object.put("netoIva16Acreditable", row.calculo.getBaseIva16Acreditable());
            object.put("netoIva16NoAcreditable", row.calculo.getBaseIva16NoAcreditable());
            object.put("iva8Acreditable", row.calculo.getIva8Acreditable());
            object.put("iva8NoAcreditable", row.calculo.getIva8NoAcreditable());
            object.put("netoIva8Acreditable", row.calculo.getBaseIva8Acreditable());
            object.put("netoIva8NoAcreditable", row.calculo.getBaseIva8NoAcreditable());
            object.put("netoIva0", row.calculo.getBaseIva0());
            object.put("netoIvaExento", row.calculo.getBaseIvaExento());
            object.put("ivaDevuelto", row.calculo.getIvaDevuelto());
            object.put("ivaRetenido", row.calculo.getIvaRetenido());
            object.put("pagos", arrayFor.apply(row.factorIds));
            object.put("devoluciones", cobroArrayFor.apply(row.cobros));
            array.put(object);
        }

        final JSONObject object = new JSONObject();
        // The saved JSON has only the proveedores key, which loadCalculation reads back in full.
        object.put("proveedores", array);

        // With no record found by loadCalculation, a new one is saved under the DIOT code for this
        // year and period name and its id is kept. A second generate therefore updates that record
        // instead of adding another.
        if (this.calculoId == 0) {
            this.calculoId = getRecordService().saveEjercicioCodigo("F", "DIOT", selectedYear.getId(), selectedPeriod.getName(), null, object.toString());
        }
        else {
            getRecordService().setEjercicioNota(this.calculoId, object.toString());
        }

        this.showTable();
    }

    /**
     * Clears only the displayed rows. The stored record and calculoId are untouched, so a later
     * generate still overwrites the same record.
     */
    final void clearTable() {
        this.rows.clear();
        this.showTable();
    }

    /**
     * Writes the current rows as the batch text built by DiotReportBuilder, in grid order. Nothing
     * is written when the chooser is cancelled or an overwrite is declined.
     */
    final void exportBatchFile() {
        File file = FileChooserHelper.chooseText(getWindow());

        if (file == null) {
            return;
        }

        // The extension check ignores case: data.TXT is kept as it is, while data becomes
        // data.txt.
        if (!file.getName().toLowerCase().endsWith(".txt")) {
            file = new File(file.getParentFile(), file.getName() + ".txt");
        }

        if (file.exists()) {
            if (JOptionPane.showConfirmDialog(getWindow(), "El archivo ya existe, ¿Desea reemplazarlo?",
                    "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }

            // Once replacement is confirmed, the old file is removed before writing.
            FileUtils.deleteQuietly(file);
        }

        final List<CalculoDiotDto> calculos = new ArrayList<>();
        for (final DiotRow row : this.rows) {
            calculos.add(row.calculo);
        }

        // Only the calculo of each row goes to the builder; the attached payments and refunds play
        // no part in the batch text.
        final String fileText = DiotReportBuilder.buildReport(calculos);

        try {
            FileUtils.writeStringToFile(file, fileText);
        }
        catch (IOException e) {
            // A failed write removes the partial file and is rethrown unchecked with the cause's
            // message.
            FileUtils.deleteQuietly(file);
            throw new RuntimeException("Ocurrió un problema al guardar el archivo: " + e.getMessage());
        }

        JOptionPane.showMessageDialog(getWindow(),
                "El archivo 'Carga Batch' para la DIOT se ha generado con éxito", "Mensaje",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Writes the rows to a temporary workbook and opens it. The DIOT sheet has one line per
     * provider and formula totals; the Detalles sheet has one line per attached payment and
     * refund. An empty row list is rejected before any file is made, and every failure is printed
     * and rethrown unchecked.
     */
    final void exportExcel() {
        if (this.rows.size() == 0) {
            throw new RuntimeException("No existen proveedores");
        }

        // creates a temp XLSX file and open it
        File file;
        try {
            file = File.createTempFile("cofac_diot", ".xlsx");
            // The temp file is removed when the JVM exits.
            file.deleteOnExit();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Year and period feed only the sheet subtitles. The rows come from memory, not from a new
        // query.
        final int year = ((NamedObject) yearCombo.getSelectedItem()).getId();
        final NamedObject periodo = (NamedObject) periodCombo.getSelectedItem();

        // Company record passed to writeReportHeader for both sheet headers.
        final EmpresaDto empresa = getCompanyService().findEmpresa(getContext().getEmpresaId());

        try {
            final Workbook wb = ExcelHelper.createWorkbookForFile(file);
            final Font arial10b = ExcelHelper.createFont(wb, "Arial", 10, true, false);
            final Font arial10 = ExcelHelper.createFont(wb, "Arial", 10, false, false);

            CellStyle boldCenter = wb.createCellStyle();
            boldCenter.setFont(arial10b);
            boldCenter.setAlignment(HorizontalAlignment.CENTER);

            CellStyle dataNumber = wb.createCellStyle();
            dataNumber.setDataFormat((short) 7);
            dataNumber.setFont(arial10);

            final Sheet sheetReport = ExcelHelper.createSheet(wb, "DIOT");

            String titleReport = "Declaración Informativa de Operaciones con Terceros";
            String subtitleReport = "Determinación para el año " + year + " y periodo " + periodo.getName();
            ExcelHelper.writeReportHeader(wb, sheetReport, empresa, titleReport, subtitleReport);

            // Data starts below the header block. Zero-based row 6 holds the captions, row 7 the
            // Acreditable captions, and providers start at row 8, which the sheet shows as row 9.
            int rowNum = 6;
            int colNum = 0;

            Row rw = ExcelHelper.getOrCreateRow(sheetReport, rowNum++);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Proveedor", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "RFC", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Tipo", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Servicio", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Base IVA 16", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA 16", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA 16", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Base IVA 8", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA 8", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA 8", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA 0", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA Exento", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA Retenido", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Iva Devuelto", boldCenter);

            // Sub-captions go under columns E to J, the IVA 16 and IVA 8 groups.
            rw = ExcelHelper.getOrCreateRow(sheetReport, rowNum++);
            ExcelHelper.setCellStringStyled(rw, 4, "Acreditable", boldCenter);
            ExcelHelper.setCellStringStyled(rw, 5, "Acreditable", boldCenter);
            ExcelHelper.setCellStringStyled(rw, 6, "No Acreditable", boldCenter);
            ExcelHelper.setCellStringStyled(rw, 7, "Acreditable", boldCenter);
            ExcelHelper.setCellStringStyled(rw, 8, "Acreditable", boldCenter);
            ExcelHelper.setCellStringStyled(rw, 9, "No Acreditable", boldCenter);

            // colNum restarts at column A for each provider, and rowNum advances once per
            // provider.
            for (int i = 0; i < this.rows.size(); ++i) {
                final DiotRow dto = this.rows.get(i);
                final CalculoDiotDto cal = dto.calculo;
                colNum = 0;

                rw = ExcelHelper.getOrCreateRow(sheetReport, rowNum);
                ExcelHelper.setCellString(rw, colNum++, cal.getNombre());
                ExcelHelper.setCellString(rw, colNum++, cal.getRfc());
                ExcelHelper.setCellString(rw, colNum++, cal.getTipoProveedor());
                ExcelHelper.setCellString(rw, colNum++, cal.getTipoServicio());
                ExcelHelper.setCellDecimalStyled(rw, colNum++, cal.getBaseIva16Acreditable(), dataNumber);
                ExcelHelper.setCellDecimalStyled(rw, colNum++, cal.getIva16Acreditable(), dataNumber);
                ExcelHelper.setCellDecimalStyled(rw, colNum++, cal.getIva16NoAcreditable(), dataNumber);
                ExcelHelper.setCellDecimalStyled(rw, colNum++, cal.getBaseIva8Acreditable(), dataNumber);
                ExcelHelper.setCellDecimalStyled(rw, colNum++, cal.getIva8Acreditable(), dataNumber);
                ExcelHelper.setCellDecimalStyled(rw, colNum++, cal.getIva8NoAcreditable(), dataNumber);
                ExcelHelper.setCellDecimalStyled(rw, colNum++, cal.getBaseIva0(), dataNumber);
                ExcelHelper.setCellDecimalStyled(rw, colNum++, cal.getBaseIvaExento(), dataNumber);
                ExcelHelper.setCellDecimalStyled(rw, colNum++, cal.getIvaRetenido(), dataNumber);
                ExcelHelper.setCellDecimalStyled(rw, colNum++, cal.getIvaDevuelto(), dataNumber);

                rowNum++;
            }

            // The totals row sits right after the last provider. A holds the caption, B the
            // provider count, C stays empty and D holds Totales, so the sums land in E to N under
            // their columns.
            colNum = 0;

            // Generate Sums
            rw = ExcelHelper.getOrCreateRow(sheetReport, rowNum);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Total de Proveedores", boldCenter);
            // The provider count is written as a number cell.
            ExcelHelper.setCellDouble(rw, colNum++, this.rows.size());
            colNum++;
            ExcelHelper.setCellStringStyled(rw, colNum++, "Totales", boldCenter);

            Cell c = rw.createCell(colNum++);
            // The last row of each range is 8 plus the number of providers. For example, 5
            // providers give E9:E13.
            c.setCellFormula("SUM(E9:E" + Integer.toString(8 + this.rows.size()) + ")");
            c.setCellType(CellType.FORMULA);

            c = rw.createCell(colNum++);
            c.setCellFormula("SUM(F9:F" + Integer.toString(8 + this.rows.size()) + ")");
            c.setCellType(CellType.FORMULA);

            c = rw.createCell(colNum++);
            c.setCellFormula("SUM(G9:G" + Integer.toString(8 + this.rows.size()) + ")");
            c.setCellType(CellType.FORMULA);

            c = rw.createCell(colNum++);
            c.setCellFormula("SUM(H9:H" + Integer.toString(8 + this.rows.size()) + ")");
            c.setCellType(CellType.FORMULA);

            c = rw.createCell(colNum++);
            c.setCellFormula("SUM(I9:I" + Integer.toString(8 + this.rows.size()) + ")");
            c.setCellType(CellType.FORMULA);

            c = rw.createCell(colNum++);
            c.setCellFormula("SUM(J9:J" + Integer.toString(8 + this.rows.size()) + ")");
            c.setCellType(CellType.FORMULA);

            c = rw.createCell(colNum++);
            c.setCellFormula("SUM(K9:K" + Integer.toString(8 + this.rows.size()) + ")");
            c.setCellType(CellType.FORMULA);

            c = rw.createCell(colNum++);
            c.setCellFormula("SUM(L9:L" + Integer.toString(8 + this.rows.size()) + ")");
            c.setCellType(CellType.FORMULA);

            c = rw.createCell(colNum++);
            c.setCellFormula("SUM(M9:M" + Integer.toString(8 + this.rows.size()) + ")");
            c.setCellType(CellType.FORMULA);

            c = rw.createCell(colNum++);
            c.setCellFormula("SUM(N9:N" + Integer.toString(8 + this.rows.size()) + ")");
            c.setCellType(CellType.FORMULA);

            // Detalles lists each provider's attached payments and refunds. For a loaded
            // calculation these lists fill only once the background loader reaches that row.
            final Sheet sheetDetalles = ExcelHelper.createSheet(wb, "Detalles");

            titleReport = "Declaración Informativa de Operaciones con Terceros";
            subtitleReport = "Determinación para el año " + year + " y periodo " + periodo.getName();
            ExcelHelper.writeReportHeader(wb, sheetDetalles, empresa, titleReport, subtitleReport);

            // Detalles uses the same layout: captions at zero-based rows 6 and 7 and data from row
            // 8.
            rowNum = 6;
            colNum = 0;

            rw = ExcelHelper.getOrCreateRow(sheetDetalles, rowNum++);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Proveedor", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Concepto", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Base IVA 16", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA 16 Pagado", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Base IVA 16", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA 16", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Base IVA 8", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA 8", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA 0", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA Exento", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "IVA Retenido", boldCenter);
            ExcelHelper.setCellStringStyled(rw, colNum++, "Iva Devuelto", boldCenter);

            // Sub-captions mark C and D as creditable and E and F as non-creditable IVA 16.
            rw = ExcelHelper.getOrCreateRow(sheetDetalles, rowNum++);
            ExcelHelper.setCellStringStyled(rw, 2, "Acreditable", boldCenter);
            ExcelHelper.setCellStringStyled(rw, 3, "Acreditable", boldCenter);
            ExcelHelper.setCellStringStyled(rw, 4, "No Acreditable", boldCenter);
            ExcelHelper.setCellStringStyled(rw, 5, "No Acreditable", boldCenter);

            for (int i = 0; i < this.rows.size(); ++i) {

                final DiotRow dto = this.rows.get(i);

                // Locked like the loader, so the lists and detallesById are read in full.
                synchronized (dto) {
                for (final PagoRealizadoDto pago : dto.pagos) {
                    // Tax details are found by payment id, the same key the loader and generate
                    // used when storing them.
                    final TaxAmounts detalles = dto.detallesById.get(pago.getId());
                    final CalculoDiotDto cal = dto.calculo;
                    colNum = 0;

                    rw = ExcelHelper.getOrCreateRow(sheetDetalles, rowNum);

                    ExcelHelper.setCellString(rw, colNum++, cal.getNombre());
                    ExcelHelper.setCellString(rw, colNum++, pago.getConcepto());

                    // Personales and No Deducible payments fill only the non-creditable IVA 16
                    // cells, E and F. Other payments fill the creditable IVA 16 cells and the IVA
                    // 8 cells.
                    if ("Personales".equals(pago.getDeducible()) || "No Deducible".equals(pago.getDeducible())) {
                        ExcelHelper.setCellDecimalStyled(rw, 4, detalles.ivaGeneralBase, dataNumber); // no acreditable 16
                        ExcelHelper.setCellDecimalStyled(rw, 5, detalles.ivaOther, dataNumber); // no acreditable 16
                    }
                    else {
                        ExcelHelper.setCellDecimalStyled(rw, 2, detalles.ivaGeneralBase, dataNumber); // acreditable 16
                        ExcelHelper.setCellDecimalStyled(rw, 3, detalles.ivaOther, dataNumber); // acreditable 16
                        ExcelHelper.setCellDecimalStyled(rw, 6, NumericUtils.bgAdd(detalles.ivaZfnBase, detalles.ivaZfsBase), dataNumber); // base iva 8
                        ExcelHelper.setCellDecimalStyled(rw, 7, detalles.iva8, dataNumber); // iva 8
                        // Zero-rate, exempt and withheld amounts are written only when they are
                        // greater than zero, leaving the cell blank otherwise.
                        if (NumericUtils.gtZero(detalles.ivaZeroBase)) {
                            ExcelHelper.setCellDecimalStyled(rw, 8, detalles.ivaZeroBase, dataNumber); // base iva 0
                        }
                        if (NumericUtils.gtZero(detalles.ivaExemptBase)) {
                            ExcelHelper.setCellDecimalStyled(rw, 9, detalles.ivaExemptBase, dataNumber); // base iva exento
                        }
                        if (NumericUtils.gtZero(detalles.ivaWithheld)) {
                            ExcelHelper.setCellDecimalStyled(rw, 10, detalles.ivaWithheld, dataNumber); // retencion
                        }
                    }
                    rowNum++;
                }

                for (final CobroRealizadoDto collect : dto.cobros) {
                    final TaxAmounts detalles = dto.detallesById.get(collect.getId());
                    final CalculoDiotDto cal = dto.calculo;
                    colNum = 0;

                    rw = ExcelHelper.getOrCreateRow(sheetDetalles, rowNum);

                    ExcelHelper.setCellString(rw, colNum++, cal.getNombre());
                    ExcelHelper.setCellString(rw, colNum++, collect.getConcepto());
                    // A refund fills only column L, with IVA 16 plus IVA 8.
                    ExcelHelper.setCellDecimalStyled(rw, 11, NumericUtils.bgAdd(detalles.ivaOther, detalles.iva8), dataNumber);

                    rowNum++;
                }
                }
            }

            // The stream is closed in finally whether or not the write worked, and a failure on
            // close is ignored.
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                wb.write(out);
            }
            catch (final IOException e) {
                throw new RuntimeException(e);
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (final IOException e) {
                        // ignore
                    }
                }
            }

            // Opened only after the workbook is fully written and the stream is closed.
            GuiUtils.openFile(file);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Opens the provider dialog with the row's name, RFC and types. When loadContribuyente returns
     * true, the chosen third-party and service types are saved to the persona and copied into the
     * row's calculo and labels. The stored calculation JSON holds no types and loadCalculation
     * reads them from the persona, so the change also shows after a reload.
     */
    void editProvider(final DiotRow row) {
        final CalculoDiotDto calculo = row.calculo;

        if (this.providerEditor == null) {
            this.providerEditor = new DiotUpdateDialog(this.getWindow());
        }

        if (this.providerEditor.loadContribuyente(calculo.getNombre(), calculo.getRfc(),
                calculo.getTipoProveedor(), calculo.getTipoServicio())) {
            final String tercero = this.providerEditor.getTipoTercero();
            final String tipoOperacion = this.providerEditor.getTipoServicio();
            // The types are saved to the persona before the row is updated, so a save that throws
            // leaves the row unchanged.
            this.getRecordService().setPersonaContacto(calculo.getPersonaId(), tercero, tipoOperacion);
            calculo.setTipoProveedor(tercero);
            calculo.setTipoServicio(tipoOperacion);
            row.tipoProveedorLabel.setText(tercero);
            row.tipoProveedorLabel.setToolTipText(tercero);
            row.tipoServicioLabel.setText(tipoOperacion);
            row.tipoServicioLabel.setToolTipText(tipoOperacion);
        }
    }
}
