/*
 * Builds cash-cut results for point-of-sale cajas and fills related printouts. buildCashCut,
 * buildCashCutSummary and buildCashCutDetail check the id and the caja type. The summary then
 * gathers only cancelled movements, while the other two call buildCorteCaja, which reads sales,
 * cash movements, virtual movements, customer balances, products sold and inventory into one
 * CorteCajaDtoSupport. DAOs come from the injected empresaContext, and the aggregate queries use
 * the DataSource from the inherited connection provider, passing row-reading errors through
 * sneakyThrow. getCashCutReference renders a stamped CFDI 4.0 income into a ticket template,
 * printCashCut fills the "OrdenServicio" report for a service order, and printSalesReport draws a
 * bar chart and fills "VentasResumen".
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.sales.CashCutReportService;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.CorteCajaDtoSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasGrupoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasInfoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SaldoDtoSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.jasper.VentaArticulo;
import com.belnovio.cofac.jasper.VentaResumen;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.ImageUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.data.category.DefaultCategoryDataset;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Takes queryList, fillReport and getConnectionProvider from ReportFillerBase. Its only fields are
 * the two injected contexts, so each call builds its result from fresh queries.
 */
public class CorteCajaServiceImpl extends ReportFillerBase implements CashCutReportService {

    /**
     * Supplies the company-level DAOs (sales, cajas, configuration, files, service orders, product
     * movements) used throughout.
     */
    @Autowired
    private EmpresaDataContext empresaContext;

    /**
     * Used only to find the company record that matches the current DataSource, for the report
     * header name and RFC.
     */
    @Autowired
    private GlobalDataContext globalContext;

