/*
 * Copies tickets from a remote database (header table TIQUETSCAB, line table TIQUETSLIN) into the
 * local venta and productoventa tables, and marks each copied ticket by setting IMPORTADO on its
 * remote header. Both import paths, a bulk one from a start date and a single-ticket one, read the
 * branch connection from a JSON configuration object keyed by branch id. Both require exactly one
 * invoice tax named "IVA 16", merge ticket lines by article and tax-inclusive price, split each
 * line into a tax-exclusive amount and its tax, create any missing local product, and insert the
 * sale with sequence ids. The folio "serie-numero" links a local sale to its remote ticket:
 * cancelSale splits it back, deletes the local rows and clears IMPORTADO so the ticket can be
 * imported again. The remaining method only opens and closes a SQL Server connection to report
 * whether the given credentials work.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.config.persistence.dao.inventory.ProductDao;
import com.belnovio.cofac.sales.SaleService;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DbConnections;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Importador de ventas para el sistema Front Rest
 */
public class FrontRestSalesImporter extends BaseQueryDao implements SaleService
{
	/**
	 * Supplies the DAOs used here for configuration values, taxes, products and sales; every
	 * public method except the connection test dereferences it, so it must be injected before they
	 * run.
	 */
	@Autowired
	private EmpresaDataContext dataContext;
	
