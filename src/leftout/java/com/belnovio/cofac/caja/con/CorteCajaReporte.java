/*
 * Builds cash-register closing reports and fills JasperReports prints for service orders and sales
 * summaries. The corte entry points check a precorte or caja id and the caja type, then, for sales
 * cajas, hand off to buildCorteCaja. buildCorteCaja gathers sales, cash movements and product
 * movements, and sums them per payment method. It also works out client balances, sold products
 * and inventory, all held in one CorteCajaDtoSupport. The two print methods build a parameter map
 * from company data, configuration values, computed rows or a chart image, and pass it to
 * llenarPlantilla, which loads a compiled template from disk and fills it. The raw grouped queries
 * are scoped to the company id from getQueryContext().
 */
package com.belnovio.cofac.caja.con;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.server.api.dao.ConfiguracionDao;
import com.belnovio.cofac.server.api.dao.ventas.CorteCajaApi;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.CurrencyUtils;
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
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.jasper.VentaArticulo;
import com.belnovio.cofac.jasper.VentaResumen;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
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
 * Implements CorteCajaApi on top of QueryDaoSupport, whose queryList and getQueryContext run the
 * grouped SQL-style queries next to the DAO calls.
 */
public class CorteCajaReporte extends QueryDaoSupport implements CorteCajaApi {

	/**
	 * Source of the per-company DAOs (ventas, caja, configuración, movimientos, órdenes) used by
	 * every method here.
	 */
	@Autowired
	private EmpresaDataContext empresaContext;

	/**
	 * Used only to look up the EmpresaDto whose alias and RFC head the printed reports.
	 */
	@Autowired
	private GlobalDataContext globalContext;

	/**
	 * Corte of a sales caja up to one precorte: the precorte's hour becomes the cutoff that
	 * buildCorteCaja applies to every list it loads.
	 */
	@Override
	public CorteCajaDtoSupport corteVentasPrecorte(int pPreCorteId) {
		// Spring's Assert throws IllegalArgumentException, so bad ids stop the call before any DAO
		// is queried.
		Assert.isTrue(pPreCorteId > 0, "El id del precorte es inválido");
		PreCorteDto precorteDto = empresaContext.ventaCajaDao()
				.findPreCorte(FilterFactory.toList(FilterFactory.eq("e.id", pPreCorteId)));
		Assert.notNull(precorteDto, "El precorte no existe con el id proporcionado");
		VentaCajaDto ventacajaDto = empresaContext.ventaCajaDao()
				.findVentaCaja(FilterFactory.toList(FilterFactory.eq("e.id", precorteDto.getVentaCajaId())));
		// Tipo 1 is the sales caja; a caja of any other tipo is rejected here rather than
		// producing a corte with the wrong sections.
		Assert.isTrue(ventacajaDto.getTipo() == 1, "La caja no es para ventas");
		return buildCorteCaja(ventacajaDto, precorteDto);
	}

	/**
	 * Supplier-caja corte: only cancelled movements are totalled; no sales, client balances or
	 * inventory are built.
	 */
	@Override
	public CorteCajaDtoSupport corteProveedoresPrecorte(int pPreCorteId) {
		Assert.isTrue(pPreCorteId > 0, "El id del precorte es inválido");
		PreCorteDto precorteDto = empresaContext.ventaCajaDao()
				.findPreCorte(FilterFactory.toList(FilterFactory.eq("e.id", pPreCorteId)));
		Assert.notNull(precorteDto, "El precorte no existe con el id proporcionado");
		VentaCajaDto ventacajaDto = empresaContext.ventaCajaDao()
				.findVentaCaja(FilterFactory.toList(FilterFactory.eq("e.id", precorteDto.getVentaCajaId())));
		// Tipo 2 is the supplier caja, the counterpart of the tipo 1 check in the sales variants.
		Assert.isTrue(ventacajaDto.getTipo() == 2, "La caja no es para proveedores");
		// Movements are filtered by caja id alone, with no hour bound from the precorte.
		final List<Filter> filters = FilterFactory.toList(FilterFactory.eq("e.ventacaja_id", precorteDto.getVentaCajaId()));
		final List<VentaMovimientoDto> ventaMovList = empresaContext.ventaCajaDao()
				.listMovimientos(filters, Order.toList(Order.asc("e.hora")), -1, -1);
		final CorteCajaDtoSupport corteCajaDto = new CorteCajaDtoSupport(ventacajaDto, precorteDto);
		// Each "Cancelado" movement adds its importe to canceladoMovs and is kept in
		// movsCancelados; all other movements are ignored.
		for (final VentaMovimientoDto ventaMov : ventaMovList) {
			if ("Cancelado".equals(ventaMov.getStatus())) {
				corteCajaDto.setCanceladoMovs(NumericUtils.bgAdd(corteCajaDto.getCanceladoMovs(), ventaMov.getImporte()));
				corteCajaDto.getMovsCancelados().add(ventaMov);
			}
		}
		return corteCajaDto;
	}

	/**
	 * Full corte of a sales caja: with no precorte, the caja's closing time is the cutoff and the
	 * precorte list is attached at the end.
	 */
	@Override
	public CorteCajaDtoSupport corteVentasCaja(int pVentaCajaId) {
		Assert.isTrue(pVentaCajaId > 0, "El id de la caja de venta es inválido");
		VentaCajaDto ventacajaDto = empresaContext.ventaCajaDao()
				.findVentaCaja(FilterFactory.toList(FilterFactory.eq("e.id", pVentaCajaId)));
		Assert.isTrue(ventacajaDto.getTipo() == 1, "La caja no es para ventas");
		// Passing null as the precorte selects the full-corte branches inside buildCorteCaja.
		return buildCorteCaja(ventacajaDto, null);
	}

