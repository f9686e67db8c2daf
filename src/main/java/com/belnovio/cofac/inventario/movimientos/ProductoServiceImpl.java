/*
 * Stores, reads and prices products and their stock records in the producto and existenciaproducto
 * tables. Every product write first goes through validateProducto, which checks required fields,
 * types, inventory method and taxes and trims the dto in place. It then checks that the SAT keys,
 * category, attribute group and provider exist, and only then builds an insert or an update.
 * Updates compare each column with the stored row and send only the columns that changed. Reads
 * build one select with left joins and then apply the caller's filters, orders and paging. Unit
 * cost depends on the product's inventory method, and a kit adds up the costs of its components by
 * recursion.
 */
package com.belnovio.cofac.inventario.movimientos;

import com.belnovio.cofac.cfdi.repository.ProductoServicioSatRepository;
import com.belnovio.cofac.cfdi.repository.UnidadMedidaSatRepository;
import com.belnovio.cofac.config.persistence.dao.inventory.ProductDao;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.mapper.common.StringRowMapper;
import com.belnovio.cofac.mapping.inventarios.ExistenciaProductoRowMapper;
import com.belnovio.cofac.mapping.inventarios.ProductoRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Implements the product DAO using query helpers it inherits: queryInt, queryList, executeUpdate2,
 * applyFilters, applyOrders, findEntries and averageCost.
 */
public class ProductoServiceImpl extends InventoryValuation implements ProductDao {
	/**
	 * Company-level DAOs for categories, attribute groups, people, taxes, files, sales and
	 * temporary tickets.
	 */
	@Autowired
	private EmpresaDataContext empresaContext;
	/**
	 * Shared SAT catalogs, used to confirm that a product's SAT product/service key and unit key
	 * exist.
	 */
	@Autowired
	private GlobalDataContext globalContext;