	/**
	 * Importa las ventas de FrontRest no marcadas como importadas desde una fecha
	 *
	 * @param sucursalId Sucursal donde se importarán las ventas
	 * @param fechaDesde Fecha desde
	 *
	 * @return Número de ventas encontradas
	 */
	@Override
	public int countSalesByDate(int sucursalId, Date fechaDesde)
	{
		// Imports every matching ticket and returns how many headers were read, including ones
		// skipped below because a local sale with the same folio and branch already exists. A null
		// start date is rejected before any connection is opened.
		Assert.notNull(fechaDesde, "La fecha desde es inválida");
		
		// The configuration value is a JSON object whose keys are branch ids as decimal strings
		// and whose values describe the remote connection passed to openConnectionFromJson. Branch
		// 0 is looked up as key "0" even though it is stored locally as a NULL sucursal_id.
		JSONObject configuracion = this.dataContext.configuracionDao().getJsonObject("__751__");
		
		Assert.isTrue(configuracion.has(Integer.toString(sucursalId)),
					  "No se ha definido la conexión a la sucursal o matriz con id: " + sucursalId);
		
		JSONObject sucursalConfig = configuracion.getJSONObject(Integer.toString(sucursalId));
		
		// Para front rest, hay que importar unicamente con el impuesto IVA 16
		List<ImpuestoDto> impuestos = this.dataContext.impuestoDao().findByTipo("Factura");
		// Exactly one tax of type "Factura" may exist and its unique name must be "IVA 16"; every
		// line and the sale header are taxed with it alone, and its percentage drives the divisor
		// used below.
		Assert.isTrue(impuestos.size() == 1, "Para importación de FRON REST solo se permite un impuesto");
		Assert.isTrue("IVA 16".equals(impuestos.get(0).getNombreUnico()),
					  "Para importación de FRON REST, solo se permite el IVA 16");
		
		ImpuestoDto impuesto = impuestos.get(0);
		
		// Auto-commit is turned off so the IMPORTADO marks written on the remote tickets only
		// become permanent at the single commit after all sales are processed; an exception rolls
		// them back together.
		Connection connection = DbConnections.openConnectionFromJson(sucursalConfig);
		DbConnections.setAutoCommit(connection, false);
		
		PreparedStatement sst = null;
		ResultSet rst = null;
		
		sst = null;
		rst = null;
		
		try
		{
			//- Obtenemos las VENTAS no marcadas como importadas
			sst = connection.prepareStatement(
					"select SERIE as serie, NUMERO as numero, FECHA as fecha, HORAFIN as hora, TOTALNETO as total from TIQUETSCAB " +
							"where FECHA >= ? and TOTALNETO > 0 and SERIE like '[T|F]%' and IMPORTADO IS NULL order by SERIE, NUMERO");
			
			// The header query keeps tickets from this instant on with a positive net total, a
			// series whose first character matches the LIKE character class, and no IMPORTADO
			// mark, ordered by series and number. The line query below repeats the same conditions
			// so both result sets describe the same tickets.
			sst.setTimestamp(1, new Timestamp(fechaDesde.getTime()));
			
			rst = sst.executeQuery();
			
			// Three views of the same headers: by folio for adding line amounts, in query order
			// for insertion, and by folio back to the raw series and number needed by the final
			// UPDATE.
			Map<String, VentaDto> ventas_movimiento = new HashMap<>();
			List<VentaDto> ventas_por_guardar = new ArrayList<>();
			Map<String, Object[]> id_de_ventas = new HashMap<>();
			
			while(rst.next())
			{
				String serie = rst.getString("serie");
				int numero = rst.getInt("numero");
				// Builds the timestamp text from the first 11 characters of FECHA (date and
				// separator) and characters 11 to 18 of HORAFIN (time of day), so it relies on
				// both columns rendering as text with the date first, in the layout
				// TimestampFormat parses.
				String fecha = StringUtils.substring(rst.getString("fecha"), 0, 11) +
						StringUtils.substring(rst.getString("hora"), 11, 19);
				
				VentaDto venta = new VentaDto();
				// The folio is the series, a dash and the number, so series "T1" and number 45
				// give "T1-45"; the same text keys the line and tax maps, drives the duplicate
				// check in venta, and is split back apart by cancelSale.
				venta.setFolio(serie + "-" + numero);
				venta.setFecha(FormatUtils.parse(FormatUtils.TimestampFormat, fecha));
				// Amounts start at zero and are accumulated from the lines later; a ticket whose
				// lines are all filtered out keeps these zeros.
				venta.setSubtotal(NumericUtils.ZERO);
				venta.setDescuento(NumericUtils.ZERO);
				venta.setImpuestos(NumericUtils.ZERO);
				venta.setTotal(NumericUtils.ZERO);
				
				ventas_movimiento.put(venta.getFolio(), venta);
				ventas_por_guardar.add(venta);
				
				//- Guardamos la referencia a las ventas
				id_de_ventas.put(venta.getFolio(), new Object[]{serie, numero});
			}
			
			DbConnections.closeResultSet(rst);
			DbConnections.closeStatement(sst);
			
			// With no pending tickets the method returns 0 before preparing more statements;
			// nothing was written, and the finally block still closes the connection.
			if(ventas_por_guardar.size() == 0) return 0;
			
			// Lines are joined to their header on FO, SERIE, NUMERO and N and filtered like the
			// headers, plus PRECIOIVA > 0, so lines with zero or negative price never reach the
			// merge. ARTICULOS is left-joined only for description and unit, and ordering by line
			// number keeps merged lines in ticket order.
			sst = connection.prepareStatement(
					"select e.SERIE as serie, e.NUMERO as numero, a.CODARTICULO as articulo, a.DESCRIPCION as descripcion, a.UNIDADMEDIDA as unidad, " +
							"e.UNIDADES as cantidad, e.PRECIOIVA as precioiva " +
							"from TIQUETSLIN e " +
							"left join TIQUETSCAB tc on tc.FO = e.FO and tc.SERIE = e.SERIE and tc.NUMERO = e.NUMERO and tc.N = e.N " +
							"left join ARTICULOS a on a.CODARTICULO = e.CODARTICULO " +
							"where tc.FECHA >= ? and e.SERIE like '[T|F]%' and tc.TOTALNETO > 0 and tc.IMPORTADO is NULL and e.PRECIOIVA > 0 " +
							"order by e.SERIE, e.NUMERO, e.NUMLINEA"
			);
			
			sst.setTimestamp(1, new Timestamp(fechaDesde.getTime()));
			
			rst = sst.executeQuery();
			
			Map<String, List<ProductoVentaDto>> productos_por_venta = new HashMap<>();
			
			while(rst.next())
			{
				String serie = rst.getString("serie");
				int numero = rst.getInt("numero");
				String key = serie + "-" + numero;
				
				// For a line whose article is missing from ARTICULOS the left join yields NULL,
				// which getInt reads as 0 and getString as null for description and unit.
				int id_articulo = rst.getInt("articulo");
				BigDecimal unidades = rst.getBigDecimal("cantidad");
				BigDecimal precio_iva = rst.getBigDecimal("precioiva");
				
				// Creates the line list on first use, so only tickets with at least one qualifying
				// line get an entry in productos_por_venta.
				List<ProductoVentaDto> detalles_venta = productos_por_venta.get(key);
				
				if(detalles_venta == null)
				{
					productos_por_venta.put(key, detalles_venta = new ArrayList<>());
				}
				
				ProductoVentaDto producto_venta = null;
				
				// Linear search for an existing line with the same article and the same
				// tax-inclusive price; at this point getPrecio still holds PRECIOIVA because the
				// tax-exclusive price is only written further down.
				for(int i = 0; i < detalles_venta.size(); i++)
				{
					ProductoVentaDto pv = detalles_venta.get(i);
					
					if(pv.getProductoId() == id_articulo && NumericUtils.eq(pv.getPrecio(), precio_iva))
					{
						producto_venta = pv;
						break;
					}
				}
				
				// Lines are merged by article and price: article 7 sold at 20 with quantities 1
				// and 2 becomes one line of quantity 3, while article 7 at 18 stays a separate
				// line. Negative quantities are summed the same way and can cancel earlier ones.
				if(producto_venta == null)
				{
					producto_venta = new ProductoVentaDto();
					producto_venta.setProductoId(id_articulo);
					// Every new line gets the same fixed product and unit codes, and its code and
					// internal code are the article id as text; these values are copied into a new
					// local product when none exists with that id.
					producto_venta.setProductoCodigoSat("90101501");
					producto_venta.setProductoUnidadSat("H87");
					producto_venta.setProductoCodigo(Integer.toString(producto_venta.getProductoId()));
					producto_venta.setProductoCodigoInterno(producto_venta.getProductoCodigo());
					producto_venta.setProductoDescripcion(rst.getString("descripcion"));
					producto_venta.setProductoUnidad(StringUtils.trimToEmpty(rst.getString("unidad")));
					producto_venta.setCantidad(unidades);
					producto_venta.setPrecio(precio_iva);
					// Tax and amount stay null here and are filled in by the tax loop, which
					// visits every line kept after the quantity filter.
					producto_venta.setImpuestos(null);
					producto_venta.setImporte(null);
					producto_venta.setDescuento(NumericUtils.ZERO);
					
					detalles_venta.add(producto_venta);
				}
				else
				{
					producto_venta.setCantidad(NumericUtils.bgAdd(producto_venta.getCantidad(), unidades));
				}
			}
			
			DbConnections.closeResultSet(rst);
			DbConnections.closeStatement(sst);
			
			//- Filtramos las lineas de cada venta, dejando solo las de cantidad positiva
			for(String key : productos_por_venta.keySet().stream().collect(Collectors.toList()))
			{
				// Replaces each sale's list with only the lines whose merged quantity is above
				// zero; a sale whose lines all net to zero or below keeps an empty list and is
				// later inserted with zero amounts and no productoventa rows.
				productos_por_venta.put(key, productos_por_venta.get(key)
												.stream()
												.filter(pv -> NumericUtils.gtZero(pv.getCantidad()))
												.collect(Collectors.toList())
				);
			}
			
			//- Calculamos los impuestos por la linea y el total de impuestos por venta, así como la base de la venta
			BigDecimal impuesto_divisor = NumericUtils.bgAdd(
					NumericUtils.bgDivide(impuesto.getPorcentaje(), NumericUtils.ONE_HUNDRED),
					NumericUtils.ONE
			);
			
			// Per folio, the sum of the line bases returned by solveTaxBase (left) and the sum of
			// tax amounts (right), used for the sale-level tax JSON. The divisor above is one plus
			// the percentage over one hundred, so 16 gives 1.16.
			Map<String, Pair<BigDecimal, BigDecimal>> ventas_impuestos = new HashMap<>();
			
			for(String folio : productos_por_venta.keySet())
			{
				// Amounts are added onto this header object in place, so the same updated object
				// is seen later through ventas_por_guardar.
				VentaDto venta = ventas_movimiento.get(folio);
				List<ProductoVentaDto> detalles_venta = productos_por_venta.get(folio);
				
				// total_impuestos accumulates tax bases, not tax amounts; the tax amounts go to
				// total_impuestos_trasladados.
				BigDecimal total_impuestos = NumericUtils.ZERO;
				BigDecimal total_impuestos_trasladados = NumericUtils.ZERO;
				
				// Calculamos los importes de los productos con los impuestos
				for(ProductoVentaDto producto_venta : detalles_venta)
				{
					BigDecimal precio_con_impuestos = producto_venta.getPrecio();
					
					// Worked example, with round2 giving two decimals and divisor 1.16: quantity 3
					// at 10.00 with tax gives total 30.00, price without tax 10 / 1.16 = 8.62,
					// importe 3 × 8.62 = 25.86 and tax 30.00 − 25.86 = 4.14. Because the tax is
					// derived by subtraction, importe plus tax always equals the rounded line
					// total.
					BigDecimal total = (CfdiReportUtils.round2(NumericUtils.bgMuliply(producto_venta.getCantidad(), precio_con_impuestos)));
					BigDecimal precio_sin_impuestos = (CfdiReportUtils.round2(NumericUtils.bgDivide(precio_con_impuestos, impuesto_divisor)));
					BigDecimal importe = (CfdiReportUtils.round2(NumericUtils.bgMuliply(producto_venta.getCantidad(), precio_sin_impuestos)));
					
					BigDecimal tax_trasladado = (NumericUtils.bgDel(total, importe)); // (impuesto trasladado)
					// The base stored under "b" comes from solveTaxBase, given the tax amount, the
					// percentage, the importe and a label made of "1-" and the folio; base and
					// amount are kept apart under "b" and "v".
					BigDecimal tax_base = CfdiReportUtils.solveTaxBase(tax_trasladado, impuesto.getPorcentaje(), importe, "1-" + folio);
					
					// Tax JSON keys: b base, s abbreviation, pos position, por percentage, t type,
					// l local flag, v tax amount; the object is nested under the tax's unique
					// name.
					JSONObject tax_json = new JSONObject();
					tax_json.put("b", tax_base);
					tax_json.put("s", impuesto.getSiglas());
					tax_json.put("pos", impuesto.getPosicion());
					tax_json.put("por", impuesto.getPorcentaje());
					tax_json.put("t", impuesto.getTipo());
					tax_json.put("l", impuesto.isLocal());
					tax_json.put("v", tax_trasladado);
					
					total_impuestos = (NumericUtils.bgAdd(total_impuestos, tax_base));
					total_impuestos_trasladados = (NumericUtils.bgAdd(total_impuestos_trasladados, tax_trasladado));
					
					// From here on the line's price is the tax-exclusive unit price, which is what
					// is inserted into productoventa; PRECIOIVA is no longer kept on the line.
					producto_venta.setPrecio(precio_sin_impuestos);
					producto_venta.setImporte(importe);
					producto_venta.setDescuento(NumericUtils.ZERO);
					producto_venta.setImpuestos(tax_trasladado);
					producto_venta.setTotal(total);
					producto_venta.setImpuestosJson(new JSONObject().put(impuesto.getNombreUnico(), tax_json).toString());
					
					// Sale amounts are sums of the already rounded line amounts, so sale subtotal
					// plus tax equals sale total, matching the per-line identity.
					venta.setSubtotal(NumericUtils.bgAdd(venta.getSubtotal(), importe));
					venta.setImpuestos(NumericUtils.bgAdd(venta.getImpuestos(), tax_trasladado));
					venta.setTotal(NumericUtils.bgAdd(venta.getTotal(), total));
				}
				
				ventas_impuestos.put(folio, Pair.of(total_impuestos, total_impuestos_trasladados));
			}
			
			// Products already checked or created in this run, keyed by id, so a product appearing
			// in several sales is looked up only once.
			Map<Integer, ProductoDto> productos_por_integrar = new HashMap<>();
			ProductDao dao_productos = this.dataContext.productoDao();
			
			// One UPDATE is prepared once and reused for every header to mark it as imported on
			// the remote database.
			sst = connection.prepareStatement(
					"update TIQUETSCAB set IMPORTADO = ? where SERIE = ? and NUMERO = ?"
			);
			
			// Insertamos las ventas
			for(VentaDto venta : ventas_por_guardar)
			{
				// Solo se inserta la venta si aún no existe
				int ventas_en_bd = queryInt(
						Query.select(getConnectionProvider().getDialect(), "venta as e")
								.setProjection(Projections.count("e.*"))
								.add(
										sucursalId == 0 ? Restrictions.isNull("e.sucursal_id") :
												Restrictions.eq("e.sucursal_id", sucursalId)
								)
								.add(
										Restrictions.eq("e.folio", venta.getFolio())
								)
				);
				
				// Only sales with no local row for the same folio and branch (NULL branch when the
				// id is 0) are inserted; an existing one is skipped, yet its ticket is still
				// marked as imported below and still counts toward the returned number.
				if(ventas_en_bd == 0)
				{
					// The defaults cover a header whose lines were all excluded: no productoventa
					// rows and a sale tax JSON with zero base and zero amount.
					List<ProductoVentaDto> productos_venta = productos_por_venta.getOrDefault(venta.getFolio(), new ArrayList<>());
					Pair<BigDecimal, BigDecimal> ventaImpuesto = ventas_impuestos.getOrDefault(venta.getFolio(), Pair.of(NumericUtils.ZERO, NumericUtils.ZERO));
					
					// Sale-level tax JSON uses the same keys as the line JSON, with b the sum of
					// line bases and v the sum of line tax amounts.
					JSONObject tax_json = new JSONObject();
					tax_json.put("b", ventaImpuesto.getLeft());
					tax_json.put("s", impuesto.getSiglas());
					tax_json.put("pos", impuesto.getPosicion());
					tax_json.put("por", impuesto.getPorcentaje());
					tax_json.put("t", impuesto.getTipo());
					tax_json.put("l", impuesto.isLocal());
					tax_json.put("v", ventaImpuesto.getValue());
					
					venta.setImpuestosJson(new JSONObject().put(impuesto.getNombreUnico(), tax_json).toString());
					
					//- Verificamos que existan todos los productos, si no entonces los creamos
					for(ProductoVentaDto producto_venta : productos_venta)
					{
						if(productos_por_integrar.containsKey(producto_venta.getProductoId()))
						{
							continue;
						}
						
						// The remote article id is used directly as the local product id, both in
						// this lookup and when creating the product.
						ProductoDto el_producto = dao_productos.findProducto(
								CollectionUtils.toList(
										FilterFactory.eq("e.id", producto_venta.getProductoId())
								)
						);
						
						// A missing product is built from the line's data with fixed defaults:
						// type Producto, inventory tracked, PEPS method, zero limits and cost,
						// prices not including tax.
						if(el_producto == null)
						{
							el_producto = new ProductoDto();
							
							el_producto.setId(producto_venta.getProductoId());
							el_producto.setCodigoSat(producto_venta.getProductoCodigoSat());
							el_producto.setUnidadSat(producto_venta.getProductoUnidadSat());
							el_producto.setCodigo(producto_venta.getProductoCodigo());
							el_producto.setCodigoInterno(producto_venta.getProductoCodigoInterno());
							el_producto.setUnidad(producto_venta.getProductoUnidad());
							el_producto.setDescripcion(producto_venta.getProductoDescripcion());
							el_producto.setTipo("Producto");
							el_producto.setSeccion("");
							el_producto.setFamilia("");
							el_producto.setMinimo(NumericUtils.ZERO);
							el_producto.setMaximo(NumericUtils.ZERO);
							el_producto.setNoSeVende(false);
							el_producto.setInventario(true);
							el_producto.setPerecedero(false);
							el_producto.setCostoVenta(NumericUtils.ZERO);
							el_producto.setDeshabilitado(false);
							el_producto.setIncluyeImpuestos(false);
							el_producto.setMetodoInventario("PEPS");
							el_producto.setPareto(null);
							el_producto.setExtra(null);
							
							dao_productos.saveProductOptional(el_producto, true);
						}
						
						// Found and created products alike are cached by id before the sale is
						// inserted, so the productoventa rows below refer to existing products.
						productos_por_integrar.put(el_producto.getId(), el_producto);
					}
					
					// The sale id comes from cofac_sequence, as does each line id, so a sale with
					// n lines consumes n + 1 values.
					int venta_id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
					
					// Inserted as a cash sale with status Vigente, payment equal to the total and
					// no change; cajero is Importación, which cancelSale later requires, and
					// sucursal_id is NULL for branch 0. productos stores the number of merged
					// lines, not units.
					executeUpdate2(
							Query.insert(getConnectionProvider().getDialect(), "venta")
									.addValue("id", venta_id)
									.addValue("tipo", "Venta")
									.addValue("fecha", venta.getFecha())
									.addValue("ventacaja_id", null)
									.addValue("terminal_id", null)
									.addValue("sucursal_id", sucursalId == 0 ? null : sucursalId)
									.addValue("folio", venta.getFolio())
									.addValue("folioi", 0)
									.addValue("remision", false)
									.addValue("cajero", "Importación")
									.addValue("subtotal", venta.getSubtotal())
									.addValue("descuento", NumericUtils.ZERO)
									.addValue("impuestos", venta.getImpuestos())
									.addValue("total", venta.getTotal())
									.addValue("pago", venta.getTotal())
									.addValue("cambio", NumericUtils.ZERO)
									.addValue("moneda", "MXN")
									.addValue("montousd", NumericUtils.ZERO)
									.addValue("metodopago", PaymentFormCatalog.cash.getDescription())
									.addValue("documento", null)
									.addValue("documentodos", null)
									.addValue("documentotres", null)
									.addValue("cliente_id", null)
									.addValue("ingreso_id", null)
									.addValue("status", "Vigente")
									.addValue("productos", productos_venta.size())
									.addValue("mpdetalle", null)
									.addValue("impuestosjson", venta.getImpuestosJson())
									.addValue("devuelta_id", null)
									.addValue("convertida_id", null)
									.addValue("observaciones", null)
									.addValue("impresiones", 0)
									.addValue("statusbanco", null)
									.addValue("tipodocumento", null)
					);
					
					// One productoventa row per merged line, carrying the tax-exclusive price,
					// importe, tax and rounded total computed above, all linked to the new sale
					// id.
					for(ProductoVentaDto producto_venta : productos_venta)
					{
						int productoventa_id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
						
						executeUpdate2(
								Query.insert(getConnectionProvider().getDialect(), "productoventa")
										.addValue("id", productoventa_id)
										.addValue("venta_id", venta_id)
										.addValue("producto_id", producto_venta.getProductoId())
										.addValue("cantidad", producto_venta.getCantidad())
										.addValue("precio", producto_venta.getPrecio())
										.addValue("importe", producto_venta.getImporte())
										.addValue("descuento", NumericUtils.ZERO)
										.addValue("impuestos", producto_venta.getImpuestos())
										.addValue("total", producto_venta.getTotal())
										.addValue("impuestosjson", producto_venta.getImpuestosJson())
										.addValue("movimiento_id", null)
										.addValue("virtual_id", null)
										.addValue("padre_id", null)
										.addValue("devuelto_id", null)
										.addValue("extra", null)
						);
					}
				}
				
				// Marks the ticket imported on the remote side using the raw series and boxed
				// number saved earlier; this runs for every header read, whether the sale was
				// inserted now or already existed.
				Object[] folio_partes = id_de_ventas.get(venta.getFolio());
				
				sst.setBoolean(1, true);
				sst.setString(2, (String)folio_partes[0]);
				sst.setInt(3, (Integer)folio_partes[1]);
				sst.executeUpdate();
			}
			
			DbConnections.closeStatement(sst);
			
			// A single commit makes all IMPORTADO marks permanent together; the returned count is
			// the number of headers read, not of sales inserted.
			DbConnections.commit(connection);
			
			return ventas_por_guardar.size();
		}
		catch(Exception exc)
		{
			// Any failure prints the stack trace, rolls back the remote connection and rethrows
			// the cause wrapped in a RuntimeException.
			exc.printStackTrace();
			DbConnections.rollback(connection);
			throw new RuntimeException(exc);
		}
		finally
		{
			// The remote connection is closed on every path, including the early return when there
			// are no tickets.
			DbConnections.closeConnection(connection);
		}
	}
	