	@Override
	public CorteCajaDtoSupport corteSinDatos(int pVentaCajaId) {
		return null;
	}

	/**
	 * Builds a sales corte in stages: load lists, classify sales, classify movements, compute
	 * client balances, then sold products and inventory. pCorteVentas null means a full corte;
	 * non-null limits every list to the precorte's hour. Payment-method names are compared against
	 * CatalogConstants descriptions and a few literal strings, so they must match the stored text
	 * exactly.
	 */
	private CorteCajaDtoSupport buildCorteCaja(VentaCajaDto pVentaCajaDto, PreCorteDto pCorteVentas) {
		CorteCajaDtoSupport corteCaja;
		// Upper bound of the inventory window below: the precorte hour when given, otherwise the
		// caja's cierre.
		final Date pFechaMaxima = pCorteVentas != null ? pCorteVentas.getHora() : pVentaCajaDto.getCierre();
		// The configuration JSON maps each sucursal id, as a string key, to its default almacen
		// id; for sucursal 3 it reads key "3". An absent key yields 0, which the next assertion
		// rejects.
		final int almacenDefaultId = empresaContext.configuracionDao()
				.getJson("__707__").optInt(Integer.toString(pVentaCajaDto.getSucursalId()), 0);
		Assert.isTrue(almacenDefaultId > 0, "El almacén predeterminado para ventas no ha sido asignado");
		// Sales of this caja excluding status "Pendiente"; cancelled ones stay in so they can be
		// totalled separately.
		List<Filter> filters = FilterBuilder.filterEq("e.ventacaja_id", pVentaCajaDto.getId());
		filters.add(FilterFactory.not_eq("e.status", "Pendiente"));
		// For a precorte, only sales dated at or before its hour are taken, so the report is a
		// snapshot at that moment.
		if (pCorteVentas != null) {
			filters.add(FilterFactory.lte("e.fecha", pCorteVentas.getHora()));
		}
		List<VentaDto> ventaList = empresaContext.ventaDao()
				.listVentas(filters, Order.toList(Order.asc("e.fecha")), -1, -1);
		// A new filter list is built each time because the previous one was mutated with add;
		// reusing it would carry the sales status filter into the movement query.
		filters = FilterBuilder.filterEq("e.ventacaja_id", pVentaCajaDto.getId());
		if (pCorteVentas != null) {
			filters.add(FilterFactory.lte("e.hora", pCorteVentas.getHora()));
		}
		List<VentaMovimientoDto> ventaMovList = empresaContext.ventaCajaDao()
				.listMovimientos(filters, Order.toList(Order.asc("e.hora")), -1, -1);
		// Movements filter on e.hora, but product movements, like sales, filter on e.fecha.
		filters = FilterBuilder.filterEq("e.ventacaja_id", pVentaCajaDto.getId());
		if (pCorteVentas != null) {
			filters.add(FilterFactory.lte("e.fecha", pCorteVentas.getHora()));
		}
		// Product movements of this caja, passed through untouched as the virtuales list at the
		// end.
		final List productoMovList = empresaContext.productoMovimientoDao()
				.listProductoMovimientos(filters, Order.toList(Order.asc("e.fecha")), -1, -1);
		// Distinct client ids touched in this session, from credit sales and client-linked
		// movements; it drives the IN filters of the balance queries.
		List<Integer> clientesIdList = new ArrayList<>();
		// Per client, the sum of credit sales in this session; it becomes the client's entradas.
		Map<Integer, BigDecimal> entClientesMap = new HashMap<>();
		// Per client, the sum of client-linked movement amounts in this session; it becomes the
		// client's salidas.
		Map<Integer, BigDecimal> salClientesMap = new HashMap<>();
		if (pCorteVentas != null) {
			corteCaja = new CorteCajaDtoSupport(pVentaCajaDto, pCorteVentas);
		} else {
			corteCaja = new CorteCajaDtoSupport(pVentaCajaDto);
		}
		// Cancelled sales only add to cancelado. The rest go to dolaresUsd if not MXN, or else to
		// the list, and for most methods the total, of their payment method. Cash sales are only
		// listed; no cash total is set here.
		for (final VentaDto venta : ventaList) {
			if ("Cancelada".equals(venta.getStatus())) {
				corteCaja.setCancelado(NumericUtils.bgAdd(corteCaja.getCancelado(), venta.getTotal()));
				corteCaja.getVentasCanceladas().add(venta);
			} else {
				if ("MXN".equals(venta.getMoneda())) {
					if ("Crédito".equals(venta.getMetodoPago())) {
						corteCaja.setCredito(NumericUtils.bgAdd(corteCaja.getCredito(), venta.getTotal()));
						// Credito
						corteCaja.getCreditoList().add(new VentaDocumentoDtoSupport(venta, null, null, null, NumericUtils.ZERO));
						// Adds this sale's total to what the client already accumulated, so two
						// credit sales of 100 and 50 give 150.
						entClientesMap.put(venta.getClienteId(),
								NumericUtils.bgAdd(NumericUtils.safeBg(entClientesMap.get(venta.getClienteId())), venta.getTotal()));
						// The condition passed is that the id is not yet present, which keeps the
						// list free of duplicates for the queries below.
						CurrencyUtils.addIf(clientesIdList, !clientesIdList.contains(venta.getClienteId()), venta.getClienteId()); // <-- add
					} else if (CatalogConstants.EFECTIVO.getDescription().equals(venta.getMetodoPago())) {
						// Efectivo
						corteCaja.getEfectivoList().add(new VentaDocumentoDtoSupport(venta,
								venta.getTipo(), venta.getMetodoPago(), null, venta.getTotal()));
					} else if (CatalogConstants.CHEQUE.getDescription().equals(venta.getMetodoPago())) {
						corteCaja.setCheque(NumericUtils.bgAdd(corteCaja.getCheque(), venta.getTotal()));
						// Cheque
						corteCaja.getChequeList().add(new VentaDocumentoDtoSupport(venta));
					} else if (CatalogConstants.TRANSFERENCIA.getDescription().equals(venta.getMetodoPago())) {
						corteCaja.setTransferencia(NumericUtils.bgAdd(corteCaja.getTransferencia(), venta.getTotal()));
						// Transferencia
						corteCaja.getTransferenciaList().add(new VentaDocumentoDtoSupport(venta));
					} else if (CatalogConstants.TARJETA_CREDITO.getDescription().equals(venta.getMetodoPago())) {
						corteCaja.setTarjetaCredito(NumericUtils.bgAdd(corteCaja.getTarjetaCredito(), venta.getTotal()));
						// TarjetaCredito
						corteCaja.getTarjetaCreditoList().add(new VentaDocumentoDtoSupport(venta));
					} else if (CatalogConstants.TARJETA_DEBITO.getDescription().equals(venta.getMetodoPago())) {
						corteCaja.setTarjetaDebito(NumericUtils.bgAdd(corteCaja.getTarjetaDebito(), venta.getTotal()));
						// TarjetaDebito
						corteCaja.getTarjetaDebitoList().add(new VentaDocumentoDtoSupport(venta));
					} else if ("Varios".equals(venta.getMetodoPago())) {
						// A "Varios" sale splits its payment across methods; mpDetalle holds
						// entries keyed "1", "2", ... each with m (method), d, d2, d3 and p
						// (amount).
						final JSONObject json = new JSONObject(venta.getMpDetalle());
						int index = 1;
						String metodo;
						String l1;
						String l2;
						String l3;
						BigDecimal total;

						// Entries are read in sequence until the first absent index, so keys "1",
						// "2", "4" process only 1 and 2. org.json's getString throws when d, d2 or
						// d3 is absent, which aborts the whole corte.
						while (json.has(Integer.toString(index))) {
							final JSONObject detalle = json.getJSONObject(Integer.toString(index++));
							metodo = detalle.getString("m");
							l1 = detalle.getString("d");
							l2 = detalle.getString("d2");
							l3 = detalle.getString("d3");
							total = detalle.getBigDecimal("p");
							// Only the five listed methods are recorded; an entry with any other
							// method is skipped without error.
							if (CatalogConstants.EFECTIVO.getDescription().equals(metodo)) {
								// Efectivo
								if (NumericUtils.gtZero(venta.getCambio())) {
									// The sale's change is taken off the cash portion: 500 in cash
									// with 120 change records 380.
									total = NumericUtils.bgDel(total, venta.getCambio());
								}
								corteCaja.getEfectivoList().add(new VentaDocumentoDtoSupport(venta,
										venta.getTipo(), venta.getMetodoPago(), null, total));
							} else if (CatalogConstants.CHEQUE.getDescription().equals(metodo)) {
								// Cheque
								corteCaja.setCheque(NumericUtils.bgAdd(corteCaja.getCheque(), total));
								corteCaja.getChequeList().add(new VentaDocumentoDtoSupport(venta, l1, l2, l3, total));
							} else if (CatalogConstants.TRANSFERENCIA.getDescription().equals(metodo)) {
								// Transferencia
								corteCaja.setTransferencia(NumericUtils.bgAdd(corteCaja.getTransferencia(), total));
								corteCaja.getTransferenciaList().add(new VentaDocumentoDtoSupport(venta, l1, l2, null, total));
							} else if (CatalogConstants.TARJETA_CREDITO.getDescription().equals(metodo)) {
								// Tarjeta Crédito
								corteCaja.setTarjetaCredito(NumericUtils.bgAdd(corteCaja.getTarjetaCredito(), total));
								corteCaja.getTarjetaCreditoList().add(new VentaDocumentoDtoSupport(venta, l1, l2, null, total));
							} else if (CatalogConstants.TARJETA_DEBITO.getDescription().equals(metodo)) {
								// Tarjeta Débito
								corteCaja.setTarjetaDebito(NumericUtils.bgAdd(corteCaja.getTarjetaDebito(), total));
								corteCaja.getTarjetaDebitoList().add(new VentaDocumentoDtoSupport(venta, l1, l2, null, total));
							}
						}
					} else {
						// A non-cancelled MXN sale with an unrecognised method aborts the report
						// instead of being left out of the totals.
						throw new RuntimeException("El método de pago no es reconocido: " + venta.getMetodoPago());
					}
				} else {
					// USD
					corteCaja.setDolaresUsd(NumericUtils.bgAdd(corteCaja.getDolaresUsd(), venta.getMontoUsd()));
				}
			}
		}
		// Cancelled movements go to canceladoMovs. The rest are listed under their forma de pago,
		// and cheque, transfer and card totals grow. A movement with any other forma de pago is
		// not listed but still reaches the client check.
		for (final VentaMovimientoDto ventaMov : ventaMovList) {
			if ("Cancelado".equals(ventaMov.getStatus())) {
				corteCaja.setCanceladoMovs(NumericUtils.bgAdd(corteCaja.getCanceladoMovs(), ventaMov.getImporte()));
				corteCaja.getMovsCancelados().add(ventaMov);
			} else {
				// Cash movements, like cash sales, are only listed, with their observaciones
				// carried into the document row.
				if (CatalogConstants.EFECTIVO.getDescription().equals(ventaMov.getFormaPago())) {
					corteCaja.getEfectivoList().add(new VentaDocumentoDtoSupport(ventaMov.getCajero(),
							ventaMov.getHora(), ventaMov.getTipo(), ventaMov.getFormaPago(), ventaMov.getObservaciones(), ventaMov.getImporte()));
				} else if (CatalogConstants.CHEQUE.getDescription().equals(ventaMov.getFormaPago())) {
					corteCaja.setCheque(CurrencyUtils.sum(corteCaja.getCheque(), ventaMov.getImporte()));
					corteCaja.getChequeList().add(new VentaDocumentoDtoSupport(ventaMov.getCajero(),
							ventaMov.getHora(), ventaMov.getTipo(), ventaMov.getFormaPago(), ventaMov.getObservaciones(), ventaMov.getImporte()));
				} else if (CatalogConstants.TRANSFERENCIA.getDescription().equals(ventaMov.getFormaPago())) {
					corteCaja.setTransferencia(CurrencyUtils.sum(corteCaja.getTransferencia(), ventaMov.getImporte()));
					corteCaja.getTransferenciaList().add(new VentaDocumentoDtoSupport(ventaMov.getCajero(),
							ventaMov.getHora(), ventaMov.getTipo(), ventaMov.getFormaPago(), ventaMov.getObservaciones(), ventaMov.getImporte()));
				} else if (CatalogConstants.TARJETA_CREDITO.getDescription().equals(ventaMov.getFormaPago())) {
					corteCaja.setTarjetaCredito(CurrencyUtils.sum(corteCaja.getTarjetaCredito(), ventaMov.getImporte()));
					corteCaja.getTarjetaCreditoList().add(new VentaDocumentoDtoSupport(ventaMov.getCajero(),
							ventaMov.getHora(), ventaMov.getTipo(), ventaMov.getFormaPago(), ventaMov.getObservaciones(), ventaMov.getImporte()));
				} else if (CatalogConstants.TARJETA_DEBITO.getDescription().equals(ventaMov.getFormaPago())) {
					corteCaja.setTarjetaDebito(CurrencyUtils.sum(corteCaja.getTarjetaDebito(), ventaMov.getImporte()));
					corteCaja.getTarjetaDebitoList().add(new VentaDocumentoDtoSupport(ventaMov.getCajero(),
							ventaMov.getHora(), ventaMov.getTipo(), ventaMov.getFormaPago(), ventaMov.getObservaciones(), ventaMov.getImporte()));
				}
				// A positive client id marks money received from a client, so the assertion
				// requires tipo "Entrada"; a client-linked "Salida" throws
				// IllegalArgumentException.
				if (ventaMov.getClienteId() > 0) {
					// Movimientos a favor del cliente de una entrada
					Assert.isTrue("Entrada".equals(ventaMov.getTipo()), "Existe un movimiento de salida asociado a un cliente");
					// entradasClientes is the caja-wide total of client payments, while
					// salClientesMap keeps the same amounts per client.
					corteCaja.setEntradasClientes(NumericUtils.bgAdd(corteCaja.getEntradasClientes(),
							ventaMov.getImporte()));
					// The payment is stored as the client's salida because it lowers what the
					// client owes in the balance computed below.
					salClientesMap.put(ventaMov.getClienteId(),
							NumericUtils.bgAdd(NumericUtils.safeBg(salClientesMap.get(ventaMov.getClienteId())),
									ventaMov.getImporte()));
					CurrencyUtils.addIf(clientesIdList, !clientesIdList.contains(ventaMov.getClienteId()), ventaMov.getClienteId()); // <-- add
				}
			}
		}
		// Inserted at index 0 after all loops so the fixed fund heads the cash list; "Fondo Fijo"
		// sits in the position that movement rows use for forma de pago.
		corteCaja.getEfectivoList().add(0,
				new VentaDocumentoDtoSupport(null, null, null, "Fondo Fijo", null, pVentaCajaDto.getFondoFijo()));
		// Movimientos del cliente (antes del corte)
		if (clientesIdList.size() > 0) {
			// Credit sales with status "Vigente" dated before the caja opened, summed per client:
			// the debt each client brought into this session.
			final List<Object[]> compraUlt = this.queryList(Query.select(getQueryContext().getEmpresaId(), "venta as e")
							.setProjection(Projections.createList()
									.add(Projections.property("e.cliente_id"))
									.add(Projections.sum("e.total")))
							.add(Restrictions.anyEq("e.cliente_id", clientesIdList))
							.add(Restrictions.lt("e.fecha", pVentaCajaDto.getApertura()))
							.add(Restrictions.eq("e.status", "Vigente"))
							.add(Restrictions.eq("e.metodopago", "Crédito"))
							.addGroupBy("e.cliente_id"),
					(set, rowNum) -> new Object[]{set.getInt(1), set.getBigDecimal(2)});
			// Vigente "Entrada" movements before apertura, summed per client: what each client had
			// already paid.
			final List<Object[]> pagosUlt = this.queryList(Query.select(getQueryContext().getEmpresaId(), "ventamovimiento as e")
							.setProjection(Projections.createList()
									.add(Projections.property("e.cliente_id"))
									.add(Projections.sum("e.importe")))
							.add(Restrictions.anyEq("e.cliente_id", clientesIdList))
							.add(Restrictions.lt("e.hora", pVentaCajaDto.getApertura()))
							.add(Restrictions.eq("e.status", "Vigente"))
							.add(Restrictions.eq("e.tipo", "Entrada"))
							.addGroupBy("e.cliente_id"),
					(set, rowNum) -> new Object[]{set.getInt(1), set.getBigDecimal(2)});
			// Names of the touched clients; each row seeds one balance entry.
			final List<Object[]> clientesUlt = this.queryList(Query.select(getQueryContext().getEmpresaId(), "persona as e")
							.setProjection(Projections.createList()
									.add(Projections.property("e.id"))
									.add(Projections.property("e.nombre")))
							.add(Restrictions.anyEq("e.id", clientesIdList))
							.addGroupBy("e.id"),
					(set, rowNum) -> new Object[]{set.getInt(1), set.getString(2)});
			// The same SaldoDtoSupport objects sit in this map and in saldoClientesList, so
			// setters called through the map update the report list.
			final Map<Integer, SaldoDtoSupport> saldoUltMap = new HashMap<>();
			for (final Object cData[] : clientesUlt) {
				final SaldoDtoSupport clientesDto = new SaldoDtoSupport((Integer) cData[0], (String) cData[1], null);
				saldoUltMap.put(clientesDto.getId(), clientesDto);
				corteCaja.getSaldoClientesList().add(clientesDto);
			}
			// A client with no earlier credit sales keeps the saldo inicial given by the
			// constructor.
			for (final Object cData[] : compraUlt) {
				SaldoDtoSupport clientesDto = saldoUltMap.get(cData[0]);
				clientesDto.setSaldoInicial((BigDecimal) cData[1]);
			}
			// Saldo inicial: compras a crédito menos pagos previos
			for (final Object cData[] : pagosUlt) {
				// Saldo inicial becomes earlier credit minus earlier payments: 1000 bought and 400
				// paid gives 600.
				SaldoDtoSupport clientesDto = saldoUltMap.get(cData[0]);
				clientesDto.setSaldoInicial(CurrencyUtils.subtract(clientesDto.getSaldoInicial(), (BigDecimal) cData[1]));
			}
			// Session credit sales become entradas and client payments become salidas.
			for (final Integer clienteId : entClientesMap.keySet()) {
				saldoUltMap.get(clienteId).setEntradas(entClientesMap.get(clienteId));
			}
			for (final Integer clienteId : salClientesMap.keySet()) {
				saldoUltMap.get(clienteId).setSalidas(salClientesMap.get(clienteId));
			}
			// Saldo actual = inicial + entradas - salidas: 600 + 250 in new credit - 100 paid
			// gives 750.
			for (final SaldoDtoSupport clientesDto : corteCaja.getSaldoClientesList()) {
				clientesDto.setSaldoActual(CurrencyUtils.subtract(CurrencyUtils.sum(
						clientesDto.getSaldoInicial(), clientesDto.getEntradas()), clientesDto.getSalidas()));
			}
			// Sorted by SaldoDtoSupport's natural ordering before the report reads the list.
			Collections.sort(corteCaja.getSaldoClientesList());
		}
		// Productos Vendidos
		final List<Integer> ventaIdList = ventaList.stream().filter(v -> "Vigente".equals(v.getStatus())).map(v -> v.getId()).collect(Collectors.toList());
		// Only "Vigente" sales count as sold products; with none, productosList is not set at all.
		if (ventaIdList.size() > 0) {
			// Sums quantity and total per product code, description, unit and entity description,
			// ordered by description, over the session's vigente sales.
			final List<ProductoVentaDto> productosVentaList = this.queryList(Query.select(getQueryContext().getEmpresaId(), "productoventa as e")
					.setProjection(Projections.createList()
							.add(Projections.property("p.codigo"))
							.add(Projections.property("p.descripcion"))
							.add(Projections.property("p.unidad"))
							.add(Projections.property("ent.descripcion", "entidad"))
							.add(Projections.free("sum(e.cantidad)", "cantidad"))
							.add(Projections.free("sum(e.total)", "total")))
					.leftJoin("producto as p", "p.id", "e.producto_id")
					.leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
					.add(Restrictions.anyEq("e.venta_id", ventaIdList))
					.addGroupBy("p.codigo")
					.addGroupBy("p.descripcion")
					.addGroupBy("p.unidad")
					.addGroupBy("ent.descripcion")
					.orderAsc("p.descripcion"), (s, i) -> {
				final ProductoVentaDto producto = new ProductoVentaDto();
				producto.setProductoCodigo(s.getString(1));
				producto.setProductoDescripcion(s.getString(2));
				producto.setProductoUnidad(s.getString(3));
				producto.setEntidadDescripcion(s.getString(4));
				producto.setCantidad(s.getBigDecimal(5));
				producto.setTotal(s.getBigDecimal(6));
				return producto;
			});
			corteCaja.setProductosList(productosVentaList);
		}
		// Inventario (antes del corte), indexado por "producto|entidad"
		final Map<String, BigDecimal> inventarioCache = this.queryList(Query.select(getQueryContext().getEmpresaId(), "productomovimiento as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.producto_id"))
						.add(Projections.property("e.entidad_id"))
						.add(Projections.free("sum(case when e.tipo = 'Entrada' then e.cantidad else -e.cantidad end)", "suma")))
				.add(Restrictions.lt("e.fecha", pVentaCajaDto.getApertura()))
				.add(Restrictions.eq("e.almacen_id", almacenDefaultId))
				.add(Restrictions.or(
						Restrictions.isNull("e.ventacaja_id"),
						Restrictions.not(Restrictions.eq("e.ventacaja_id", pVentaCajaDto.getId()))))
				.addGroupBy("e.producto_id")
				.addGroupBy("e.entidad_id"), (set, rowNum) -> {
			// The query sums inventory before apertura in the default almacen: Entradas add and
			// every other tipo subtracts. Movements linked to this caja are left out. Grouping by
			// producto and entidad keeps the "producto|entidad" keys unique, which
			// Collectors.toMap needs.
			return new Object[]{set.getInt(1), set.getInt(2), set.getBigDecimal(3)};
		}).stream().collect(Collectors.toMap(l -> l[0] + "|" + l[1], l -> (BigDecimal) l[2]));
		// Movements for the session window: those linked to this caja, or unlinked ones dated
		// between apertura and the cutoff, in the default almacen. Entradas and salidas are summed
		// separately per product and entity.
		final List<Object[]> inventarioData = this.queryList(Query.select(getQueryContext().getEmpresaId(), "productomovimiento as e")
						.setProjection(Projections.createList()
								.add(Projections.property("p.id"))
								.add(Projections.property("p.descripcion"))
								.add(Projections.property("p.unidad"))
								.add(Projections.property("ent.id"))
								.add(Projections.property("ent.descripcion"))
								.add(Projections.free("sum(case when e.tipo = 'Entrada' then e.cantidad else 0 end)", "entradas"))
								.add(Projections.free("sum(case when e.tipo = 'Salida' then e.cantidad else 0 end)", "salidas")))
						.add(Restrictions.or(
								Restrictions.eq("e.ventacaja_id", pVentaCajaDto.getId()),
								Restrictions.and(Restrictions.isNull("e.ventacaja_id"),
										Restrictions.bw("e.fecha", pVentaCajaDto.getApertura(), pFechaMaxima))))
						.add(Restrictions.eq("e.almacen_id", almacenDefaultId))
						.leftJoin("producto as p", "p.id", "e.producto_id")
						.leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
						.addGroupBy("p.id")
						.addGroupBy("p.descripcion")
						.addGroupBy("p.unidad")
						.addGroupBy("ent.id")
						.addGroupBy("ent.descripcion")
						.orderAsc("p.descripcion")
						.orderAsc("ent.descripcion"),
				(s, i) -> new Object[]{s.getInt(1), s.getString(2), s.getString(3), s.getInt(4), s.getString(5), s.getBigDecimal(6), s.getBigDecimal(7)});
		// The inventory list is replaced with a new one, so each row added below comes from this
		// query.
		corteCaja.setInventarioList(new ArrayList<>());
		for (final Object[] inv : inventarioData) {
			// Same "producto|entidad" key as the cache; a product with no earlier movement finds
			// null and starts from safeBg's value.
			BigDecimal inicial = inventarioCache.get(inv[0] + "|" + inv[3]);
			final SaldoDtoSupport prod = new SaldoDtoSupport((Integer) inv[0], (String) inv[1], (String) inv[4]);
			prod.setInformacion((String) inv[2]);
			prod.setSaldoInicial(NumericUtils.safeBg(inicial));
			prod.setEntradas(NumericUtils.safeBg((BigDecimal) inv[5]));
			prod.setSalidas(NumericUtils.safeBg((BigDecimal) inv[6]));
			// Saldo actual = inicial + entradas - salidas: 10 on hand, 5 in and 3 out gives 12.
			prod.setSaldoActual(
					NumericUtils.bgDel(NumericUtils.bgAdd(prod.getSaldoInicial(), prod.getEntradas()), prod.getSalidas()));
			corteCaja.getInventarioList().add(prod);
		}
		// Only a full corte carries the caja's precorte count and its precortes ordered by hour; a
		// precorte report leaves them out.
		if (pCorteVentas == null) {
			corteCaja.setPrecortes(pVentaCajaDto.getPrecortes());
			corteCaja.setPrecortesList(empresaContext.ventaCajaDao()
					.listPreCortes(FilterFactory.toList(FilterFactory.eq("e.ventacaja_id", pVentaCajaDto.getId())), Order.toList(Order.asc("e.hora")), -1, -1));
		}
		corteCaja.setVirtualesList(productoMovList);
		return corteCaja;
	}

	/**
	 * Prints one service order. It loads the order, its type and its product lines, and places the
	 * service line first among the materials. It then adds the company header, logo, address, tax
	 * rows and the total in words, and fills the "OrdenServicio" template.
	 */
	@Override
	public JasperPrint imprimirOrdenServicio(int pOrdenId) {
		final OrdenServicioDto ordenDto = empresaContext.ordenServicioDao().findOrden(FilterBuilder.filterById(pOrdenId));
		final TipoOrdenServicioDto tipoDto = empresaContext.tipoOrdenServicioDao().findTipo(FilterBuilder.filterById(ordenDto.getTipoId()));
		final List<ProductoOrdenServicioDto> productoOrdenServicioList = empresaContext.ordenServicioDao().listProductos(FilterBuilder.filterEq("e.orden_id", ordenDto.getId()), Order.toList(Order.asc("e.id")), -1, -1);
		// The first line of tipo "Servicio" is the service; with none, servicioDto stays null and
		// is passed as null.
		final ProductoOrdenServicioDto servicioDto = productoOrdenServicioList.stream().filter(p -> "Servicio".equals(p.getProductoTipo())).findFirst().orElse(null);
		final List<ProductoOrdenServicioDto> materialesList = productoOrdenServicioList.stream().filter(p -> "Producto".equals(p.getProductoTipo())).collect(Collectors.toList());
		// When the order type does not break out materials, their price, importe, discount, taxes
		// and total are zeroed so only the service carries money on the print.
		if (!tipoDto.isDesglosarMaterial()) {
			materialesList.forEach(p -> {
				p.setPrecio(NumericUtils.ZERO);
				p.setImporte(NumericUtils.ZERO);
				p.setDescuento(NumericUtils.ZERO);
				p.setImpuestos(NumericUtils.ZERO);
				p.setTotal(NumericUtils.ZERO);
			});
		}
		// The service is prepended, so the "materiales" parameter also contains it as its first
		// row.
		if (servicioDto != null) materialesList.add(0, servicioDto);
		final EmpresaDto empresaDto = globalContext.globalEmpresaDao().findEmpresa(getQueryContext().getEmpresaId());
		// # - Imprimir
		final Map<String, Object> m = new HashMap<>();
		m.put("empresa", empresaDto.getAlias());
		m.put("rfc", empresaDto.getRfc());
		// - - Logotipo
		final ConfiguracionDao configDao = empresaContext.configuracionDao();
		// trimToNull turns blank configuration values into null; both values are needed before the
		// logo is decoded.
		final String logotipoBase64 = StringUtils.trimToNull(configDao.getValue("__020__"));
		final String logotipoLocation = StringUtils.trimToNull(configDao.getValue("__022__"));
		if (logotipoBase64 != null && logotipoLocation != null) {
			try {
				// The base64 logo is written to a temporary file and read back as an image.
				final BufferedImage img = ImageIO.read(CofacUtils.base64ToTempFile(logotipoBase64, logotipoLocation));
				double ratio = 400d;
				// Scales the logo to fit a 400x400 box without enlarging it: 800x200 gives min(1,
				// 0.5, 2) = 0.5, so 400x100; 300x100 gives 1 and stays unchanged.
				double scale = Math.min(1d, Math.min(ratio / (double) img.getWidth(), ratio / (double) img.getHeight()));
				if (scale < 1d) {
					m.put("logo", img.getScaledInstance((int) ((double) img.getWidth() * scale), (int) ((double) img.getHeight() * scale), Image.SCALE_SMOOTH));
				} else {
					m.put("logo", img);
				}
			} catch (IOException ioex) {
				// A logo that cannot be read is only printed to stderr; the order still prints
				// without it.
				ioex.printStackTrace();
			}
		}
		// - - Domicilios
		final String dCalle = configDao.getValue("__007__");
		final String dNoExterior = configDao.getValue("__008__");
		final String dNoInterior = configDao.getValue("__009__");
		final String dColonia = configDao.getValue("__010__");
		final String dLocalidad = configDao.getValue("__011__");
		final String dCiudad = configDao.getValue("__013__");
		final String dEstado = configDao.getValue("__014__");
		final String dCodigoPostal = configDao.getValue("__016__");
		final StringBuilder dBuild = new StringBuilder();
		// First address line: street and exterior number, with " Int. " and ", Loc. " parts added
		// only when those values are not blank.
		dBuild.append(dCalle).append(" #").append(dNoExterior);
		if (StringUtils.trimToNull(dNoInterior) != null) {
			dBuild.append(" Int. ").append(dNoInterior);
		}
		dBuild.append(" Col. ").append(dColonia);
		if (StringUtils.trimToNull(dLocalidad) != null) {
			dBuild.append(", Loc. ").append(dLocalidad);
		}
		final StringBuilder dBuild2 = new StringBuilder();
		// Second address line: city, state and postal code.
		dBuild2.append(dCiudad).append(", ").append(dEstado).append(" C.P.").append(dCodigoPostal);
		m.put("domicilio1", dBuild.toString());
		m.put("domicilio2", dBuild2.toString());
		// - - Datos...
		m.put("orden", ordenDto);
		m.put("tipo", tipoDto);
		m.put("servicio", servicioDto);
		m.put("materiales", materialesList);
		final List<VentaArticulo> detallesList = new ArrayList<>();
		// Each key of the order's tax JSON becomes one detail row named after the key, with its
		// "v" amount, or zero when "v" is absent.
		final JSONObject impuestosJson = new JSONObject(ordenDto.getImpuestosJson());
		BigDecimal impuestos = NumericUtils.ZERO;
		for (String k : impuestosJson.keySet()) {
			BigDecimal val = impuestosJson.getJSONObject(k).optBigDecimal("v", NumericUtils.ZERO);
			detallesList.add(new VentaArticulo(null, null, null, null, null, k, null, val));
			impuestos = NumericUtils.bgAdd(impuestos, val);
		}
		// Subtotal goes first and Total last, so tax rows always sit between them.
		detallesList.add(0, new VentaArticulo(null, null, null, null, null, "Subtotal", null, ordenDto.getSubtotal()));
		detallesList.add(new VentaArticulo(null, null, null, null, null, "Total", null, ordenDto.getTotal()));
		m.put("detalles", detallesList);
		// - - Importe en letra
		String[] importeLetra = NumericUtils.convertirNumeroALetra(ordenDto.getTotal());
		// The two parts returned by convertirNumeroALetra are joined around "PESOS" and followed
		// by "M.N.".
		m.put("totalLetra", importeLetra[0] + " PESOS " + importeLetra[1] + " M.N.");
		final JasperPrint print = llenarPlantilla(m, "OrdenServicio");
		return print;
	}

	/**
	 * Turns the grouped sales report into a 3D bar chart image plus summary rows and fills the
	 * "VentasResumen" template; any failure is printed and rethrown as a RuntimeException.
	 */
	@Override
	public JasperPrint imprimirReporteVentas(ReporteVentasInfoDto pReporte) {
		try {
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();

			VentaResumen r = null;
			List<VentaResumen> resumenList = new ArrayList<>();

			// r_o is the next slot (1 to 8) in the current VentaResumen row.
			int r_o = 0;
			ReporteVentasGrupoDto vx;
			BigDecimal tot = NumericUtils.ZERO;
			// Each group adds a bar to the chart, its total to the grand total, and a slot in the
			// summary rows.
			for (int i = 0; i < pReporte.getGrupos().size(); i++) {
				vx = (ReporteVentasGrupoDto) pReporte.getGrupos().get(i);
				dataset.addValue(vx.getTotal(), "Venta Realizada", vx.getNombreImprimir());
				tot = NumericUtils.bgAdd(tot, vx.getTotal());
				// A new summary row starts when the previous one filled up or on the first group.
				if (r == null) {
					// Inicializar resumen
					resumenList.add(r = new VentaResumen());
					r_o = 1;
				}
				r.set(r_o++, vx.getNombre(), vx.getTotal());
				// Setting slot 8 leaves r_o at 9, which closes the row: 10 groups give two rows,
				// the second holding 2 entries.
				if (r_o > 8) {
					r = null;
				}
			}

			// The chart has an empty title, the subtitle as the category axis label, no legend,
			// with tooltips and without URLs.
			JFreeChart chart = ChartFactory.createBarChart3D("", pReporte.getSubtitulo(), "Venta Realizada", dataset,
					PlotOrientation.VERTICAL, false, true, false);

			// # - Fondo blanco
			chart.setBackgroundPaint(Color.white);
			// - - Área de trazado
			final CategoryPlot p = (CategoryPlot) chart.getPlot();
			p.setForegroundAlpha(1f);
			p.setBackgroundPaint(Color.white);
			// Allows long group names to wrap over up to 10 lines instead of being cut.
			p.getDomainAxis().setMaximumCategoryLabelLines(10);
			// - - Remover contorno
			p.setOutlineVisible(false);
			p.setOutlinePaint(Color.gray);
			p.setOutlineStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0f));
			p.setRangeGridlinesVisible(false);
			p.setRangeGridlinePaint(Color.gray);
			p.setRangeGridlineStroke(p.getOutlineStroke());
			p.getRangeAxis().setAxisLineVisible(false);
			p.getRangeAxis().setTickMarksVisible(false);
			p.getRangeAxis().setTickMarkInsideLength(0);
			p.getRangeAxis().setTickMarkOutsideLength(0);
			p.getRangeAxis().setTickLabelPaint(Color.BLACK);
			p.getRangeAxis().setTickLabelFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 10));
			p.getDomainAxis().setAxisLineVisible(false);
			p.getDomainAxis().setTickMarksVisible(false);
			p.getDomainAxis().setTickMarkInsideLength(0);
			p.getDomainAxis().setTickMarkOutsideLength(0);
			p.getDomainAxis().setTickLabelPaint(Color.BLACK);
			p.getDomainAxis().setTickLabelFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 10));

			// The renderer is cast to BarRenderer for labels and to BarRenderer3D for the wall
			// colour; both casts rely on createBarChart3D's renderer.
			BarRenderer br = (BarRenderer) p.getRenderer();
			br.setBaseItemLabelFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 8));
			br.setBaseItemLabelsVisible(true);
			// "{2}" is the bar's value, so each bar is labelled with its total formatted by
			// FormatUtils.MillionFormat.
			br.setBaseItemLabelGenerator(
					new StandardCategoryItemLabelGenerator("{2}", FormatUtils.MillionFormat));
			((BarRenderer3D) p.getRenderer()).setWallPaint(Color.white);

			// - - Generar imagen
			byte[] chartData = ChartUtilities.encodeAsPNG(chart.createBufferedImage(752, 200));

			// - - Imprimir reporte...

			final EmpresaDto empresaDto = globalContext.globalEmpresaDao().findEmpresa(getQueryContext().getEmpresaId());
			// The chart is passed as PNG bytes, and the summary rows and grand total go in as
			// parameters, not as a data source.
			final Map<String, Object> params = new HashMap<>();
			params.put("persona", empresaDto.getAlias());
			params.put("titulo", pReporte.getTitulo());
			params.put("periodo", pReporte.getSubtitulo());
			params.put("resumen", resumenList);
			params.put("total", tot);
			params.put("chart", chartData);
			return llenarPlantilla(params, "VentasResumen");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Finds a compiled .jasper template by name, preferring company-specific and custom copies,
	 * loads it and fills it with pDatos.
	 */
	private JasperPrint llenarPlantilla(final Map<String, Object> pDatos, final String pName) {
		// Lookup order for "OrdenServicio" and company 5:
		// reportes_personalizados/OrdenServicio_5.jasper, then
		// reportes_personalizados/OrdenServicio.jasper, then the same two names under
		// data/global/reportes/. Relative paths resolve against the working directory.
		File jasperFile = new File("reportes_personalizados/", pName + "_" + this.getQueryContext().getEmpresaId() + ".jasper");
		if (!jasperFile.exists()) {
			jasperFile = new File("reportes_personalizados/", pName + ".jasper");
		}
		if (!jasperFile.exists()) {
			jasperFile = new File("data/global/reportes/", pName + "_" + this.getQueryContext().getEmpresaId() + ".jasper");
		}
		if (!jasperFile.exists()) {
			jasperFile = new File("data/global/reportes/", pName + ".jasper");
		}
		// When none of the four candidates exists, printing fails with the template name in the
		// message.
		if (!jasperFile.exists()) {
			throw new RuntimeException("La plantilla para la impresión no existe: " + pName);
		}
		FileInputStream jasperStream;
		try {
			jasperStream = FileUtils.openInputStream(jasperFile);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		try {
			// The file must hold a serialized compiled JasperReport; JRLoader deserializes it and
			// the cast fails otherwise.
			JasperReport jasperReport = (JasperReport) JRLoader.loadObject(jasperStream);
			// JREmptyDataSource supplies a single empty record, so the template draws all its data
			// from the parameter map.
			JasperPrint reporte = JasperFillManager.fillReport(jasperReport, pDatos, new JREmptyDataSource());
			return reporte;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			// Closed in finally so the file handle is released whether filling succeeds or throws.
			IOUtils.closeQuietly(jasperStream);
		}
	}

}
