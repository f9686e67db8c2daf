/*
 * Stores and reads product records in the producto table and answers stock and cost questions
 * about them. Writes first go through validateProducto, which checks and normalizes a DTO, and
 * then through insert or partial-update queries built with Query. Reads go through findProductos
 * and findExistencias, whose left joins let filters and orders use the cat, gru, prov, ima, ent
 * and alm aliases. Categories, attribute groups, suppliers and files are resolved through the
 * company context, and SAT keys through the global context. The cost of a product in a warehouse
 * comes from its movements, or, for a Kit/Receta, from the costs of its components, computed
 * recursively.
 */
package com.belnovio.cofac.inventario.querier;

import com.belnovio.cofac.dao.api.empresa.inventarios.ProductoDao;
import com.belnovio.cofac.dao.api.global.sat.GlobalProductoServicioSatDao;
import com.belnovio.cofac.dao.api.global.sat.GlobalUnidadMedidaSatDao;
import com.belnovio.cofac.dao.mapper.common.ClienteNameMapper;
import com.belnovio.cofac.dao.mapper.empresa.inventarios.ExistenciaProductoRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.inventarios.ProductoRowMapper;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.util.FilterListUtils;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Implements ProductoDao on top of query helpers inherited from AbstractOrdenServicioService:
 * getContext, queryForInt, executeUpdate, queryForList, applyFilters, applyOrders, firstOrNull,
 * findMovimientos and calcularCostoPromedio are all called here but not declared in this class.
 */
public class ProductoServiceImpl extends AbstractOrdenServicioService implements ProductoDao {

	/**
	 * Company-level data access; categories, attribute groups, persons, files, sales, temporary
	 * tickets and warehouses are all reached through this context.
	 */
	@Autowired
	private EmpresaDataContext empresaContext;
	/**
	 * Global catalogs; here only the SAT product/service and unit-of-measure DAOs are used, to
	 * check that a key exists.
	 */
	@Autowired
	private GlobalDataContext globalContext;