	/**
	 * Busca e importa la venta si aún no está registrada
	 *
	 * @param sucursalId Sucursal donde se importará la venta
	 * @param serie      Serie de la venta
	 * @param numero     Número de la venta
	 *
	 * @return La venta registrada
	 */
	@Override
	public VentaDto findSale(int sucursalId, String serie, int numero)
	{
		// Imports one ticket only when no local sale has its folio and branch; an existing local
		// sale is returned as is without opening the remote connection. The series must start with
		// T or F and the number must be positive.
		Assert.hasText(serie, "La serie es inválida");
		Assert.isTrue(serie.startsWith("T") || serie.startsWith("F"), "La serie debe comenzar con T o F");
		Assert.isTrue(numero > 0, "El numero es inválido");
		
		String folio = serie + "-" + Integer.toString(numero);
		// The lookup matches the folio and, for branch 0, a NULL sucursal_id, the same rule used
		// when inserting.
		List<Filter> filtros = FilterBuilders.eq("e.folio", folio);
		filtros.add(
				sucursalId == 0 ? FilterFactory.isNull("e.sucursal_id") :
						FilterFactory.eq("e.sucursal_id", sucursalId)
		);
		
		VentaDto venta = this.dataContext.ventaDao().findSale(filtros);
		
		if(venta == null)
		{
			// Configuration and tax checks are the same as in the bulk import and only run when
			// the sale must be imported.
			JSONObject configuracion = this.dataContext.configuracionDao().getJsonObject("__751__");
			
			Assert.isTrue(configuracion.has(Integer.toString(sucursalId)),
						  "No se ha definido la conexión a la sucursal o matriz con id: " + sucursalId);
			
			JSONObject sucursalConfig = configuracion.getJSONObject(Integer.toString(sucursalId));
			
			// Para front rest, hay que importar unicamente con el impuesto IVA 16
			List<ImpuestoDto> impuestos = this.dataContext.impuestoDao().findByTipo("Factura");
			Assert.isTrue(impuestos.size() == 1, "Para importación de front rest solo se permite un impuesto");
			Assert.isTrue("IVA 16".equals(impuestos.get(0).getNombreUnico()),
						  "Para importación de front resto, solo se permite el IVA 16");
			
			ImpuestoDto impuesto = impuestos.get(0);
			
			// Auto-commit is off so the IMPORTADO mark on this ticket is committed only after the
			// local rows are inserted.
			Connection connection = DbConnections.openConnectionFromJson(sucursalConfig);
			DbConnections.setAutoCommit(connection, false);
			
			PreparedStatement sst, sst2;
			ResultSet rst;
			
			sst = null;
			rst = null;
			
			try
			{
				// Buscamos la venta
				sst = connection.prepareStatement(
						"select FECHA as fecha, HORAFIN as hora, TOTALNETO as total from TIQUETSCAB " +
								"where SERIE = ? and NUMERO = ? and IMPORTADO IS NULL"
				);
				sst.setString(1, serie);
				sst.setInt(2, numero);
				
				rst = sst.executeQuery();
				
				// The header must exist and still lack an IMPORTADO mark; otherwise the method
				// stops with an error before anything is written.
				if(!rst.next())
					throw new RuntimeException("No existe la venta con el ticket proporcionado o ya fue cancelado");
				
				// Same timestamp construction as the bulk import: the date part of FECHA plus the
				// time part of HORAFIN.
				String fecha = StringUtils.substring(rst.getString("fecha"), 0, 11) +
						StringUtils.substring(rst.getString("hora"), 11, 19);
				
				// A net total of zero or below is rejected here, where the bulk import excludes
				// such tickets in its query.
				if(NumericUtils.lteZero(rst.getBigDecimal("total")))
					throw new RuntimeException("La venta tiene un total neto de cero o negativo, no se puede importar");
				
				venta = new VentaDto();
				venta.setFolio(folio);
				venta.setFecha(FormatUtils.parse(FormatUtils.TimestampFormat, fecha));
				venta.setSubtotal(NumericUtils.ZERO);
				venta.setDescuento(NumericUtils.ZERO);
				venta.setImpuestos(NumericUtils.ZERO);
				venta.setTotal(NumericUtils.ZERO);
				
				DbConnections.closeResultSet(rst);
				DbConnections.closeStatement(sst);
				
				//- Buscamos los detalles
				sst2 = connection.prepareStatement(
						"select a.CODARTICULO as articulo, a.DESCRIPCION as descripcion, a.UNIDADMEDIDA as unidad, " +
								"e.UNIDADES as cantidad, e.PRECIOIVA as precioiva " +
								"from TIQUETSLIN e " +
								"left join ARTICULOS a on a.CODARTICULO = e.CODARTICULO " +
								"where e.SERIE = ? and e.NUMERO = ? and e.PRECIOIVA > 0 " +
								"order by e.NUMLINEA"
				);
				
				// Lines are selected by series and number alone with PRECIOIVA > 0; the header
				// conditions were already checked above, so no join to TIQUETSCAB is needed.
				sst2.setString(1, serie);
				sst2.setInt(2, numero);
				
				rst = sst2.executeQuery();
				
				List<ProductoVentaDto> detalles_venta = new ArrayList<>();
				
				while(rst.next())
				{
					// As in the bulk import, an article missing from ARTICULOS reads as id 0.
					int id_articulo = rst.getInt("articulo");
					BigDecimal unidades = rst.getBigDecimal("cantidad");
					BigDecimal precio_iva = rst.getBigDecimal("precioiva");
					
					ProductoVentaDto producto_venta = null;
					
					for(int i = 0; i < detalles_venta.size(); i++)
					{
						ProductoVentaDto pv = detalles_venta.get(i);
						
						// Lines with the same article and the same tax-inclusive price are merged
						// by adding quantities, exactly as in the bulk import.
						if(pv.getProductoId() == id_articulo && NumericUtils.eq(pv.getPrecio(), precio_iva))
						{
							producto_venta = pv;
							break;
						}
					}
					
					if(producto_venta == null)
					{
						producto_venta = new ProductoVentaDto();
						producto_venta.setProductoId(id_articulo);
						producto_venta.setProductoCodigoSat("90101501");
						producto_venta.setProductoUnidadSat("H87");
						producto_venta.setProductoCodigo(Integer.toString(producto_venta.getProductoId()));
						producto_venta.setProductoCodigoInterno(producto_venta.getProductoCodigo());
						producto_venta.setProductoDescripcion(rst.getString("descripcion"));
						producto_venta.setProductoUnidad(StringUtils.trimToEmpty(rst.getString("unidad")));
						producto_venta.setCantidad(unidades);
						producto_venta.setPrecio(precio_iva);
						producto_venta.setImpuestos(null);
						producto_venta.setImporte(null);
						producto_venta.setDescuento(NumericUtils.ZERO);
						
						detalles_venta.add(producto_venta);
					}
					else
					{
						producto_venta.setCantidad(NumericUtils.bgAdd(producto_venta.getCantidad(), unidades));
					}
				}
				
				DbConnections.closeResultSet(rst);
				DbConnections.closeStatement(sst2);
				
				// Drops lines whose merged quantity is zero or negative; a ticket left with no
				// lines is rejected by the assertion below instead of being imported with zero
				// amounts.
				detalles_venta = detalles_venta.stream().filter(pv -> NumericUtils.gtZero(pv.getCantidad())).collect(Collectors.toList());
				
				Assert.notEmpty(detalles_venta, "La venta no tiene detalles");
				
				//- Calculamos los impuestos por la linea
				BigDecimal impuesto_divisor = NumericUtils.bgAdd(
						NumericUtils.bgDivide(impuesto.getPorcentaje(), NumericUtils.ONE_HUNDRED),
						NumericUtils.ONE
				);
				
				BigDecimal total_impuestos = NumericUtils.ZERO;
				BigDecimal total_impuestos_trasladados = NumericUtils.ZERO;
				
				// Calculamos los importes de los productos con los impuestos
				for(ProductoVentaDto producto_venta : detalles_venta)
				{
					// Same split as the bulk import: quantity 2 at 116.00 with tax and divisor
					// 1.16 gives total 232.00, price without tax 100.00, importe 200.00 and tax
					// 32.00.
					BigDecimal precio_con_impuestos = producto_venta.getPrecio();
					
					BigDecimal total = (CfdiReportUtils.round2(NumericUtils.bgMuliply(producto_venta.getCantidad(), precio_con_impuestos)));
					BigDecimal precio_sin_impuestos = (CfdiReportUtils.round2(NumericUtils.bgDivide(precio_con_impuestos, impuesto_divisor)));
					BigDecimal importe = (CfdiReportUtils.round2(NumericUtils.bgMuliply(producto_venta.getCantidad(), precio_sin_impuestos)));
					
					BigDecimal tax_trasladado = (NumericUtils.bgDel(total, importe)); // (impuesto trasladado)
					BigDecimal tax_base = CfdiReportUtils.solveTaxBase(tax_trasladado, impuesto.getPorcentaje(), importe, "1-" + folio);
					
					JSONObject tax_json = new JSONObject();
					tax_json.put("b", tax_base);
					tax_json.put("s", impuesto.getSiglas());
					tax_json.put("pos", impuesto.getPosicion());
					tax_json.put("por", impuesto.getPorcentaje());
					tax_json.put("t", impuesto.getTipo());
					tax_json.put("l", impuesto.isLocal());
					tax_json.put("v", tax_trasladado);
					
					total_impuestos = (NumericUtils.bgAdd(total_impuestos, tax_base));
					total_impuestos_trasladados = (NumericUtils.bgAdd(total_impuestos_trasladados, tax_trasladado));
					
					// The stored price becomes tax-exclusive, and the sale subtotal, tax and total
					// accumulate the rounded line values.
					producto_venta.setPrecio(precio_sin_impuestos);
					producto_venta.setImporte(importe);
					producto_venta.setDescuento(NumericUtils.ZERO);
					producto_venta.setImpuestos(tax_trasladado);
					producto_venta.setTotal(total);
					producto_venta.setImpuestosJson(new JSONObject().put(impuesto.getNombreUnico(), tax_json).toString());
					
					venta.setSubtotal(NumericUtils.bgAdd(venta.getSubtotal(), importe));
					venta.setImpuestos(NumericUtils.bgAdd(venta.getImpuestos(), tax_trasladado));
					venta.setTotal(NumericUtils.bgAdd(venta.getTotal(), total));
				}
				
				// The sale's tax JSON sums the line bases into b and the line tax amounts into v.
				JSONObject tax_json = new JSONObject();
				tax_json.put("b", total_impuestos);
				tax_json.put("s", impuesto.getSiglas());
				tax_json.put("pos", impuesto.getPosicion());
				tax_json.put("por", impuesto.getPorcentaje());
				tax_json.put("t", impuesto.getTipo());
				tax_json.put("l", impuesto.isLocal());
				tax_json.put("v", total_impuestos_trasladados);
				
				venta.setImpuestosJson(new JSONObject().put(impuesto.getNombreUnico(), tax_json).toString());
				
				// This product cache spans only this ticket, so an article on several price lines
				// is looked up once.
				Map<Integer, ProductoDto> productos_por_integrar = new HashMap<>();
				ProductDao dao_productos = this.dataContext.productoDao();
				
				//- Verificamos que existan todos los productos, si no entonces los creamos
				for(ProductoVentaDto producto_venta : detalles_venta)
				{
					if(productos_por_integrar.containsKey(producto_venta.getProductoId()))
					{
						continue;
					}
					
					ProductoDto el_producto = dao_productos.findProducto(
							CollectionUtils.toList(
									FilterFactory.eq("e.id", producto_venta.getProductoId())
							)
					);
					
					// Missing products are created with the same defaults as in the bulk import,
					// using the article id as the product id.
					if(el_producto == null)
					{
						el_producto = new ProductoDto();
						
						el_producto.setId(producto_venta.getProductoId());
						el_producto.setCodigoSat(producto_venta.getProductoCodigoSat());
						el_producto.setUnidadSat(producto_venta.getProductoUnidadSat());
						el_producto.setCodigo(producto_venta.getProductoCodigo());
						el_producto.setCodigoInterno(producto_venta.getProductoCodigoInterno());
						el_producto.setUnidad(producto_venta.getProductoUnidad());
						el_producto.setDescripcion(producto_venta.getProductoDescripcion());
						el_producto.setTipo("Producto");
						el_producto.setSeccion("");
						el_producto.setFamilia("");
						el_producto.setMinimo(NumericUtils.ZERO);
						el_producto.setMaximo(NumericUtils.ZERO);
						el_producto.setNoSeVende(false);
						el_producto.setInventario(true);
						el_producto.setPerecedero(false);
						el_producto.setCostoVenta(NumericUtils.ZERO);
						el_producto.setDeshabilitado(false);
						el_producto.setIncluyeImpuestos(false);
						el_producto.setMetodoInventario("PEPS");
						el_producto.setPareto(null);
						el_producto.setExtra(null);
						
						dao_productos.saveProductOptional(el_producto, true);
					}
					
					productos_por_integrar.put(el_producto.getId(), el_producto);
				}
				
				int venta_id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
				
				// Same column values as the bulk import insert, with productos set to the number
				// of merged lines.
				executeUpdate2(
						Query.insert(getConnectionProvider().getDialect(), "venta")
								.addValue("id", venta_id)
								.addValue("tipo", "Venta")
								.addValue("fecha", venta.getFecha())
								.addValue("ventacaja_id", null)
								.addValue("terminal_id", null)
								.addValue("sucursal_id", sucursalId == 0 ? null : sucursalId)
								.addValue("folio", venta.getFolio())
								.addValue("folioi", 0)
								.addValue("remision", false)
								.addValue("cajero", "Importación")
								.addValue("subtotal", venta.getSubtotal())
								.addValue("descuento", NumericUtils.ZERO)
								.addValue("impuestos", venta.getImpuestos())
								.addValue("total", venta.getTotal())
								.addValue("pago", venta.getTotal())
								.addValue("cambio", NumericUtils.ZERO)
								.addValue("moneda", "MXN")
								.addValue("montousd", NumericUtils.ZERO)
								.addValue("metodopago", PaymentFormCatalog.cash.getDescription())
								.addValue("documento", null)
								.addValue("documentodos", null)
								.addValue("documentotres", null)
								.addValue("cliente_id", null)
								.addValue("ingreso_id", null)
								.addValue("status", "Vigente")
								.addValue("productos", detalles_venta.size())
								.addValue("mpdetalle", null)
								.addValue("impuestosjson", venta.getImpuestosJson())
								.addValue("devuelta_id", null)
								.addValue("convertida_id", null)
								.addValue("observaciones", null)
								.addValue("impresiones", 0)
								.addValue("statusbanco", null)
								.addValue("tipodocumento", null)
				);
				
				for(ProductoVentaDto producto_venta : detalles_venta)
				{
					int productoventa_id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
					
					executeUpdate2(
							Query.insert(getConnectionProvider().getDialect(), "productoventa")
									.addValue("id", productoventa_id)
									.addValue("venta_id", venta_id)
									.addValue("producto_id", producto_venta.getProductoId())
									.addValue("cantidad", producto_venta.getCantidad())
									.addValue("precio", producto_venta.getPrecio())
									.addValue("importe", producto_venta.getImporte())
									.addValue("descuento", NumericUtils.ZERO)
									.addValue("impuestos", producto_venta.getImpuestos())
									.addValue("total", producto_venta.getTotal())
									.addValue("impuestosjson", producto_venta.getImpuestosJson())
									.addValue("movimiento_id", null)
									.addValue("virtual_id", null)
									.addValue("padre_id", null)
									.addValue("devuelto_id", null)
									.addValue("extra", null)
					);
				}
				
				// The ticket is marked as imported only after the local inserts have run, and the
				// commit right after makes that mark permanent.
				sst = connection.prepareStatement(
						"update TIQUETSCAB set IMPORTADO = ? where SERIE = ? and NUMERO = ?"
				);
				
				sst.setBoolean(1, true);
				sst.setString(2, serie);
				sst.setInt(3, numero);
				
				sst.executeUpdate();
				
				DbConnections.closeStatement(sst);
				
				DbConnections.commit(connection);
				
				// After the commit the sale is read back from the local tables by its new id, so
				// the caller gets the stored record rather than the object built here.
				venta = this.dataContext.ventaDao().findSale(
						CollectionUtils.toList(
								FilterFactory.eq("e.id", venta_id)
						)
				);
			}
			catch(Exception exc)
			{
				// On failure the remote update is rolled back and the exception rethrown wrapped;
				// the connection is closed in finally either way.
				exc.printStackTrace();
				DbConnections.rollback(connection);
				throw new RuntimeException(exc);
			}
			finally
			{
				DbConnections.closeConnection(connection);
			}
		}
		
		// Returns either the sale found locally at the start or the one just imported; a failed
		// import throws instead of returning.
		return venta;
	}
	