    @Override
    public CorteCajaDtoSupport buildCashCut(int id) {
        // Precorte ids start at 1, so zero and negatives are rejected before any query.
        Assert.isTrue(id > 0, "El id del precorte es inválido");
        // The precorte is found by its own id, and the caja is then read through the caja id
        // stored on it.
        PreCorteDto precorte = this.empresaContext.ventaCajaDao().findPreCut(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(precorte, "El precorte no existe con el id proporcionado");
        VentaCajaDto caja = this.empresaContext.ventaCajaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", precorte.getVentaCajaId())));
        // Type 1 marks a sales caja. Type 2 callers must use buildCashCutSummary.
        Assert.isTrue(caja.getTipo() == 1, "La caja no es para ventas");
        // Passing the precorte makes buildCorteCaja cut sales, movements and virtual movements off
        // at the precorte's hour and skip loading the precorte list.
        CorteCajaDtoSupport corteCaja = this.buildCorteCaja(caja, precorte);
        return corteCaja;
    }

    @Override
    public CorteCajaDtoSupport buildCashCutSummary(int id) {
        Assert.isTrue(id > 0, "El id del precorte es inválido");
        PreCorteDto precorte = this.empresaContext.ventaCajaDao().findPreCut(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(precorte, "El precorte no existe con el id proporcionado");
        VentaCajaDto caja = this.empresaContext.ventaCajaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", precorte.getVentaCajaId())));
        // Here type 2 is required, the opposite of buildCashCut, so a given precorte id is
        // accepted by only one of the two methods.
        Assert.isTrue(caja.getTipo() == 2, "La caja no es para proveedores");
        // Only movements of this caja are filtered. Unlike buildCorteCaja, they are not bounded by
        // the precorte's hour.
        List<Filter> movsFilters = CollectionUtils.toList(FilterFactory.eq("e.ventacaja_id", precorte.getVentaCajaId()));
        // Sorting ascending by e.hora keeps the cancelled list in time order.
        List<VentaMovimientoDto> movs = this.empresaContext.ventaCajaDao().findCashSaleMovements(movsFilters, CollectionUtils.toList(Order.asc("e.hora")), -1, -1);
        // Built with the precorte, so the summary carries the same header data as a full cut, but
        // only the cancelled fields below are filled.
        CorteCajaDtoSupport corteCajaDtoSupport = new CorteCajaDtoSupport(caja, precorte);

        // This summary only gathers cancelled movements and their total. Everything else stays as
        // the constructor left it.
        for(VentaMovimientoDto movDto : movs) {
            // Movements are tested for "Cancelado", while sales in buildCorteCaja are tested for
            // "Cancelada". A movement with any other status is ignored here.
            if("Cancelado".equals(movDto.getStatus())) {
                // The running total and the list grow together, so the total always equals the sum
                // of the listed importes.
                corteCajaDtoSupport.setCanceladoMovs(NumericUtils.bgAdd(corteCajaDtoSupport.getCanceladoMovs(), movDto.getImporte()));
                corteCajaDtoSupport.getMovsCancelados().add(movDto);
            }
        }
                
        return corteCajaDtoSupport;
    }

    @Override
    public CorteCajaDtoSupport buildCashCutDetail(int id) {
        // Unlike the two methods above, this id is a caja id, not a precorte id.
        Assert.isTrue(id > 0, "El id de la caja de venta es inválido");
        VentaCajaDto caja = this.empresaContext.ventaCajaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
        // The same sales-type check as buildCashCut applies.
        Assert.isTrue(caja.getTipo() == 1, "La caja no es para ventas");        
        // With no precorte the cut covers the whole caja up to its closing.
        CorteCajaDtoSupport corteCaja = this.buildCorteCaja(caja, null);
        return corteCaja;
    }

    @Override
    public CorteCajaDtoSupport buildCashCutTotals(int id) {
        return null;
    }

    //+----------------------------------------------+
    //|              PRIVATE METHODS                 |
    //+----------------------------------------------+
    private CorteCajaDtoSupport buildCorteCaja(VentaCajaDto caja, PreCorteDto precorte) {
        // The cut hour is the precorte's time, or the caja's closing when there is no precorte. It
        // bounds unassigned inventory movements below.
        Date hora = precorte != null ? precorte.getHora() : caja.getCierre();
        // The configuration JSON maps the branch id as a string to its warehouse. A missing entry
        // gives 0 and fails the assertion below.
        int almacenId = this.empresaContext.configuracionDao().getJsonObject("__707__").optInt(Integer.toString(caja.getSucursalId()), 0);
        Assert.isTrue(almacenId > 0, "El almacén predeterminado para ventas no ha sido asignado");
        // FilterBuilders.eq returns a list that the lines below append to, so it has to be
        // mutable.
        List<Filter> ventasFilters = FilterBuilders.eq("e.ventacaja_id", caja.getId());
        // Pending sales never enter the cut. With a precorte, only sales up to its hour are taken.
        ventasFilters.add(FilterFactory.notEq("e.status", "Pendiente"));
        if(precorte != null)
            ventasFilters.add(FilterFactory.lte("e.fecha", precorte.getHora()));
        // Sorted by e.fecha, so sales enter every list of the cut in date order.
        List<VentaDto> ventas = this.empresaContext.ventaDao().findSales(ventasFilters, CollectionUtils.toList(Order.asc("e.fecha")), -1, -1);
        List<Filter> movsFilters = FilterBuilders.eq("e.ventacaja_id", caja.getId());
        if(precorte != null)
            movsFilters.add(FilterFactory.lte("e.hora", precorte.getHora()));
        // Without a precorte there is no hour bound, and every movement of the caja is read.
        List<VentaMovimientoDto> movs = this.empresaContext.ventaCajaDao().findCashSaleMovements(movsFilters, CollectionUtils.toList(Order.asc("e.hora")), -1, -1);
        List<Filter> virIngresosFilters = FilterBuilders.eq("e.ventacaja_id", caja.getId());
        if(precorte != null)
            virIngresosFilters.add(FilterFactory.lte("e.fecha", precorte.getHora()));
        // Virtual movements are read as a raw list and stored unchanged in the result at the end.
        // No total is taken from them.
        List virIngresos = this.empresaContext.productoMovimientoDao().listVirtualMovements(virIngresosFilters, CollectionUtils.toList(Order.asc("e.fecha")), -1, -1);
        // clientes holds each customer met in a credit sale or a payment. creditosClientes sums
        // credit sales per customer, and salidasClientes sums payments per customer, both keyed by
        // customer id.
        List<Integer> clientes = new ArrayList<>();
        Map<Integer, BigDecimal> creditosClientes = new HashMap<>();
        Map<Integer, BigDecimal> salidasClientes = new HashMap<>();
        CorteCajaDtoSupport corteCaja;
        // The constructor is chosen by whether a precorte exists, matching the two public callers.
        if(precorte != null)
            corteCaja = new CorteCajaDtoSupport(caja, precorte);
        else
            corteCaja = new CorteCajaDtoSupport(caja);
        // Each sale takes one of three branches: cancelled, MXN routed by its payment method, or
        // any other currency.
        for(VentaDto venta : ventas) {
            // Cancelled sales count only toward the cancelled total, whatever their currency or
            // method.
            if("Cancelada".equals(venta.getStatus())) {
                corteCaja.setCancelado(NumericUtils.bgAdd(corteCaja.getCancelado(), venta.getTotal()));
                corteCaja.getVentasCanceladas().add(venta);
            } else if("MXN".equals(venta.getMoneda())) {
                // Credit sales raise the credit total, but their list entry gets zero as the last
                // constructor argument, the slot the cash branch fills with the amount.
                if("Crédito".equals(venta.getMetodoPago())) {
                    corteCaja.setCredito(NumericUtils.bgAdd(corteCaja.getCredito(), venta.getTotal()));
                    corteCaja.getCreditoList().add(new VentaDocumentoDtoSupport(venta, null, null, null, NumericUtils.ZERO));
                    // Credit sales are summed per customer for the "entradas" column of the
                    // balance section.
                    creditosClientes.put(venta.getClienteId(), NumericUtils.bgAdd(NumericUtils.safeBg(creditosClientes.get(venta.getClienteId())), venta.getTotal()));
                    // The contains check keeps each customer once in the list used as the IN
                    // filter of the balance queries.
                    CfdiReportUtils.addIfNotNullAndFlag(clientes, !clientes.contains(venta.getClienteId()), venta.getClienteId());
                } else if(PaymentFormCatalog.cash.getDescription().equals(venta.getMetodoPago())) {
                    // Cash sales add only a list entry carrying the sale total. No cash field is
                    // summed in this loop.
                    corteCaja.getEfectivoList().add(new VentaDocumentoDtoSupport(venta, venta.getTipo(), venta.getMetodoPago(), null, venta.getTotal()));
                } else if(PaymentFormCatalog.nominativeCheck.getDescription().equals(venta.getMetodoPago())) {
                    // Checks, transfers and both card types each keep a running total next to
                    // their list, built from the full sale total.
                    corteCaja.setCheque(NumericUtils.bgAdd(corteCaja.getCheque(), venta.getTotal()));
                    corteCaja.getChequeList().add(new VentaDocumentoDtoSupport(venta));
                } else if(PaymentFormCatalog.electronicFundsTransfer.getDescription().equals(venta.getMetodoPago())) {
                    corteCaja.setTransferencia(NumericUtils.bgAdd(corteCaja.getTransferencia(), venta.getTotal()));
                    corteCaja.getTransferenciaList().add(new VentaDocumentoDtoSupport(venta));
                } else if(PaymentFormCatalog.creditCard.getDescription().equals(venta.getMetodoPago())) {
                    corteCaja.setTarjetaCredito(NumericUtils.bgAdd(corteCaja.getTarjetaCredito(), venta.getTotal()));
                    corteCaja.getTarjetaCreditoList().add(new VentaDocumentoDtoSupport(venta));
                } else if(PaymentFormCatalog.debitCard.getDescription().equals(venta.getMetodoPago())) {
                    corteCaja.setTarjetaDebito(NumericUtils.bgAdd(corteCaja.getTarjetaDebito(), venta.getTotal()));
                    corteCaja.getTarjetaDebitoList().add(new VentaDocumentoDtoSupport(venta));
                } else if("Varios".equals(venta.getMetodoPago())) {
                    // getString and getBigDecimal throw when a key is absent, so each split entry
                    // must carry all of m, d, d2, d3 and p, or the cut fails.
                    JSONObject root = new JSONObject(venta.getMpDetalle());
                    int i = 1;
                    // Split payments are keyed "1", "2", "3" and so on. Reading stops at the first
                    // missing number, so a gap hides every later payment.
                    while(root.has(Integer.toString(i))) {
                        JSONObject pago = root.getJSONObject(Integer.toString(i++));
                        String forma = pago.getString("m");
                        String banco = pago.getString("d");
                        String cuenta = pago.getString("d2");
                        String referencia = pago.getString("d3");
                        BigDecimal importe = pago.getBigDecimal("p");
                        // A split entry whose form matches no catalog description is skipped
                        // without error, unlike a whole sale with an unknown method.
                        if(PaymentFormCatalog.cash.getDescription().equals(forma)) {
                            // Change is taken only from the cash part of a split payment, and only
                            // when it is positive. For example, 500 cash with 80 change records
                            // 420.
                            if(NumericUtils.gtZero(venta.getCambio()))
                                importe = NumericUtils.bgDel(importe, venta.getCambio());
                            // The cash entry records the sale's type and its "Varios" method
                            // instead of bank data, and its amount is net of change.
                            corteCaja.getEfectivoList().add(new VentaDocumentoDtoSupport(venta, venta.getTipo(), venta.getMetodoPago(), null, importe));
                        } else if(PaymentFormCatalog.nominativeCheck.getDescription().equals(forma)) {
                            corteCaja.setCheque(NumericUtils.bgAdd(corteCaja.getCheque(), importe));
                            // Checks keep bank, account and reference. Transfers and cards below
                            // keep bank and account but pass null for the reference.
                            corteCaja.getChequeList().add(new VentaDocumentoDtoSupport(venta, banco, cuenta, referencia, importe));
                        } else if(PaymentFormCatalog.electronicFundsTransfer.getDescription().equals(forma)) {
                            corteCaja.setTransferencia(NumericUtils.bgAdd(corteCaja.getTransferencia(), importe));
                            corteCaja.getTransferenciaList().add(new VentaDocumentoDtoSupport(venta, banco, cuenta, null, importe));
                        } else if(PaymentFormCatalog.creditCard.getDescription().equals(forma)) {
                            corteCaja.setTarjetaCredito(NumericUtils.bgAdd(corteCaja.getTarjetaCredito(), importe));
                            corteCaja.getTarjetaCreditoList().add(new VentaDocumentoDtoSupport(venta, banco, cuenta, null, importe));
                        } else if(PaymentFormCatalog.debitCard.getDescription().equals(forma)) {
                            corteCaja.setTarjetaDebito(NumericUtils.bgAdd(corteCaja.getTarjetaDebito(), importe));
                            corteCaja.getTarjetaDebitoList().add(new VentaDocumentoDtoSupport(venta, banco, cuenta, null, importe));
                        }
                    }
                } else {
                    // Any MXN sale whose method matches none of the branches above makes the whole
                    // cut fail.
                    throw new RuntimeException("El método de pago no es reconocido: " + venta.getMetodoPago());
                }
            } else {
                // Non-MXN sales only add their USD amount. They enter no payment list and no peso
                // total.
                corteCaja.setDolaresUsd(NumericUtils.bgAdd(corteCaja.getDolaresUsd(), venta.getMontoUsd()));
            }
        }
        // Movements are handled after all sales, so their entries follow the sales entries in each
        // payment list.
        for(VentaMovimientoDto movDto : movs) {
            if("Cancelado".equals(movDto.getStatus())) {
                corteCaja.setCanceladoMovs(NumericUtils.bgAdd(corteCaja.getCanceladoMovs(), movDto.getImporte()));
                corteCaja.getMovsCancelados().add(movDto);
            } else {
                // Unlike sales, a live movement with an unrecognized form enters no list and does
                // not abort the cut. It still counts toward its customer's payments below.
                if(PaymentFormCatalog.cash.getDescription().equals(movDto.getFormaPago())) {
                    // Movement entries use the six-argument constructor, which takes the cashier,
                    // hour, type, form, notes and amount instead of a sale.
                    corteCaja.getEfectivoList().add(new VentaDocumentoDtoSupport(movDto.getCajero(), movDto.getHora(), movDto.getTipo(), movDto.getFormaPago(), movDto.getObservaciones(), movDto.getImporte()));
                } else if(PaymentFormCatalog.nominativeCheck.getDescription().equals(movDto.getFormaPago())) {
                    corteCaja.setCheque(CfdiReportUtils.sumAmounts(corteCaja.getCheque(), movDto.getImporte()));
                    corteCaja.getChequeList().add(new VentaDocumentoDtoSupport(movDto.getCajero(), movDto.getHora(), movDto.getTipo(), movDto.getFormaPago(), movDto.getObservaciones(), movDto.getImporte()));
                } else if(PaymentFormCatalog.electronicFundsTransfer.getDescription().equals(movDto.getFormaPago())) {
                    corteCaja.setTransferencia(CfdiReportUtils.sumAmounts(corteCaja.getTransferencia(), movDto.getImporte()));
                    corteCaja.getTransferenciaList().add(new VentaDocumentoDtoSupport(movDto.getCajero(), movDto.getHora(), movDto.getTipo(), movDto.getFormaPago(), movDto.getObservaciones(), movDto.getImporte()));
                } else if(PaymentFormCatalog.creditCard.getDescription().equals(movDto.getFormaPago())) {
                    corteCaja.setTarjetaCredito(CfdiReportUtils.sumAmounts(corteCaja.getTarjetaCredito(), movDto.getImporte()));
                    corteCaja.getTarjetaCreditoList().add(new VentaDocumentoDtoSupport(movDto.getCajero(), movDto.getHora(), movDto.getTipo(), movDto.getFormaPago(), movDto.getObservaciones(), movDto.getImporte()));
                } else if(PaymentFormCatalog.debitCard.getDescription().equals(movDto.getFormaPago())) {
                    corteCaja.setTarjetaDebito(CfdiReportUtils.sumAmounts(corteCaja.getTarjetaDebito(), movDto.getImporte()));
                    corteCaja.getTarjetaDebitoList().add(new VentaDocumentoDtoSupport(movDto.getCajero(), movDto.getHora(), movDto.getTipo(), movDto.getFormaPago(), movDto.getObservaciones(), movDto.getImporte()));
                }
                // A positive customer id marks a customer payment. Zero means the movement has no
                // customer.
                if(movDto.getClienteId() > 0) {
                    // A movement with a customer must be an "Entrada" (a payment received). Any
                    // other type aborts the whole cut.
                    Assert.isTrue("Entrada".equals(movDto.getTipo()), "Existe un movimiento de salida asociado a un cliente");
                    // entradasClientes totals every customer payment of the cut, while
                    // salidasClientes below splits the same amounts by customer.
                    corteCaja.setEntradasClientes(NumericUtils.bgAdd(corteCaja.getEntradasClientes(), movDto.getImporte()));
                    // Payments are accumulated per customer so the balance section can subtract
                    // them from what the customer owes.
                    salidasClientes.put(movDto.getClienteId(), NumericUtils.bgAdd(NumericUtils.safeBg(salidasClientes.get(movDto.getClienteId())), movDto.getImporte()));
                    CfdiReportUtils.addIfNotNullAndFlag(clientes, !clientes.contains(movDto.getClienteId()), movDto.getClienteId());
                }
            }
        }
        // The fixed fund is inserted after both loops at index 0, so it always heads the cash
        // list.
        corteCaja.getEfectivoList().add(0, new VentaDocumentoDtoSupport(null, null, null, "Fondo Fijo", null, caja.getFondoFijo()));
        // CARGAR SALDOS DE CLIENTES
        if(clientes.size() > 0) {
            // Sums, per customer, the active credit sales dated before the caja opened. This is
            // the debt the customers carried into the cut.
            List<Object[]> movsCancelados = this.queryList(Query.select(this.getConnectionProvider().getDataSource(), "venta as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.cliente_id"))
                            .add(Projections.sum("e.total")))
                    .add(Restrictions.anyEq("e.cliente_id", clientes))
                    .add(Restrictions.lt("e.fecha", caja.getApertura()))
                    .add(Restrictions.eq("e.status", "Vigente"))
                    .add(Restrictions.eq("e.metodopago", "Crédito"))
                    .addGroupBy("e.cliente_id"),
                    (rs, row) -> {
                        // Column 1 is the customer id and column 2 the summed total, in the
                        // projection's order. Checked result-set errors leave through sneakyThrow.
                        try {
                            return new Object[]{rs.getInt(1), rs.getBigDecimal(2)};
                        } catch(Throwable t) {
                            throw sneakyThrow(t);
                        }
                    });
            // Sums, per customer, active "Entrada" movements dated before opening, which are the
            // payments made before this cut.
            List<Object[]> saldosIniciales = this.queryList(Query.select(this.getConnectionProvider().getDataSource(), "ventamovimiento as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.cliente_id"))
                            .add(Projections.sum("e.importe")))
                    .add(Restrictions.anyEq("e.cliente_id", clientes))
                    .add(Restrictions.lt("e.hora", caja.getApertura()))
                    .add(Restrictions.eq("e.status", "Vigente"))
                    .add(Restrictions.eq("e.tipo", "Entrada"))
                    .addGroupBy("e.cliente_id"),
                    (rs, row) -> {
                        try {
                            return new Object[]{rs.getInt(1), rs.getBigDecimal(2)};
                        } catch(Throwable t) {
                            throw sneakyThrow(t);
                        }
                    });
            // Names are loaded for every customer in the list. Each gets a balance row, and the
            // lookups below fetch from this map by customer id.
            List<Object[]> movsResults = this.queryList(Query.select(this.getConnectionProvider().getDataSource(), "persona as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.id"))
                            .add(Projections.property("e.nombre")))
                    .add(Restrictions.anyEq("e.id", clientes))
                    .addGroupBy("e.id"),
                    (rs, row) -> {
                        try {
                            return new Object[]{rs.getInt(1), rs.getString(2)};
                        } catch(Throwable t) {
                            throw sneakyThrow(t);
                        }
                    });
            // Keyed by customer id, so the later loops can update each balance row in place while
            // it stays in the result list.
            Map<Integer, SaldoDtoSupport> movsMap = new HashMap<>();
            for(Object[] rs : movsResults) {
                SaldoDtoSupport saldoClienteSupport = new SaldoDtoSupport((Integer) rs[0], (String) rs[1], null);
                // Starting at zero gives customers with no earlier credit an opening balance of
                // zero instead of null.
                saldoClienteSupport.setSaldoInicial(NumericUtils.ZERO);
                movsMap.put(saldoClienteSupport.getId(), saldoClienteSupport);
                corteCaja.getSaldoClientesList().add(saldoClienteSupport);
            }
            // Earlier credit sales overwrite the zero start. For example, 1,000 of prior credit
            // sets the opening balance to 1,000.
            for(Object[] rs : movsCancelados)
                movsMap.get(rs[0]).setSaldoInicial((BigDecimal) rs[1]);
            // Continuing the example, 400 of earlier payments lowers the 1,000 opening balance to
            // 600.
            for(Object[] rs : saldosIniciales) {
                SaldoDtoSupport saldoClienteSupport = movsMap.get(rs[0]);
                // Active "Entrada" movements before opening are customer payments, so they reduce
                // the opening balance.
                saldoClienteSupport.setSaldoInicial(CfdiReportUtils.subtractAmounts(saldoClienteSupport.getSaldoInicial(), (BigDecimal) rs[1]));
            }
            // Entradas are this cut's credit sales for the customer. Customers who only paid
            // during the cut get no entradas value here.
            for(Integer clienteId : creditosClientes.keySet())
                movsMap.get(clienteId).setEntradas(creditosClientes.get(clienteId));
            // Salidas are this cut's payments for the customer, from the movement loop above.
            for(Integer clienteId : salidasClientes.keySet())
                movsMap.get(clienteId).setSalidas(salidasClientes.get(clienteId));
            // Continuing the example, an opening of 600 plus 250 of new credit minus 100 paid
            // gives a current balance of 750.
            for(SaldoDtoSupport saldoClienteSupport : (List<SaldoDtoSupport>) (List) corteCaja.getSaldoClientesList())
                saldoClienteSupport.setSaldoActual(CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(saldoClienteSupport.getSaldoInicial(), saldoClienteSupport.getEntradas()), saldoClienteSupport.getSalidas()));
            // Rows are sorted by SaldoDtoSupport's own natural ordering.
            Collections.sort(corteCaja.getSaldoClientesList());
        }
        // CARGAR PRODUCTOS DE VENTAS
        List<Integer> ventasIds = ventas.stream().filter((v) -> "Vigente".equals(v.getStatus())).map((v) -> v.getId()).collect(Collectors.toList());
        // With no active sales the query is skipped and the product list is left unset.
        if(ventasIds.size() > 0) {
            // Groups sold lines of the active sales by product code, description, unit and entity
            // description. It sums quantity and total per group and sorts by description.
            List<ProductoVentaDto> productosResults = this.queryList(Query.select(this.getConnectionProvider().getDataSource(), "productoventa as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("p.codigo"))
                            .add(Projections.property("p.descripcion"))
                            .add(Projections.property("p.unidad"))
                            .add(Projections.property("ent.descripcion", "entidad"))
                            .add(Projections.sql("sum(e.cantidad)", "cantidad"))
                            .add(Projections.sql("sum(e.total)", "total")))
                    .leftJoin("producto as p", "p.id", "e.producto_id")
                    .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
                    .add(Restrictions.anyEq("e.venta_id", ventasIds))
                    .addGroupBy("p.codigo")
                    .addGroupBy("p.descripcion")
                    .addGroupBy("p.unidad")
                    .addGroupBy("ent.descripcion")
                    .sortAsc("p.descripcion"),
                    (rs, row) -> {
                        try {
                            // col advances in projection order, so the setters below must keep the
                            // same order as the projected columns.
                            int col = 1;
                            ProductoVentaDto object = new ProductoVentaDto();
                            object.setProductoCodigo(rs.getString(col++));
                            object.setProductoDescripcion(rs.getString(col++));
                            object.setProductoUnidad(rs.getString(col++));
                            object.setEntidadDescripcion(rs.getString(col++));
                            object.setCantidad(rs.getBigDecimal(col++));
                            object.setTotal(rs.getBigDecimal(col++));
                            return object;
                        } catch(Throwable t) {
                            throw sneakyThrow(t);
                        }
                    });
            // Rows carry descriptive fields only. The product id is not projected.
            corteCaja.setProductosList(productosResults);
        }
        // Existencias previas a la apertura, por producto y entidad
        Map<String, BigDecimal> existenciasMap = (this.queryList(Query.select(this.getConnectionProvider().getDataSource(), "productomovimiento as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.producto_id"))
                        .add(Projections.property("e.entidad_id"))
                        .add(Projections.sql("sum(case when e.tipo = 'Entrada' then e.cantidad else -e.cantidad end)", "suma")))
                .add(Restrictions.lt("e.fecha", caja.getApertura()))
                .add(Restrictions.eq("e.almacen_id", almacenId))
                .add(Restrictions.or(Restrictions.isNull("e.ventacaja_id"), Restrictions.not(Restrictions.eq("e.ventacaja_id", caja.getId()))))
                .addGroupBy("e.producto_id")
                .addGroupBy("e.entidad_id"),
                (rs, row) -> {
                    try {
                        return new Object[]{rs.getInt(1), rs.getInt(2), rs.getBigDecimal(3)};
                    } catch(Throwable t) {
                        throw sneakyThrow(t);
                    }
                })).stream().collect(Collectors.toMap((o) -> o[0] + "|" + o[1], (o) -> (BigDecimal) o[2]));
        // INVENTARIO
        List<Object[]> inventarioResults = this.queryList(Query.select(this.getConnectionProvider().getDataSource(), "productomovimiento as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("p.id"))
                        .add(Projections.property("p.descripcion"))
                        .add(Projections.property("p.unidad"))
                        .add(Projections.property("ent.id"))
                        .add(Projections.property("ent.descripcion"))
                        .add(Projections.sql("sum(case when e.tipo = 'Entrada' then e.cantidad else 0 end)", "entradas"))
                        .add(Projections.sql("sum(case when e.tipo = 'Salida' then e.cantidad else 0 end)", "salidas")))
                .add(Restrictions.or(
                        Restrictions.eq("e.ventacaja_id", caja.getId()),
                        Restrictions.and(Restrictions.isNull("e.ventacaja_id"), Restrictions.bw("e.fecha", caja.getApertura(), hora))))
                .add(Restrictions.eq("e.almacen_id", almacenId))
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
                .addGroupBy("p.id")
                .addGroupBy("p.descripcion")
                .addGroupBy("p.unidad")
                .addGroupBy("ent.id")
                .addGroupBy("ent.descripcion")
                .sortAsc("p.descripcion")
                .sortAsc("ent.descripcion"),
                (rs, row) -> {
                    try {
                        // Row layout is product id, description, unit, entity id, entity
                        // description, entradas and salidas. The later index reads depend on it.
                        return new Object[]{rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getString(5), rs.getBigDecimal(6), rs.getBigDecimal(7)};
                    } catch(Throwable t) {
                        throw sneakyThrow(t);
                    }
                });
        // Opening stock uses the warehouse configured for the caja's branch, and movements before
        // opening that belong to other cajas or to none.
        corteCaja.setInventarioList(new ArrayList<>());
        // Only products that moved during the period get a line. Stock with no period movement
        // does not appear, even when it has an opening balance.
        for(Object[] inventarioRow : inventarioResults) {
            // Both ids come from rs.getInt, which turns a null entidad into 0, so rows without an
            // entity still build the same "producto|0" key as the opening-stock map and find their
            // opening stock.
            BigDecimal saldoInicial = existenciasMap.get(inventarioRow[0] + "|" + inventarioRow[3]);
            // The balance row is reused for inventory: id and name come from the product, and the
            // third argument carries the entity description.
            SaldoDtoSupport inventarioLine = new SaldoDtoSupport((Integer)inventarioRow[0], (String)inventarioRow[1], (String)inventarioRow[4]);
            // The unit travels in the row's informacion field.
            inventarioLine.setInformacion((String)inventarioRow[2]);
            // The map lookup is null for products with no movement before opening, and safeBg is
            // applied to it.
            inventarioLine.setSaldoInicial(NumericUtils.safeBg(saldoInicial));
            inventarioLine.setEntradas(NumericUtils.safeBg((BigDecimal)inventarioRow[5]));
            inventarioLine.setSalidas(NumericUtils.safeBg((BigDecimal)inventarioRow[6]));
            // Current stock is opening plus entries minus exits. For example, 10 + 5 - 3 gives 12.
            inventarioLine.setSaldoActual(NumericUtils.bgDel(NumericUtils.bgAdd(inventarioLine.getSaldoInicial(), inventarioLine.getEntradas()), inventarioLine.getSalidas()));
            corteCaja.getInventarioList().add(inventarioLine);
        }
        // PRECORTES
        if(precorte == null) {
            // Only the whole-caja detail carries the precorte count and the list of all its
            // precortes, sorted by hour.
            corteCaja.setPrecortes(caja.getPrecortes());
            corteCaja.setPrecortesList(this.empresaContext.ventaCajaDao().findPreCuts(CollectionUtils.toList(FilterFactory.eq("e.ventacaja_id", caja.getId())), CollectionUtils.toList(Order.asc("e.hora")), -1, -1));
        }
        // Set even when empty, so the result always carries the list read at the start.
        corteCaja.setVirtualesList(virIngresos);
        return corteCaja;
    }

    @Override
    public String getCashCutReference(int id) {
        // The income is fetched by id.
        IngresoDto ingreso = this.empresaContext.ingresoDao().getOne(Filters.on().eq("e.id", id).get());
        // Only incomes already stamped, meaning they have an XML file, can be rendered.
        Assert.isTrue(ingreso.getXmlId() > 0, "El ingreso no ha sido timbrado");
        // Other modalities are rejected before the template and XML are read.
        if(!"CFDI 4.0".equals(ingreso.getModalidad()))
            throw new RuntimeException("Solo CFDI 4.0 se pueden imprimir en ticket");
        // The ticket template is read from the configuration store and filled with the income and
        // the parsed comprobante.
        String template = this.empresaContext.configuracionDao().getString("__729__");
        // The stored XML is parsed into a Comprobante, which fills the ticket template kept in the
        // configuration.
        Comprobante comprobante = (Comprobante) CfdiXml.readCfdi(this.empresaContext.archivoDao().getArchivoData(ingreso.getXmlId()));
        String content = VentaCfdiHelper.fillCfdiTemplate(template, ingreso, comprobante);
        return content;
    }

    @Override
    public JasperPrint printCashCut(int idOrden) {
        // The order's type is read because its isDesglosarMaterial flag decides below whether
        // material amounts print.
        OrdenServicioDto orden = this.empresaContext.ordenServicioDao().findOne(FilterBuilders.byId(idOrden));
        TipoOrdenServicioDto tipo = this.empresaContext.tipoOrdenServicioDao().findOne(FilterBuilders.byId(orden.getTipoId()));
        // Order lines come sorted by id, so materials keep their entry order in the printout.
        List<ProductoOrdenServicioDto> detalles = this.empresaContext.ordenServicioDao().findServiceOrderProducts(FilterBuilders.eq("e.orden_id", orden.getId()), CollectionUtils.toList(Order.asc("e.id")), -1, -1);
        // Only the first "Servicio" line becomes the service. Further service lines and lines of
        // any other product type do not print.
        ProductoOrdenServicioDto servicioDto = detalles.stream().filter((d) -> "Servicio".equals(d.getProductoTipo())).findFirst().orElse(null);
        List<ProductoOrdenServicioDto> materiales = detalles.stream().filter((d) -> "Producto".equals(d.getProductoTipo())).collect(Collectors.toList());
        // When the order type does not itemize material, every money field of the material lines
        // is zeroed. The lines still print, with no amounts.
        if(!tipo.isDesglosarMaterial())
            materiales.forEach((d) -> {
                d.setPrecio(NumericUtils.ZERO);
                d.setImporte(NumericUtils.ZERO);
                d.setDescuento(NumericUtils.ZERO);
                d.setImpuestos(NumericUtils.ZERO);
                d.setTotal(NumericUtils.ZERO);
            });
        // The service line, when there is one, goes first in the printed detail.
        if(servicioDto != null)
            materiales.add(0, servicioDto);
        // The company is matched by the current DataSource to supply its alias and RFC to the
        // report header.
        EmpresaDto empresaDto = this.globalContext.globalEmpresaDao().findByDataSource(this.getConnectionProvider().getDataSource());
        // A raw map is used because fillReport takes the parameters as is. Keys must match the
        // parameter names of the report template.
        Map params = new HashMap<>();
        params.put("empresa", empresaDto.getAlias());
        params.put("rfc", empresaDto.getRfc());
        PropertyStore cfg = this.empresaContext.configuracionDao();
        // A blank logo setting is skipped. Otherwise it is Base64-decoded and passed through
        // readAndScaleIfNeeded with 400 by 400 as limits.
        String logo = StringUtils.trimToNull(cfg.getString("__020__"));
        if(logo != null)
            params.put("logo", ImageUtils.readAndScaleIfNeeded(Base64.getDecoder().decode(logo), 400, 400));
        // The address parts come from separate configuration keys and are joined into two printed
        // lines.
        String calle = cfg.getString("__007__");
        String numExterior = cfg.getString("__008__");
        String numInterior = cfg.getString("__009__");
        String colonia = cfg.getString("__010__");
        String localidad = cfg.getString("__011__");
        String ciudad = cfg.getString("__013__");
        String estado = cfg.getString("__014__");
        String cp = cfg.getString("__016__");
        StringBuilder sb = new StringBuilder();
        // With street "A", number "12", blank interior, colony "B" and blank locality, the first
        // line reads "A #12 Col. B".
        sb.append(calle);
        sb.append(" #");
        sb.append(numExterior);
        // Interior number and locality are left out when blank, so the address shows no empty
        // labels.
        if(StringUtils.trimToNull(numInterior) != null) {
            sb.append(" Int. ");
            sb.append(numInterior);
        }
        sb.append(" Col. ");
        sb.append(colonia);
        if(StringUtils.trimToNull(localidad) != null) {
            sb.append(", Loc. ");
            sb.append(localidad);
        }
        StringBuilder sb2 = new StringBuilder();
        // The second line has no space after "C.P.", so city "C", state "D" and code "123" give
        // "C, D C.P.123".
        sb2.append(ciudad);
        sb2.append(", ");
        sb2.append(estado);
        sb2.append(" C.P.");
        sb2.append(cp);
        params.put("domicilio1", sb.toString());
        params.put("domicilio2", sb2.toString());
        // The order, its type, the service and the material list are passed as objects for the
        // template to read.
        params.put("orden", orden);
        params.put("tipo", tipo);
        params.put("servicio", servicioDto);
        params.put("materiales", materiales);
        List<VentaArticulo> artList = new ArrayList<>();
        // Tax lines appear in the order keySet yields the JSON keys, and each key's text is the
        // printed label.
        JSONObject impuestosObj = new JSONObject(orden.getImpuestosJson());
        BigDecimal totalImpuestos = NumericUtils.ZERO;
        for(String info : impuestosObj.keySet()) {
            // Each key of the taxes JSON becomes one line with its "v" amount. A missing amount
            // counts as zero.
            BigDecimal importe = impuestosObj.getJSONObject(info).optBigDecimal("v", NumericUtils.ZERO);
            // Only the label and the amount are set on each line. The other constructor arguments
            // stay null.
            artList.add(new VentaArticulo(null, null, null, null, null, info, null, importe));
            totalImpuestos = NumericUtils.bgAdd(totalImpuestos, importe);
        }
        // Subtotal is inserted at the top and Total appended last, so tax lines sit between them.
        artList.add(0, new VentaArticulo(null, null, null, null, null, "Subtotal", null, orden.getSubtotal()));
        // The Total line takes the order's stored total and does not recompute it from subtotal
        // and taxes.
        artList.add(new VentaArticulo(null, null, null, null, null, "Total", null, orden.getTotal()));
        params.put("detalles", artList);
        // The two parts returned for the total are printed around "PESOS" and before "M.N.".
        String[] totales = NumericUtils.convertirNumeroALetra(orden.getTotal());
        params.put("totalLetra", totales[0] + " PESOS " + totales[1] + " M.N.");
        // The report is filled from the "OrdenServicio" template with these parameters.
        return this.fillReport(params, "OrdenServicio");
    }

    @Override
    public JasperPrint printSalesReport(ReporteVentasInfoDto reporte) {
        try {
            // One series, "Venta Realizada", holds one bar per group.
            DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            VentaResumen resumen = null;
            List<VentaResumen> resumenes = new ArrayList<>();
            int count = 0;
            BigDecimal total = NumericUtils.ZERO;
            // Groups are read in list order, so bars and summary slots follow the order of
            // reporte.getGrupos().
            for(int y = 0; y < reporte.getGrupos().size(); y++) {
                ReporteVentasGrupoDto g = reporte.getGrupos().get(y);
                // Bars use the printable name, while the summaries use the plain name.
                dataset.addValue(g.getTotal(), "Venta Realizada", g.getNombreImprimir());
                // The grand total sums every group, whichever summary the group lands in.
                total = NumericUtils.bgAdd(total, g.getTotal());
                // Cada resumen agrupa hasta 8 entradas
                if(resumen == null) {
                    resumen = new VentaResumen();
                    resumenes.add(resumen);
                    count = 1;
                }
                // Slots run from 1 to 8. With 10 groups, the first summary fills slots 1 to 8 and
                // the second holds groups 9 and 10 in slots 1 and 2.
                resumen.set(count++, g.getNombre(), g.getTotal());
                // After the eighth entry the reference is cleared, so the next group starts a new
                // summary.
                if(count > 8) resumen = null;
            }
            // The title is empty, the period subtitle labels the category axis, and legend and
            // URLs are off while tooltips are on.
            JFreeChart lineChart = ChartFactory.createBarChart3D("", // chart title
                    reporte.getSubtitulo(), // domain axis label
                    "Venta Realizada", // range axis label
                    dataset, // data
                    PlotOrientation.VERTICAL, // orientation
                    false, // include legend
                    true, // tooltips?
                    false); // URLs?
            lineChart.setBackgroundPaint(Color.white);
            CategoryPlot plot = lineChart.getCategoryPlot();
            plot.setForegroundAlpha(1.0f);
            plot.setBackgroundPaint(Color.white);
            // Category labels may wrap to up to 10 lines, so long group names are not cut short.
            plot.getDomainAxis().setMaximumCategoryLabelLines(10);
            plot.setOutlineVisible(false);
            plot.setOutlinePaint(Color.gray);
            // The outline stroke is also reused for the range gridlines below, although both
            // outline and gridlines are set invisible.
            plot.setOutlineStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0));
            plot.setRangeGridlinesVisible(false);
            plot.setRangeGridlinePaint(Color.gray);
            plot.setRangeGridlineStroke(plot.getOutlineStroke());
            // Axis lines and tick marks are hidden on both axes, leaving only bold 10-point black
            // tick labels.
            plot.getRangeAxis().setAxisLineVisible(false);
            plot.getRangeAxis().setTickMarksVisible(false);
            plot.getRangeAxis().setTickMarkInsideLength(0.0f);
            plot.getRangeAxis().setTickMarkOutsideLength(0.0f);
            plot.getRangeAxis().setTickLabelPaint(Color.black);
            plot.getRangeAxis().setTickLabelFont(new Font("SansSerif", Font.BOLD, 10));
            plot.getDomainAxis().setAxisLineVisible(false);
            plot.getDomainAxis().setTickMarksVisible(false);
            plot.getDomainAxis().setTickMarkInsideLength(0.0f);
            plot.getDomainAxis().setTickMarkOutsideLength(0.0f);
            plot.getDomainAxis().setTickLabelPaint(Color.black);
            plot.getDomainAxis().setTickLabelFont(new Font("SansSerif", Font.BOLD, 10));
            BarRenderer renderer = (BarRenderer) plot.getRenderer();
            renderer.setBaseItemLabelFont(new Font("SansSerif", Font.PLAIN, 8));
            renderer.setBaseItemLabelsVisible(true);
            // The "{2}" pattern prints each bar's value above it, formatted with
            // FormatUtils.MillionFormat in 8-point plain type.
            renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator("{2}", FormatUtils.MillionFormat));
            // The cast holds because createBarChart3D builds a 3D renderer. The wall paint matches
            // the white background.
            BarRenderer3D renderer2 = (BarRenderer3D) plot.getRenderer();
            renderer2.setWallPaint(Color.white);
            // The chart is drawn at 752 by 200 pixels and passed to the report as PNG bytes.
            BufferedImage lineChartImage = lineChart.createBufferedImage(752, 200);
            byte[] imageChartBytes = ChartUtilities.encodeAsPNG(lineChartImage);
            // The company alias fills the "persona" parameter of the report header.
            EmpresaDto empresaDto = this.globalContext.globalEmpresaDao().findByDataSource(this.getConnectionProvider().getDataSource());
            Map params = new HashMap<>();
            params.put("persona", empresaDto.getAlias());
            params.put("titulo", reporte.getTitulo());
            params.put("periodo", reporte.getSubtitulo());
            // The summaries, grand total and chart PNG are passed next to the title and period for
            // the "VentasResumen" template.
            params.put("resumen", resumenes);
            params.put("total", total);
            params.put("chart", imageChartBytes);
            return this.fillReport(params, "VentasResumen");
        } catch(Exception e) {
            // Any exception, including a failing renderer cast, is printed and then rethrown
            // wrapped in a RuntimeException.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    // Rethrows a checked exception from a row mapper without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type parameter is inferred as an unchecked exception at each call site. A checked
        // SQLException can then leave a row-mapper lambda unwrapped, and the "throw" written at
        // the caller is never reached.
        throw (T) thrown;
    }
}