	/**
	 * Throws IllegalArgumentException through Spring's Assert on the first broken rule, and also
	 * normalizes the DTO in place. Callers must therefore run it before reading codigoSat,
	 * unidadSat, codigoInterno or unidad for a write. The SAT key and SAT unit are required only
	 * for products that are sold, that is when noSeVende is false.
	 */
	private void validateProducto(ProductoDto productoDto) {
		Assert.notNull(productoDto, "El dto es nulo");
		// A blank or whitespace-only key fails here unless noSeVende is set; trimming to null
		// happens only at the end of the method.
		Assert.isTrue(StringUtils.isNotBlank(productoDto.getCodigoSat()) || productoDto.isNoSeVende(), "La clave del producto o servicio SAT es requerido: " +
				productoDto.getCodigo());
		Assert.isTrue(StringUtils.isNotBlank(productoDto.getUnidadSat()) || productoDto.isNoSeVende(), "La clave de la unidad de medida SAT es requerida: " +
				productoDto.getCodigo());
		Assert.hasText(productoDto.getCodigo(), "El código es requerido");
		// After this line unidad cannot be null: a null or blank value becomes the empty string
		// before it is stored.
		productoDto.setUnidad(StringUtils.trimToEmpty(productoDto.getUnidad()));
		Assert.hasText(productoDto.getDescripcion(), "La descripción es requerida: " + productoDto.getCodigo());
		// Five type values are accepted; any other value, including null, fails.
		Assert.isTrue("Servicio".equals(productoDto.getTipo()) || "Producto".equals(productoDto.getTipo()) || "Kit/Receta".equals(productoDto.getTipo()) || "Paquete".equals(productoDto.getTipo()) || "Agrupador".equals(productoDto.getTipo()), "El tipo de producto debe ser: Servicio, Producto, Kit/Receta o Paquete");
		// A negative costoVenta fails; the value is wrapped with safeBg before the comparison with
		// zero.
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(productoDto.getCostoVenta())), "El costo de venta al menudeo es negativo");
		// Services and packages may not be tracked in inventory, so the inventory method check
		// below can only apply to the other three types.
		if ("Servicio".equals(productoDto.getTipo()) || "Paquete".equals(productoDto.getTipo())) {
			Assert.isTrue(!productoDto.isInventario(), "El tipo de producto Servicio y Paquete no se pueden llevar en inventario");
		}
		if (productoDto.isInventario()) {
			// CPP selects average costing in calcularCosto; PEPS and UEPS both take the cost of
			// the first movement returned.
			Assert.isTrue("CPP".equals(productoDto.getMetodoInventario()) || "PEPS".equals(productoDto.getMetodoInventario()) || "UEPS".equals(productoDto.getMetodoInventario()), "El método de inventario debe ser CPP, PEPS o UEPS");
		}
		// Blank optional codes become null, so they are stored as SQL NULL and compare
		// consistently with stored values in the update paths.
		productoDto.setCodigoSat(StringUtils.trimToNull(productoDto.getCodigoSat()));
		productoDto.setUnidadSat(StringUtils.trimToNull(productoDto.getUnidadSat()));
		productoDto.setCodigoInterno(StringUtils.trimToNull(productoDto.getCodigoInterno()));
	}

	/**
	 * Upserts a batch keyed by codigo: codes already in the table are updated field by field, and
	 * new codes are inserted with a fresh sequence id. Category, attribute group and supplier
	 * arrive by name or RFC rather than by id. They are resolved against maps that are loaded once
	 * at the start.
	 */
	@Override
	public void importProductos(final List<ProductoDto> productos, Map<String, Map<String, BigDecimal>> productosRecibidosPorCodigo) {
		// A null or empty list fails at once.
		Assert.notEmpty(productos, "El listado de productos a importar está vacío");
		// Caches of SAT keys already confirmed to exist, so each distinct key costs one count
		// query no matter how many rows share it.
		Set<String> codigosSatValidos = new HashSet<>();
		Set<String> unidadesSatValidas = new HashSet<>();
		GlobalProductoServicioSatDao productoServicioSatDao = globalContext.globalProductoServicioSatDao();
		GlobalUnidadMedidaSatDao unidadMedidaSatDao = globalContext.globalUnidadMedidaSatDao();
		// Collectors.toMap throws IllegalStateException if two categories share a name; the same
		// holds for group names and supplier RFCs below.
		Map<String, Integer> categoriasPorNombre = empresaContext.categoriaProductoDao().findCategorias(null, null, -1, -1).stream().collect(Collectors.toMap(CategoriaProductoDto::getNombre, CategoriaProductoDto::getId));
		Map<String, Integer> gruposAtributosPorNombre = empresaContext.atributoProductoDao().findGrupos(null, null, -1, -1).stream().collect(Collectors.toMap(GrupoAtributoProductoDto::getNombre, GrupoAtributoProductoDto::getId));
		// Only persons flagged as suppliers are loaded, and the two listed RFC values are
		// excluded, so an import row naming either of them fails the supplier check.
		Map<String, Integer> proveedoresPorRfc = empresaContext.personaDao().findPersonas(Arrays.asList(FilterFactory.eq("e.proveedor", true), FilterFactory.not_in("e.rfc", Arrays.asList("XAXX010101000", "XEXX010101000"))), null, -1, -1).stream().collect(Collectors.toMap(PersonaDto::getRfc, PersonaDto::getId));
		// Every check in this first loop runs before any write, so a repeated code or a bad
		// reference anywhere in the batch stops the import before anything is inserted or updated.
		Set<String> codigosEnListado = new HashSet<>();
		for (ProductoDto productoDto : productos) {
			// Set.add returns false for a code already seen; for example, two rows with codigo A1
			// fail on the second one.
			Assert.isTrue(codigosEnListado.add(productoDto.getCodigo()), "El código está repetido en el listado: " + productoDto.getCodigo());
			if (StringUtils.isNotBlank(productoDto.getCodigoSat()) && !codigosSatValidos.contains(productoDto.getCodigoSat())) {
				// The key must match exactly one catalog row; any other count fails.
				Assert.isTrue(productoServicioSatDao.count(FilterListUtils.andList(FilterFactory.eq("e.clave", productoDto.getCodigoSat()))) == 1, "La clave del producto o servicio del SAT no existe: " + productoDto.getCodigoSat());
				codigosSatValidos.add(productoDto.getCodigoSat());
			}
			if (StringUtils.isNotBlank(productoDto.getUnidadSat()) && !unidadesSatValidas.contains(productoDto.getUnidadSat())) {
				Assert.isTrue(unidadMedidaSatDao.count(FilterListUtils.andList(FilterFactory.eq("e.clave", productoDto.getUnidadSat()))) == 1, "La unidad del SAT no existe: " + productoDto.getUnidadSat());
				unidadesSatValidas.add(productoDto.getUnidadSat());
			}
			// Names and the RFC are trimmed to null first, so a blank column means no category,
			// group or supplier instead of a failed lookup.
			productoDto.setCategoriaNombre(StringUtils.trimToNull(productoDto.getCategoriaNombre()));
			productoDto.setGrupoNombre(StringUtils.trimToNull(productoDto.getGrupoNombre()));
			productoDto.setProveedorRfc(StringUtils.trimToNull(productoDto.getProveedorRfc()));
			if(productoDto.getCategoriaNombre() != null) {
				Assert.isTrue(categoriasPorNombre.containsKey(productoDto.getCategoriaNombre()), "La categoría no existe: " + productoDto.getCategoriaNombre());
			}
			if(productoDto.getGrupoNombre() != null) {
				Assert.isTrue(gruposAtributosPorNombre.containsKey(productoDto.getGrupoNombre()), "El grupo de atributos no existe: " + productoDto.getGrupoNombre());
			}
			if(productoDto.getProveedorRfc() != null) {
				Assert.isTrue(proveedoresPorRfc.containsKey(productoDto.getProveedorRfc()), "El proveedor no existe con el RFC: " + productoDto.getProveedorRfc());
			}
		}
		// Loads every existing product once, indexed by codigo, instead of querying per row;
		// duplicate codes in the table would make toMap throw.
		Map<String, ProductoDto> productosPorCodigo = findProductos(null, null, -1, -1).stream().collect(Collectors.toMap(ProductoDto::getCodigo, (p) -> p));
		Map<String, Integer> idPorCodigo = new HashMap<>();
		for (ProductoDto productoDto : productos) {
			// validateProducto also normalizes the DTO here, before its values are compared or
			// written.
			validateProducto(productoDto);
			ProductoDto existente = productosPorCodigo.get(productoDto.getCodigo());
			if(existente == null) {
				// New ids are read from cofac_sequence before the insert.
				int id = queryForInt(Query.fromSequence(getContext().getDialect(), "cofac_sequence"));
				idPorCodigo.put(productoDto.getCodigo(), id);
				// The insert fills every column. Purchase cost, the second and third quantity and
				// price columns and the division price start at zero; pareto and the image start
				// empty; both freeze flags start false.
				executeUpdate(Query.insert(getContext().getDialect(), "producto")
						.addValue("id", id)
						.addValue("codigosat", productoDto.getCodigoSat())
						.addValue("unidadsat", productoDto.getUnidadSat())
						.addValue("codigo", productoDto.getCodigo())
						.addValue("codigointerno", StringUtils.trimToNull(productoDto.getCodigoInterno()))
						.addValue("unidad", productoDto.getUnidad())
						.addValue("descripcion", productoDto.getDescripcion())
						.addValue("categoria_id", productoDto.getCategoriaNombre() != null ? categoriasPorNombre.get(productoDto.getCategoriaNombre()) : null)
						.addValue("grupo_id", productoDto.getGrupoNombre() != null ? gruposAtributosPorNombre.get(productoDto.getGrupoNombre()) : null)
						.addValue("proveedor_id", productoDto.getProveedorRfc() != null ? proveedoresPorRfc.get(productoDto.getProveedorRfc()) : null)
						.addValue("tipo", productoDto.getTipo())
						.addValue("seccion", productoDto.getSeccion())
						.addValue("familia", productoDto.getFamilia())
						.addValue("minimo", productoDto.getMinimo())
						.addValue("maximo", productoDto.getMaximo())
						.addValue("nosevende", productoDto.isNoSeVende())
						.addValue("inventario", productoDto.isInventario())
						.addValue("perecedero", productoDto.isPerecedero())
						.addValue("costocompra", NumericUtils.ZERO)
						.addValue("costoventa", productoDto.getCostoVenta())
						.addValue("cantidaddos", NumericUtils.ZERO)
						.addValue("costoventados", NumericUtils.ZERO)
						.addValue("cantidadtres", NumericUtils.ZERO)
						.addValue("costoventatres", NumericUtils.ZERO)
						.addValue("costoventadivision", NumericUtils.ZERO)
						.addValue("deshabilitado", productoDto.isDeshabilitado())
						.addValue("incluyeimpuestos", productoDto.isIncluyeImpuestos())
						.addValue("metodoinventario", productoDto.getMetodoInventario())
						.addValue("pareto", null)
						.addValue("extra", StringUtils.trimToNull(productoDto.getExtra()))
						.addValue("imagen_id", null)
						.addValue("congelaentradas", false)
						.addValue("congelasalidas", false));
			}else {
				idPorCodigo.put(productoDto.getCodigo(), existente.getId());
				// Only columns whose value changed are added, which produces a partial UPDATE.
				Query query = Query.update(getContext().getDialect(), "producto");
				// isDiff decides each text and numeric field, while the boolean flags below are
				// compared directly with !=.
				if(Helper.isDiff(existente.getCodigoSat(), productoDto.getCodigoSat())) {
					query.addValue("codigosat", productoDto.getCodigoSat());
				}
				if(Helper.isDiff(existente.getUnidadSat(), productoDto.getUnidadSat())) {
					query.addValue("unidadsat", productoDto.getUnidadSat());
				}
				if(Helper.isDiff(existente.getCodigoInterno(), productoDto.getCodigoInterno())) {
					query.addValue("codigointerno", productoDto.getCodigoInterno());
				}
				if(Helper.isDiff(existente.getUnidad(), productoDto.getUnidad())) {
					query.addValue("unidad", productoDto.getUnidad());
				}
				if(Helper.isDiff(existente.getDescripcion(), productoDto.getDescripcion())) {
					query.addValue("descripcion", productoDto.getDescripcion());
				}
				// Zero stands for no category. For example, an existing product with category 5
				// and a row with a blank category gives 0, which differs from 5, so NULL is
				// written to categoria_id.
				int categoriaId = productoDto.getCategoriaNombre() != null ? categoriasPorNombre.get(productoDto.getCategoriaNombre()) : 0;
				if(existente.getCategoriaId() != categoriaId) {
					query.addValue("categoria_id", categoriaId > 0 ? categoriaId : null);
				}
				int grupoId = productoDto.getGrupoNombre() != null ? gruposAtributosPorNombre.get(productoDto.getGrupoNombre()) : 0;
				if(existente.getGrupoId() != grupoId) {
					query.addValue("grupo_id", grupoId > 0 ? grupoId : null);
				}
				// The same zero-for-none rule applies to the supplier, which is looked up by RFC
				// in the supplier map.
				int proveedorId = productoDto.getProveedorRfc() != null ? proveedoresPorRfc.get(productoDto.getProveedorRfc()) : 0;
				if(existente.getProveedorId() != proveedorId) {
					query.addValue("proveedor_id", proveedorId > 0 ? proveedorId : null);
				}
				if(Helper.isDiff(existente.getTipo(), productoDto.getTipo())) {
					query.addValue("tipo", productoDto.getTipo());
				}
				if(Helper.isDiff(existente.getSeccion(), productoDto.getSeccion())) {
					query.addValue("seccion", productoDto.getSeccion());
				}
				if(Helper.isDiff(existente.getFamilia(), productoDto.getFamilia())) {
					query.addValue("familia", productoDto.getFamilia());
				}
				if(Helper.isDiff(existente.getMinimo(), productoDto.getMinimo())) {
					query.addValue("minimo", productoDto.getMinimo());
				}
				if(Helper.isDiff(existente.getMaximo(), productoDto.getMaximo())) {
					query.addValue("maximo", productoDto.getMaximo());
				}
				if(existente.isNoSeVende() != productoDto.isNoSeVende()) {
					query.addValue("nosevende", productoDto.isNoSeVende());
				}
				if(existente.isInventario() != productoDto.isInventario()) {
					query.addValue("inventario", productoDto.isInventario());
				}
				if(existente.isPerecedero() != productoDto.isPerecedero()) {
					query.addValue("perecedero", productoDto.isPerecedero());
				}
				if(Helper.isDiff(existente.getCostoVenta(), productoDto.getCostoVenta())) {
					query.addValue("costoVenta", productoDto.getCostoVenta());
				}
				if(existente.isDeshabilitado() != productoDto.isDeshabilitado()) {
					query.addValue("deshabilitado", productoDto.isDeshabilitado());
				}
				if(existente.isIncluyeImpuestos() != productoDto.isIncluyeImpuestos()) {
					query.addValue("incluyeimpuestos", productoDto.isIncluyeImpuestos());
				}
				if(Helper.isDiff(existente.getMetodoInventario(), productoDto.getMetodoInventario())) {
					query.addValue("metodoinventario", productoDto.getMetodoInventario());
				}
				// The extra column is compared with isDiffJson rather than isDiff, since it holds
				// JSON text.
				if(Helper.isDiffJson(existente.getExtra(), productoDto.getExtra())) {
					query.addValue("extra", productoDto.getExtra());
				}
				// When nothing differs, no statement runs; the id restriction is added only once
				// there is something to update.
				if(query.getValues().size() > 0) {
					query.add(Restrictions.eq("id", existente.getId()));
					executeUpdate(query);
				}
			}
		}
	}

	/**
	 * Creates a product with a sequence-generated id, so the DTO id must be zero.
	 */
	@Override
	public int createProducto(ProductoDto productoDto) {
		return this.createProducto(productoDto, false);
	}

	/**
	 * Returns the id of the new row. With respetarId the DTO's positive id is used as given;
	 * otherwise the id must be zero and one is taken from cofac_sequence. Unlike importProductos,
	 * category, group and supplier arrive by id here, and each positive id must resolve to an
	 * existing record.
	 */
	@Override
	public int createProducto(ProductoDto productoDto, boolean respetarId) {
		if (respetarId) {
			Assert.isTrue(productoDto.getId() > 0, "El id del producto ya se incluye y es cero");
		} else {
			Assert.isTrue(productoDto.getId() == 0, "El id del producto no se incluye y es diferente de cero");
		}
		// Validation runs first so the SAT checks below see trimmed, possibly null, keys.
		this.validateProducto(productoDto);
		if (StringUtils.trimToNull(productoDto.getCodigoSat()) != null) {
			Assert.isTrue(globalContext.globalProductoServicioSatDao().count(FilterListUtils.andList(FilterFactory.eq("e.clave", productoDto.getCodigoSat()))) == 1, "La clave del producto o servicio del SAT no existe: " + productoDto.getCodigoSat());
		}
		if (StringUtils.trimToNull(productoDto.getUnidadSat()) != null) {
			Assert.isTrue(globalContext.globalUnidadMedidaSatDao().count(FilterListUtils.andList(FilterFactory.eq("e.clave", productoDto.getUnidadSat()))) == 1, "La clave del producto o servicio del SAT no existe: " + productoDto.getUnidadSat());
		}
		// Codes are unique: a count above zero for this codigo fails before the insert.
		Assert.isTrue(queryForInt(Query.select(getContext().getDialect(), "producto").setProjection(Projections.count("*")).add(Restrictions.eq("codigo", productoDto.getCodigo()))) == 0, "Ya existe un producto con el código proporcionado");
		CategoriaProductoDto categoriaDto = null;
		// A zero or negative id means none; the lookup is skipped and the column stores NULL.
		if (productoDto.getCategoriaId() > 0) {
			categoriaDto = empresaContext.categoriaProductoDao().findCategoria(FilterBuilder.filterById(productoDto.getCategoriaId()));
			Assert.notNull(categoriaDto, "La categoria no existe con el id proporcionado");
		}
		GrupoAtributoProductoDto grupoAtributosDto = null;
		if (productoDto.getGrupoId() > 0) {
			grupoAtributosDto = empresaContext.atributoProductoDao().findGrupo(FilterBuilder.filterById(productoDto.getGrupoId()));
			Assert.notNull(grupoAtributosDto, "El grupo de atributos no existe con el id proporcionado");
		}
		PersonaDto proveedorDto = null;
		if (productoDto.getProveedorId() > 0) {
			proveedorDto = empresaContext.personaDao().findPersona(FilterBuilder.filterById(productoDto.getProveedorId()));
			Assert.notNull(proveedorDto, "El proveedor no existe con el id proporcionado");
		}
		// The id is fixed before the insert so that it can be returned.
		int id = respetarId ? productoDto.getId() : queryForInt(Query.fromSequence(getContext().getDialect(), "cofac_sequence"));
		this.executeUpdate(Query.insert(getContext().getDialect(), "producto").addValue("id", id)
				.addValue("codigosat", productoDto.getCodigoSat())
				.addValue("unidadsat", productoDto.getUnidadSat())
				.addValue("codigo", productoDto.getCodigo())
				.addValue("codigointerno", StringUtils.trimToNull(productoDto.getCodigoInterno()))
				.addValue("unidad", productoDto.getUnidad())
				.addValue("descripcion", productoDto.getDescripcion())
				.addValue("tipo", productoDto.getTipo())
				.addValue("categoria_id", categoriaDto != null ? categoriaDto.getId() : null)
				.addValue("grupo_id", grupoAtributosDto != null ? grupoAtributosDto.getId() : null)
				.addValue("proveedor_id", proveedorDto != null ? proveedorDto.getId() : null)
				.addValue("seccion", productoDto.getSeccion())
				.addValue("familia", productoDto.getFamilia())
				.addValue("minimo", productoDto.getMinimo())
				.addValue("maximo", productoDto.getMaximo())
				.addValue("nosevende", productoDto.isNoSeVende())
				.addValue("inventario", productoDto.isInventario())
				.addValue("perecedero", productoDto.isPerecedero())
				.addValue("costocompra", NumericUtils.ZERO)
				.addValue("costoventa", productoDto.getCostoVenta())
				.addValue("cantidaddos", NumericUtils.ZERO)
				.addValue("costoventados", NumericUtils.ZERO)
				.addValue("cantidadtres", NumericUtils.ZERO)
				.addValue("costoventatres", NumericUtils.ZERO)
				.addValue("costoventadivision", NumericUtils.ZERO)
				.addValue("deshabilitado", productoDto.isDeshabilitado())
				.addValue("incluyeimpuestos", productoDto.isIncluyeImpuestos())
				.addValue("metodoinventario", productoDto.getMetodoInventario())
				.addValue("pareto", null)
				.addValue("extra", StringUtils.trimToNull(productoDto.getExtra()))
				.addValue("imagen_id", null)
				.addValue("congelaentradas", false)
				.addValue("congelasalidas", false));
		return id;
	}

	/**
	 * Writes only the columns that differ from the stored row found by id. An id of zero for
	 * category, group or supplier clears that link. A change of codigo is checked for uniqueness
	 * before it is written.
	 */
	@Override
	public void updateProducto(ProductoDto productoDto) {
		this.validateProducto(productoDto);
		Assert.isTrue(productoDto.getId() > 0, "El id debe ser mayor que cero");
		if (StringUtils.trimToNull(productoDto.getCodigoSat()) != null) {
			Assert.isTrue(globalContext.globalProductoServicioSatDao().count(FilterListUtils.andList(FilterFactory.eq("e.clave", productoDto.getCodigoSat()))) == 1, "La clave del producto o servicio del SAT no existe: " + productoDto.getCodigoSat());
		}
		if (StringUtils.trimToNull(productoDto.getUnidadSat()) != null) {
			Assert.isTrue(globalContext.globalUnidadMedidaSatDao().count(FilterListUtils.andList(FilterFactory.eq("e.clave", productoDto.getUnidadSat()))) == 1, "La clave del producto o servicio del SAT no existe: " + productoDto.getUnidadSat());
		}
		// The stored row is the baseline for every comparison below; an unknown id fails.
		ProductoDto actualProductoDto = this.findProducto(FilterFactory.toList(FilterFactory.eq("e.id", productoDto.getId())));
		Assert.notNull(actualProductoDto, "El producto no existe con el id indicado");
		if (productoDto.getCategoriaId() > 0) {
			CategoriaProductoDto categoriaDto = empresaContext.categoriaProductoDao().findCategoria(FilterBuilder.filterById(productoDto.getCategoriaId()));
			Assert.notNull(categoriaDto, "La categoria no existe con el id proporcionado");
		}
		if (productoDto.getGrupoId() > 0) {
			GrupoAtributoProductoDto grupoAtributosDto = empresaContext.atributoProductoDao().findGrupo(FilterBuilder.filterById(productoDto.getGrupoId()));
			Assert.notNull(grupoAtributosDto, "El grupo de atributos no existe con el id proporcionado");
		}
		if (productoDto.getProveedorId() > 0) {
			PersonaDto proveedorDto = empresaContext.personaDao().findPersona(FilterBuilder.filterById(productoDto.getProveedorId()));
			Assert.notNull(proveedorDto, "El proveedor no existe con el id proporcionado");
		}
		Query query = Query.update(getContext().getDialect(), "producto");
		if (Helper.isDiff(actualProductoDto.getCodigoSat(), productoDto.getCodigoSat())) {
			query.addValue("codigosat", productoDto.getCodigoSat());
		}
		if (Helper.isDiff(actualProductoDto.getUnidadSat(), productoDto.getUnidadSat())) {
			query.addValue("unidadsat", productoDto.getUnidadSat());
		}
		if (Helper.isDiff(actualProductoDto.getCodigo(), productoDto.getCodigo())) {
			// Runs only when the code actually changes, so saving a product again with its own
			// code does not trip the uniqueness count.
			Assert.isTrue(queryForInt(Query.select(getContext().getDialect(), "producto").setProjection(Projections.count("*")).add(Restrictions.eq("codigo", productoDto.getCodigo()))) == 0, "Ya existe un producto con el código proporcionado");
			query.addValue("codigo", productoDto.getCodigo());
		}
		if (Helper.isDiff(actualProductoDto.getCodigoInterno(), productoDto.getCodigoInterno())) {
			query.addValue("codigointerno", productoDto.getCodigoInterno());
		}
		if (Helper.isDiff(actualProductoDto.getUnidad(), productoDto.getUnidad())) {
			query.addValue("unidad", productoDto.getUnidad());
		}
		if (Helper.isDiff(actualProductoDto.getDescripcion(), productoDto.getDescripcion())) {
			query.addValue("descripcion", productoDto.getDescripcion());
		}
		if (Helper.isDiff(actualProductoDto.getTipo(), productoDto.getTipo())) {
			query.addValue("tipo", productoDto.getTipo());
		}
		// A DTO category of 0 compared with a stored 4 writes NULL; a positive id, already checked
		// above, is written as given.
		if (actualProductoDto.getCategoriaId() != productoDto.getCategoriaId()) {
			query.addValue("categoria_id", productoDto.getCategoriaId() > 0 ? productoDto.getCategoriaId() : null);
		}
		if (actualProductoDto.getGrupoId() != productoDto.getGrupoId()) {
			query.addValue("grupo_id", productoDto.getGrupoId() > 0 ? productoDto.getGrupoId() : null);
		}
		if (actualProductoDto.getProveedorId() != productoDto.getProveedorId()) {
			query.addValue("proveedor_id", productoDto.getProveedorId() > 0 ? productoDto.getProveedorId() : null);
		}
		if (Helper.isDiff(actualProductoDto.getSeccion(), productoDto.getSeccion())) {
			query.addValue("seccion", productoDto.getSeccion());
		}
		if (Helper.isDiff(actualProductoDto.getFamilia(), productoDto.getFamilia())) {
			query.addValue("familia", productoDto.getFamilia());
		}
		if (Helper.isDiff(actualProductoDto.getMinimo(), productoDto.getMinimo())) {
			query.addValue("minimo", productoDto.getMinimo());
		}
		if (Helper.isDiff(actualProductoDto.getMaximo(), productoDto.getMaximo())) {
			query.addValue("maximo", productoDto.getMaximo());
		}
		if (actualProductoDto.isNoSeVende() != productoDto.isNoSeVende()) {
			query.addValue("nosevende", productoDto.isNoSeVende());
		}
		if (actualProductoDto.isInventario() != productoDto.isInventario()) {
			query.addValue("inventario", productoDto.isInventario());
		}
		if (actualProductoDto.isPerecedero() != productoDto.isPerecedero()) {
			query.addValue("perecedero", productoDto.isPerecedero());
		}
		if (Helper.isDiff(actualProductoDto.getCostoVenta(), productoDto.getCostoVenta())) {
			query.addValue("costoVenta", productoDto.getCostoVenta());
		}
		if (actualProductoDto.isDeshabilitado() != productoDto.isDeshabilitado()) {
			query.addValue("deshabilitado", productoDto.isDeshabilitado());
		}
		if (actualProductoDto.isIncluyeImpuestos() != productoDto.isIncluyeImpuestos()) {
			query.addValue("incluyeimpuestos", productoDto.isIncluyeImpuestos());
		}
		if (Helper.isDiff(actualProductoDto.getMetodoInventario(), productoDto.getMetodoInventario())) {
			query.addValue("metodoinventario", productoDto.getMetodoInventario());
		}
		if (Helper.isDiffJson(actualProductoDto.getExtra(), productoDto.getExtra())) {
			query.addValue("extra", productoDto.getExtra());
		}
		// As in importProductos, no UPDATE is sent when nothing changed.
		if (query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", productoDto.getId()));
			executeUpdate(query);
		}
	}

	/**
	 * Replaces or clears the product image and returns the new file id, or 0 when the image is
	 * cleared. Passing null bytes removes the current image. The old file is deleted only after
	 * the row no longer references it; for example, old image 7 with new bytes stored as 12 sets
	 * imagen_id to 12 and then deletes file 7.
	 */
	@Override
	public int updateImagen(int productoId, byte[] imagenBytes, String nombreImagen) {
		Assert.isTrue(productoId > 0, "El id es cero");
		// An unknown product id fails before any file is created.
		ProductoDto productoDto = this.findProducto(FilterBuilder.filterById(productoId));
		Assert.notNull(productoDto, "No existe un producto con el id proporcionado");
		int imagenId = 0;
		if (imagenBytes != null) {
			imagenId = this.empresaContext.archivoDao().createArchivo(nombreImagen, imagenBytes);
		}
		// When the stored id already equals imagenId nothing changes; with null bytes and no
		// current image, this returns 0 without writing.
		if (productoDto.getImagenId() != imagenId) {
			this.executeUpdate(Query.update(getContext().getDialect(), "producto").addValue("imagen_id", imagenId > 0 ? imagenId : null).add(Restrictions.eq("id", productoDto.getId())));
			if (productoDto.getImagenId() > 0) {
				empresaContext.archivoDao().deleteArchivo(productoDto.getImagenId());
			}
		}
		return imagenId;
	}

	/**
	 * Deletes a product only if no sale and no temporary ticket refers to it, then removes its
	 * image file. A product already used in sales must be disabled instead.
	 */
	@Override
	public void deleteProducto(int id) {
		ProductoDto productoDto = this.findProducto(FilterFactory.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(productoDto, "El producto no existe con el id proporcionado");
		Assert.isTrue(empresaContext.ventaDao().countVentas(FilterBuilder.filterEq("e.producto_id", productoDto.getId())) == 0, "El producto no se puede eliminar por que ya fué utilizado en ventas, debe deshabilitarlo");
		// Every temporary ticket is loaded and its productos payload parsed, so the work grows
		// with the number of tickets; any line whose id equals this product blocks the delete.
		empresaContext.ticketTemporalDao().findTicketsTemporales(null, null, -1, -1).stream().forEach(item -> {
			ExtraJsonParser.parseProductos(item.getProductos()).stream().forEach(i -> {
				Assert.isTrue(i.getId() != productoDto.getId(), "El producto no se puede eliminar por que está siendo utilizado en una venta");
			});
		});
		// The image file is removed after the row, because the row holds the reference to it.
		this.executeUpdate(Query.delete(getContext().getDialect(), "producto").add(Restrictions.eq("id", id)));
		if (productoDto.getImagenId() > 0) {
			empresaContext.archivoDao().deleteArchivo(productoDto.getImagenId());
		}
	}

	/**
	 * Uses the same joins and aliases as findProductos, so any filter accepted there, such as one
	 * on cat.nombre or prov.rfc, also works here, and the count matches the unpaged list.
	 */
	@Override
	public int countProductos(List<Filter> filters) {
		Query query = Query.select(getContext().getDialect(), "producto as e")
				.setProjection(Projections.count("e.id"))
				.leftJoin("categoriaproducto as cat", "cat.id", "e.categoria_id")
				.leftJoin("grupoatributoproducto as gru", "gru.id", "e.grupo_id")
				.leftJoin("persona as prov", "prov.id", "e.proveedor_id")
				.leftJoin("archivo as ima", "ima.id", "e.imagen_id");
		this.applyFilters(query, filters);
		return queryForInt(query);
	}

	/**
	 * Selects product columns plus the linked category, attribute group, supplier and image
	 * through left joins, so products without those links still appear, with empty joined values.
	 * The aliases given in the projection, such as categoriaId, proveedorRfc and imagenId, name
	 * the values that ProductoRowMapper reads.
	 */
	@Override
	public List<ProductoDto> findProductos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query.select(getContext().getDialect(), "producto as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.codigosat"))
						.add(Projections.property("e.unidadsat"))
						.add(Projections.property("e.codigo"))
						.add(Projections.property("e.codigointerno"))
						.add(Projections.property("e.unidad"))
						.add(Projections.property("e.tipo"))
						.add(Projections.property("cat.id", "categoriaId"))
						.add(Projections.property("cat.nombre", "categoriaNombre"))
						.add(Projections.property("gru.id", "grupoId"))
						.add(Projections.property("gru.nombre", "grupoNombre"))
						.add(Projections.property("gru.atributos", "grupoAtributos"))
						.add(Projections.property("prov.id", "proveedorId"))
						.add(Projections.property("prov.nombre", "proveedorNombre"))
						.add(Projections.property("prov.rfc", "proveedorRfc"))
						.add(Projections.property("e.seccion"))
						.add(Projections.property("e.familia"))
						.add(Projections.property("e.minimo"))
						.add(Projections.property("e.maximo"))
						.add(Projections.property("e.nosevende"))
						.add(Projections.property("e.inventario"))
						.add(Projections.property("e.perecedero"))
						.add(Projections.property("e.descripcion"))
						.add(Projections.property("e.costocompra"))
						.add(Projections.property("e.costoventa"))
						.add(Projections.property("e.deshabilitado"))
						.add(Projections.property("e.incluyeimpuestos"))
						.add(Projections.property("e.metodoinventario"))
						.add(Projections.property("e.pareto"))
						.add(Projections.property("e.extra"))
						.add(Projections.property("ima.id", "imagenId"))
						.add(Projections.property("ima.nombre", "imagenNombre"))
						.add(Projections.property("e.congelaentradas"))
						.add(Projections.property("e.congelasalidas"))
				)
				.leftJoin("categoriaproducto as cat", "cat.id", "e.categoria_id")
				.leftJoin("grupoatributoproducto as gru", "gru.id", "e.grupo_id")
				.leftJoin("persona as prov", "prov.id", "e.proveedor_id")
				.leftJoin("archivo as ima", "ima.id", "e.imagen_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		this.applyFilters(query, filters);
		this.applyOrders(query, orders);
		return this.queryForList(query, new ProductoRowMapper());
	}

	/**
	 * Runs the unordered list query with -1 for both page arguments and returns what firstOrNull
	 * gives; callers in this class assert a non-null result when looking up by id.
	 */
	public ProductoDto findProducto(List<Filter> filters) {
		return this.firstOrNull(this.findProductos(filters, null, -1, -1));
	}

	/**
	 * Lists the distinct unidad values in ascending order, mapped to strings through
	 * ClienteNameMapper.
	 */
	@Override
	public List<String> findUnidades() {
		return this.queryForList(Query.select(getContext().getDialect(), "producto as e")
				.setProjection(Projections.distinct("e.unidad"))
				.orderAsc("e.unidad"),
				new ClienteNameMapper());
	}

	/**
	 * Same distinct, ordered listing as findUnidades, for the seccion column.
	 */
	@Override
	public List<String> findSecciones() {
		return this.queryForList(Query.select(getContext().getDialect(), "producto as e")
				.setProjection(Projections.distinct("e.seccion"))
				.orderAsc("e.seccion"),
				new ClienteNameMapper());
	}

	/**
	 * Same distinct, ordered listing as findUnidades, for the familia column.
	 */
	@Override
	public List<String> findFamilias() {
		return this.queryForList(Query.select(getContext().getDialect(), "producto as e")
				.setProjection(Projections.distinct("e.familia"))
				.orderAsc("e.familia"),
				new ClienteNameMapper());
	}

	/**
	 * Counts stock rows with the same joins as findExistencias, so filters on product, category,
	 * supplier, entity and warehouse behave the same way in both.
	 */
	@Override
	public int countExistencias(List<Filter> filters) {
		Query query = Query.select(getContext().getDialect(), "existenciaproducto as e")
				.setProjection(Projections.count("e.id"))
				.leftJoin("producto as p", "p.id", "e.producto_id")
				.leftJoin("categoriaproducto as cat", "cat.id", "p.categoria_id")
				.leftJoin("persona as prov", "prov.id", "p.proveedor_id")
				.leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
				.leftJoin("almacenproducto as alm", "alm.id", "e.almacen_id");
		this.applyFilters(query, filters);
		return this.queryForInt(query);
	}

	/**
	 * Returns one row per existenciaproducto record, which is a stock line for a product,
	 * attribute entity, warehouse and location, joined with product data. The stock row id is
	 * exposed as existenciaId, while p.id is projected first without an alias;
	 * ExistenciaProductoRowMapper reads both.
	 */
	@Override
	public List<ExistenciaProductoDto> findExistencias(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query.select(getContext().getDialect(), "existenciaproducto as e")
				.setProjection(Projections.createList()
						.add(Projections.property("p.id"))
						.add(Projections.property("p.codigo"))
						.add(Projections.property("p.codigointerno"))
						.add(Projections.property("p.unidad"))
						.add(Projections.property("p.descripcion"))
						.add(Projections.property("cat.id", "categoriaId"))
						.add(Projections.property("cat.nombre", "categoria"))
						.add(Projections.property("p.seccion"))
						.add(Projections.property("p.familia"))
						.add(Projections.property("prov.id", "proveedorId"))
						.add(Projections.property("prov.nombre", "proveedor"))
						.add(Projections.property("p.minimo"))
						.add(Projections.property("p.maximo"))
						.add(Projections.property("p.pareto"))
						.add(Projections.property("e.id", "existenciaId"))
						.add(Projections.property("ent.id", "entidadId"))
						.add(Projections.property("ent.descripcion", "entidad"))
						.add(Projections.property("alm.id", "almacenId"))
						.add(Projections.property("alm.clave", "almacen"))
						.add(Projections.property("e.ubicacion"))
						.add(Projections.property("e.existencia"))
				)
				.leftJoin("producto as p", "p.id", "e.producto_id")
				.leftJoin("categoriaproducto as cat", "cat.id", "p.categoria_id")
				.leftJoin("persona as prov", "prov.id", "p.proveedor_id")
				.leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
				.leftJoin("almacenproducto as alm", "alm.id", "e.almacen_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		this.applyFilters(query, filters);
		this.applyOrders(query, orders);
		return this.queryForList(query, new ExistenciaProductoRowMapper());
	}

	/**
	 * Returns the first stock row matching the filters, or whatever firstOrNull yields for an
	 * empty result.
	 */
	@Override
	public ExistenciaProductoDto findExistencia(List<Filter> filters) {
		return this.firstOrNull(this.findExistencias(filters, null, -1, -1));
	}

	/**
	 * Returns the stored quantity for one product, attribute combination, warehouse and location,
	 * or zero when no stock row matches. It reads the existencia column as stored and does not add
	 * up movements.
	 */
	@Override
	public BigDecimal calcularExistencia(int productoId, int almacenId, String ubicacion, JSONObject atributos) {
		ProductoDto productoDto = this.findProducto(FilterBuilder.filterById(productoId));
		Assert.notNull(productoDto, "El producto no existe con el id proporcionado");
		int entidadId = 0;
		// Without attributes, or when findEntidadId gives 0, the lookup targets the row whose
		// entidad_id is NULL.
		if (atributos != null) {
			entidadId = this.empresaContext.atributoProductoDao().findEntidadId(productoDto.getGrupoId(), atributos);
		}
		// All four conditions are equalities, so a different ubicacion string matches a separate
		// stock row.
		ExistenciaProductoDto existenciaProductoDto = this.findExistencia(FilterFactory.toList(
				FilterFactory.eq("e.producto_id", productoDto.getId()),
				entidadId > 0 ? FilterFactory.eq("e.entidad_id", entidadId) : FilterFactory.isNul("e.entidad_id"),
				FilterFactory.eq("e.almacen_id", almacenId),
				FilterFactory.eq("e.ubicacion", ubicacion)));
		if (existenciaProductoDto == null) {
			return NumericUtils.ZERO;
		}
		return existenciaProductoDto.getExistencia();
	}

	/**
	 * Checks that both the product and the warehouse exist, then returns calcularCosto for that
	 * warehouse.
	 */
	@Override
	public BigDecimal calcularCostoEnAlmacen(int productoId, int almacenId) {
		ProductoDto productoDto = this.findProducto(FilterBuilder.filterById(productoId));
		Assert.notNull(productoDto, "El producto no existe con el id proporcionado");
		AlmacenProductoDto almacenProductoDto = empresaContext.almacenProductoDao().findAlmacen(FilterBuilder.filterById(almacenId));
		Assert.notNull(almacenProductoDto, "El almacen no existe con el id proporcionado");
		BigDecimal costo = this.calcularCosto(productoDto, almacenId);
		return costo;
	}

	/**
	 * Non-kit products take their cost from findMovimientos for the warehouse: CPP averages
	 * through calcularCostoPromedio, any other method takes the cost of the first movement, and no
	 * movements gives zero. A kit is priced from its components, recursing so that a kit inside a
	 * kit is priced the same way.
	 */
	private BigDecimal calcularCosto(ProductoDto productoDto, int almacenId) {
		List<ProductoMovimientoDto> movimientos = null;
		if (!"Kit/Receta".equals(productoDto.getTipo())) {
			movimientos = this.findMovimientos(productoDto, almacenId);
			BigDecimal costo = null;
			if ("CPP".equals(productoDto.getMetodoInventario())) {
				costo = this.calcularCostoPromedio(productoDto, movimientos, almacenId);
			} else {
				// The order in which findMovimientos returns movements decides which cost is used
				// here, since only element 0 is read.
				costo = movimientos.size() > 0 ? movimientos.get(0).getCosto() : NumericUtils.ZERO;
			}
			return costo;
		} else {
			// Un kit cuesta la suma de sus componentes por la cantidad de cada uno
			BigDecimal sum = NumericUtils.ZERO;
			// The kit layout lives in extra as JSON: an object under the key kit, with keys "0",
			// "1", and so on, each holding the component id aId and the quantity c. If extra is
			// missing or has no kit object, the JSON parser throws.
			JSONObject componentes = new JSONObject(productoDto.getExtra()).getJSONObject("kit");
			// Walks the keys in numeric order and stops at the first missing index, so keys 0, 1
			// and 3 price only components 0 and 1.
			for (int i = 0; i < Integer.MAX_VALUE; i++) {
				if (componentes.has(Integer.toString(i))) {
					JSONObject componente = componentes.getJSONObject(Integer.toString(i));
					int componenteId = componente.getInt("aId");
					// Each term is rounded to 6 decimals before it is added. For example, c=2 with
					// a component cost of 3.5 gives 7.000000, c=0.5 with a cost of 10 gives
					// 5.000000, and the kit costs 12.000000.
					sum = NumericUtils.bgAdd(sum, NumericUtils.bgRound(NumericUtils.bgMuliply(componente.getBigDecimal("c"), calcularCosto(this.findProducto(FilterBuilder.filterById(componenteId)), almacenId)), 6));
				} else {
					break;
				}
			}
			return sum;
		}
	}

	/**
	 * Untyped entry point that passes the raw filter list to findProducto and returns its result.
	 */
	@Override
	public Object findProductoGenerico(List list) {
		return findProducto(list);
	}

}