	/**
	 * Cancela la venta marcada como importada
	 *
	 * @param id Identificador de la venta
	 */
	@Override
	public void cancelSale(int id)
	{
		Assert.isTrue(id > 0, "El id de la venta es inválido");
		VentaDto venta = this.dataContext.ventaDao().findSale(
				FilterBuilders.byId(id)
		);
		
		// Only an imported, not yet invoiced sale can be cancelled: cajero must be Importación as
		// written by the import, the ingreso id must be 0, and the configuration value read here
		// must be FronRest after trimming.
		Assert.isTrue("Importación".equals(venta.getCajero()), "La venta no es importada");
		Assert.isTrue(venta.getIngresoId() == 0, "La venta ya fué facturada");
		Assert.isTrue(
				"FronRest".equals(
						StringUtils.trimToNull(this.dataContext.configuracionDao().getString("__750__"))
				),
				"La importación de ventas no está habilitada para Front Rest"
		);
		
		// The sale's branch id becomes the string key of the connection configuration, the same
		// key the import looked up.
		String sucursalId = Integer.toString(venta.getSucursalId());
		JSONObject configuracion = this.dataContext.configuracionDao().getJsonObject("__751__");
		
		Assert.isTrue(configuracion.has(sucursalId),
					  "No se ha definido la conexión a la sucursal o matriz con id: " + sucursalId);
		
		Connection connection = DbConnections.openConnectionFromJson(configuracion.getJSONObject(sucursalId));
		DbConnections.setAutoCommit(connection, false);
		
		PreparedStatement sst = null;
		
		try
		{
			// Assumes the folio is the series, a dash and the number. For example "T001-123"
			// gives serie "T001" and numero 123; the series is split at the last dash.
			String serie = StringUtils.substringBeforeLast(venta.getFolio(), "-");
			int numero = Integer.parseInt(StringUtils.substringAfterLast(venta.getFolio(), "-"));
			
			// Line rows are deleted before the sale row that they reference through venta_id.
			executeUpdate2(
					Query.delete(getConnectionProvider().getDialect(), "productoventa as e")
							.add(
									Restrictions.eq("e.venta_id", venta.getId())
							)
			);
			
			executeUpdate2(
					Query.delete(getConnectionProvider().getDialect(), "venta as e")
							.add(
									Restrictions.eq("e.id", venta.getId())
							)
			);
			
			// Clearing IMPORTADO puts the ticket back among those both import paths select, so it
			// can be imported again.
			sst = connection.prepareStatement(
					"update TIQUETSCAB set IMPORTADO = NULL where SERIE = ? and NUMERO = ?"
			);
			
			sst.setString(1, serie);
			sst.setInt(2, numero);
			sst.executeUpdate();
			
			// Commits the IMPORTADO reset; a failure rolls it back and rethrows wrapped in a
			// RuntimeException.
			DbConnections.commit(connection);
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			DbConnections.rollback(connection);
			throw new RuntimeException(exc);
		}
		finally
		{
			DbConnections.closeConnection(connection);
		}
	}
	
