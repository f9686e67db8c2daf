/*
 * Implements a cash-register workflow over the ventacaja, precorte and ventamovimiento tables:
 * opening a box session, taking intermediate counts, closing, reopening, annotating, and recording
 * or cancelling cash movements. Most write methods first load the relevant row through a finder
 * and assert its state, such as an open session (cierre null) or tipo 1, before computing and
 * writing; a failed check throws IllegalArgumentException through Spring's Assert. Expected cash
 * is rebuilt from the database on each count: the fixed fund plus net cash sales, including the
 * cash slice of mixed-payment sales, plus cash entries minus cash exits. The difference against
 * the counted breakdown is then stored. Client payment entries also create a collection record
 * through the company DAOs, and cancelling the movement cancels that record. The expected order is
 * to open a session, add precortes and movements while it is open, then close it; reopening is
 * allowed only for the latest opening of a box.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.common.StringBigDecimalRowMapper;
import com.belnovio.cofac.mapper.ventas.PreCorteRowMapper;
import com.belnovio.cofac.mapper.ventas.VentaCajaRowMapper;
import com.belnovio.cofac.mapper.ventas.VentaMovimientoRowMapper;
import com.belnovio.cofac.sales.CashSaleService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDetalleDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Extends BaseQueryDao, which supplies the query helpers used throughout (queryInt,
 * queryBigDecimal, queryList, executeUpdate2, applyFilters, applyOrders, singleOrNull) and the
 * connection provider whose schema prefixes every table name here.
 */
public class CashRegisterService2 extends BaseQueryDao implements CashSaleService{	
	
	/**
	 * Injected context for cross-company DAOs; here it is used for the postal code lookup when a
	 * client payment is recorded and for the audit log written on reopening.
	 */
	@Autowired private GlobalDataContext globalContext;
	/**
	 * Injected context for the current company's DAOs: boxes, receivables, clients, configuration,
	 * branches, sales and collection records.
	 */
	@Autowired private EmpresaDataContext empresaContext;
	