	/**
	 * Throws IllegalArgumentException through Spring Assert on the first rule that fails. It also
	 * normalizes the dto in place, so callers must run it before they use unidad, codigoSat,
	 * unidadSat or codigoInterno in SQL. The impuestos map is keyed by each tax's unique name.
	 */
	private void validateProducto(ProductoDto dto, Map<String, ImpuestoDto> impuestos) {
		Assert.notNull(dto, "El dto es nulo");
		// A blank SAT key is allowed only when the product is flagged noSeVende; any product that
		// is sold needs both keys.
		Assert.isTrue(StringUtils.isNotBlank(dto.getCodigoSat()) || dto.isNoSeVende(),
				"La clave del producto o servicio SAT es requerido: " + dto.getCodigo());
		Assert.isTrue(StringUtils.isNotBlank(dto.getUnidadSat()) || dto.isNoSeVende(),
				"La clave de la unidad de medida SAT es requerida: " + dto.getCodigo());
		Assert.hasText(dto.getCodigo(), "El código es requerido");
		// The unit is trimmed to an empty string and never to null. The SAT keys and internal code
		// below become null when blank. The diffs in the update paths compare these normalized
		// values.
		dto.setUnidad(StringUtils.trimToEmpty(dto.getUnidad()));
		Assert.hasText(dto.getDescripcion(), "La descripción es requerida: " + dto.getCodigo());
		// The type must exactly match one of five case-sensitive strings.
		Assert.isTrue("Servicio".equals(dto.getTipo()) || "Producto".equals(dto.getTipo())
				|| "Kit/Receta".equals(dto.getTipo()) || "Paquete".equals(dto.getTipo())
				|| "Agrupador".equals(dto.getTipo()),
				"El tipo de producto debe ser: Servicio, Producto, Kit/Receta o Paquete");
		// Zero is accepted; only a negative sale cost fails.
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getCostoVenta())),
				"El costo de venta al menudeo es negativo");
		// Services and packages can never be kept in inventory. The other types may or may not be.
		if ("Servicio".equals(dto.getTipo()) || "Paquete".equals(dto.getTipo())) {
			Assert.isTrue(!dto.isInventario(), "El tipo de producto Servicio y Paquete no se pueden llevar en inventario");
		}
		// The method is checked only for stocked products, so a product without inventory may keep
		// any value, including null.
		if (dto.isInventario()) {
			Assert.isTrue(
					"CPP".equals(dto.getMetodoInventario()) || "PEPS".equals(dto.getMetodoInventario())
							|| "UEPS".equals(dto.getMetodoInventario()),
					"El método de inventario debe ser CPP, PEPS o UEPS");
		}
		dto.setCodigoSat(StringUtils.trimToNull(dto.getCodigoSat()));
		dto.setUnidadSat(StringUtils.trimToNull(dto.getUnidadSat()));
		dto.setCodigoInterno(StringUtils.trimToNull(dto.getCodigoInterno()));
		// A tax is identified by its acronym plus its type. Two taxes with different names but the
		// same siglas and tipo therefore count as duplicates. For example, siglas X and tipo Y
		// both give the key X-Y, so the second one fails.
		Set claves = new HashSet<>();
		for (String nombreImpuesto : TaxUtils.getProductTaxCodes(dto)) {
			// Rejects a product that names a tax missing from the map.
			ImpuestoDto impuesto = impuestos.get(nombreImpuesto);
			Assert.notNull(impuesto, String
					.format("El impuesto %s ya no existe, debe desmarcarlo del producto %s", nombreImpuesto, dto.getCodigo()));
			String clave = String.format("%s-%s", impuesto.getSiglas(), impuesto.getTipo());
			Assert.isTrue(!claves.contains(clave),
					String.format("El impuesto %s está duplicado en el producto %s", nombreImpuesto, dto.getCodigo()));
			claves.add(clave);
		}
	}

	/**
	 * Upserts products keyed by codigo. The first loop checks the SAT keys and the category, group
	 * and provider names of every row before anything is written. The second loop validates each
	 * row and then either inserts it or updates its changed columns. A validateProducto failure in
	 * the second loop therefore stops the import after the earlier rows have already been
	 * executed.
	 */
	@Override
	public void importPrices(List<ProductoDto> list, Map<String, Map<String, BigDecimal>> prices) {
		Assert.notEmpty(list, "El listado de productos a importar está vacío");
		// Remembers SAT keys already confirmed, so each distinct key is counted against the
		// catalog only once per import.
		Set seenSatCodes = new HashSet<>();
		Set seenUnitCodes = new HashSet<>();
		ProductoServicioSatRepository productoServicioSatRepository = globalContext.globalProductoServicioSatDao();
		UnidadMedidaSatRepository unidadSatRepository = globalContext.globalUnidadMedidaSatDao();
		// Loads all categories into a map from name to id. Collectors.toMap throws
		// IllegalStateException if two categories share a name, and the same applies to the groups
		// and providers below.
		Map categoryIds = empresaContext.categoriaProductoDao().findPage(null, null, -1, -1).stream()
				.collect(Collectors.toMap(CategoriaProductoDto::getNombre, CategoriaProductoDto::getId));
		Map groupIds = empresaContext.atributoProductoDao().findGrupos(null, null, -1, -1).stream()
				.collect(Collectors.toMap(GrupoAtributoProductoDto::getNombre, GrupoAtributoProductoDto::getId));
		// Loads only people flagged as providers and leaves out the two listed RFC values, so a
		// row naming either of those RFCs fails the provider check below.
		Map providerIds = (Map) empresaContext.personaDao()
				.findPersonas(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.proveedor", Boolean.TRUE),
						FilterFactory.notIn("e.rfc", CollectionUtils.toList(new String[] { "XAXX010101000", "XEXX010101000" })) }),
						null, -1, -1).stream().collect(Collectors.toMap(PersonaDto::getRfc, PersonaDto::getId));
		for (ProductoDto dto : list) {
			// The catalog count must be exactly 1. Blank keys are skipped here; validateProducto
			// later allows them only for noSeVende products.
			if (StringUtils.isNotBlank(dto.getCodigoSat()) && !seenSatCodes.contains(dto.getCodigoSat())) {
				Assert.isTrue(productoServicioSatRepository
						.count(CfdiReportUtils.toList(new Filter[] { FilterFactory.eq("e.clave", dto.getCodigoSat()) })) == 1,
						"La clave del producto o servicio del SAT no existe: " + dto.getCodigoSat());
				seenSatCodes.add(dto.getCodigoSat());
			}
			if (StringUtils.isNotBlank(dto.getUnidadSat()) && !seenUnitCodes.contains(dto.getUnidadSat())) {
				Assert.isTrue(unidadSatRepository
						.count(CfdiReportUtils.toList(new Filter[] { FilterFactory.eq("e.clave", dto.getUnidadSat()) })) == 1,
						"La unidad del SAT no existe: " + dto.getUnidadSat());
				seenUnitCodes.add(dto.getUnidadSat());
			}
			// Blank names are trimmed to null and mean no link. Non-null names are resolved to ids
			// again in the second loop, which depends on this check having passed.
			dto.setCategoriaNombre(StringUtils.trimToNull(dto.getCategoriaNombre()));
			dto.setGrupoNombre(StringUtils.trimToNull(dto.getGrupoNombre()));
			dto.setProveedorRfc(StringUtils.trimToNull(dto.getProveedorRfc()));
			if (dto.getCategoriaNombre() != null) {
				Assert.isTrue(categoryIds.containsKey(dto.getCategoriaNombre()),
						"La categoría no existe: " + dto.getCategoriaNombre());
			}
			if (dto.getGrupoNombre() != null) {
				Assert.isTrue(groupIds.containsKey(dto.getGrupoNombre()),
						"El grupo de atributos no existe: " + dto.getGrupoNombre());
			}
			if (dto.getProveedorRfc() != null) {
				Assert.isTrue(providerIds.containsKey(dto.getProveedorRfc()),
						"El proveedor no existe con el RFC: " + dto.getProveedorRfc());
			}
		}
		// Existing products are loaded once, keyed by codigo, before any insert runs, and the map
		// is not refreshed inside the loop.
		Map existingProducts = findProductos(null, null, -1, -1).stream()
				.collect(Collectors.toMap(ProductoDto::getCodigo, dto2 -> dto2));
		// Only taxes for the Factura document are passed to validation.
		Map impuestosByName = empresaContext.impuestoDao().findImpuestos("Factura").stream()
				.collect(Collectors.toMap(ImpuestoDto::getNombreUnico, Function.identity()));
		Map idsByCode = new HashMap<>();
		for (ProductoDto dto : list) {
			// Validation trims and nulls fields on dto, so the insert and the diffs below use the
			// normalized values.
			validateProducto(dto, impuestosByName);
			ProductoDto existente = (ProductoDto) existingProducts.get(dto.getCodigo());
			if (existente == null) {
				// A new row takes its id from cofac_sequence. costocompra and the dos, tres and
				// division columns start at zero. pareto and imagen_id start null, and both freeze
				// flags start false.
				int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
				idsByCode.put(dto.getCodigo(), id);
				executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "producto").addValue("id", id).addValue("codigosat",
						dto.getCodigoSat()).addValue("unidadsat", dto.getUnidadSat()).addValue("codigo", dto.getCodigo())
						.addValue("codigointerno", StringUtils.trimToNull(dto.getCodigoInterno())).addValue("unidad",
								dto.getUnidad())
						.addValue("descripcion", dto.getDescripcion()).addValue("categoria_id",
								dto.getCategoriaNombre() != null ? categoryIds.get(dto.getCategoriaNombre()) : null)
						.addValue("grupo_id", dto.getGrupoNombre() != null ? groupIds.get(dto.getGrupoNombre()) : null)
						.addValue("proveedor_id",
								dto.getProveedorRfc() != null ? providerIds.get(dto.getProveedorRfc()) : null)
						.addValue("tipo", dto.getTipo()).addValue("seccion", dto.getSeccion())
						.addValue("familia", dto.getFamilia()).addValue("minimo", dto.getMinimo())
						.addValue("maximo", dto.getMaximo()).addValue("nosevende", dto.isNoSeVende())
						.addValue("inventario", dto.isInventario()).addValue("perecedero", dto.isPerecedero())
						.addValue("costocompra", NumericUtils.ZERO).addValue("costoventa", dto.getCostoVenta())
						.addValue("cantidaddos", NumericUtils.ZERO).addValue("costoventados", NumericUtils.ZERO)
						.addValue("cantidadtres", NumericUtils.ZERO).addValue("costoventatres", NumericUtils.ZERO)
						.addValue("costoventadivision", NumericUtils.ZERO).addValue("deshabilitado", dto.isDeshabilitado())
						.addValue("incluyeimpuestos", dto.isIncluyeImpuestos())
						.addValue("metodoinventario", dto.getMetodoInventario()).addValue("pareto", null)
						.addValue("extra", StringUtils.trimToNull(dto.getExtra())).addValue("imagen_id", null).addValue(
								"congelaentradas", false)
						.addValue("congelasalidas", false));
				// Skips the update branch for the row that was just inserted.
				continue;
			}
			idsByCode.put(dto.getCodigo(), existente.getId());
			// Starts an update with no values and adds each changed column, so unchanged values
			// are not rewritten. The code is the lookup key here, so it is never changed.
			Query query = Query.update(getConnectionProvider().getDialect(), "producto");
			if (Helper.isDiff(existente.getCodigoSat(), dto.getCodigoSat())) {
				query.addValue("codigosat", dto.getCodigoSat());
			}
			if (Helper.isDiff(existente.getUnidadSat(), dto.getUnidadSat())) {
				query.addValue("unidadsat", dto.getUnidadSat());
			}
			if (Helper.isDiff(existente.getCodigoInterno(), dto.getCodigoInterno())) {
				query.addValue("codigointerno", dto.getCodigoInterno());
			}
			if (Helper.isDiff(existente.getUnidad(), dto.getUnidad())) {
				query.addValue("unidad", dto.getUnidad());
			}
			if (Helper.isDiff(existente.getDescripcion(), dto.getDescripcion())) {
				query.addValue("descripcion", dto.getDescripcion());
			}
			// A missing category name maps to 0, and 0 is written as null. For example, a stored
			// category 5 with a blank name gives 0 != 5, so categoria_id is set to null. Unboxing
			// relies on the first loop having confirmed that the name is a key.
			int categoriaId = dto.getCategoriaNombre() != null ? ((Integer) categoryIds.get(dto.getCategoriaNombre())).intValue()
					: 0;
			if (existente.getCategoriaId() != categoriaId) {
				query.addValue("categoria_id", categoriaId > 0 ? Integer.valueOf(categoriaId) : null);
			}
			// Follows the same name-to-id, zero-means-null rule as the category.
			int grupoId = dto.getGrupoNombre() != null ? ((Integer) groupIds.get(dto.getGrupoNombre())).intValue() : 0;
			if (existente.getGrupoId() != grupoId) {
				query.addValue("grupo_id", grupoId > 0 ? Integer.valueOf(grupoId) : null);
			}
			// Same rule as the category, resolved by RFC instead of by name.
			int proveedorId = dto.getProveedorRfc() != null ? ((Integer) providerIds.get(dto.getProveedorRfc())).intValue() : 0;
			if (existente.getProveedorId() != proveedorId) {
				query.addValue("proveedor_id", proveedorId > 0 ? Integer.valueOf(proveedorId) : null);
			}
			if (Helper.isDiff(existente.getTipo(), dto.getTipo())) {
				query.addValue("tipo", dto.getTipo());
			}
			if (Helper.isDiff(existente.getSeccion(), dto.getSeccion())) {
				query.addValue("seccion", dto.getSeccion());
			}
			if (Helper.isDiff(existente.getFamilia(), dto.getFamilia())) {
				query.addValue("familia", dto.getFamilia());
			}
			if (Helper.isDiff(existente.getMinimo(), dto.getMinimo())) {
				query.addValue("minimo", dto.getMinimo());
			}
			if (Helper.isDiff(existente.getMaximo(), dto.getMaximo())) {
				query.addValue("maximo", dto.getMaximo());
			}
			if (existente.isNoSeVende() != dto.isNoSeVende()) {
				query.addValue("nosevende", dto.isNoSeVende());
			}
			if (existente.isInventario() != dto.isInventario()) {
				query.addValue("inventario", dto.isInventario());
			}
			if (existente.isPerecedero() != dto.isPerecedero()) {
				query.addValue("perecedero", dto.isPerecedero());
			}
			if (Helper.isDiff(existente.getCostoVenta(), dto.getCostoVenta())) {
				query.addValue("costoVenta", dto.getCostoVenta());
			}
			if (existente.isDeshabilitado() != dto.isDeshabilitado()) {
				query.addValue("deshabilitado", dto.isDeshabilitado());
			}
			if (existente.isIncluyeImpuestos() != dto.isIncluyeImpuestos()) {
				query.addValue("incluyeimpuestos", dto.isIncluyeImpuestos());
			}
			if (Helper.isDiff(existente.getMetodoInventario(), dto.getMetodoInventario())) {
				query.addValue("metodoinventario", dto.getMetodoInventario());
			}
			// Extra is compared with isDiffJson instead of isDiff.
			if (Helper.isDiffJson(existente.getExtra(), dto.getExtra())) {
				query.addValue("extra", dto.getExtra());
			}
			// If nothing differs, no statement is sent. The id restriction is added only when
			// there is something to write.
			if (query.getValues().size() > 0) {
				query.add(Restrictions.eq("id", existente.getId()));
				executeUpdate2(query);
			}
		}
	}

	@Override
	public int saveProduct(ProductoDto dto) {
		// New products always draw their id from the sequence.
		return saveProductOptional(dto, false);
	}

	@Override
	public int saveProductOptional(ProductoDto dto, boolean idIncluded) {
		validateProducto(dto, empresaContext.impuestoDao().findImpuestos("Factura").stream()
				.collect(Collectors.toMap(ImpuestoDto::getNombreUnico, Function.identity())));
		if (idIncluded) {
			Assert.isTrue(dto.getId() > 0, "El id del producto ya se incluye y es cero");
		} else {
			Assert.isTrue(dto.getId() == 0, "El id del producto no se incluye y es diferente de cero");
		}
		// The key must match exactly one catalog row. Blank keys were already turned into null by
		// validateProducto and are skipped.
		if (StringUtils.trimToNull(dto.getCodigoSat()) != null) {
			Assert.isTrue(globalContext.globalProductoServicioSatDao()
					.count(CfdiReportUtils.toList(new Filter[] { FilterFactory.eq("e.clave", dto.getCodigoSat()) })) == 1,
					"La clave del producto o servicio del SAT no existe: " + dto.getCodigoSat());
		}
		if (StringUtils.trimToNull(dto.getUnidadSat()) != null) {
			Assert.isTrue(globalContext.globalUnidadMedidaSatDao()
					.count(CfdiReportUtils.toList(new Filter[] { FilterFactory.eq("e.clave", dto.getUnidadSat()) })) == 1,
					"La clave del producto o servicio del SAT no existe: " + dto.getUnidadSat());
		}
		// Rejects a codigo that is already stored by counting matching rows. The count and the
		// insert run as separate statements.
		Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDialect(), "producto").setProjection(Projections.count("*")).add(
				Restrictions.eq("codigo", dto.getCodigo()))) == 0, "Ya existe un producto con el código proporcionado");
		CategoriaProductoDto categoria = null;
		// Each link is looked up only when its id is positive. The insert writes the found
		// entity's id, or null when no link was given.
		if (dto.getCategoriaId() > 0) {
			categoria = empresaContext.categoriaProductoDao().findOne(FilterBuilders.byId(dto.getCategoriaId()));
			Assert.notNull(categoria, "La categoria no existe con el id proporcionado");
		}
		GrupoAtributoProductoDto grupo = null;
		if (dto.getGrupoId() > 0) {
			grupo = empresaContext.atributoProductoDao().findGrupo(FilterBuilders.byId(dto.getGrupoId()));
			Assert.notNull(grupo, "El grupo de atributos no existe con el id proporcionado");
		}
		PersonaDto proveedor = null;
		if (dto.getProveedorId() > 0) {
			proveedor = empresaContext.personaDao().findPersona(FilterBuilders.byId(dto.getProveedorId()));
			Assert.notNull(proveedor, "El proveedor no existe con el id proporcionado");
		}
		int id = idIncluded ? dto.getId()
				: queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
		// Uses the same column defaults as the import insert, but the links come from ids on the
		// dto instead of from names.
		executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "producto").addValue("id", id).addValue("codigosat",
				dto.getCodigoSat()).addValue("unidadsat", dto.getUnidadSat()).addValue("codigo", dto.getCodigo())
				.addValue("codigointerno", StringUtils.trimToNull(dto.getCodigoInterno())).addValue("unidad", dto.getUnidad())
				.addValue("descripcion", dto.getDescripcion()).addValue("tipo", dto.getTipo())
				.addValue("categoria_id", categoria != null ? Integer.valueOf(categoria.getId()) : null).addValue("grupo_id",
						grupo != null ? Integer.valueOf(grupo.getId()) : null).addValue("proveedor_id",
								proveedor != null ? Integer.valueOf(proveedor.getId()) : null)
				.addValue("seccion", dto.getSeccion()).addValue("familia", dto.getFamilia()).addValue("minimo", dto.getMinimo())
				.addValue("maximo", dto.getMaximo()).addValue("nosevende", dto.isNoSeVende())
				.addValue("inventario", dto.isInventario()).addValue("perecedero", dto.isPerecedero())
				.addValue("costocompra", NumericUtils.ZERO).addValue("costoventa", dto.getCostoVenta())
				.addValue("cantidaddos", NumericUtils.ZERO).addValue("costoventados", NumericUtils.ZERO).addValue("cantidadtres",
						NumericUtils.ZERO)
				.addValue("costoventatres", NumericUtils.ZERO).addValue("costoventadivision", NumericUtils.ZERO).addValue(
						"deshabilitado", dto.isDeshabilitado())
				.addValue("incluyeimpuestos", dto.isIncluyeImpuestos()).addValue("metodoinventario", dto.getMetodoInventario())
				.addValue("pareto", null).addValue("extra", StringUtils.trimToNull(dto.getExtra())).addValue("imagen_id", null)
				.addValue("congelaentradas", false).addValue("congelasalidas", false));
		return id;
	}

	@Override
	public void updateProduct(ProductoDto dto) {
		validateProducto(dto, empresaContext.impuestoDao().findImpuestos("Factura").stream()
				.collect(Collectors.toMap(ImpuestoDto::getNombreUnico, Function.identity())));
		// Checked after validateProducto, so a dto without an id still runs the field rules first.
		Assert.isTrue(dto.getId() > 0, "El id debe ser mayor que cero");
		if (StringUtils.trimToNull(dto.getCodigoSat()) != null) {
			Assert.isTrue(globalContext.globalProductoServicioSatDao()
					.count(CfdiReportUtils.toList(new Filter[] { FilterFactory.eq("e.clave", dto.getCodigoSat()) })) == 1,
					"La clave del producto o servicio del SAT no existe: " + dto.getCodigoSat());
		}
		if (StringUtils.trimToNull(dto.getUnidadSat()) != null) {
			Assert.isTrue(globalContext.globalUnidadMedidaSatDao()
					.count(CfdiReportUtils.toList(new Filter[] { FilterFactory.eq("e.clave", dto.getUnidadSat()) })) == 1,
					"La clave del producto o servicio del SAT no existe: " + dto.getUnidadSat());
		}
		// Loaded after validation so that each column below is compared with the stored row.
		ProductoDto existente = findProducto(
				CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.id", Integer.valueOf(dto.getId())) }));
		Assert.notNull(existente, "El producto no existe con el id indicado");
		if (dto.getCategoriaId() > 0) {
			Assert.notNull(empresaContext.categoriaProductoDao()
					.findOne(FilterBuilders.byId(dto.getCategoriaId())), "La categoria no existe con el id proporcionado");
		}
		if (dto.getGrupoId() > 0) {
			Assert.notNull(empresaContext.atributoProductoDao().findGrupo(FilterBuilders.byId(dto.getGrupoId())),
					"El grupo de atributos no existe con el id proporcionado");
		}
		if (dto.getProveedorId() > 0) {
			Assert.notNull(empresaContext.personaDao().findPersona(FilterBuilders.byId(dto.getProveedorId())),
					"El proveedor no existe con el id proporcionado");
		}
		Query query = Query.update(getConnectionProvider().getDialect(), "producto");
		if (Helper.isDiff(existente.getCodigoSat(), dto.getCodigoSat())) {
			query.addValue("codigosat", dto.getCodigoSat());
		}
		if (Helper.isDiff(existente.getUnidadSat(), dto.getUnidadSat())) {
			query.addValue("unidadsat", dto.getUnidadSat());
		}
		// Unlike the import, this path can change the code itself.
		if (Helper.isDiff(existente.getCodigo(), dto.getCodigo())) {
			query.addValue("codigo", dto.getCodigo());
		}
		if (Helper.isDiff(existente.getCodigoInterno(), dto.getCodigoInterno())) {
			query.addValue("codigointerno", dto.getCodigoInterno());
		}
		if (Helper.isDiff(existente.getUnidad(), dto.getUnidad())) {
			query.addValue("unidad", dto.getUnidad());
		}
		if (Helper.isDiff(existente.getDescripcion(), dto.getDescripcion())) {
			query.addValue("descripcion", dto.getDescripcion());
		}
		if (Helper.isDiff(existente.getTipo(), dto.getTipo())) {
			query.addValue("tipo", dto.getTipo());
		}
		// Ids are compared directly, and 0 on the dto is written as null. For example, a stored
		// group 3 with dto group 0 sets grupo_id to null.
		if (existente.getCategoriaId() != dto.getCategoriaId()) {
			query.addValue("categoria_id", dto.getCategoriaId() > 0 ? Integer.valueOf(dto.getCategoriaId()) : null);
		}
		if (existente.getGrupoId() != dto.getGrupoId()) {
			query.addValue("grupo_id", dto.getGrupoId() > 0 ? Integer.valueOf(dto.getGrupoId()) : null);
		}
		if (existente.getProveedorId() != dto.getProveedorId()) {
			query.addValue("proveedor_id", dto.getProveedorId() > 0 ? Integer.valueOf(dto.getProveedorId()) : null);
		}
		if (Helper.isDiff(existente.getSeccion(), dto.getSeccion())) {
			query.addValue("seccion", dto.getSeccion());
		}
		if (Helper.isDiff(existente.getFamilia(), dto.getFamilia())) {
			query.addValue("familia", dto.getFamilia());
		}
		if (Helper.isDiff(existente.getMinimo(), dto.getMinimo())) {
			query.addValue("minimo", dto.getMinimo());
		}
		if (Helper.isDiff(existente.getMaximo(), dto.getMaximo())) {
			query.addValue("maximo", dto.getMaximo());
		}
		if (existente.isNoSeVende() != dto.isNoSeVende()) {
			query.addValue("nosevende", dto.isNoSeVende());
		}
		if (existente.isInventario() != dto.isInventario()) {
			query.addValue("inventario", dto.isInventario());
		}
		if (existente.isPerecedero() != dto.isPerecedero()) {
			query.addValue("perecedero", dto.isPerecedero());
		}
		if (Helper.isDiff(existente.getCostoVenta(), dto.getCostoVenta())) {
			query.addValue("costoVenta", dto.getCostoVenta());
		}
		if (existente.isDeshabilitado() != dto.isDeshabilitado()) {
			query.addValue("deshabilitado", dto.isDeshabilitado());
		}
		if (existente.isIncluyeImpuestos() != dto.isIncluyeImpuestos()) {
			query.addValue("incluyeimpuestos", dto.isIncluyeImpuestos());
		}
		if (Helper.isDiff(existente.getMetodoInventario(), dto.getMetodoInventario())) {
			query.addValue("metodoinventario", dto.getMetodoInventario());
		}
		if (Helper.isDiffJson(existente.getExtra(), dto.getExtra())) {
			query.addValue("extra", dto.getExtra());
		}
		// An update with nothing changed sends no statement.
		if (query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", dto.getId()));
			executeUpdate2(query);
		}
	}

	@Override
	public int saveProductImage(int id, byte[] imagen, String nombre) {
		Assert.isTrue(id > 0, "El id es cero");
		ProductoDto dto = findProducto(FilterBuilders.byId(id));
		Assert.notNull(dto, "No existe un producto con el id proporcionado");
		int imagenId = 0;
		if (imagen != null) {
			imagenId = empresaContext.archivoDao().saveFile(nombre, imagen);
		}
		if (dto.getImagenId() != imagenId) {
			executeUpdate2(Query.update(getConnectionProvider().getDialect(), "producto")
					.addValue("imagen_id", imagenId > 0 ? Integer.valueOf(imagenId) : null).add(Restrictions.eq("id", dto.getId())));
			// The old file is removed only after the row stops referring to it.
			if (dto.getImagenId() > 0) {
				empresaContext.archivoDao().deleteFile(dto.getImagenId());
			}
		}
		return imagenId;
	}

	@Override
	public void deleteProduct(int id) {
		ProductoDto dto = findProducto(
				CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.id", Integer.valueOf(id)) }));
		Assert.notNull(dto, "El producto no existe con el id proporcionado");
		Assert.isTrue(empresaContext.ventaDao().countSaleInvoices(FilterBuilders.eq("e.producto_id", Integer.valueOf(dto.getId()))) == 0,
				"El producto no se puede eliminar por que ya fué utilizado en ventas, debe deshabilitarlo");
		// Loads every temporary ticket unpaged and parses its product list. The first match
		// throws.
		empresaContext.ticketTemporalDao().findTickets(null, null, -1, -1).stream().forEach(ticket -> {
			VentaJsonUtils.parseProducts(ticket.getProductos()).stream().forEach(item -> {
				Assert.isTrue(item.getId() != dto.getId(),
						"El producto no se puede eliminar por que está siendo utilizado en una venta");
			});
		});
		executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "producto").add(Restrictions.eq("id", id)));
		if (dto.getImagenId() > 0) {
			empresaContext.archivoDao().deleteFile(dto.getImagenId());
		}
	}

	@Override
	public int countProductos(List<Filter> filters) {
		Query query = Query.select(getConnectionProvider().getDialect(), "producto as e").setProjection(Projections.count("e.id"))
				.leftJoin("categoriaproducto as cat", "cat.id", "e.categoria_id")
				.leftJoin("grupoatributoproducto as gru", "gru.id", "e.grupo_id")
				.leftJoin("persona as prov", "prov.id", "e.proveedor_id")
				.leftJoin("archivo as ima", "ima.id", "e.imagen_id");
		applyFilters(query, filters);
		return queryInt(query);
	}

	@Override
	public List<ProductoDto> findProductos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query.select(getConnectionProvider().getDialect(), "producto as e").setProjection(Projections.createList()
				.add(Projections.property("e.id")).add(Projections.property("e.codigosat")).add(Projections.property("e.unidadsat"))
				.add(Projections.property("e.codigo")).add(Projections.property("e.codigointerno")).add(Projections.property("e.unidad"))
				.add(Projections.property("e.tipo")).add(Projections.property("cat.id", "categoriaId"))
				.add(Projections.property("cat.nombre", "categoriaNombre")).add(Projections.property("gru.id", "grupoId"))
				.add(Projections.property("gru.nombre", "grupoNombre")).add(Projections.property("gru.atributos", "grupoAtributos"))
				.add(Projections.property("prov.id", "proveedorId")).add(Projections.property("prov.nombre", "proveedorNombre"))
				.add(Projections.property("prov.rfc", "proveedorRfc")).add(Projections.property("e.seccion"))
				.add(Projections.property("e.familia")).add(Projections.property("e.minimo")).add(Projections.property("e.maximo"))
				.add(Projections.property("e.nosevende")).add(Projections.property("e.inventario"))
				.add(Projections.property("e.perecedero")).add(Projections.property("e.descripcion"))
				.add(Projections.property("e.costocompra")).add(Projections.property("e.costoventa"))
				.add(Projections.property("e.deshabilitado")).add(Projections.property("e.incluyeimpuestos"))
				.add(Projections.property("e.metodoinventario")).add(Projections.property("e.pareto"))
				.add(Projections.property("e.extra")).add(Projections.property("ima.id", "imagenId"))
				.add(Projections.property("ima.nombre", "imagenNombre")).add(Projections.property("e.congelaentradas"))
				.add(Projections.property("e.congelasalidas")))
				.leftJoin("categoriaproducto as cat", "cat.id", "e.categoria_id")
				.leftJoin("grupoatributoproducto as gru", "gru.id", "e.grupo_id")
				.leftJoin("persona as prov", "prov.id", "e.proveedor_id")
				.leftJoin("archivo as ima", "ima.id", "e.imagen_id").setPageSize(pageSize).setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new ProductoRowMapper());
	}

	/**
	 * Runs the list query unpaged and passes the result to singleOrNull. Callers check for a null
	 * result when nothing matches.
	 */
	public ProductoDto findProducto(List<Filter> filters) {
		return singleOrNull(findProductos(filters, null, -1, -1));
	}

	@Override
	public List<String> listUnidades() {
		return queryList(
				Query.select(getConnectionProvider().getDialect(), "producto as e").setProjection(Projections.distinct("e.unidad"))
						.sortAsc("e.unidad"),
				new StringRowMapper());
	}

	@Override
	public List<String> listSecciones() {
		return queryList(
				Query.select(getConnectionProvider().getDialect(), "producto as e").setProjection(Projections.distinct("e.seccion"))
						.sortAsc("e.seccion"),
				new StringRowMapper());
	}

	@Override
	public List<String> listFamilias() {
		return queryList(
				Query.select(getConnectionProvider().getDialect(), "producto as e").setProjection(Projections.distinct("e.familia"))
						.sortAsc("e.familia"),
				new StringRowMapper());
	}

	@Override
	public int countStockRecords(List<Filter> filters) {
		Query query = Query.select(getConnectionProvider().getDialect(), "existenciaproducto as e")
				.setProjection(Projections.count("e.id")).leftJoin("producto as p", "p.id", "e.producto_id")
				.leftJoin("categoriaproducto as cat", "cat.id", "p.categoria_id")
				.leftJoin("persona as prov", "prov.id", "p.proveedor_id")
				.leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
				.leftJoin("almacenproducto as alm", "alm.id", "e.almacen_id");
		applyFilters(query, filters);
		return queryInt(query);
	}

	@Override
	public List<ExistenciaProductoDto> listStockRecords(List<Filter> filters, List<Order> orders, int pageSize,
			int pageNumber) {
		Query query = Query.select(getConnectionProvider().getDialect(), "existenciaproducto as e").setProjection(Projections
				.createList().add(Projections.property("p.id")).add(Projections.property("p.codigo"))
				.add(Projections.property("p.codigointerno")).add(Projections.property("p.unidad"))
				.add(Projections.property("p.descripcion")).add(Projections.property("cat.id", "categoriaId"))
				.add(Projections.property("cat.nombre", "categoria")).add(Projections.property("p.seccion"))
				.add(Projections.property("p.familia")).add(Projections.property("prov.id", "proveedorId"))
				.add(Projections.property("prov.nombre", "proveedor")).add(Projections.property("p.minimo"))
				.add(Projections.property("p.maximo")).add(Projections.property("p.pareto"))
				.add(Projections.property("e.id", "existenciaId")).add(Projections.property("ent.id", "entidadId"))
				.add(Projections.property("ent.descripcion", "entidad")).add(Projections.property("alm.id", "almacenId"))
				.add(Projections.property("alm.clave", "almacen")).add(Projections.property("e.ubicacion"))
				.add(Projections.property("e.existencia"))).leftJoin("producto as p", "p.id", "e.producto_id")
				.leftJoin("categoriaproducto as cat", "cat.id", "p.categoria_id")
				.leftJoin("persona as prov", "prov.id", "p.proveedor_id")
				.leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
				.leftJoin("almacenproducto as alm", "alm.id", "e.almacen_id").setPageSize(pageSize).setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new ExistenciaProductoRowMapper());
	}

	@Override
	public ExistenciaProductoDto findStockRecord(List<Filter> filters) {
		// Runs the list query unpaged and passes the result to singleOrNull.
		return singleOrNull(listStockRecords(filters, null, -1, -1));
	}

	@Override
	public BigDecimal calculateStockValue(int productoId, int almacenId, String ubicacion, JSONObject atributos) {
		ProductoDto dto = findProducto(FilterBuilders.byId(productoId));
		Assert.notNull(dto, "El producto no existe con el id proporcionado");
		int entidadId = 0;
		if (atributos != null) {
			entidadId = empresaContext.atributoProductoDao().findEntidadId(dto.getGrupoId(), atributos);
		}
		return calculateStockQuantity(productoId, almacenId, ubicacion, entidadId);
	}

	@Override
	public BigDecimal calculateStockQuantity(int productoId, int almacenId, String ubicacion, int entidadId) {
		// Matches one stock record by product, warehouse, exact location and entity. An entidadId
		// of 0 matches only records whose entity is null, not records with any entity.
		ExistenciaProductoDto dto = findStockRecord(CollectionUtils.toList(new Filter[] {
				FilterFactory.eq("e.producto_id", Integer.valueOf(productoId)), entidadId > 0
						? FilterFactory.eq("e.entidad_id", Integer.valueOf(entidadId)) : FilterFactory.isNull("e.entidad_id"),
				FilterFactory.eq("e.almacen_id", Integer.valueOf(almacenId)), FilterFactory.eq("e.ubicacion", ubicacion) }));
		// A missing stock record counts as zero stock.
		if (dto == null) {
			return NumericUtils.ZERO;
		}
		return dto.getExistencia();
	}

	@Override
	public BigDecimal getUnitCost(int productoId, int almacenId) {
		ProductoDto dto = findProducto(FilterBuilders.byId(productoId));
		Assert.notNull(dto, "El producto no existe con el id proporcionado");
		Assert.notNull(
				empresaContext.almacenProductoDao().findOne(FilterBuilders.byId(almacenId)),
				"El almacen no existe con el id proporcionado");
		return calcularCosto(dto, almacenId);
	}

	/**
	 * For a product that is not a kit, CPP goes to averageCost over the entries from findEntries.
	 * Every other method takes the cost of the first entry in that list, so the list's order
	 * decides which cost is used, and an empty list gives zero.
	 */
	private BigDecimal calcularCosto(ProductoDto dto, int almacenId) {
		Object ignored = null;
		if (!"Kit/Receta".equals(dto.getTipo())) {
			List movimientos = findEntries(dto, almacenId);
			BigDecimal costo;
			if ("CPP".equals(dto.getMetodoInventario())) {
				costo = averageCost(dto, movimientos, almacenId);
			} else {
				costo = movimientos.size() > 0 ? ((ProductoMovimientoDto) movimientos.get(0)).getCosto() : NumericUtils.ZERO;
			}
			return costo;
		}
		// A kit costs the sum of its components' costs, each times its quantity
		BigDecimal costo = NumericUtils.ZERO;
		// Components are stored under extra.kit as objects keyed 0, 1, 2 and so on. The loop stops
		// at the first missing index. Each component's aId is the component's product id and c is
		// its quantity. For example, components {aId 7, c 2} and {aId 9, c 0.5} whose products
		// cost 10 and 4 give 2×10 + 0.5×4 = 22.
		JSONObject kit = new JSONObject(dto.getExtra()).getJSONObject("kit");
		for (int indice = 0; indice < Integer.MAX_VALUE && kit.has(Integer.toString(indice)); indice++) {
			JSONObject componente = kit.getJSONObject(Integer.toString(indice));
			int productoId = componente.getInt("aId");
			// Each component's product is rounded to 6 decimals before it is added. Component
			// costs come from recursive calls, so a component that is itself a kit is costed
			// through its own components.
			costo = NumericUtils.bgAdd(costo, NumericUtils.bgRound(
					NumericUtils.bgMuliply(componente.getBigDecimal("c"),
							calcularCosto(findProducto(FilterBuilders.byId(productoId)), almacenId)),
					6), new BigDecimal[0]);
		}
		return costo;
	}

	@Override
	public Object findProductoRaw(List filters) {
		return findProducto(filters);
	}
}