	/**
	 * Prueba la conexión a la base MS SQL con los datos proporcionados
	 *
	 * @param servidor            Servidor de Sql Server
	 * @param instancia           Nombre de la instancia del servidor Sql Server
	 * @param puerto              Puerto usado por el servidor
	 * @param db                  Nombre de la base de datos
	 * @param usr                 Usuario para conectar el servidor
	 * @param pss                 Password del usuario
	 *
	 * @return Mensaje de operación exitosa o mensaje de error
	 */
	@Override
	public String buildSaleFolio(String servidor, String instancia, int puerto, String db, String usr, String pss)
	{
		// Every argument is checked by Spring's Assert before the try, so an empty value or a port
		// of zero or less throws IllegalArgumentException instead of returning a message.
		Assert.hasText(servidor, "El servidor es requerido");
		Assert.hasText(instancia, "La instancia es requerida");
		Assert.isTrue(puerto > 0, "El puerto es requerido");
		Assert.hasText(db, "La base es requerida");
		Assert.hasText(usr, "El usuario es requerido");
		Assert.hasText(pss, "La clave es requerida");
		
		try
		{
			// Opens a SQL Server connection only to test it; nothing is read or written.
			Connection connection = DbConnections
					.openSqlServerConnection(servidor, instancia, puerto, db, usr, pss);
			
			// Returns whatever closeConnection reports after closing; any failure while opening or
			// closing is caught and its message returned instead.
			return DbConnections.closeConnection(connection);
		}
		catch(Exception exc)
		{
			return exc.getMessage();
		}
	}
}
