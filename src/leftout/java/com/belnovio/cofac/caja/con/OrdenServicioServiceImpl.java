/*
 * Manages service orders and their material lines in the ordenservicio and productoordenservicio
 * tables, from creation through finishing, cancelling and billing. Creation and update check the
 * order and each line against the client, order type and product catalogs, add up line totals and
 * per-tax bases, and write the rows; when inventory is enabled they also create or adjust one
 * stock movement per line. An order moves from "Abierta" to "Terminada" or "Cancelada". Editing
 * and deleting require the open state, and a finished order can be linked once to either a cash
 * sale or a direct invoice. The list and line queries at the end feed findOne and findLine, which
 * update, delete, finish, cancel and the billing methods use to reload the stored order and its
 * lines before acting.
 */
package com.belnovio.cofac.caja.con;

import com.belnovio.cofac.core.api.dao.ventas.OrdenServicioService;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.inventario.querier.AbstractOrdenServicioService;
import com.belnovio.cofac.core.mapper.row.ventas.OrdenServicioRowMapper;
import com.belnovio.cofac.core.mapper.row.ventas.ProductoOrdenServicioRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class OrdenServicioServiceImpl extends AbstractOrdenServicioService implements OrdenServicioService {

	/**
	 * Source of the DAOs this service delegates to: clients, order types, products, attribute
	 * entities, configuration, taxes, stock movements, sales and invoices.
	 */
	@Autowired
	private EmpresaDataContext dataContext;

	/**
	 * Monitor held by create, so two creations through this instance cannot interleave reading the
	 * next folio and inserting the order; update, which can also assign a folio, does not take it.
	 */
	private final Object lock = new Object();

	/**
	 * Returns one more than the largest folio stored for the series. The series is trimmed before
	 * comparing against e.serie, and null becomes the empty string. Example: if folios 1, 2 and 7
	 * exist under "A", nextFolio("A") returns 8.
	 */
	@Override
	public int nextFolio(String serie) {
		return queryInt(Query.select(getQueryContext().getDataSource(), "ordenservicio as e")
				.setProjection(Projections.free("max(e.folio)", "max"))
				.add(Restrictions.eq("e.serie", StringUtils.trimToEmpty(serie)))) + 1;
	}

	/**
	 * Header checks shared by create and update. Each failure raises IllegalArgumentException from
	 * Spring's Assert with the given message. The series only has to be non-null, so an empty
	 * series is accepted, while responsable, descripcion and lugar must contain non-whitespace
	 * text.
	 */
	private void validate(OrdenServicioDto orden) {
		Assert.notNull(orden, "La orden es inválida");
		Assert.isTrue(orden.getClienteId() > 0, "El id del cliente es inválido");
		Assert.isTrue(orden.getTipoId() > 0, "El id del tipo es inválido");
		Assert.notNull(orden.getFecha(), "La fecha de servicio es requerida");
		Assert.hasText(orden.getResponsable(), "El responsable es requerido");
		Assert.notNull(orden.getSerie(), "La serie es requerida");
		Assert.hasText(orden.getDescripcion(), "La descripción del servicio es requerida");
		Assert.hasText(orden.getLugar(), "El lugar del servicio es requerido");
		Assert.notNull(orden.getSubtotal(), "El subtotal es inválido");
		Assert.notNull(orden.getDescuento(), "El descuento es inválido");
		Assert.notNull(orden.getImpuestos(), "Los impuestos son inválidoo");
		Assert.notNull(orden.getTotal(), "El total es inválido");
	}

	/**
	 * Runs the whole creation while holding lock; the returned value is the new order id taken
	 * from the sequence.
	 */
	@Override
	public int create(OrdenServicioDto orden, List<ProductoOrdenServicioDto> productos) {
		synchronized (lock) {
			return insertOrden(orden, productos);
		}
	}

	/**
	 * Builds and inserts an open order with its lines. The input checks all run before the first
	 * write, so rejected input leaves no rows. The order must be new (id zero), and a null product
	 * list is treated as an order with no materials.
	 */
	private int insertOrden(OrdenServicioDto orden, List<ProductoOrdenServicioDto> productos) {

		validate(orden);

		Assert.isTrue(orden.getId() == 0, "El id de la orden debe ser cero");

		if (productos == null) {
			productos = Collections.emptyList();
		}

		// 1. Validate

		PersonaDto cliente = dataContext.personaDao().findOne(FilterBuilder.filterById(orden.getClienteId()));
		Assert.notNull(cliente, "El cliente no existe con el id proporcionado");

		// Both the client and the type must exist; the type's flags for repair, material breakdown
		// and service breakdown drive later steps here and in finish.
		TipoOrdenServicioDto tipo = dataContext.tipoOrdenServicioDao().findOne(FilterBuilder.filterById(orden.getTipoId()));
		Assert.notNull(tipo, "El cliente no existe con el id proporcionado");

		// Repair-type orders must carry the client's report text.
		if (tipo.isReparacion()) {
			Assert.hasText(orden.getReporte(), "El reporte del cliente es requerido");
		}

		// 2.0 Validate line items
		for (ProductoOrdenServicioDto producto : productos) {
			// Line rules: a product id is required, and quantity, price, amount and discount must
			// be non-null. Quantity, price and amount must be strictly positive, while the
			// discount may be zero.
			Assert.isTrue(producto.getProductoId() > 0, "El producto es requerido");
			Assert.notNull(producto.getCantidad(), "La cantidad es inválida");
			Assert.notNull(producto.getPrecio(), "El precio de venta es inválido");
			Assert.notNull(producto.getImporte(), "El importe es inválido");
			Assert.notNull(producto.getDescuento(), "El descuento es inválido");
			Assert.isTrue(NumericUtils.gtZero(producto.getCantidad()), "La cantidad de los productos debe ser mayor que cero");
			Assert.isTrue(NumericUtils.gtZero(producto.getPrecio()), "El costo de venta de los productos debe ser mayor que cero");
			Assert.isTrue(NumericUtils.gtZero(producto.getImporte()), "El importe de los productos debe ser mayor que cero");
			Assert.isTrue(NumericUtils.gteZero(producto.getDescuento()), "El descuento de los productos debe ser mayor o igual que cero");
		}

		// 2.1 Gather line info
		Map<String, BigDecimal> impuestosMateriales = new HashMap<>();
		// Sum of each line's total, stored as totalmateriales; an empty product list leaves it at
		// zero.
		BigDecimal totalMateriales = NumericUtils.ZERO;
		for (ProductoOrdenServicioDto producto : productos) {
			ProductoDto productoDto = dataContext.productoDao().findOne(FilterBuilder.filterById(producto.getProductoId()));
			Assert.notNull(productoDto, "El producto no existe: " + producto.getProductoCodigo());
			// Only products of type "Producto" or "Kit/Receta" are accepted as materials, so a
			// "Servicio" item is rejected here.
			Assert.isTrue("Producto".equals(productoDto.getTipo()) || "Kit/Receta".equals(productoDto.getTipo()), "Todos los materiales deben ser de tipo Producto o Kit/Receta: " + productoDto.getDescripcion());
			// An attribute entity is optional, with id zero meaning none. When one is given it
			// must exist and belong to the same attribute group as the product.
			if (producto.getEntidadId() > 0) {
				EntidadAtributoDto atributo = dataContext.atributoProductoDao().findEntidad(FilterBuilder.filterById(producto.getEntidadId()));
				Assert.notNull(atributo, "La entidad de atributos no existe con el id proporcionado");
				Assert.isTrue(atributo.getGrupoId() == productoDto.getGrupoId(), "El grupo de atributos no coincide en el producto y entidad");
			}
			totalMateriales = CurrencyUtils.add(totalMateriales, producto.getTotal());
			// When the order type breaks materials out, each line's impuestosJson must be a JSON
			// object keyed by tax, and each entry must hold a base "b"; the bases are summed per
			// key. Example: two lines with key K and bases 100 and 50 give impuestosMateriales K =
			// 150. A key absent from every line stays unmapped.
			if (tipo.isDesglosarMaterial()) {
				JSONObject impuestosMaterial = new JSONObject(producto.getImpuestosJson());
				for (String clave : impuestosMaterial.keySet()) {
					JSONObject impuestoMaterial = impuestosMaterial.getJSONObject(clave);
					impuestosMateriales.put(clave, NumericUtils.bgAdd(NumericUtils.safeBg(impuestosMateriales.get(clave)), impuestoMaterial.getBigDecimal("b")));
				}
			}
		}

		// 2.2 Get inventario activo
		boolean usaInventario = !dataContext.configuracionDao().getBoolean("__705__");
		int almacenId = 0;
		if (usaInventario) {
			// The default warehouse is read from key "0" of a configuration JSON object. A missing
			// key yields 0, which the next assertion rejects, so using inventory requires a
			// configured warehouse.
			almacenId = dataContext.configuracionDao().getJson("__707__").optInt("0", 0);
			Assert.isTrue(almacenId > 0, "No existe almacén predeterminado de donde se toman los productos para venta");
		}

		// 2.3 Create impuestos json
		JSONObject impuestosJson = null;
		// When the order carries tax amounts, its impuestosJson maps each tax key to an amount,
		// and each pair is expanded into a full entry. Each key must match the unique name of a
		// "Factura" tax. Two Factura taxes sharing a unique name make Collectors.toMap throw
		// IllegalStateException.
		if (orden.getImpuestosJson() != null) {
			Map<String, ImpuestoDto> impuestosFactura = dataContext.impuestoDao().listByTipo("Factura").stream().collect(Collectors.toMap(impuesto -> impuesto.getNombreUnico(), impuesto -> impuesto));
			impuestosJson = new JSONObject();
			JSONObject impuestosDoc = new JSONObject(orden.getImpuestosJson());
			for (String clave : impuestosDoc.keySet()) {
				BigDecimal importe = impuestosDoc.getBigDecimal(clave);
				ImpuestoDto impuesto = impuestosFactura.get(clave);
				JSONObject impuestoJson = new JSONObject();
				// For a tax with a positive rate, the base comes from CurrencyUtils.calcBase using
				// the amount, the rate and the material base for that key. For a zero-rate tax the
				// material base is used directly, and that is null when no material carried the
				// key.
				if (NumericUtils.gtZero(impuesto.getPorcentaje())) {
					impuestoJson.put("b", CurrencyUtils.calcBase(importe, impuesto.getPorcentaje(), impuestosMateriales.get(clave), ""));
				} else {
					impuestoJson.put("b", impuestosMateriales.get(clave));
				}
				// Entry fields are s for siglas, pos for position, por for percentage, t for tax
				// type, l for the local flag and v for the amount. finish writes entries of the
				// same shape and reads them back by these keys.
				impuestoJson.put("s", impuesto.getSiglas());
				impuestoJson.put("pos", impuesto.getPosicion());
				impuestoJson.put("por", impuesto.getPorcentaje());
				impuestoJson.put("t", impuesto.getTipo());
				impuestoJson.put("l", impuesto.isLocal());
				impuestoJson.put("v", importe);
				impuestosJson.put(clave, impuestoJson);
			}
		}

		// The order id comes from the shared cofac_sequence, which also numbers the line rows.
		int ordenId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
		// vendedor records the current tenant, not a value from the DTO.
		String vendedor = getTenant();
		// The folio is assigned here and written back into the DTO before the line loop, so the
		// movement notes formatted from the order already show the final folio.
		orden.setFolio(nextFolio(orden.getSerie()));
		// New orders start as "Abierta" with an empty diagnosis and observations, a zero service
		// total, and no return date, sale or invoice; finish, createSale and createInvoice fill
		// those in later.
		executeUpdate(Query.insert(getQueryContext().getDataSource(), "ordenservicio")
				.addValue("id", ordenId)
				.addValue("status", "Abierta")
				.addValue("vendedor", vendedor)
				.addValue("cliente_id", cliente.getId())
				.addValue("tipo_id", tipo.getId())
				.addValue("fecha", orden.getFecha())
				.addValue("responsable", orden.getResponsable())
				.addValue("serie", orden.getSerie())
				.addValue("folio", orden.getFolio())
				.addValue("reporte", orden.getReporte())
				.addValue("descripcion", orden.getDescripcion())
				.addValue("lugar", orden.getLugar())
				.addValue("retorno", null)
				.addValue("diagnostico", "")
				.addValue("observaciones", "")
				.addValue("totalservicio", NumericUtils.ZERO)
				.addValue("totalmateriales", totalMateriales)
				.addValue("subtotal", orden.getSubtotal())
				.addValue("descuento", orden.getDescuento())
				.addValue("impuestos", orden.getImpuestos())
				.addValue("total", orden.getTotal())
				.addValue("impuestosjson", impuestosJson != null ? impuestosJson.toString() : null)
				.addValue("venta_id", null)
				.addValue("ingreso_id", null)
		);

		// Each line gets at most one stock movement, created only when inventory is in use.
		// movimiento_id links the line to it, so update, delete, cancel and finish can later
		// adjust, revert or process that movement.
		for (ProductoOrdenServicioDto producto : productos) {

			int movimientoId = 0;
			if (usaInventario) {
				ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
				movimiento.setAlmacenId(almacenId);
				movimiento.setProductoId(producto.getProductoId());
				movimiento.setEntidadId(producto.getEntidadId());
				movimiento.setVentaCajaId(0);
				// The movement's cost is the line's sale price.
				movimiento.setCosto(producto.getPrecio());
				movimiento.setCantidad(producto.getCantidad());
				movimiento.setObservaciones("Orden de Servicio: " + CurrencyUtils.formatFolio(orden));
				// The movement DAO returns an array of ids, and only its first element is stored
				// as the line's movement.
				movimientoId = dataContext.productoMovimientoDao().create(movimiento, null, false, false)[0];
			}

			int productoOrdenId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
			// Zero entity and movement ids are stored as NULL rather than 0.
			executeUpdate(Query.insert(getQueryContext().getDataSource(), "productoordenservicio")
					.addValue("id", productoOrdenId)
					.addValue("orden_id", ordenId)
					.addValue("producto_id", producto.getProductoId())
					.addValue("cantidad", producto.getCantidad())
					.addValue("precio", producto.getPrecio())
					.addValue("importe", producto.getImporte())
					.addValue("descuento", producto.getDescuento())
					.addValue("impuestos", producto.getImpuestos())
					.addValue("total", producto.getTotal())
					.addValue("impuestosjson", producto.getImpuestosJson())
					.addValue("entidad_id", producto.getEntidadId() == 0 ? null : producto.getEntidadId())
					.addValue("movimiento_id", movimientoId == 0 ? null : movimientoId)
			);
		}

		return ordenId;
	}

	/**
	 * Edits an open order in place and reconciles its lines, with validation that mirrors create.
	 * Only header columns whose values differ from the stored order are written. Incoming lines
	 * are matched to stored lines by line id, and stored lines missing from the request are
	 * deleted with their movements reverted.
	 */
	@Override
	public void update(OrdenServicioDto orden, List<ProductoOrdenServicioDto> productos) {
		validate(orden);
		// The DTO's id selects the stored order; unlike in create, it must be positive.
		Assert.isTrue(orden.getId() > 0, "El id de la orden debe ser mayor que cero");

		if (productos == null) {
			productos = Collections.emptyList();
		}

		// 1. Validate orden

		OrdenServicioDto existente = findOne(FilterBuilder.filterById(orden.getId()));
		Assert.notNull(existente, "La orden de servicio no existe con el id proporcionado");
		// The status test checks whether the stored status is a suffix of "Abierta", which accepts
		// an open order and rejects "Terminada" and "Cancelada".
		Assert.isTrue("Abierta".endsWith(existente.getStatus()), "La orden de servicio ya fue terminada o cancelada");

		PersonaDto cliente = dataContext.personaDao().findOne(FilterBuilder.filterById(orden.getClienteId()));
		Assert.notNull(cliente, "El cliente no existe con el id proporcionado");

		TipoOrdenServicioDto tipo = dataContext.tipoOrdenServicioDao().findOne(FilterBuilder.filterById(orden.getTipoId()));
		Assert.notNull(tipo, "El cliente no existe con el id proporcionado");

		if (tipo.isReparacion()) {
			Assert.hasText(orden.getReporte(), "El reporte del cliente es requerido");
		}

		// 2.0 Validate line items
		for (ProductoOrdenServicioDto producto : productos) {
			Assert.isTrue(producto.getProductoId() > 0, "El producto es requerido");
			Assert.notNull(producto.getCantidad(), "La cantidad es inválida");
			Assert.notNull(producto.getPrecio(), "El precio de venta es inválido");
			Assert.notNull(producto.getImporte(), "El importe es inválido");
			Assert.notNull(producto.getDescuento(), "El descuento es inválido");
			Assert.isTrue(NumericUtils.gtZero(producto.getCantidad()), "La cantidad de los productos debe ser mayor que cero");
			Assert.isTrue(NumericUtils.gtZero(producto.getPrecio()), "El costo de venta de los productos debe ser mayor que cero");
			Assert.isTrue(NumericUtils.gtZero(producto.getImporte()), "El importe de los productos debe ser mayor que cero");
			Assert.isTrue(NumericUtils.gteZero(producto.getDescuento()), "El descuento de los productos debe ser mayor o igual que cero");
		}

		// 2.1 Gather line info
		Map<String, BigDecimal> impuestosMateriales = new HashMap<>();
		BigDecimal totalMateriales = NumericUtils.ZERO;
		for (ProductoOrdenServicioDto producto : productos) {
			ProductoDto productoDto = dataContext.productoDao().findOne(FilterBuilder.filterById(producto.getProductoId()));
			Assert.notNull(productoDto, "El producto no existe: " + producto.getProductoCodigo());
			// As in creation, both "Producto" and "Kit/Receta" materials are accepted.
			Assert.isTrue("Producto".equals(productoDto.getTipo()) || "Kit/Receta".equals(productoDto.getTipo()), "Todos los materiales deben ser de tipo Producto o Kit/Receta: " + producto.getProductoCodigo());
			if (producto.getEntidadId() > 0) {
				EntidadAtributoDto atributo = dataContext.atributoProductoDao().findEntidad(FilterBuilder.filterById(producto.getEntidadId()));
				Assert.notNull(atributo, "La entidad de atributos no existe con el id proporcionado");
				Assert.isTrue(atributo.getGrupoId() == productoDto.getGrupoId(), "El grupo de atributos no coincide en el producto y entidad");
			}
			totalMateriales = CurrencyUtils.add(totalMateriales, producto.getTotal());
			if (tipo.isDesglosarMaterial()) {
				JSONObject impuestosMaterial = new JSONObject(producto.getImpuestosJson());
				for (String clave : impuestosMaterial.keySet()) {
					JSONObject impuestoMaterial = impuestosMaterial.getJSONObject(clave);
					impuestosMateriales.put(clave, NumericUtils.bgAdd(NumericUtils.safeBg(impuestosMateriales.get(clave)), impuestoMaterial.getBigDecimal("b")));
				}
			}
		}

		// 2.2 Get inventario activo
		boolean usaInventario = !dataContext.configuracionDao().getBoolean("__705__");
		int almacenId = 0;
		if (usaInventario) {
			almacenId = dataContext.configuracionDao().getJson("__707__").optInt("0", 0);
			Assert.isTrue(almacenId > 0, "No existe almacén predeterminado de donde se toman los productos para venta");
		}

		// 2.3 List old entries
		Map<Integer, ProductoOrdenServicioDto> existentes = listLines(FilterBuilder.filterEq("e.orden_id", existente.getId()), null, -1, -1).stream().collect(Collectors.toMap(linea -> linea.getId(), linea -> linea));

		// 2.4 Create impuestos json
		JSONObject impuestosJson = null;
		// Same expansion as in create, recomputed from the request's materials.
		if (orden.getImpuestosJson() != null) {
			Map<String, ImpuestoDto> impuestosFactura = dataContext.impuestoDao().listByTipo("Factura").stream().collect(Collectors.toMap(impuesto -> impuesto.getNombreUnico(), impuesto -> impuesto));
			impuestosJson = new JSONObject();
			JSONObject impuestosDoc = new JSONObject(orden.getImpuestosJson());
			for (String clave : impuestosDoc.keySet()) {
				BigDecimal importe = impuestosDoc.getBigDecimal(clave);
				ImpuestoDto impuesto = impuestosFactura.get(clave);
				JSONObject impuestoJson = new JSONObject();
				if (NumericUtils.gtZero(impuesto.getPorcentaje())) {
					impuestoJson.put("b", CurrencyUtils.calcBase(importe, impuesto.getPorcentaje(), impuestosMateriales.get(clave), ""));
				} else {
					impuestoJson.put("b", impuestosMateriales.get(clave));
				}
				impuestoJson.put("s", impuesto.getSiglas());
				impuestoJson.put("pos", impuesto.getPosicion());
				impuestoJson.put("por", impuesto.getPorcentaje());
				impuestoJson.put("t", impuesto.getTipo());
				impuestoJson.put("l", impuesto.isLocal());
				impuestoJson.put("v", importe);
				impuestosJson.put(clave, impuestoJson);
			}
		}

		// Builds a sparse UPDATE: each column is added only when Helper.isDiff reports a change,
		// and the statement runs only if at least one column was added.
		Query query = Query.update(getQueryContext().getDataSource(), "ordenservicio");
		if (existente.getClienteId() != cliente.getId()) {
			query.addValue("cliente_id", cliente.getId());
		}
		if (existente.getTipoId() != tipo.getId()) {
			query.addValue("tipo_id", tipo.getId());
		}
		if (Helper.isDiff(existente.getFecha(), orden.getFecha())) {
			query.addValue("fecha", orden.getFecha());
		}
		if (Helper.isDiff(existente.getResponsable(), orden.getResponsable())) {
			query.addValue("responsable", orden.getResponsable());
		}
		// Changing the series takes a fresh folio under the new series and writes it back into the
		// DTO. Otherwise, a caller-supplied folio that differs from the stored one is written as
		// given. Example: moving an order from series A to B when B's highest folio is 12 stores
		// folio 13.
		if (Helper.isDiff(existente.getSerie(), orden.getSerie())) {
			query.addValue("serie", orden.getSerie());
			orden.setFolio(nextFolio(orden.getSerie()));
			query.addValue("folio", orden.getFolio());
		} else {
			if (existente.getFolio() != orden.getFolio()) {
				query.addValue("folio", orden.getFolio());
			}
		}
		if (Helper.isDiff(existente.getReporte(), orden.getReporte())) {
			query.addValue("reporte", orden.getReporte());
		}
		if (Helper.isDiff(existente.getDescripcion(), orden.getDescripcion())) {
			query.addValue("descripcion", orden.getDescripcion());
		}
		if (Helper.isDiff(existente.getLugar(), orden.getLugar())) {
			query.addValue("lugar", orden.getLugar());
		}
		// totalmateriales is compared with the total just recomputed from the request lines, not
		// with a DTO field.
		if (Helper.isDiff(existente.getTotalMateriales(), totalMateriales)) {
			query.addValue("totalmateriales", totalMateriales);
		}
		if (Helper.isDiff(existente.getSubtotal(), orden.getSubtotal())) {
			query.addValue("subtotal", orden.getSubtotal());
		}
		if (Helper.isDiff(existente.getDescuento(), orden.getDescuento())) {
			query.addValue("descuento", orden.getDescuento());
		}
		if (Helper.isDiff(existente.getImpuestos(), orden.getImpuestos())) {
			query.addValue("impuestos", orden.getImpuestos());
		}
		if (Helper.isDiff(existente.getTotal(), orden.getTotal())) {
			query.addValue("total", orden.getTotal());
		}
		// Tax JSON is compared with isDiffJson rather than as raw text, and a null expansion
		// stores NULL.
		if (Helper.isDiffJson(existente.getImpuestosJson(), impuestosJson != null ? impuestosJson.toString() : null)) {
			query.addValue("impuestosjson", impuestosJson != null ? impuestosJson.toString() : null);
		}
		if (query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", existente.getId()));
			executeUpdate(query);
		}

		for (ProductoOrdenServicioDto producto : productos) {

			// A request line whose id is not among the stored lines, such as a new line with id 0,
			// goes to the insert branch.
			ProductoOrdenServicioDto productoExistente = existentes.remove(producto.getId());
			if (productoExistente != null) {
				// Only amounts and tax data are updated on a matched line; the product, attribute
				// entity and movement link stay as stored.
				Query queryLinea = Query.update(getQueryContext().getDataSource(), "productoordenservicio");
				if (Helper.isDiff(productoExistente.getCantidad(), producto.getCantidad())) {
					queryLinea.addValue("cantidad", producto.getCantidad());
				}
				if (Helper.isDiff(productoExistente.getPrecio(), producto.getPrecio())) {
					queryLinea.addValue("precio", producto.getPrecio());
				}
				if (Helper.isDiff(productoExistente.getImporte(), producto.getImporte())) {
					queryLinea.addValue("importe", producto.getImporte());
				}
				if (Helper.isDiff(productoExistente.getDescuento(), producto.getDescuento())) {
					queryLinea.addValue("descuento", producto.getDescuento());
				}
				if (Helper.isDiff(productoExistente.getImpuestos(), producto.getImpuestos())) {
					queryLinea.addValue("impuestos", producto.getImpuestos());
				}
				if (Helper.isDiff(productoExistente.getTotal(), producto.getTotal())) {
					queryLinea.addValue("total", producto.getTotal());
				}
				if (Helper.isDiffJson(productoExistente.getImpuestosJson(), producto.getImpuestosJson())) {
					queryLinea.addValue("impuestosjson", producto.getImpuestosJson());
				}
				if (queryLinea.getValues().size() > 0) {
					queryLinea.add(Restrictions.eq("id", productoExistente.getId()));
					executeUpdate(queryLinea);
				}
				// The linked movement always receives the request's quantity and price, even when
				// the line row itself was unchanged. A matched line without a movement does not
				// get one here.
				if (productoExistente.getMovimientoId() > 0) {
					dataContext.productoMovimientoDao().updateCantidadCosto(productoExistente.getMovimientoId(), producto.getCantidad(), producto.getPrecio());
				}
			} else {
				// New lines are inserted as in create, under the stored order's id. The movement
				// note uses orden's folio, which the series branch above may have changed.
				int movimientoId = 0;
				if (usaInventario) {
					ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
					movimiento.setAlmacenId(almacenId);
					movimiento.setProductoId(producto.getProductoId());
					movimiento.setEntidadId(producto.getEntidadId());
					movimiento.setVentaCajaId(0);
					movimiento.setCosto(producto.getPrecio());
					movimiento.setCantidad(producto.getCantidad());
					movimiento.setObservaciones("Orden de Servicio: " + CurrencyUtils.formatFolio(orden));
					movimientoId = dataContext.productoMovimientoDao().create(movimiento, null, false, false)[0];
				}
				int productoOrdenId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
				executeUpdate(Query.insert(getQueryContext().getDataSource(), "productoordenservicio")
						.addValue("id", productoOrdenId)
						.addValue("orden_id", existente.getId())
						.addValue("producto_id", producto.getProductoId())
						.addValue("cantidad", producto.getCantidad())
						.addValue("precio", producto.getPrecio())
						.addValue("importe", producto.getImporte())
						.addValue("descuento", producto.getDescuento())
						.addValue("impuestos", producto.getImpuestos())
						.addValue("total", producto.getTotal())
						.addValue("impuestosjson", producto.getImpuestosJson())
						.addValue("entidad_id", producto.getEntidadId() == 0 ? null : producto.getEntidadId())
						.addValue("movimiento_id", movimientoId == 0 ? null : movimientoId)
				);
			}
		}

		// Any stored lines left over were dropped from the request: each row is deleted and its
		// movement is reverted through the movement DAO.
		for (ProductoOrdenServicioDto eliminado : existentes.values()) {
			executeUpdate(Query.delete(getQueryContext().getDataSource(), "productoordenservicio").add(Restrictions.eq("id", eliminado.getId())));
			if (eliminado.getMovimientoId() > 0) {
				dataContext.productoMovimientoDao().revert(eliminado.getMovimientoId(), 0);
			}
		}
	}

	/**
	 * Removes an open order outright. The lines are listed first because their movement ids are
	 * needed after the line rows are gone. Line rows are deleted before the order row they
	 * reference, and each linked movement is reverted.
	 */
	@Override
	public void delete(int id) {
		OrdenServicioDto orden = findOne(FilterBuilder.filterById(id));
		Assert.notNull(orden, "La orden de servicio no existe con el id proporcionado");
		Assert.isTrue("Abierta".endsWith(orden.getStatus()), "La orden de servicio ya fue terminada o cancelada");
		List<ProductoOrdenServicioDto> lineas = listLines(FilterBuilder.filterEq("e.orden_id", orden.getId()), null, -1, -1);
		executeUpdate(Query.delete(getQueryContext().getDataSource(), "productoordenservicio").add(Restrictions.eq("orden_id", orden.getId())));
		for (ProductoOrdenServicioDto linea : lineas) {
			if (linea.getMovimientoId() > 0) {
				dataContext.productoMovimientoDao().revert(linea.getMovimientoId(), 0);
			}
		}
		executeUpdate(Query.delete(getQueryContext().getDataSource(), "ordenservicio").add(Restrictions.eq("id", orden.getId())));
	}

	/**
	 * Closes an open order as "Terminada". It can also add the service itself as a line and
	 * recompute the order totals and tax JSON, then it passes each line's stock movement to
	 * processMovement. totalServicio is stored as given in every case.
	 */
	@Override
	public void finish(int orderId, int productId, BigDecimal totalServicio, Date retorno, String diagnostico, String observaciones) {
		OrdenServicioDto orden = findOne(FilterBuilder.filterById(orderId));
		Assert.notNull(orden, "La orden de servicio no existe con el id proporcionado");
		Assert.isTrue("Abierta".endsWith(orden.getStatus()), "La orden de servicio ya fue terminada o cancelada");
		// tipo is used without a null check, so the order's stored type is expected to exist.
		TipoOrdenServicioDto tipo = dataContext.tipoOrdenServicioDao().findOne(FilterBuilder.filterById(orden.getTipoId()));
		ProductoDto productoServicio = null;
		// When the type breaks out the service, productId must be a catalog product of type
		// "Servicio" and the service total must be positive. A null total is read as zero and
		// rejected.
		if (tipo.isDesglosarServicio()) {
			productoServicio = dataContext.productoDao().findOne(FilterBuilder.filterById(productId));
			Assert.notNull(productoServicio, "El servicio no existe en el catálogo con el id proporcionado");
			Assert.isTrue("Servicio".equals(productoServicio.getTipo()), "El producto no es de tipo servicio");
			Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(totalServicio)), "Se requiere el precio total del servicio cuando el tipo lo desglosa");
		}
		if (tipo.isReparacion()) {
			Assert.hasText(diagnostico, "El diagnóstico es requerido cuando el tipo de servicio es por reparación");
		}
		// Lines are listed before the service line is inserted, so lineas holds only the
		// materials.
		List<ProductoOrdenServicioDto> lineas = listLines(FilterBuilder.filterEq("e.orden_id", orden.getId()), null, -1, -1);
		Query query = Query.update(getQueryContext().getDataSource(), "ordenservicio")
				.addValue("status", "Terminada")
				.addValue("totalservicio", totalServicio)
				.add(Restrictions.eq("id", orden.getId()));
		if (tipo.isDesglosarServicio()) {
			List<ImpuestoDto> impuestos = dataContext.impuestoDao().listByTipo("Factura");
			List<String> claves = CfdiTaxUtils.getProductoImpuestosKeys(productoServicio);
			// tasaTotal is the net rate of the Factura taxes the service product carries.
			// "Traslado" rates add and "Retension" rates subtract; taxes of other types are
			// ignored.
			BigDecimal tasaTotal = NumericUtils.ZERO;
			for (ImpuestoDto impuesto : impuestos) {
				if (claves.contains(impuesto.getNombreUnico())) {
					if ("Traslado".equals(impuesto.getTipo())) {
						tasaTotal = CurrencyUtils.add(tasaTotal, impuesto.getPorcentaje());
					} else if ("Retension".equals(impuesto.getTipo())) {
						tasaTotal = CurrencyUtils.subtract(tasaTotal, impuesto.getPorcentaje());
					}
				}
			}
			// The service total is treated as tax-inclusive and divided by one plus the net rate
			// to get the base. Example: a total of 116 with a single 16 percent Traslado gives 116
			// / 1.16 = 100. Adding a 4 percent Retension makes the net rate 12, giving 116 / 1.12,
			// about 103.57 after rounding.
			BigDecimal base = CurrencyUtils.round(NumericUtils.bgDivide(totalServicio, NumericUtils.bgAdd(NumericUtils.bgDivide(tasaTotal, NumericUtils.ONE_HUNDRED), NumericUtils.ONE)));
			BigDecimal impuestosTotal = NumericUtils.ZERO;
			JSONObject impuestosNuevo = new JSONObject();
			for (ImpuestoDto impuesto : impuestos) {
				if (claves.contains(impuesto.getNombreUnico())) {
					// Each tax amount is rounded separately, so the base plus the signed tax
					// amounts can differ slightly from totalServicio.
					BigDecimal importeImpuesto = CurrencyUtils.round(NumericUtils.bgAmountOfPercent(base, impuesto.getPorcentaje()));
					JSONObject impuestoNuevo = new JSONObject();
					impuestoNuevo.put("b", base);
					impuestoNuevo.put("s", impuesto.getSiglas());
					impuestoNuevo.put("pos", impuesto.getPosicion());
					impuestoNuevo.put("por", impuesto.getPorcentaje());
					impuestoNuevo.put("t", impuesto.getTipo());
					impuestoNuevo.put("l", impuesto.isLocal());
					impuestoNuevo.put("v", importeImpuesto);
					impuestosNuevo.put(impuesto.getNombreUnico(), impuestoNuevo);
					if ("Traslado".equals(impuesto.getTipo())) {
						impuestosTotal = CurrencyUtils.add(impuestosTotal, importeImpuesto);
					} else if ("Retension".equals(impuesto.getTipo())) {
						impuestosTotal = CurrencyUtils.subtract(impuestosTotal, importeImpuesto);
					}
				}
			}
			BigDecimal totalConImpuesto = CurrencyUtils.add(base, impuestosTotal);
			// The service becomes a new line with quantity one, price and amount equal to the
			// base, no discount, and no attribute entity or stock movement.
			int productoOrdenId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
			executeUpdate(Query.insert(getQueryContext().getDataSource(), "productoordenservicio")
					.addValue("id", productoOrdenId)
					.addValue("orden_id", orden.getId())
					.addValue("producto_id", productId)
					.addValue("cantidad", NumericUtils.ONE)
					.addValue("precio", base)
					.addValue("importe", base)
					.addValue("descuento", NumericUtils.ZERO)
					.addValue("impuestos", impuestosTotal)
					.addValue("total", totalConImpuesto)
					.addValue("impuestosjson", impuestosNuevo.toString())
					.addValue("entidad_id", null)
					.addValue("movimiento_id", null)
			);
			// The order's stored tax entries are kept for their metadata, but their base and
			// amount are reset to zero before the service and material taxes are added up again.
			JSONObject impuestosExistentes = orden.getImpuestosJson() != null ? new JSONObject(orden.getImpuestosJson()) : new JSONObject();
			for (String clave : impuestosExistentes.keySet()) {
				JSONObject impuestoJson = impuestosExistentes.getJSONObject(clave);
				impuestoJson.put("b", NumericUtils.ZERO);
				impuestoJson.put("v", NumericUtils.ZERO);
			}
			Map<String, BigDecimal> basesPorClave = new HashMap<>();
			// Each service tax records the service base in basesPorClave. A key the order did not
			// yet have gets a new entry copied from the service entry, and each entry's amount
			// starts from the service tax amount.
			for (String clave : impuestosNuevo.keySet()) {
				basesPorClave.put(clave, base);
				JSONObject impuestoExistente = impuestosExistentes.optJSONObject(clave);
				if (impuestoExistente == null) {
					JSONObject impuestoNuevo = impuestosNuevo.getJSONObject(clave);
					impuestoExistente = new JSONObject();
					impuestoExistente.put("b", NumericUtils.ZERO);
					impuestoExistente.put("s", impuestoNuevo.getString("s"));
					impuestoExistente.put("pos", impuestoNuevo.getInt("pos"));
					impuestoExistente.put("por", impuestoNuevo.getBigDecimal("por"));
					impuestoExistente.put("t", impuestoNuevo.getString("t"));
					impuestoExistente.put("l", impuestoNuevo.getBoolean("l"));
					impuestosExistentes.put(clave, impuestoExistente);
				}
				impuestoExistente.put("v", impuestosNuevo.getJSONObject(clave).optBigDecimal("v", NumericUtils.ZERO));
			}
			BigDecimal subtotal = base;
			BigDecimal descuento = NumericUtils.ZERO;
			// With materials broken out, the line amounts, discounts, taxes and totals are added
			// onto the service figures; otherwise the order totals reflect the service alone. Each
			// key in a line's tax JSON must already exist among the order's tax entries, because
			// getJSONObject throws JSONException when it is missing.
			if (tipo.isDesglosarMaterial()) {
				for (ProductoOrdenServicioDto linea : lineas) {
					subtotal = NumericUtils.bgAdd(subtotal, linea.getImporte());
					descuento = NumericUtils.bgAdd(descuento, linea.getDescuento());
					impuestosTotal = NumericUtils.bgAdd(impuestosTotal, linea.getImpuestos());
					totalConImpuesto = NumericUtils.bgAdd(totalConImpuesto, linea.getTotal());
					JSONObject impuestosLinea = new JSONObject(linea.getImpuestosJson());
					for (String clave : impuestosLinea.keySet()) {
						JSONObject impuestoExistente = impuestosExistentes.getJSONObject(clave);
						JSONObject impuestoLinea = impuestosLinea.getJSONObject(clave);
						impuestoExistente.put("b", CurrencyUtils.add(impuestoExistente.getBigDecimal("b"), impuestoLinea.getBigDecimal("b")));
						impuestoExistente.put("v", CurrencyUtils.add(impuestoExistente.optBigDecimal("v", NumericUtils.ZERO), impuestoLinea.optBigDecimal("v", NumericUtils.ZERO)));
					}
				}
			}
			// A final pass replaces every entry's base. Taxes with a positive rate get calcBase of
			// the accumulated amount, the rate and the service base for that key. Zero-rate taxes
			// take the service base, which is null for keys the service does not carry.
			for (String clave : impuestosExistentes.keySet()) {
				JSONObject impuestoJson = impuestosExistentes.getJSONObject(clave);
				BigDecimal baseClave = basesPorClave.get(clave);
				BigDecimal porcentaje = impuestoJson.getBigDecimal("por");
				BigDecimal valor = impuestoJson.optBigDecimal("v", NumericUtils.ZERO);
				if (NumericUtils.gtZero(porcentaje)) {
					impuestoJson.put("b", CurrencyUtils.calcBase(valor, porcentaje, baseClave, ""));
				} else {
					impuestoJson.put("b", baseClave);
				}
			}
			// Totals and tax JSON are written only when the service is broken out; otherwise the
			// stored subtotal, discount, taxes and tax JSON are left as they were.
			query.addValue("subtotal", subtotal)
					.addValue("descuento", descuento)
					.addValue("impuestos", impuestosTotal)
					.addValue("total", totalConImpuesto)
					.addValue("impuestosjson", impuestosExistentes.toString());
		}

		// A null return date, or blank diagnosis or observations, are skipped so they cannot clear
		// stored values.
		if (retorno != null) {
			query.addValue("retorno", retorno);
		}
		if (StringUtils.trimToNull(diagnostico) != null) {
			query.addValue("diagnostico", diagnostico);
		}
		if (StringUtils.trimToNull(observaciones) != null) {
			query.addValue("observaciones", observaciones);
		}
		// The order row is updated before any movement is processed.
		executeUpdate(query);

		// procesa los movimientos de almacén ligados a las partidas de la orden
		for (ProductoOrdenServicioDto linea : lineas) {
			// Lines without a stock movement need no processing.
			if (linea.getMovimientoId() == 0) {
				continue;
			}
			// The movement and product are loaded by id without null checks, so both are expected
			// to exist. Virtual movements are not processed themselves.
			ProductoMovimientoDto movimiento = dataContext.productoMovimientoDao().findOne(FilterBuilder.filterById(linea.getMovimientoId()));
			ProductoDto productoLinea = dataContext.productoDao().findOne(FilterBuilder.filterById(linea.getProductoId()));
			if (!movimiento.isVirtual()) {
				processMovement(productoLinea, movimiento.getAlmacenId(), movimiento.getCantidad(), movimiento.getFecha(), movimiento.getId());
			}
			if ("Kit/Receta".equals(productoLinea.getTipo()) && !productoLinea.isInventario()) {
				// en recetas sin inventario se procesan también los movimientos hijos no virtuales
				dataContext.productoMovimientoDao().list(Arrays.asList(FilterFactory.eq("e.padre_id", movimiento.getId()), FilterFactory.eq("e.virtual", false)), Arrays.asList(Order.asc("e.fecha")), -1, -1)
						.forEach(hijo -> processMovement(dataContext.productoDao().findOne(FilterBuilder.filterById(hijo.getProductoId())), hijo.getAlmacenId(), hijo.getCantidad(), hijo.getFecha(), hijo.getId()));
			}
		}
	}

	/**
	 * Cancels an order in any status except "Cancelada", so finished orders can be cancelled too.
	 * observaciones is required and overwrites the stored text. Each line's movement link is
	 * cleared before the movement is reverted, and the line rows stay in place. Sale and invoice
	 * links are not touched.
	 */
	@Override
	public void cancel(int orderId, String observaciones) {
		OrdenServicioDto orden = findOne(FilterBuilder.filterById(orderId));
		Assert.notNull(orden, "La orden de servicio no existe con el id proporcionado");
		Assert.isTrue(!"Cancelada".equals(orden.getStatus()), "La orden de servicio ya fue cancelada");
		Assert.hasText(observaciones, "Las observaciones son requeridas cuando se cancela la orden de servicio");
		// desvincula y revierte los movimientos de almacén de las partidas
		List<ProductoOrdenServicioDto> lineas = listLines(FilterBuilder.filterEq("e.orden_id", orden.getId()), null, -1, -1);
		for (ProductoOrdenServicioDto linea : lineas) {
			if (linea.getMovimientoId() > 0) {
				executeUpdate(Query.update(getQueryContext().getDataSource(), "productoordenservicio")
						.addValue("movimiento_id", null)
						.add(Restrictions.eq("id", linea.getId())));
				dataContext.productoMovimientoDao().revert(linea.getMovimientoId(), 0);
			}
		}
		executeUpdate(Query.update(getQueryContext().getDataSource(), "ordenservicio")
				.addValue("status", "Cancelada")
				.addValue("observaciones", observaciones)
				.add(Restrictions.eq("id", orden.getId()))
		);
	}

	/**
	 * Charges a finished order through a cash sale. The order must be "Terminada" and linked to
	 * neither a sale nor a direct invoice. The sale's observations are overwritten with the
	 * order's formatted folio before the sale DAO creates it. The returned sale id is stored in
	 * venta_id, which blocks a second sale or a direct invoice.
	 */
	@Override
	public int createSale(int orderId, VentaDto venta, List<ProductoVentaDto> productos) {

		OrdenServicioDto orden = findOne(FilterBuilder.filterById(orderId));
		Assert.notNull(orden, "La orden de servicio no existe con el id proporcionado");
		Assert.isTrue("Terminada".endsWith(orden.getStatus()), "La orden de servicio debe estar terminada para poderse pagar");
		Assert.isTrue(orden.getVentaId() == 0, "La orden de servicio ya fué cobrada en caja");
		Assert.isTrue(orden.getIngresoDirectoId() == 0, "La orden ya fué facturada de manera directa");

		venta.setObservaciones("Orden de Servicio: " + CurrencyUtils.formatFolio(orden));
		int ventaId = dataContext.ventaDao().create(venta, productos, null, 0, true);

		executeUpdate(Query.update(getQueryContext().getDataSource(), "ordenservicio")
				.addValue("venta_id", ventaId)
				.add(Restrictions.eq("id", orden.getId()))
		);
		return ventaId;
	}

	/**
	 * Invoices a finished order directly, under the same state checks as createSale, and stores
	 * the returned invoice id in ingreso_id, which blocks any later sale or invoice for the order.
	 */
	@Override
	public int createInvoice(int orderId, IngresoDto ingreso, List<PartidaIngresoDto> partidas) {
		Assert.notNull(ingreso, "El objeto de factura es nulo");
		Assert.notEmpty(partidas, "El listado de partidas es inválido");
		OrdenServicioDto orden = findOne(FilterBuilder.filterById(orderId));
		Assert.notNull(orden, "La orden de servicio no existe con el id proporcionado");
		Assert.isTrue("Terminada".endsWith(orden.getStatus()), "La orden de servicio debe estar terminada para poderse facturar");
		Assert.isTrue(orden.getVentaId() == 0, "La orden de servicio ya fué cobrada en caja");
		Assert.isTrue(orden.getIngresoDirectoId() == 0, "La orden ya fué facturada de manera directa");
		// The fiscal regime configuration must hold exactly one entry, and that entry must be
		// under key "1", because getString throws JSONException for a missing key.
		JSONObject regimen = dataContext.configuracionDao().getJson("__002__");
		Assert.isTrue(regimen.length() == 1, "Se ha definido más de 1 régimen fiscal");
		// Any extra JSON already on the invoice is kept; rf and ord_ser are added or replaced,
		// with ord_ser carrying the order's series, folio and id.
		JSONObject extra = StringUtils.isNotEmpty(ingreso.getExtra()) ? new JSONObject(ingreso.getExtra()) : new JSONObject();
		extra.put("rf", regimen.getString("1"));
		JSONObject ordenSer = new JSONObject();
		ordenSer.put("s", orden.getSerie());
		ordenSer.put("f", orden.getFolio());
		ordenSer.put("id", orden.getId());
		extra.put("ord_ser", ordenSer);
		ingreso.setExtra(extra.toString());
		int ingresoId = dataContext.ingresoDao().create(ingreso, partidas, null);
		executeUpdate(Query.update(getQueryContext().getDataSource(), "ordenservicio")
				.addValue("ingreso_id", ingresoId)
				.add(Restrictions.eq("id", orden.getId()))
		);
		return ingresoId;
	}

	/**
	 * Counts orders using the same client, type and sale joins as list. The invoice, however, is
	 * joined as alias i on e.ingreso_id, whereas list uses iv and id, so a filter must name an
	 * alias that exists in the query it is applied to.
	 */
	@Override
	public int count(List<Filter> filters) {
		Query query = Query.select(getQueryContext().getDataSource(), "ordenservicio as e")
				.setProjection(Projections.count("e.id"))
				.leftJoin("persona c", "c.id", "e.cliente_id")
				.leftJoin("tipoordenservicio as t", "t.id", "e.tipo_id")
				.leftJoin("venta as v", "v.id", "e.venta_id")
				.leftJoin("ingreso as i", "i.id", "e.ingreso_id");
		applyFilters(query, filters);
		return queryInt(query);
	}

	/**
	 * Projection aliases must match what OrdenServicioRowMapper reads. The invoice columns are
	 * coalesced so that the invoice reached through the order's sale (iv) is preferred, and the
	 * direct invoice (id) is used when there is none.
	 */
	@Override
	public List<OrdenServicioDto> list(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query.select(getQueryContext().getDataSource(), "ordenservicio as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.status"))
						.add(Projections.property("e.vendedor"))
						.add(Projections.property("c.id", "clienteId"))
						.add(Projections.property("c.nombre", "cliente"))
						.add(Projections.property("c.rfc", "clienteRfc"))
						.add(Projections.property("t.id", "tipoId"))
						.add(Projections.property("t.nombre", "tipo"))
						.add(Projections.property("e.fecha"))
						.add(Projections.property("e.responsable"))
						.add(Projections.property("e.serie"))
						.add(Projections.property("e.folio"))
						.add(Projections.property("e.descripcion"))
						.add(Projections.property("e.reporte"))
						.add(Projections.property("e.lugar"))
						.add(Projections.property("e.retorno"))
						.add(Projections.property("e.diagnostico"))
						.add(Projections.property("e.observaciones"))
						.add(Projections.property("e.totalservicio"))
						.add(Projections.property("e.totalmateriales"))
						.add(Projections.property("e.subtotal"))
						.add(Projections.property("e.descuento"))
						.add(Projections.property("e.impuestos"))
						.add(Projections.property("e.total"))
						.add(Projections.property("e.impuestosjson"))
						.add(Projections.property("v.id", "ventaId"))
						.add(Projections.property("v.folio", "ventaFolio"))
						.add(Projections.property("iv.id", "ingresoVentaId"))
						.add(Projections.property("id.id", "ingresoDirectoId"))
						.add(Projections.free("coalesce(iv.serie, id.serie)", "ingresoSerie"))
						.add(Projections.free("coalesce(iv.folio, id.folio)", "ingresoFolio"))
						.add(Projections.free("coalesce(iv.uuid, id.uuid)", "ingresoUuid"))
						.add(Projections.free("coalesce(iv.xml_id, id.xml_id)", "ingresoXmlId"))
						.add(Projections.free("coalesce(iv.enviado, id.enviado)", "ingresoEnviado"))
				)
				.leftJoin("persona c", "c.id", "e.cliente_id")
				.leftJoin("tipoordenservicio as t", "t.id", "e.tipo_id")
				.leftJoin("venta as v", "v.id", "e.venta_id")
				.leftJoin("ingreso as iv", "iv.id", "v.ingreso_id")
				.leftJoin("ingreso as id", "id.id", "e.ingreso_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new OrdenServicioRowMapper());
	}

	/**
	 * Loads orders through list with no ordering and passes -1 for page size and number. The
	 * inherited singleOrNull reduces the result to one order.
	 */
	public OrdenServicioDto findOne(List<Filter> filters) {
		return singleOrNull(list(filters, null, -1, -1));
	}

	/**
	 * Counts lines using the same product and attribute-entity joins as listLines, so the same
	 * filter aliases apply.
	 */
	@Override
	public int countLines(List<Filter> filters) {
		Query query = Query.select(getQueryContext().getDataSource(), "productoordenservicio as e")
				.setProjection(Projections.count("e.id"))
				.leftJoin("producto as p", "p.id", "e.producto_id")
				.leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id");
		applyFilters(query, filters);
		return queryInt(query);
	}

	/**
	 * Lines joined to their product and attribute entity, with product columns read from the
	 * catalog at query time. movimientoId is how the other methods tell whether a stock movement
	 * is linked.
	 */
	@Override
	public List<ProductoOrdenServicioDto> listLines(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query.select(getQueryContext().getDataSource(), "productoordenservicio as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.orden_id", "ordenId"))
						.add(Projections.property("p.id", "productoId"))
						.add(Projections.property("p.codigosat", "productoCodigoSat"))
						.add(Projections.property("p.unidadsat", "productoUnidadSat"))
						.add(Projections.property("p.codigo", "productoCodigo"))
						.add(Projections.property("p.codigointerno", "productoCodigoInterno"))
						.add(Projections.property("p.unidad", "productoUnidad"))
						.add(Projections.property("p.descripcion", "productoDescripcion"))
						.add(Projections.property("p.tipo", "productoTipo"))
						.add(Projections.property("p.seccion", "productoSeccion"))
						.add(Projections.property("p.familia", "productoFamilia"))
						.add(Projections.property("p.incluyeimpuestos", "productoIncluyeImpuestos"))
						.add(Projections.property("ent.id", "entidadId"))
						.add(Projections.property("ent.atributos", "entidadAtributos"))
						.add(Projections.property("ent.descripcion", "entidadDescripcion"))
						.add(Projections.property("e.cantidad"))
						.add(Projections.property("e.precio"))
						.add(Projections.property("e.importe"))
						.add(Projections.property("e.descuento"))
						.add(Projections.property("e.impuestos"))
						.add(Projections.property("e.total"))
						.add(Projections.property("e.impuestosjson"))
						.add(Projections.property("e.movimiento_id", "movimientoId"))
				)
				.leftJoin("producto as p", "p.id", "e.producto_id")
				.leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new ProductoOrdenServicioRowMapper());
	}

	/**
	 * Single-line lookup built on listLines in the same way findOne is built on list.
	 */
	@Override
	public ProductoOrdenServicioDto findLine(List<Filter> filters) {
		return singleOrNull(listLines(filters, null, -1, -1));
	}

	/**
	 * Distinct responsible names across all orders, in ascending order, regardless of client or
	 * status.
	 */
	@Override
	public List<String> listResponsables() {
		return queryStrings(Query.select(getQueryContext().getDataSource(), "ordenservicio as e")
				.setProjection(Projections.distinct("e.responsable"))
				.orderAsc("e.responsable"));
	}

	/**
	 * Distinct service places already used for one client, in ascending order.
	 */
	@Override
	public List<String> listLugares(int clienteId) {
		return queryStrings(Query.select(getQueryContext().getDataSource(), "ordenservicio as e")
				.setProjection(Projections.distinct("e.lugar"))
				.add(Restrictions.eq("e.cliente_id", clienteId))
				.orderAsc("e.lugar"));
	}

	/**
	 * Untyped entry point that passes the raw filter list unchanged to findOne.
	 */
	@Override
	public Object findAsObject(List filters) {
		return findOne(filters);
	}
}
