/*
 * Builds a reconciliation screen showing payments recorded in the system on the left and payments
 * contained in received payment CFDIs on the right, each wrapped as a CobroPagoConciliador row.
 * cargarDatos queries the catalog DAO for the selected year, month and estado, groups the detail
 * rows by payment id, and replaces the contents of two EventLists that feed filtered tables
 * sharing one text field. asociarPago and desasociarPago persist a link through the record
 * service, then copy the change onto the in-memory rows, refresh those rows and recompute the
 * percentage label. The panel itself is handed to the combo listener, the button actions, the row
 * colorers and the two transfer handlers.
 */
package com.belnovio.cofac.Con.cobros;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.DropMode;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class ConciliacionRecibidosPanel extends AbstractFormPanel {

    /**
     * A data flavor whose representation class is CobroPagoConciliador, held statically so
     * transfer code in this package can refer to the same flavor instance.
     */
    static DataFlavor pagoConciliadorFlavor = new DataFlavor(CobroPagoConciliador.class, "PagoConciliador");

    JComboBox comboAnio;
    JComboBox comboMes;
    JComboBox comboEstado;
    /**
     * Header of the left table; its text is rewritten by actualizarConciliado with the share of
     * linked rows.
     */
    JLabel lblConciliado;
    /**
     * One text field filters both tables at once, because each table's FilterList gets its own
     * matcher editor bound to it.
     */
    JTextField txtFiltro;

    PojoTable tablaPagosRealizados;
    /**
     * Left-side rows, meaning payments recorded in the system; this is the unfiltered source list,
     * so it still holds rows that the text filter hides.
     */
    EventList<CobroPagoConciliador> pagosRealizados;

    PojoTable tablaCfdiPago;
    /**
     * Right-side rows built from payment CFDIs; like pagosRealizados, it is the unfiltered source
     * of its table.
     */
    EventList<CobroPagoConciliador> cfdiPagos;

    @Override
    public String getTitle() {
        return "Bancos » Conciliar REP's Recibidos";
    }

    @Override
    public String getDescription() {
        return "Muestra una conciliación entre los egresos capturados y los CFDI's de Pago recibidos";
    }

    @Override
    protected JComponent createFormContent() {
        comboAnio = GuiUtils.createAutocompletionComboBox();
        comboMes = GuiUtils.createAutocompletionComboBox();
        comboEstado = GuiUtils.createAutocompletionComboBox();
        lblConciliado = GuiUtils.createBoldLabel("");
        txtFiltro = GuiUtils.createTextField();

        FormUtils.fillYears(comboAnio, 2017, false);
        FormUtils.fillMonths(comboMes, true);
        // Ids 0, 1 and 2 are the estado codes tested in cargarDatos: 0 adds no filter, 1
        // keeps unassociated rows and 2 keeps associated ones.
        comboEstado.addItem(new NamedObject<>(0, "Mostrar Todos"));
        comboEstado.addItem(new NamedObject<>(1, "Mostrar Por Conciliar"));
        comboEstado.addItem(new NamedObject<>(2, "Mostrar Conciliados"));

        // Both lists start empty and are filled by cargarDatos. The tables view them
        // through filter lists, so clear and addAll here update the tables.
        pagosRealizados = GlazedLists.eventList(null);
        cfdiPagos = GlazedLists.eventList(null);

        {
            PojoColumn[] columns = new PojoColumn[]{
                new DefaultPojoColumn("beneficiario", "Proveedor", "Proveedor al que se le hizo el pago"),
                new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
                new DefaultPojoColumn("metodoPago", "Forma", "Forma de pago"),
                new DefaultPojoColumn("monto", "Monto", "Monto total del pago", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("doctos", "Cuentas", "Cuentas por pagar indicadas en el pago"),
                new DefaultPojoColumn("noDoctos", "No", "Número de cuentas en el pago"),
                new DefaultPojoColumn("cfdiPagoSerieFolio", "CRP Serie/Folio", "Serie/Folio del CFDI de Pago"),
                new DefaultPojoColumn("cfdiPagoUuid", "CRP UUID", "UUID del CFDI de Pago"),
                new DefaultPojoColumn("cfdiStatus", "CRP Status", "Status del CFDI de Pago")
            };

            // The filterable properties are taken from the column definitions, so the text filter
            // searches exactly the columns shown and nothing else.
            String[] properties = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                properties[i] = columns[i].getProperty();
            }
            BeanTextFilterator textFilterator = new BeanTextFilterator(CobroPagoConciliador.class, properties);
            // The table reads from this filtered view rather than from pagosRealizados, so typing
            // in txtFiltro hides rows without touching the source list.
            FilterList<CobroPagoConciliador> filteredEvents = new FilterList<>(pagosRealizados);
            {
                filteredEvents.setMatcherEditor(new TextComponentMatcherEditor<>(txtFiltro, textFilterator));
            }
            tablaPagosRealizados = new PojoTable(new DataSourceTableModel(CobroPagoConciliador.class, new EventListPojoDataSource<>(filteredEvents), columns), false, true);
        }
        JScrollPane scrolledPayments = new JScrollPane(tablaPagosRealizados);
        // getParent returns the viewport only after the table has been placed in the JScrollPane
        // on the previous line, so this order is required; the white background fills the area
        // below the last row.
        tablaPagosRealizados.getParent().setBackground(Color.white);

        Color mediumRedColor = new Color(0xFF9999);
        Color hardRedColor = new Color(0xCCFFCC);
        // The default text color comes from the look and feel instead of a fixed value, so it
        // follows the installed theme.
        Color blackColor = UIManager.getColor("Table.foreground");
        // Each table gets its own colorer class but the same three colors, and the panel is passed
        // along with them.
        tablaPagosRealizados.setCellColorer(new ConciliadorRowColorer(this, blackColor, mediumRedColor, hardRedColor));

        {
            PojoColumn[] columns = new PojoColumn[]{
                new DefaultPojoColumn("beneficiario", "Proveedor", "Proveedor que emitió el CFDI de Pago"),
                new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
                new DefaultPojoColumn("metodoPago", "Forma", "Forma de pago"),
                new DefaultPojoColumn("monto", "Monto", "Monto total del pago", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("doctos", "Doctos", "Documentos que se pagaron (cuentas pagadas indicadas en el CFDI)"),
                new DefaultPojoColumn("noDoctos", "No", "Número de documentos en el pago"),
                new DefaultPojoColumn("cfdiFecha", "CFDI Fecha", "Fecha de expedición del CFDI de pago", CellRendererFactory.of(FormatUtils.FullDateTimeFormat)),
                new DefaultPojoColumn("cfdiPagoSerieFolio", "CRP Serie/Folio", "Serie/Folio del CFDI de Pago"),
                new DefaultPojoColumn("cfdiPagoUuid", "CRP UUID", "UUID del CFDI de Pago"),
                new DefaultPojoColumn("cfdiStatus", "CRP Status", "Status del CFDI de Pago")
            };

            String[] properties = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                properties[i] = columns[i].getProperty();
            }
            BeanTextFilterator textFilterator = new BeanTextFilterator(CobroPagoConciliador.class, properties);
            // The right table repeats the same wiring over cfdiPagos with its own column set,
            // which adds the CFDI issue date.
            FilterList<CobroPagoConciliador> filteredEvents = new FilterList<>(cfdiPagos);
            {
                filteredEvents.setMatcherEditor(new TextComponentMatcherEditor<>(txtFiltro, textFilterator));
            }
            tablaCfdiPago = new PojoTable(new DataSourceTableModel(CobroPagoConciliador.class, new EventListPojoDataSource<>(filteredEvents), columns), false, true);
        }

        JScrollPane scrolledInvoices = new JScrollPane(tablaCfdiPago);
        tablaCfdiPago.getParent().setBackground(Color.white);
        tablaCfdiPago.setCellColorer(new PagoCellColorer(this, blackColor, mediumRedColor, hardRedColor));

        // Buttons given spany 2 also occupy their cells in the second row, so the three combos
        // line up under the period label and txtFiltro skips past the two action buttons to sit
        // under the filter label.
        JPanel pnlFilter = new JPanel(new MigLayout("insets 0", "[] 20 [80!]5[80!]5[] 20 []5[]"));
        pnlFilter.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActualizarAction(this))), "spany 2");
        pnlFilter.add(GuiUtils.createBoldLabel("Seleccione el Periodo:"), "span 3");
        pnlFilter.add(GuiUtils.reporteForm(GuiUtils.createButton(new AssociateAction2(this))), "spany 2");
        pnlFilter.add(GuiUtils.reporteForm(GuiUtils.createButton(new DesasociarAction2(this))), "spany 2");
        pnlFilter.add(GuiUtils.createBoldLabel("Escriba para filtrar resultados:"), "wrap");
        pnlFilter.add(comboAnio, "growx");
        pnlFilter.add(comboMes, "growx");
        pnlFilter.add(comboEstado, "growx");
        pnlFilter.add(txtFiltro, "growx, wrap");

        // Two columns that grow from 500 hold the tables side by side; the third row, which grows
        // from 400, is where the tables sit.
        JPanel container = new JPanel(new MigLayout("insets 0", "[500,grow]10[500,grow]", "[]2[]2[400,grow]15[]"));
        container.add(pnlFilter, "span, wrap");
        container.add(lblConciliado, "al c");
        container.add(GuiUtils.createBoldLabel("Pagos Contenidos en los CFDI's de Pago Recibidos"), "al c, wrap");
        container.add(scrolledPayments, "grow");
        container.add(scrolledInvoices, "grow, wrap");

        tablaPagosRealizados.setDragEnabled(true);
        tablaCfdiPago.setDragEnabled(true);
        // DropMode.ON makes drops land on an existing row instead of between rows, so a drop names
        // one target row to pair with.
        tablaPagosRealizados.setDropMode(DropMode.ON);
        tablaCfdiPago.setDropMode(DropMode.ON);
        tablaPagosRealizados.setTransferHandler(new AssociationTransferHandler(this));
        tablaCfdiPago.setTransferHandler(new AsociacionTransferHandler(this));

        // A single listener serves all three combos, so changing year, month or estado goes
        // through the same handler.
        ItemSelectionListener chl = new ItemSelectionListener(this);
        comboAnio.addItemListener(chl);
        comboMes.addItemListener(chl);
        comboEstado.addItemListener(chl);

        return container;
    }

    @Override
    protected void reloadData() {
        // Filters are enabled only when the context is available; otherwise both lists are emptied
        // and the label is recomputed, so no rows from an earlier load stay on screen.
        comboAnio.setEnabled(getContext().isAvailable());
        comboMes.setEnabled(getContext().isAvailable());
        comboEstado.setEnabled(getContext().isAvailable());
        txtFiltro.setEnabled(getContext().isAvailable());

        if (getContext().isAvailable()) {
            cargarDatos();
        } else {
            pagosRealizados.clear();
            cfdiPagos.clear();
            txtFiltro.setText(null);
            actualizarConciliado();
        }
    }

    final void cargarDatos() {

        // The year and month combos give the two bounds of the period, which are used as index 0
        // and index 1 in the bw filters below.
        Date[] betweenDates = FormUtils.selectedDates(comboAnio, comboMes);
        NamedObject<Integer> estado = (NamedObject<Integer>) comboEstado.getSelectedItem();

        // The left query keeps only CxP payments inside the period; on this side the link to a
        // CFDI is read from e.recibido_id.
        List<Filter> realizadosFilters = CollectionUtils.toList(
                FilterFactory.bw("e.fechapago", betweenDates[0], betweenDates[1]),
                FilterFactory.eq("e.tipodocumento", "CxP"));
        if (estado.getId() == 1) {
            realizadosFilters.add(FilterFactory.isNull("e.recibido_id"));
        } else if (estado.getId() == 2) {
            realizadosFilters.add(FilterFactory.notNull("e.recibido_id"));
        }
        List<Order> realizadosOrders = CollectionUtils.toList(Order.asc("ben.nombre"), Order.asc("e.fechapago"), Order.asc("e.monto"));
        List<PagoRealizadoDto> realizados = getCatalogoDao().findPagosRealizados(realizadosFilters, realizadosOrders, -1, -1);

        // The right query filters only on the period; on this side the link is read from
        // e.pagorealizado_id, so estado 1 and 2 test a different column on each side.
        List<Filter> filterEgreso = CollectionUtils.toList(
                FilterFactory.bw("e.fechapago", betweenDates[0], betweenDates[1]));
        if (estado.getId() == 1) {
            filterEgreso.add(FilterFactory.isNull("e.pagorealizado_id"));
        } else if (estado.getId() == 2) {
            filterEgreso.add(FilterFactory.notNull("e.pagorealizado_id"));
        }
        List<Order> realizadosOrderEgr = CollectionUtils.toList(Order.asc("per.nombre"), Order.asc("e.fechapago"), Order.asc("e.monto"));
        List<PagoEgresoDto> egresos = getCatalogoDao().findPagosEgreso(filterEgreso, realizadosOrderEgr, -1, -1);

        // The empty default lets the loop below find no entries when there are no payments, and
        // the detail query is then never sent with an empty id list.
        Map<Integer, List<CuentaPorPagarMovimientoDto>> cuentasByPago = Collections.emptyMap();
        if (realizados.size() > 0) {
            // Only account movements whose account originates from a received CFDI are loaded as
            // payment detail.
            List<Filter> cuentasFilters = CollectionUtils.toList(
                    FilterFactory.anyEq("e.pagorealizado_id", CollectionUtils.getIds(realizados)),
                    FilterFactory.eq("cue.origen", "CfdiRecibido"));
            List<Order> cuentasOrders = CollectionUtils.toList(Order.asc("e.pagorealizado_id"), Order.asc("egr.fechaexpedicion"));
            // groupingBy keeps the query's order inside each group, so each payment's accounts
            // stay sorted by expedition date.
            cuentasByPago = getCatalogoDao().findCuentasPorPagarMovimiento(cuentasFilters, cuentasOrders, -1, -1).stream().collect(Collectors.groupingBy(CuentaPorPagarMovimientoDto::getPagoRealizadoId));
        }
        Map<Integer, List<MovimientoPagoEgresoDto>> cfdiPagosMap = Collections.emptyMap();
        if (egresos.size() > 0) {
            List<Filter> cfdiEgrFilters = CollectionUtils.toList(
                    FilterFactory.anyEq("e.pagoegreso_id", CollectionUtils.getIds(egresos)));
            List<Order> cfdiPagosOrder = CollectionUtils.toList(Order.asc("e.pagoegreso_id"), Order.asc("egr.fechaexpedicion"));
            // Each PagoEgreso id maps to its movements, which stay ordered by expedition date
            // within each group.
            cfdiPagosMap = getCatalogoDao().findMovimientosPagoEgreso(cfdiEgrFilters, cfdiPagosOrder, -1, -1).stream().collect(Collectors.groupingBy(MovimientoPagoEgresoDto::getPagoEgresoId));
        }

        List<CobroPagoConciliador> conciliadoresRealizados = new ArrayList<>();
        // A payment is dropped when it has no detail rows. Of the rest, one is kept only if at
        // least one of its accounts has a CFDI payment method starting with the deferred payment
        // name. For example, a payment with two accounts, one of them deferred, is kept together
        // with both accounts.
        for (PagoRealizadoDto realizado : realizados) {
            if (!cuentasByPago.containsKey(realizado.getId())) {
                continue;
            }
            List<CuentaPorPagarMovimientoDto> cuentas = cuentasByPago.get(realizado.getId());
            boolean matches = false;
            for (CuentaPorPagarMovimientoDto cuenta : cuentas) {
                // A null payment method on any account throws NullPointerException here and stops
                // the whole load.
                if (cuenta.getCuentaCfdiMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())) {
                    matches = true;
                    break;
                }
            }
            if (matches) {
                conciliadoresRealizados.add(new CobroPagoConciliador(realizado, (cuentas != null) ? cuentas : Collections.emptyList()));
            }
        }
        List<CobroPagoConciliador> conciliadoresEgresos = new ArrayList<>();
        // Every egreso gets a row even when it has no movements; in that case get returns null and
        // that null is what the constructor receives.
        for (PagoEgresoDto dto : egresos) {
            List<MovimientoPagoEgresoDto> movimientos = cfdiPagosMap.get(dto.getId());
            conciliadoresEgresos.add(new CobroPagoConciliador(dto, movimientos));
        }

        // Each list is replaced with clear and then addAll so that the filtered tables update. The
        // label is recomputed last so that it counts the new rows.
        pagosRealizados.clear();
        pagosRealizados.addAll(conciliadoresRealizados);
        cfdiPagos.clear();
        cfdiPagos.addAll(conciliadoresEgresos);
        actualizarConciliado();
    }

    /**
     * Counts left rows whose cfdiId is above zero over the full list, not the filtered view, so
     * typing in txtFiltro never changes the percentage.
     */
    final void actualizarConciliado() {
        int asociadosCnt = 0;
        for (CobroPagoConciliador conciliador : pagosRealizados) {
            if (conciliador.getCfdiId() > 0) {
                asociadosCnt++;
            }
        }
        BigDecimal porcentajeConciliado = NumericUtils.bgPercentOf(NumericUtils.newBg(asociadosCnt), NumericUtils.newBg(pagosRealizados.size()));
        lblConciliado.setText("Pagos Realizados en Sistema (Conciliado " + FormatUtils.ThreeDigitsTwoDecimalsFormat.format(porcentajeConciliado) + "%)");
    }

    final boolean confirmarAsociacion(CobroPagoConciliador conciliadorRealizado, CobroPagoConciliador conciliadorCfdiPago) {
        // Both dates are trimmed before comparing, so two payments on the same day at different
        // times count as matching.
        boolean fechasDiferentes = !DateUtils.eq(DateUtils.trimDate(conciliadorRealizado.getFechaPago()), DateUtils.trimDate(conciliadorCfdiPago.getFechaPago()));
        boolean montosDiferentes = NumericUtils.ne(conciliadorRealizado.getMonto(), conciliadorCfdiPago.getMonto());
        // The dialog appears only when something differs. With both the dates and the amounts
        // different, the text reads "¿Desea asociar el pago aunque las fechas y los montos no
        // coincidan?"; with one difference, only that part appears.
        if (fechasDiferentes || montosDiferentes) {
            StringBuilder msg = new StringBuilder("¿Desea asociar el pago aunque");
            if (fechasDiferentes) {
                msg.append(" las fechas");
            }
            if (montosDiferentes) {
                if (fechasDiferentes) {
                    msg.append(" y");
                }
                msg.append(" los montos");
            }
            msg.append(" no coincidan?");
            int ans = JOptionPane.showConfirmDialog(getWindow(), msg.toString(), "Asociar Pago Realizado con Pago en CFDI", JOptionPane.OK_CANCEL_OPTION);
            // Cancel and closing the dialog both return false, because only OK_OPTION confirms.
            return ans == JOptionPane.OK_OPTION;
        }
        return true;
    }

    /**
     * Uses the current selection of each table as the pair to link, and nothing changes unless
     * confirmarAsociacion approves.
     */
    final void asociarPago() {
        CobroPagoConciliador conciliadorRealizado = (CobroPagoConciliador) tablaPagosRealizados.getSelectedPojo();
        CobroPagoConciliador conciliadorCfdiPago = (CobroPagoConciliador) tablaCfdiPago.getSelectedPojo();
        if (confirmarAsociacion(conciliadorRealizado, conciliadorCfdiPago)) {
            // The link is stored before any row is changed, so if this call throws, both in-memory
            // rows stay as they were.
            getRecordService().setPagoEstatus(conciliadorRealizado.getId(), conciliadorCfdiPago.getId());
            conciliadorRealizado.setCfdiId(conciliadorCfdiPago.getCfdiId());
            conciliadorRealizado.setCfdiFecha(conciliadorCfdiPago.getCfdiFecha());
            conciliadorRealizado.setCfdiPagoSerieFolio(conciliadorCfdiPago.getCfdiPagoSerieFolio());
            conciliadorRealizado.setCfdiPagoUuid(conciliadorCfdiPago.getCfdiPagoUuid());
            conciliadorRealizado.setCfdiStatus(conciliadorCfdiPago.getCfdiStatus());
            conciliadorRealizado.setAsociado(true);
            // The right row records the left payment id; desasociarPago relies on this to find the
            // right row again.
            conciliadorCfdiPago.setCobroPagoRealizadoId(conciliadorRealizado.getId());
            conciliadorCfdiPago.setAsociado(true);
            // updatePojo repaints the changed rows in place, so no reload from the database is
            // needed.
            tablaPagosRealizados.getPojoModel().updatePojo(conciliadorRealizado);
            tablaCfdiPago.getPojoModel().updatePojo(conciliadorCfdiPago);
            actualizarConciliado();
        }
    }

    /**
     * Works only from the left table's selected row. The right row is found through its stored
     * cobroPagoRealizadoId, not through the right table's selection.
     */
    final void desasociarPago() {
        CobroPagoConciliador conciliadorRealizado = (CobroPagoConciliador) tablaPagosRealizados.getSelectedPojo();
        int ans = JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la asociación para el pago realizado seleccionado", "Desasociar Pago Realizado con Pago en CFDI", JOptionPane.OK_CANCEL_OPTION);
        if (ans == JOptionPane.OK_OPTION) {
            getRecordService().cancelPagoRealizado(conciliadorRealizado.getId());
            // Setting cfdiId back to 0 is what makes actualizarConciliado stop counting this row
            // as linked.
            conciliadorRealizado.setCfdiId(0);
            conciliadorRealizado.setCfdiFecha(null);
            conciliadorRealizado.setCfdiPagoSerieFolio(null);
            conciliadorRealizado.setCfdiPagoUuid(null);
            conciliadorRealizado.setCfdiStatus(null);
            conciliadorRealizado.setAsociado(false);
            tablaPagosRealizados.getPojoModel().updatePojo(conciliadorRealizado);
            // The loop stops at the first right row that points to this payment. If no loaded
            // right row matches, for example because the estado filter left it out of the query,
            // only the left row is reset.
            for (CobroPagoConciliador elem : cfdiPagos) {
                if (elem.getCobroPagoRealizadoId() == conciliadorRealizado.getId()) {
                    elem.setCobroPagoRealizadoId(0);
                    elem.setAsociado(false);
                    tablaCfdiPago.getPojoModel().updatePojo(elem);
                    break;
                }
            }
            actualizarConciliado();
        }
    }
}