	/**
	 * Opens a sales session for a box. It validates the amounts, checks that the box exists and
	 * has no open tipo 1 session, then inserts a ventacaja row with zeroed totals, no cierre, and
	 * the given fixed fund and USD rate. It returns a two-element array whose first element is the
	 * new session id; the count, close and movement methods take that id.
	 */
	@Override
	public int[] calculateCashChange(int cajaId, BigDecimal fondoFijo, BigDecimal tipoCambioUsd, BigDecimal fondoFijoProv) {
		// Zero is accepted for both amounts because gteZero allows it; only null and negative
		// values are rejected.
		Assert.isTrue(cajaId > 0, "El id de la caja es cero");
		Assert.notNull(fondoFijo, "El saldo inicial es inválida");
		Assert.notNull(tipoCambioUsd, "El tipo de cambio en dolares es inválido");		
		Assert.isTrue(NumericUtils.gteZero(fondoFijo), "El saldo inicial es negativo");
		Assert.isTrue(NumericUtils.gteZero(tipoCambioUsd), "tipo de cambio en dolares es negativo");
		
		//Verificar que la caja existe
		CajaDto caja = empresaContext.cajaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", cajaId)));
		// An open session is a tipo 1 row for this box whose cierre is still null. This assert
		// fails if such a row exists, so a box must be closed before it can be opened again.
		Assert.notNull(caja, "La caja no existe con el id proporcionado");
		//Verificar que la caja no esté abierta
		Assert.isNull(findCashBox(CollectionUtils.toList(
			FilterFactory.eq("e.caja_id", caja.getId()), 
			FilterFactory.isNull("e.cierre"),
			FilterFactory.eq("e.tipo", 1))
		), "La caja se encuentra abierta");
		//La caja para proveedores se encuentra deshabilitada
		boolean cajaProveedores = false;
		if (cajaProveedores) {
			Assert.notNull(fondoFijoProv, "El saldo inicial para la caja de proveedores es inválido");
			Assert.isTrue(NumericUtils.gteZero(fondoFijoProv), "El saldo inicial para la caja de proveedores es negativo");
			Assert.isNull(findCashBox(CollectionUtils.toList(
				FilterFactory.eq("e.caja_id", caja.getId()), 
				FilterFactory.isNull("e.cierre"),
				FilterFactory.eq("e.tipo", 2))
			), "La caja para proveedores se encuentra abierta");
		}
		
		// fecha keeps the full timestamp for apertura, while fechaTrim (the date cut by
		// DateUtils.trimDate) goes into the fecha column and is used to number sessions within a
		// day.
		Date fecha = new Date();
		Date fechaTrim = DateUtils.trimDate(fecha);
		// The value returned by getSchemaName is stored as the user who opened the session; the
		// other write methods fill their cashier fields from the same call.
		String cajero = getSchemaName();
		//Crear el registro de la venta de la caja		
		int numero = queryInt(Query.select(getConnectionProvider().getSchema(), "ventacaja as e")
			.setProjection(Projections.count("e.id"))			
			.add(Restrictions.eq("e.caja_id", caja.getId()))
			.add(Restrictions.eq("e.fecha", fechaTrim))
		);		
		// numero is the count of this box's sessions already dated today plus one, so a third
		// opening of the same box on one day gets numero 3. The id is drawn from cofac_sequence
		// before the insert so it can be returned without reading the row back.
		int ventaCajaId = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
		// Totals, desgloce and observaciones start empty; computeCashSplit and applyCashSplit
		// later fill the totals from the database and the counted breakdown.
		executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "ventacaja")
			.addValue("id", ventaCajaId)
			.addValue("tipo", 1)
			.addValue("fecha", fechaTrim)
			.addValue("numero", numero + 1)
			.addValue("caja_id", caja.getId())
			.addValue("apertura", fecha)
			.addValue("abrio", cajero)
			.addValue("precortes", 0)
			.addValue("cierre", null)
			.addValue("cerro", null)
			.addValue("fondofijo", fondoFijo)
			.addValue("tipocambiousd", tipoCambioUsd)
			.addValue("totalefectivo", NumericUtils.ZERO)
			.addValue("totalentradas", NumericUtils.ZERO)
			.addValue("totalsalidas", NumericUtils.ZERO)
			.addValue("totalsistema", NumericUtils.ZERO)
			.addValue("totalcaja", NumericUtils.ZERO)
			.addValue("diferencia", NumericUtils.ZERO)
			.addValue("desgloce", null)
			.addValue("observaciones", null)	
		);
		//Crear el registro de VentaCaja de Proveedores y devolver sus ids
		int ventaCajaProvId = 0;
		if (cajaProveedores) {
			ventaCajaProvId = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
			executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "ventacaja")
				.addValue("id", ventaCajaProvId)
				.addValue("tipo", 2)
				.addValue("fecha", fechaTrim)
				.addValue("numero", numero + 2)
				.addValue("caja_id", caja.getId())
				.addValue("apertura", fecha)
				.addValue("abrio", cajero)
				.addValue("precortes", 0)
				.addValue("reaperturas", 0)
				.addValue("cierre", null)
				.addValue("cerro", null)
				.addValue("fondofijo", fondoFijoProv)
				.addValue("tipocambiousd", NumericUtils.ZERO)
				.addValue("totalefectivo", NumericUtils.ZERO)
				.addValue("totalentradas", NumericUtils.ZERO)
				.addValue("totalsalidas", NumericUtils.ZERO)
				.addValue("totalsistema", NumericUtils.ZERO)
				.addValue("totalcaja", NumericUtils.ZERO)
				.addValue("diferencia", NumericUtils.ZERO)
				.addValue("desgloce", null)
				.addValue("observaciones", null)
			);
		}
		// The second element is ventaCajaProvId, which remains 0 when the provider block is
		// skipped.
		return new int[] {ventaCajaId, ventaCajaProvId};
	}
	
	/**
	 * Takes an intermediate count (precorte) of an open sales session without closing it. It
	 * totals the counted breakdown, recomputes the expected cash from the session's records, and
	 * inserts a precorte row numbered after the session's existing ones. It returns the new
	 * precorte id first and the provider precorte id second, which is 0 when that block is
	 * skipped.
	 */
	@Override
	public int[] computeCashSplit(int cajaId, JSONObject desglose, int cajaProvId, JSONObject desgloseProv) {
		// cajaId is a ventacaja session id, as returned by calculateCashChange, not the id of the
		// box itself.
		Assert.isTrue(cajaId > 0, "El id de la venta del corte es inválido");
		Assert.notNull(desglose, "El desglose es inválido");		
		
		//Verificar que la caja no esté cerrada
		VentaCajaDto cajaAux = findCashBox(CollectionUtils.toList(FilterFactory.eq("e.id", cajaId)));		
		// The session must exist, still be open (cierre null) and be tipo 1; a closed session
		// fails with the name of whoever closed it.
		Assert.notNull(cajaAux, "La caja no existe para realizar un precorte");
		Assert.isNull(cajaAux.getCierre(), "La caja ya fué cerrada por " + cajaAux.getCerro());
		Assert.isTrue(cajaAux.getTipo() == 1, "La caja no es para las ventas");
		
		//Calcular los totales de la caja
		BigDecimal totalCaja = VentaJsonUtils.computeCashTotal(desglose, cajaAux.getTipoCambioUsd());
		
		//La caja para proveedores se encuentra deshabilitada
		boolean cajaProveedores = false;
		VentaCajaDto cajaProvAux = null; BigDecimal totalCajaProv = null;		
		if (cajaProveedores) {
			Assert.isTrue(cajaProvId > 0, "El id de la caja de proveedores es inválido");
			Assert.notNull(desgloseProv, "El desglose para la caja de proveedores es inválido");		
			//Verificar que la caja no esté cerrada
			cajaProvAux = findCashBox(CollectionUtils.toList(FilterFactory.eq("e.id", cajaProvId)));		
			Assert.notNull(cajaProvAux, "La caja para proveedores no existe para realizar un precorte");
			Assert.isNull(cajaProvAux.getCierre(), "La caja para proveedores ya fué cerrada por " + cajaProvAux.getCerro());
			Assert.isTrue(cajaProvAux.getTipo() == 2, "La caja no es para los gatos a proveedores");
			//Calcular los totales de la caja
			totalCajaProv = VentaJsonUtils.computeCashTotal(desgloseProv, (BigDecimal) null);
		}
		
		//Ejecutar el precorte
		Date fecha = new Date();		
		String cajero = getSchemaName();
		
		//Efectivo de ventas
		BigDecimal avanceEfectivo = queryBigDecimal(Query.select(getConnectionProvider().getSchema(), "venta as e")			
			.setProjection(Projections.sql("sum(case when e.tipo = 'Venta' then e.total else -e.total end)", "suma"))
			.add(Restrictions.eq("e.ventacaja_id", cajaAux.getId()))
			.add(Restrictions.eq("e.status", "Vigente"))
			.add(Restrictions.eq("e.metodopago", PaymentFormCatalog.cash.getDescription()))
		); 
		//--Ventas con varios métodos de pago
		for (Object[] dato : queryList(Query.select(getConnectionProvider().getSchema(), "venta as e")			
			.setProjection(Projections.createList()
				.add(Projections.property("e.tipo"))
				.add(Projections.property("e.mpdetalle"))
				.add(Projections.property("e.cambio"))
			)
			.add(Restrictions.eq("e.ventacaja_id", cajaAux.getId()))
			.add(Restrictions.eq("e.status", "Vigente"))
			.add(Restrictions.eq("e.metodopago", "Varios")), 
			new SummaryRowMapper(this)
		))  {
			// Each mixed-payment sale stores its breakdown as JSON in mpdetalle, with entries
			// under the keys "1", "2" and so on, each holding a method m and an amount p. dato
			// also carries the sale's tipo and the change given back.
			JSONObject mpdetalle = new JSONObject((String) dato[1]);
			BigDecimal cambio = (BigDecimal) dato[2];
			// Entries are read in key order starting at 1, and the scan stops at the first missing
			// key, so a gap such as 1, 2, 4 leaves entry 4 unread.
			int indice = 1;
			while (mpdetalle.has(Integer.toString(indice))) {
				JSONObject item = mpdetalle.getJSONObject(Integer.toString(indice++));
				String metodoPago = item.getString("m");
				if (PaymentFormCatalog.cash.getDescription().equals(metodoPago)) {
					// The change returned to the customer is taken off the cash paid: p of 500
					// with cambio 120 counts 380 of cash.
					BigDecimal pago = NumericUtils.bgDel(item.getBigDecimal("p"), cambio);
					// For any tipo other than Venta the cash slice is removed from the running
					// total, so a returned mixed sale lowers the expected cash.
					if ("Venta".equals(dato[0])) {
						avanceEfectivo = NumericUtils.bgAdd(avanceEfectivo, pago);
					} else {
						avanceEfectivo = NumericUtils.bgDel(avanceEfectivo, pago);
					}
					// Only the first cash entry of each sale is counted; this break skips any
					// later entry with the same method.
					break;
				}
			}
		}		
		//Entradas a caja
		BigDecimal avanceEntradas = NumericUtils.safeBg(queryBigDecimal(Query.select(getConnectionProvider().getSchema(), "ventamovimiento as e")
			.setProjection(Projections.sum("e.importe"))
			.add(Restrictions.eq("e.ventacaja_id", cajaAux.getId()))
			.add(Restrictions.eq("e.tipo", "Entrada"))
			.add(Restrictions.eq("e.formapago", PaymentFormCatalog.cash.getDescription()))
			.add(Restrictions.eq("e.status", "Vigente"))
		));
		//Salidas de caja
		BigDecimal avanceSalidas = NumericUtils.safeBg(queryBigDecimal(Query.select(getConnectionProvider().getSchema(), "ventamovimiento as e")
			.setProjection(Projections.sum("e.importe"))
			.add(Restrictions.eq("e.ventacaja_id", cajaAux.getId()))
			.add(Restrictions.eq("e.tipo", "Salida"))
			.add(Restrictions.eq("e.formapago", PaymentFormCatalog.cash.getDescription()))
			.add(Restrictions.eq("e.status", "Vigente"))
		));
		//Calcular los totales bajo los métodos de pago anteriores
		BigDecimal totalSistema = NumericUtils.bgDel(NumericUtils.bgAdd(cajaAux.getFondoFijo(), avanceEfectivo, avanceEntradas), avanceSalidas);
		// Expected cash is the fixed fund plus net cash sales plus cash entries minus cash exits,
		// and diferencia is counted minus expected. For example, a fund of 1000, sales of 2500,
		// entries of 200 and exits of 300 give 3400; a count of 3350 then stores -50, a shortage.
		BigDecimal diferencia = NumericUtils.bgDel(totalCaja, totalSistema);
		
		//Crear un nuevo precorte
		int precortes = queryInt(Query.select(getConnectionProvider().getSchema(), "precorte as e")
			.setProjection(Projections.count("e.id"))
			.add(Restrictions.eq("e.ventacaja_id", cajaAux.getId()))
		);
		// The precorte's numero is the number of precortes already recorded for this session plus
		// one, so the first precorte is 1.
		int precorteId = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
		// The precorte keeps its own copy of every total and of the breakdown JSON. The ventacaja
		// row is not touched, so the session stays open.
		executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "precorte")
			.addValue("id", precorteId)
			.addValue("ventacaja_id", cajaAux.getId())
			.addValue("numero", precortes + 1)
			.addValue("hora", fecha)
			.addValue("cajero", cajero)
			.addValue("totalefectivo", avanceEfectivo)
			.addValue("totalentradas", avanceEntradas)
			.addValue("totalsalidas", avanceSalidas)
			.addValue("totalsistema", totalSistema)
			.addValue("totalcaja", totalCaja)
			.addValue("diferencia", diferencia)
			.addValue("desgloce", desglose.toString())
			.addValue("observaciones", null)
		);
		
		//Crear el precorte para los gatos a proveedores
		int precorteProvId = 0;
		if (cajaProveedores) {
			//Entradas a caja
			BigDecimal avanceEntradasProv = NumericUtils.safeBg(queryBigDecimal(Query.select(getConnectionProvider().getSchema(), "ventamovimiento as e")
				.setProjection(Projections.sum("e.importe"))
				.add(Restrictions.eq("e.ventacaja_id", cajaProvAux.getId()))
				.add(Restrictions.eq("e.tipo", "Entrada"))
				.add(Restrictions.eq("e.formapago", PaymentFormCatalog.cash.getDescription()))
				.add(Restrictions.eq("e.status", "Vigente"))
			));
			//Salidas de caja
			BigDecimal avanceSalidasProv = NumericUtils.safeBg(queryBigDecimal(Query.select(getConnectionProvider().getSchema(), "ventamovimiento as e")
				.setProjection(Projections.sum("e.importe"))
				.add(Restrictions.eq("e.ventacaja_id", cajaProvAux.getId()))
				.add(Restrictions.eq("e.tipo", "Salida"))
				.add(Restrictions.eq("e.formapago", PaymentFormCatalog.cash.getDescription()))
				.add(Restrictions.eq("e.status", "Vigente"))
			));
			//Calcular los totales bajo los métodos de pago anteriores
			BigDecimal totalSistemaProv = NumericUtils.bgDel(NumericUtils.bgAdd(cajaProvAux.getFondoFijo(), avanceEntradasProv), avanceSalidasProv);
			BigDecimal diferenciaProv = NumericUtils.bgDel(totalSistemaProv, totalCajaProv);
			//Crear el precorte
			int precortesProv = queryInt(Query.select(getConnectionProvider().getSchema(), "precorte as e")
				.setProjection(Projections.count("e.id"))
				.add(Restrictions.eq("e.ventacaja_id", cajaAux.getId()))
			);
			precorteProvId = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
			executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "precorte")
				.addValue("id", precorteProvId)
				.addValue("ventacaja_id", cajaProvAux.getId())
				.addValue("numero", precortesProv + 1)
				.addValue("hora", fecha)
				.addValue("cajero", cajero)
				.addValue("totalefectivo", NumericUtils.ZERO)
				.addValue("totalentradas", avanceEntradasProv)
				.addValue("totalsalidas", avanceSalidasProv)
				.addValue("totalsistema", totalSistemaProv)
				.addValue("totalcaja", totalCajaProv)
				.addValue("diferencia", diferenciaProv)
				.addValue("desgloce", desgloseProv.toString())
				.addValue("observaciones", null)
			);			
		}
			
		//Devolver el valor
		return new int[] {precorteId, precorteProvId};
	}
	
	/**
	 * Closes an open sales session. It repeats the expected-cash calculation of computeCashSplit
	 * against a new count, then updates the ventacaja row with cierre, the closing user, the
	 * totals, the difference, the breakdown and the number of precortes taken. After this the
	 * session rejects further precortes and movements, and setCashNote is needed to open it again.
	 */
	@Override
	public void applyCashSplit(int cajaId, JSONObject desglose, int cajaProvId, JSONObject desgloseProv) {
		Assert.isTrue(cajaId > 0, "El id es inválido");
		Assert.notNull(desglose, "El desglose es inválido");		
		
		//Verificar que la caja no esté cerrada
		VentaCajaDto cajaAux = findCashBox(CollectionUtils.toList(FilterFactory.eq("e.id", cajaId)));		
		// The same state checks as for a precorte apply: the session must exist, be tipo 1 and
		// have no cierre yet.
		Assert.notNull(cajaAux, "La caja no ha sido abierta");
		Assert.isNull(cajaAux.getCierre(), "La caja ya fué cerrada por " + cajaAux.getCerro());
		Assert.isTrue(cajaAux.getTipo() == 1, "La caja no es para las ventas");
		
		//Calcular los totales de la caja
		BigDecimal totalCaja = VentaJsonUtils.computeCashTotal(desglose, cajaAux.getTipoCambioUsd());
		
		//La caja para proveedores se encuentra deshabilitada
		boolean cajaProveedores = false;
		VentaCajaDto cajaProvAux = null; BigDecimal totalCajaProv = null;		
		if (cajaProveedores) {
			Assert.isTrue(cajaProvId > 0, "El id de la caja de proveedores es inválido");
			Assert.notNull(desgloseProv, "El desglose para la caja de proveedores es inválido");		
			//Verificar que la caja no esté cerrada
			cajaProvAux = findCashBox(CollectionUtils.toList(FilterFactory.eq("e.id", cajaProvId)));		
			Assert.notNull(cajaProvAux, "La caja para proveedores no existe para realizar un precorte");
			Assert.isNull(cajaProvAux.getCierre(), "La caja para proveedores ya fué cerrada por " + cajaProvAux.getCerro());
			Assert.isTrue(cajaProvAux.getTipo() == 2, "La caja no es para los gatos a proveedores");
			//Calcular los totales de la caja
			totalCajaProv = VentaJsonUtils.computeCashTotal(desgloseProv, (BigDecimal) null);
		}
		
		//Ejecutar el corte
		Date fecha = new Date();		
		String cajero = getSchemaName();
		
		//Obtener el número de precortes realizados
		int precortes = queryInt(Query.select(getConnectionProvider().getSchema(), "precorte as e")
			.setProjection(Projections.count("e.id"))
			.add(Restrictions.eq("e.ventacaja_id", cajaAux.getId()))
		);
		
		//Efectivo de ventas
		BigDecimal avanceEfectivo = queryBigDecimal(Query.select(getConnectionProvider().getSchema(), "venta as e")			
			.setProjection(Projections.sql("sum(case when e.tipo = 'Venta' then e.total else -e.total end)", "suma"))
			.add(Restrictions.eq("e.ventacaja_id", cajaAux.getId()))
			.add(Restrictions.eq("e.status", "Vigente"))
			.add(Restrictions.eq("e.metodopago", PaymentFormCatalog.cash.getDescription()))
		); 
		//--Ventas con varios métodos de pago
		for (Object[] dato : queryList(
			Query.select(getConnectionProvider().getSchema(), "venta as e")
				.setProjection(Projections.createList().add(Projections.property("e.tipo")).add(Projections.property("e.mpdetalle")).add(Projections.property("e.cambio")))
				.add(Restrictions.eq("e.ventacaja_id", cajaAux.getId()))
				.add(Restrictions.eq("e.status", "Vigente"))
				.add(Restrictions.eq("e.metodopago", "Varios")), 
			new SummaryRowMapper(this)
		))  {
			// The cash part of a mixed-payment 'Venta' is added and any other tipo subtracts it,
			// matching the sign rule in the SQL sum above.
			String mpdetalleJson = (String) dato[1];
			JSONObject mpdetalle = new JSONObject(mpdetalleJson);
			BigDecimal cambio = (BigDecimal) dato[2];
			int indice = 1;
			while (mpdetalle.has(Integer.toString(indice))) {
				JSONObject item = mpdetalle.getJSONObject(Integer.toString(indice++));
				String metodoPago = item.getString("m");
				if (PaymentFormCatalog.cash.getDescription().equals(metodoPago)) {
					BigDecimal pago = NumericUtils.bgDel(item.getBigDecimal("p"), cambio);
					if ("Venta".equals(dato[0])) {
						avanceEfectivo = NumericUtils.bgAdd(avanceEfectivo, pago);
					} else {
						avanceEfectivo = NumericUtils.bgDel(avanceEfectivo, pago);
					}
					break;
				}
			}
		}		
		//Entradas a caja
		BigDecimal avanceEntradas = NumericUtils.safeBg(queryBigDecimal(Query.select(getConnectionProvider().getSchema(), "ventamovimiento as e")
			.setProjection(Projections.sum("e.importe"))
			.add(Restrictions.eq("e.ventacaja_id", cajaAux.getId()))
			.add(Restrictions.eq("e.tipo", "Entrada"))
			.add(Restrictions.eq("e.formapago", PaymentFormCatalog.cash.getDescription()))
			.add(Restrictions.eq("e.status", "Vigente"))
		));
		//Salidas de caja
		BigDecimal avanceSalidas = NumericUtils.safeBg(queryBigDecimal(Query.select(getConnectionProvider().getSchema(), "ventamovimiento as e")
			.setProjection(Projections.sum("e.importe"))
			.add(Restrictions.eq("e.ventacaja_id", cajaAux.getId()))
			.add(Restrictions.eq("e.tipo", "Salida"))
			.add(Restrictions.eq("e.formapago", PaymentFormCatalog.cash.getDescription()))
			.add(Restrictions.eq("e.status", "Vigente"))
		));
		//Calcular los totales bajo los métodos de pago anteriores
		BigDecimal totalSistema = NumericUtils.bgDel(NumericUtils.bgAdd(cajaAux.getFondoFijo(), avanceEfectivo, avanceEntradas), avanceSalidas);
		// As with the precorte, diferencia is counted minus expected, so a positive value means
		// surplus cash in the drawer. The update below stores it together with the precorte count
		// read earlier. Setting cierre is what makes every other method treat the session as
		// closed.
		BigDecimal diferencia = NumericUtils.bgDel(totalCaja, totalSistema);
		//Guardar la información en el registro actual
		executeUpdate2(Query.update(getConnectionProvider().getSchema(), "ventacaja")
			.addValue("precortes", precortes)
			.addValue("cierre", fecha)
			.addValue("cerro", cajero)
			.addValue("totalefectivo", avanceEfectivo)
			.addValue("totalentradas", avanceEntradas)
			.addValue("totalsalidas", avanceSalidas)
			.addValue("totalsistema", totalSistema)
			.addValue("totalcaja", totalCaja)
			.addValue("diferencia", diferencia)
			.addValue("desgloce", desglose.toString())
			.add(Restrictions.eq("id", cajaAux.getId()))
		);
		//Calcular el efectivo para el corte de los gatos a proveedores
		if (cajaProveedores) {
			//Obtener el número de precortes realizados
			precortes = queryInt(Query.select(getConnectionProvider().getSchema(), "precorte as e")
				.setProjection(Projections.count("e.id"))
				.add(Restrictions.eq("e.ventacaja_id", cajaProvAux.getId()))
			);
			//Entradas a caja
			BigDecimal avanceEntradasProv = NumericUtils.safeBg(queryBigDecimal(Query.select(getConnectionProvider().getSchema(), "ventamovimiento as e")
				.setProjection(Projections.sum("e.importe"))
				.add(Restrictions.eq("e.ventacaja_id", cajaProvAux.getId()))
				.add(Restrictions.eq("e.tipo", "Entrada"))
				.add(Restrictions.eq("e.formapago", PaymentFormCatalog.cash.getDescription()))
				.add(Restrictions.eq("e.status", "Vigente"))
			));
			//Salidas de caja
			BigDecimal avanceSalidasProv = NumericUtils.safeBg(queryBigDecimal(Query.select(getConnectionProvider().getSchema(), "ventamovimiento as e")
				.setProjection(Projections.sum("e.importe"))
				.add(Restrictions.eq("e.ventacaja_id", cajaProvAux.getId()))
				.add(Restrictions.eq("e.tipo", "Salida"))
				.add(Restrictions.eq("e.formapago", PaymentFormCatalog.cash.getDescription()))
				.add(Restrictions.eq("e.status", "Vigente"))
			));
			//Calcular los totales bajo los métodos de pago anteriores
			BigDecimal totalSistemaProv = NumericUtils.bgDel(NumericUtils.bgAdd(cajaProvAux.getFondoFijo(), avanceEntradasProv), avanceSalidasProv);
			BigDecimal diferenciaProv = NumericUtils.bgDel(totalSistemaProv, totalCajaProv);
			//Actualizar el corte de la caja para proveedores
			executeUpdate2(Query.update(getConnectionProvider().getSchema(), "ventacaja")
				.addValue("precortes", precortes)
				.addValue("cierre", fecha)
				.addValue("cerro", cajero)
				.addValue("totalefectivo", NumericUtils.ZERO)
				.addValue("totalentradas", avanceEntradasProv)
				.addValue("totalsalidas", avanceSalidasProv)
				.addValue("totalsistema", totalSistemaProv)
				.addValue("totalcaja", totalCajaProv)
				.addValue("diferencia", diferenciaProv)
				.addValue("desgloce", desgloseProv.toString())
				.add(Restrictions.eq("id", cajaProvAux.getId()))
			);
		}
	}
	
	/**
	 * Reopens a closed sales session. It requires the session to be closed, tipo 1, and the latest
	 * tipo 1 opening of its box. It then clears cierre, cerro, the totals and the breakdown,
	 * resets precortes to 0, adds one to reaperturas, and writes an audit entry with the session
	 * number and date. The cajero argument is used only for that audit entry, and existing
	 * precorte rows are left in place.
	 */
	@Override
	public void setCashNote(int id, String cajero) {
		Assert.isTrue(id > 0, "El id es inválido");
		//Verificar que la caja exista
		VentaCajaDto cajaAux = findCashBox(CollectionUtils.toList(FilterFactory.eq("e.id", id)));		
		Assert.notNull(cajaAux, "La caja no ha sido abierta");
		// Only a closed session can be reopened; an open one fails here.
		Assert.notNull(cajaAux.getCierre(), "La caja no ha sido cerrada");
		Assert.isTrue(cajaAux.getTipo() == 1, "La caja no es para ventas");
		//Verificar que sea el último registro de apertura de la caja
		int count = findCashBoxes(CollectionUtils.toList(
			FilterFactory.eq("e.caja_id", cajaAux.getCajaId()),		
			FilterFactory.gt("e.apertura", cajaAux.getApertura()),
			FilterFactory.eq("e.tipo", 1)
		), null, -1, -1).size();
		// count is the number of tipo 1 sessions of the same box opened after this one. Any later
		// session blocks the reopening, so only the most recent one can be reopened.
		Assert.isTrue(count == 0, "No se puede reabrir por que existe otro registro de apertura de caja posterior");
		//Actualizar el registro
		executeUpdate2(Query.update(getConnectionProvider().getSchema(), "ventacaja")
			.addValue("precortes", 0)
			.addValue("reaperturas", cajaAux.getReaperturas() + 1)
			.addValue("cierre", null)
			.addValue("cerro", null)
			.addValue("totalefectivo", NumericUtils.ZERO)
			.addValue("totalentradas", NumericUtils.ZERO)
			.addValue("totalsalidas", NumericUtils.ZERO)
			.addValue("totalsistema", NumericUtils.ZERO)
			.addValue("totalcaja", NumericUtils.ZERO)
			.addValue("diferencia", NumericUtils.ZERO)
			.addValue("desgloce", null)
			.add(Restrictions.eq("id", cajaAux.getId()))
		);
		//Registrar la reapertura en el registro de auditoría
		globalContext.globalAuditoriaDao().saveLog(getConnectionProvider().getEmpresaId(), "PDV", "Reapertura", "Corte de Caja #" + cajaAux.getNumero(), cajaAux.getFecha(), cajero);
	}
	
	/**
	 * Sets the observaciones text of a session, whether open or closed. When the stored diferencia
	 * is nonzero, the text must contain a non-whitespace character, so a session with a difference
	 * of -50 cannot be annotated with a blank. With a zero difference any value, including null,
	 * is written.
	 */
	@Override
	public void setCashReference(int id, String referencia) {
		VentaCajaDto cajaAux = findCashBox(FilterBuilders.byId(id));		
		Assert.notNull(cajaAux, "El corte de caja no existe con el id proporcionado");
		//Validar que las referencia sea obligatoria en caso de que tenga diferencia
		if (NumericUtils.ne(cajaAux.getDiferencia(), NumericUtils.ZERO)) {
			Assert.hasText(referencia, "Las observaciones son requeridas cuando el cierre de caja tiene diferencia");
		}
		//Actualizar la referencia
		executeUpdate2(Query.update(getConnectionProvider().getSchema(), "ventacaja")
			.addValue("observaciones", referencia)
			.add(Restrictions.eq("id", id))
		);
	}
	
	/**
	 * Applies the same rule as setCashReference to a single precorte row: observaciones are
	 * required only when that precorte's own diferencia is nonzero.
	 */
	@Override
	public void updateCashReference(int id, String referencia) {
		PreCorteDto cajaAux = findPreCut(FilterBuilders.byId(id));		
		Assert.notNull(cajaAux, "El precorte no existe con el id proporcionado");
		//Validar que las referencia sea obligatoria en caso de que tenga diferencia
		if (NumericUtils.ne(cajaAux.getDiferencia(), NumericUtils.ZERO)) {
			Assert.hasText(referencia, "Las observaciones son requeridas cuando el precorte tiene diferencia");
		}
		//Actualizar la referencia
		executeUpdate2(Query.update(getConnectionProvider().getSchema(), "precorte")
			.addValue("observaciones", referencia)
			.add(Restrictions.eq("id", id))
		);
	}
	
	//---------------------------------------------
	//------ VENTACAJAMOVIMIENTO DAO BEHAVIOR -----
	//---------------------------------------------		
	
	@SuppressWarnings("unchecked")
	@Override
	public int openCashSale (int ventacajaId, String tipo, BigDecimal importe, String formapago, String observaciones, int clienteId, List<VentaMovimientoDetalleDto> detalles) {
		// Records a cash movement in an open session and returns its id. An Entrada adds to the
		// expected cash and a Salida subtracts from it, but only when formapago matches the cash
		// description used in the totals. For an Entrada tied to a client, the method also creates
		// a collection record covering the listed sales' receivables and links it through
		// cobrorealizado_id.
		Assert.isTrue(ventacajaId > 0, "El id de la venta es inválido");
		Assert.hasText(tipo, "El tipo es inválido");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe)), "El importe debe ser mayor que cero");
		Assert.hasText(formapago, "La forma de pago es inválida");	
		
		//En caso de que sea entrada y corresponda a un cliente se necesita el detalle de los cobros ligados
		List<CuentaPorCobrarDto> cxcs = null;
		// Only an Entrada with a client needs details; an Entrada without a client, or any tipo
		// other than Salida, passes with no detail checks.
		if ("Entrada".equals(tipo) && (clienteId > 0)) {
			Assert.notEmpty(detalles, "El detalle del cobro se debe especificar cuando es entrada de un cliente");
			cxcs = new ArrayList<>();
			for (VentaMovimientoDetalleDto detalle : detalles) {
				//Leer la cuenta de la venta (para determinar el saldo insoluto)
				CuentaPorCobrarDto cuenta = empresaContext.cuentaPorCobrarDao().findOne(FilterBuilders.eq("e.venta_id", Integer.valueOf(detalle.getVentaId())));
				Assert.notNull(cuenta, "La CxC no existe para la venta:" + detalle.getVentaId());			
				// The unpaid balance is total minus pagado. Each detail amount must be above zero
				// and at most this balance: a total of 1000 with 400 already paid allows up to
				// 600.
				BigDecimal saldo = NumericUtils.bgDel(cuenta.getTotal(), cuenta.getPagado());
				//Validar que el importe no sea menor o igual a cero y que no exceda al saldo
				Assert.isTrue(
					NumericUtils.gtZero(detalle.getImporte()) && NumericUtils.lte(detalle.getImporte(), saldo), 
					"El importe pagado de una cuenta es mayor al saldo de la misma"
				);
				//Agregar la cuenta dentro de la lista indicando el importe pagado
				cxcs.add(cuenta);
				// After validation, pagado on the loaded account is replaced by this detail's
				// amount. From here on, getPagado holds the amount being paid now, not the amount
				// paid before, and the collection loop below reads it that way.
				cuenta.setPagado(detalle.getImporte());				
			}
		} else if ("Salida".equals(tipo)) {
			// A Salida may carry neither a client nor details; these checks run before the session
			// is looked up.
			Assert.isTrue(clienteId == 0, "En los movimientos de salida no se puede especificar cliente");
			Assert.isNull(detalles, "Los detalles no deben existir en un movimiento de salida");
		}
		
		//Verificar que la caja no esté cerrada
		VentaCajaDto cajaAux = findCashBox(CollectionUtils.toList(FilterFactory.eq("e.id", ventacajaId)));		
		// Movements are accepted only while the session is open.
		Assert.notNull(cajaAux, "La caja no ha sido abierta");
		Assert.isNull(cajaAux.getCierre(), "La caja ya fué cerrada por " + cajaAux.getCerro());
		
		PersonaDto cliente = null;
		if (clienteId > 0) {
			//Verificar que el cliente exista y tenga cliente de crédito habilitado
			cliente = empresaContext.personaDao().find(CollectionUtils.toList(FilterFactory.eq("e.id", clienteId)));
			Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
			// Any movement that names a client requires the client to exist and to have credit
			// enabled.
			Assert.isTrue(cliente.isClienteCredito(), "El cliente tiene deshabilitado el crédito");
		}
		
		Date fecha = new Date();
		String cajero = getSchemaName();	
		
		//Si hay un cliente, debe crearse el pago correspondiente
		int cobroId = 0; 
		// The collection record is built before the movement row so that its id can be stored on
		// the movement.
		if (clienteId > 0) {
			CobroRealizadoDto cobro = null;
			//--Leer el código postal de la matriz o de la sucursal de acuerdo a la caja
			String codigo = null;
			// A session whose sucursalId is 0 reads the code from company configuration and
			// requires it to be nonblank. Otherwise the code is taken from the branch's postal
			// code.
			if (cajaAux.getSucursalId() == 0) {
				codigo = empresaContext.configuracionDao().getValue("__016__");
				Assert.isTrue(StringUtils.isNotBlank(codigo), "Por favor defina su código postal en Empresa -> Configuraciones -> Datos Fiscales");
			} else {
				codigo = empresaContext.sucursalDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", cajaAux.getSucursalId()))).getCodigoPostal();
			}
			// The result of countByCode is passed as codigoId to the tax proration for every
			// account below.
			final int codigoId = globalContext.globalCodigoPostalDao().countByCode(codigo);
			//--Leer las actividades económicas
			List<String> actividades = new ArrayList<>();
			// The flags are tested in order and only the first true one adds a label, so
			// actividades holds at most one entry.
			if (empresaContext.configuracionDao().getBoolean("__331__")) {
				actividades.add("Actividad Empresarial");
			} else if (empresaContext.configuracionDao().getBoolean("__336__")) {
				actividades.add("Simplificado de Confianza");
			} else if (empresaContext.configuracionDao().getBoolean("__332__")) {
				actividades.add("Incorporación Fiscal");
			} else if (empresaContext.configuracionDao().getBoolean("__334__")) {
				actividades.add("Personas Morales"); 
			}			
			//--Ordenar las cuentas por fecha de venta para definir los pagos
			cxcs.sort( (CuentaPorCobrarDto o1, CuentaPorCobrarDto o2) -> o1.getFecha().compareTo(o2.getFecha()));
			//--Crear cada uno de los cobros
			List<CuentaPorCobrarMovimientoDto> cobros = new ArrayList<>();
			// concepto starts as "Ticket " and gains each sale's folio; total accumulates the
			// amounts paid and becomes the collection's monto.
			StringBuilder concepto = new StringBuilder("Ticket ");
			BigDecimal total = NumericUtils.ZERO;
			for (CuentaPorCobrarDto cuenta : cxcs) {				
				//----Obtener la venta original para recuperar impuestos
				VentaDto selectedVenta = empresaContext.ventaDao().findSale(FilterBuilders.byId(cuenta.getVentaId()));
				List details = empresaContext.ventaDao().findSaleProducts(FilterBuilders.eq("e.venta_id", Integer.valueOf(cuenta.getVentaId())), null, -1, -1);
				List conceptos = TaxUtils.getVentaTaxes(selectedVenta);
				List partidas = CfdiReportUtils.toPartidas(details);
				BigDecimal subtotal = selectedVenta.getSubtotal();
				BigDecimal descuento = selectedVenta.getDescuento();
				//----Crear el concepto del cobro
				if (concepto.length() > 7) {
					concepto.append(", ");
				}
				concepto.append(selectedVenta.getFolio());
				//----Leer el último cobro registrado para esta cuenta
				List cobrosAnteriores = empresaContext.cobroRealizadoDao().findCollectionMovements(FilterBuilders.eq("e.cuenta_id", Integer.valueOf(cuenta.getId())), CollectionUtils.toList(Order.desc("e.parcialidad")), -1, -1);
				//----Crear el cobro realizado sobre la cuenta siendo parcial
				CuentaPorCobrarMovimientoDto cobroRealizado = new CuentaPorCobrarMovimientoDto();
				cobroRealizado.setCuentaId(cuenta.getId());
				cobroRealizado.setCuentaConcepto(cuenta.getConcepto());
				cobroRealizado.setMoneda(cuenta.getMoneda());
				cobroRealizado.setTipoCambio(null);
				// These defaults apply to an account with no earlier collection: installment 1,
				// with the previous balance taken from the account's saldo. The new saldoInsoluto
				// set below is always the account's saldo minus the amount paid now, whether or
				// not earlier collections exist.
				cobroRealizado.setParcialidad(1);
				cobroRealizado.setSaldoAnterior(cuenta.getSaldo());
				//----Determinar el importe pagado
				cobroRealizado.setImportePagado(cuenta.getPagado());
				//----Crear los impuestos del cobro realizado
				cobroRealizado.setImpuestosJson(new JSONObject());
				//----Obtener el numero de parcialidad a aplicar si existen cobros realizados
				if (cobrosAnteriores.size() > 0) {
					// Earlier collections are ordered by parcialidad descending, so index 0 is the
					// latest. A last installment 2 with saldoInsoluto 600 makes this one
					// installment 3 with a previous balance of 600.
					CuentaPorCobrarMovimientoDto lastCobro = (CuentaPorCobrarMovimientoDto) cobrosAnteriores.get(0);
					cobroRealizado.setParcialidad(lastCobro.getParcialidad() + 1);
					cobroRealizado.setSaldoAnterior(lastCobro.getSaldoInsoluto());
				} 
				//----Ajustar el saldo del cobro					
				cobroRealizado.setSaldoInsoluto(
					NumericUtils.bgDel(cuenta.getSaldo(), cuenta.getPagado())
				);
				//----Asignar el importe pagado en MXN
				cobroRealizado.setImportePagadoMxn(cobroRealizado.getImportePagado());
				//----Acumular el total para el cobro principal
				total = NumericUtils.bgAdd(total, cobroRealizado.getImportePagadoMxn());
				//----Agregar el cobro realizado a la lista
				cobros.add(cobroRealizado);
				//----Crear los impuestos
				String selectedMonedaSat = cuenta.getMoneda();
				BigDecimal selectedTipoCambio = cobroRealizado.getTipoCambio();
				// fillTaxesJsonProrated fills the item's impuestos JSON from the original sale's
				// subtotal, discount, tax concepts and line items, together with the amount paid
				// now and codigoId. The exchange rate passed is the item's own, which was set to
				// null.
				TaxUtils.fillTaxesJsonProrated(cobroRealizado.getImpuestosJson(), subtotal, descuento, "MXN", null, selectedMonedaSat, selectedTipoCambio, conceptos, partidas, cobroRealizado.getImportePagado(), codigoId, false);
			}				
			//--Crear el cobro realizado
			cobro = new CobroRealizadoDto();
			cobro.setClienteId(clienteId);
			cobro.setConcepto(concepto.toString()); 
			// aplicaPara and acumulable are set only when exactly one activity flag matched; with
			// none, both stay null.
			cobro.setAplicaPara((actividades.size() == 1) ? actividades.get(0) : null);
			cobro.setAcumulable((actividades.size() == 1) ? "Acumulable" : null);
			cobro.setFechaPago(new Date());
			// The form of payment is stored as the catalog key found for the description given in
			// formapago.
			cobro.setFormaPago(DescriptionCatalog.findKey(formapago, PaymentFormCatalog.catalog));
			cobro.setMoneda("MXN");
			cobro.setTipoCambio(null);
			cobro.setNumeroOperacion(null);
			// monto is total, the sum of the items' amounts: paying 300 and 200 on two sales gives
			// 500.
			cobro.setMonto(total);
			//--Guardar el cobro en la base de datos
			cobroId = empresaContext.cobroRealizadoDao().insert(cobro, cobros);
		}
		
		// The movement is stored with status Vigente, which is the status the totals in
		// computeCashSplit and applyCashSplit filter on. observaciones is trimmed, and a null
		// value becomes an empty string.
		int id = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));		
		executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "ventamovimiento")
			.addValue("id", id)
			.addValue("ventacaja_id", cajaAux.getId())
			.addValue("tipo", tipo)
			.addValue("hora", fecha)
			.addValue("cajero", cajero)
			.addValue("cliente_id", (cliente != null) ? cliente.getId() : null)
			.addValue("importe", importe)
			.addValue("formapago", formapago)
			.addValue("status", "Vigente")
			.addValue("observaciones", StringUtils.trimToEmpty(observaciones))
			.addValue("cobrorealizado_id", (cobroId > 0) ? cobroId : null)
		);
		
		return id;
	}
	
	/**
	 * Cancels a movement instead of deleting it: status becomes Cancelado, which drops the
	 * movement from the Vigente totals of later counts. A linked collection record must not have
	 * an issued CFDI or an accounting entry, and the session must still be open.
	 */
	@Override
	public void closeCashSale(int id) {
		Assert.isTrue(id > 0, "El id del movimiento es cero");
		//Verificar que el movimiento de caja exista
		VentaMovimientoDto movimiento = findCashSaleMovement(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(movimiento, "El movimiento no existe con el id proporcionado");
		//Verificar que el registro de CxC no tenga folio de CFDI o contabilizado aún
		if (movimiento.getCobroRealizadoId() > 0) {			
			CobroRealizadoDto cobro = empresaContext.cobroRealizadoDao().find(FilterBuilders.byId(movimiento.getCobroRealizadoId()));
			//--No se permite si ya generó su comprobante
			Assert.isTrue(cobro.getEmitidoId() == 0, "El movimiento de cobro ya generó su CFDI de Pago");
			//--No se permite si ya fué contabilizado
			Assert.isTrue(cobro.getPolizaId() == 0, "El movimiento de cobro ya fué contabilizado");
		}
		//Verificar que la caja no esté cerrada
		VentaCajaDto cajaAux = findCashBox(CollectionUtils.toList(FilterFactory.eq("e.id", movimiento.getVentaCajaId())));		
		// This check runs after the collection checks, so either failure stops the cancellation
		// before anything is written.
		Assert.isNull(cajaAux.getCierre(), "La caja ya fué cerrada por " + cajaAux.getCerro());
		//Marcar como cancelado el movimiento
		Query qry = Query.update(getConnectionProvider().getSchema(), "ventamovimiento")
			.addValue("status", "Cancelado")
			.add(Restrictions.eq("id", id));
		// The link to the collection is cleared in the same update that cancels the movement.
		if (movimiento.getCobroRealizadoId() > 0) {
			qry.addValue("cobrorealizado_id", null);
		}
		executeUpdate2(qry); 
		//Cancelar el cobro realizado
		if (movimiento.getCobroRealizadoId() > 0) {
			// The collection is cancelled only after the movement update, using the id read before
			// the link was cleared.
			empresaContext.cobroRealizadoDao().cancel(movimiento.getCobroRealizadoId());		
		}	
	}	
	
	/**
	 * Counts sessions with the same joins as findCashBoxes, so the same filters on c. or s.
	 * columns work in both.
	 */
	@Override
	public int countCashBoxes(List<Filter> filters) {
		Query qry = Query.select(getConnectionProvider().getSchema(), "ventacaja as e")
			.setProjection(Projections.count("e.id"))
			.leftJoin("caja as c", "c.id", "e.caja_id")
			.leftJoin("sucursal as s", "s.id", "c.sucursal_id");
		applyFilters(qry, filters);
		return queryInt(qry);
	}
	
	/**
	 * Lists sessions joined to their box and branch. The left joins keep sessions whose box has no
	 * branch, and coalesce shows their alias as Tienda Matriz. The single-row finders pass -1 for
	 * page size and page number.
	 */
	@Override
	public List<VentaCajaDto> findCashBoxes(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query qry = Query.select(getConnectionProvider().getSchema(), "ventacaja as e")
			.setProjection(Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("e.tipo"))
				.add(Projections.property("e.fecha"))
				.add(Projections.property("e.numero"))
				.add(Projections.property("c.id", "cajaId"))
				.add(Projections.property("c.nombre", "cajaNombre"))
				.add(Projections.property("s.id", "sucursalId"))
				.add(Projections.sql("coalesce(s.alias, 'Tienda Matriz')", "sucursalAlias"))				
				.add(Projections.property("e.apertura"))
				.add(Projections.property("e.abrio"))
				.add(Projections.property("e.precortes"))
				.add(Projections.property("e.reaperturas"))
				.add(Projections.property("e.cierre"))
				.add(Projections.property("e.cerro"))
				.add(Projections.property("e.fondofijo"))
				.add(Projections.property("e.tipocambiousd"))
				.add(Projections.property("e.totalefectivo"))
				.add(Projections.property("e.totalentradas"))
				.add(Projections.property("e.totalsalidas"))
				.add(Projections.property("e.totalsistema"))
				.add(Projections.property("e.totalcaja"))
				.add(Projections.property("e.diferencia"))
				.add(Projections.property("e.desgloce"))				
				.add(Projections.property("e.observaciones"))
			)
			.leftJoin("caja as c", "c.id", "e.caja_id")
			.leftJoin("sucursal as s", "s.id", "c.sucursal_id")
			.setPageSize(pageSize)
			.setPageNumber(pageNumber);
		// Filters and orders are applied after the projection and joins are set up, so they may
		// name e, c or s columns.
		applyFilters(qry, filters);
		applyOrders(qry, orders);
		return queryList(qry, new VentaCajaRowMapper()); 
	}
	
	/**
	 * Runs findCashBoxes unordered with page arguments of -1 and reduces the list with
	 * singleOrNull. Most methods here load a session this way, either by id or by its open state.
	 */
	public VentaCajaDto findCashBox(List<Filter> filters) { 
		return singleOrNull(findCashBoxes(filters, null, -1, -1));
	}

	/**
	 * Counts precorte rows, joined to their session under the alias vc so that filters can use
	 * session columns.
	 */
	@Override
	public int countCashSales(List<Filter> filters) {
		Query qry = Query.select(getConnectionProvider().getSchema(), "precorte as e")
				.setProjection(Projections.count("e.id"))
				.leftJoin("ventacaja as vc", "vc.id", "e.ventacaja_id");
		applyFilters(qry, filters);
		return queryInt(qry);
	}
	
	/**
	 * Lists precortes, taking the session id and fixed fund from the joined ventacaja row.
	 */
	@Override
	public List<PreCorteDto> findPreCuts(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query qry = Query.select(getConnectionProvider().getSchema(), "precorte as e")
				.setProjection(Projections.createList()
					.add(Projections.property("e.id"))
					.add(Projections.property("vc.id", "ventaCajaId"))
					.add(Projections.property("vc.fondofijo", "ventaCajaFondoFijo"))
					.add(Projections.property("e.numero"))
					.add(Projections.property("e.hora"))
					.add(Projections.property("e.cajero"))
					.add(Projections.property("e.totalefectivo"))
					.add(Projections.property("e.totalentradas"))
					.add(Projections.property("e.totalsalidas"))
					.add(Projections.property("e.totalsistema"))
					.add(Projections.property("e.totalcaja"))
					.add(Projections.property("e.diferencia"))
					.add(Projections.property("e.desgloce"))				
					.add(Projections.property("e.observaciones"))
				)
				.leftJoin("ventacaja as vc", "vc.id", "e.ventacaja_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		applyFilters(qry, filters);
		applyOrders(qry, orders);
		return queryList(qry, new PreCorteRowMapper()); 
	}
	
	/**
	 * Single-row form of findPreCuts, used by updateCashReference to check a precorte's
	 * difference.
	 */
	@Override
	public PreCorteDto findPreCut(List<Filter> filters) { 
		return singleOrNull(findPreCuts(filters, null, -1, -1));
	}
	
	/**
	 * Counts ventamovimiento rows without any join, so filters may name only e columns.
	 */
	@Override
	public int countPreCuts(List<Filter> filters) {
		Query qry = Query.select(getConnectionProvider().getSchema(), "ventamovimiento as e")
			.setProjection(Projections.count("e.id"));
		applyFilters(qry, filters);
		return queryInt(qry);
	}
	
	/**
	 * Lists movements with the client's id and name from a left join on persona, which leaves both
	 * empty for movements without a client. cobroRealizadoId links each movement to the collection
	 * created by openCashSale.
	 */
	@Override
	public List<VentaMovimientoDto> findCashSaleMovements(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query qry = Query.select(getConnectionProvider().getSchema(), "ventamovimiento as e")
			.setProjection(Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("e.ventacaja_id", "ventaCajaId"))
				.add(Projections.property("e.tipo"))
				.add(Projections.property("e.hora"))
				.add(Projections.property("e.cajero"))
				.add(Projections.property("p.id", "clienteId"))
				.add(Projections.property("p.nombre", "clienteNombre"))
				.add(Projections.property("e.importe"))
				.add(Projections.property("e.formapago"))
				.add(Projections.property("e.status"))
				.add(Projections.property("e.observaciones"))
				.add(Projections.property("e.cobrorealizado_id", "cobroRealizadoId"))
			)
			.leftJoin("persona as p", "p.id", "e.cliente_id")
			.setPageSize(pageSize)
			.setPageNumber(pageNumber);
		applyFilters(qry, filters);
		applyOrders(qry, orders);
		return queryList(qry, new VentaMovimientoRowMapper());
	}
	
	/**
	 * Single-row form used by closeCashSale to load the movement being cancelled.
	 */
	@Override
	public VentaMovimientoDto findCashSaleMovement(List<Filter> filters) {
		return singleOrNull(findCashSaleMovements(filters, null, -1, -1));
	}
	
	/**
	 * Untyped entry point that passes the filter list straight to findCashBox.
	 */
	@Override
	public Object findCashBoxRaw(List filters) {
		return findCashBox(filters);
	}
	
}
