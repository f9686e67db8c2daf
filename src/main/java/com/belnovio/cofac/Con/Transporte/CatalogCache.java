/*
 * Lazily loads and memoizes catalog lists, configuration flags and texts from injected data
 * services, so each value is queried once and then served from a field. Every getter follows the
 * same pattern: a null field triggers the query, the result is stored, and later calls return the
 * stored value. clearCache resets only the values that can change between uses (configuration
 * entries, addresses, people, operators and vehicles), while the catalog lists and their derived
 * maps stay loaded for the life of the instance. Some cached values are built from others, such as
 * valid currencies from currencies and operators from people.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.GenericQuerier;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.belnovio.cofac.dto.empresa.support.OperadorDto;
import com.belnovio.cofac.dto.global.LeyendaFiscalDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.global.cfdi.ConfigAutotransporteSatDto;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Guarda en memoria, al primer uso, los catálogos y valores de configuración
 */
public class CatalogCache {
	/**
	 * Data sources passed to the constructor and exposed through the getters below; the lazy
	 * loaders query only catalogService and configService.
	 */
	DataAccess catalogService;
	CatalogoDao configService;
	RecordService lookupService;
	GenericQuerier extraService;
	ObjectMapper objectMapper;

	/**
	 * Boxed so that null can mean not loaded yet; once a flag is loaded, its key is not queried
	 * again until clearCache resets it.
	 */
	Boolean flag800;
	Boolean flag802;
	Boolean flag801;

	String configText003;
	String configText016;

	List<String> codeList002;
	/**
	 * Not reset by clearCache, unlike the configuration texts around it.
	 */
	String trimmedText1004;

	/**
	 * The catalog lists below are never reset by clearCache, so each keeps its first result for
	 * the instance's lifetime.
	 */
	List<MonedaDto> monedas;
	List<MonedaDto> monedasValidas;
	List<LeyendaFiscalDto> leyendasFiscales;
	List<ProductoServicioSatDto> productosServicio;
	List<UnidadMedidaSatDto> unidadesMedida;

	/**
	 * Lookup maps built from the cached lists, keyed by each entry's clave.
	 */
	Map<String, ProductoServicioSatDto> productosServicioByClave;
	Map<String, UnidadMedidaSatDto> unidadesMedidaByClave;

	List<ProductoServicioCartaPorteSatDto> productosServicioCartaPorte;

	List<UnidadPesoSatDto> unidadesPeso;
	List<MaterialPeligrosoSatDto> materialesPeligrosos;

	List<SubtipoRemolqueSatDto> subtiposRemolque;
	List<ConfigAutotransporteSatDto> configsAutotransporte;
	List<FraccionArancelariaSatDto> fraccionesArancelarias;

	String configText298;
	String configText299;

	/**
	 * The address, people and vehicle lists are reset by clearCache and reloaded on next access.
	 */
	List<DomicilioCartaPorteDto> domicilios;
	List<PersonaDto> personas;
	List<OperadorDto> operadores;

	List<TransporteDto> transportes;
	List<TransporteDto> remolques;

	public CatalogCache(
			final DataAccess catalogService,
			final CatalogoDao configService,
			final RecordService lookupService,
			final GenericQuerier extraService,
			final ObjectMapper objectMapper
	) {
		this.catalogService = catalogService;
		this.configService = configService;
		this.lookupService = lookupService;
		this.extraService = extraService;
		this.objectMapper = objectMapper;
	}

	public DataAccess getCatalogService() {
		return catalogService;
	}

	public CatalogoDao getConfigService() {
		return configService;
	}

	public RecordService getLookupService() {
		return lookupService;
	}

	public GenericQuerier getExtraService() {
		return extraService;
	}

	public ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	/**
	 * Descarta los valores que pueden cambiar; los catálogos del SAT se conservan
	 */
	public void clearCache() {
		// personas and operadores are cleared together because operadores is derived from
		// personas; clearing only the source would leave the operator list stale.
		this.flag800 = null;
		this.flag802 = null;
		this.flag801 = null;
		this.configText003 = null;
		this.configText016 = null;
		this.codeList002 = null;
		this.configText298 = null;
		this.configText299 = null;
		this.domicilios = null;
		this.personas = null;
		this.operadores = null;
		this.transportes = null;
		this.remolques = null;
	}

	public boolean isFlag800() {
		if (flag800 == null) {
			// The lookup runs only while the field is null; after that the stored answer is
			// returned, even if the configuration changes, until clearCache.
			flag800 = getConfigService().existePorClave("__800__");
		}
		return flag800;
	}

	public boolean isFlag802() {
		if (flag802 == null) {
			flag802 = getConfigService().existePorClave("__802__");
		}
		return flag802;
	}

	public boolean isFlag801() {
		if (flag801 == null) {
			flag801 = getConfigService().existePorClave("__801__");
		}
		return flag801;
	}

	public String getConfigText003() {
		if (configText003 == null) {
			configText003 = getConfigService().nombrePorClave("__003__");
		}
		return configText003;
	}

	public String getConfigText016() {
		if (configText016 == null) {
			configText016 = getConfigService().nombrePorClave("__016__");
		}
		return configText016;
	}

	public List<String> getCodeList002() {
		if (codeList002 == null) {
			// CfdiReportUtils.jsonKeyValues turns the JSON object stored under the key into a
			// list; if it returns null, the query is repeated on every call.
			codeList002 = CfdiReportUtils.jsonKeyValues(getConfigService().jsonObjetoPorClave("__002__"));
		}
		return codeList002;
	}

	public String getTrimmedText1004() {
		if (trimmedText1004 == null) {
			// trimToNull strips surrounding whitespace and turns a blank or null result into null.
			// For example, "  abc " becomes "abc", while "   " becomes null, and then the name is
			// fetched again on every call.
			trimmedText1004 = StringUtils.trimToNull(getCatalogService().findNameToken("__1004__"));
		}
		return trimmedText1004;
	}

	/**
	 * The returned list is the cached instance itself, so a caller that modifies it changes what
	 * every later caller sees.
	 */
	public List<MonedaDto> getMonedas() {
		if (monedas == null) {
			monedas = getCatalogService().listMonedas();
		}
		return monedas;
	}

	public List<MonedaDto> getMonedasValidas() {
		if (monedasValidas == null) {
			// Built from the full currency list, loading it first if needed, by dropping entries
			// whose code is "XXX"; for example, [MXN, USD, XXX] yields [MXN, USD].
			monedasValidas = getMonedas().stream()
					.filter((dto) -> !"XXX".equals(dto.getCodigo()))
					.collect(Collectors.toList());
		}
		return monedasValidas;
	}

	public List<LeyendaFiscalDto> getLeyendasFiscales() {
		if (leyendasFiscales == null) {
			// Ordered by legend text; the other SAT catalogs here are ordered by clave, except
			// subtipos de remolque, which sort by nombre, and the autotransport configurations,
			// which request no order.
			leyendasFiscales = catalogService.findLeyendas(null, CollectionUtils.toList(new Order[]{Order.asc("e.textoleyenda")}), -1, -1);
		}
		return leyendasFiscales;
	}

	public List<ProductoServicioSatDto> getProductosServicio() {
		if (productosServicio == null) {
			productosServicio = catalogService.findProductosServicio(null, CollectionUtils.toList(new Order[]{Order.asc("e.clave")}), -1, -1);
		}
		return productosServicio;
	}

	public List<UnidadMedidaSatDto> getUnidadesMedida() {
		if (unidadesMedida == null) {
			unidadesMedida = catalogService.findUnidadesMedida(null, CollectionUtils.toList(new Order[]{Order.asc("e.clave")}), -1, -1);
		}
		return unidadesMedida;
	}

	public Map<String, ProductoServicioSatDto> getProductosServicioByClave() {
		if (productosServicioByClave == null) {
			// Collectors.toMap throws IllegalStateException if two entries share a clave, so the
			// catalog must have unique claves for this map to build; the map holds the same DTO
			// instances as the list.
			productosServicioByClave = getProductosServicio().stream()
					.collect(Collectors.toMap((dto) -> dto.getClave(), (dto) -> dto));
		}
		return productosServicioByClave;
	}

	public Map<String, UnidadMedidaSatDto> getUnidadesMedidaByClave() {
		if (unidadesMedidaByClave == null) {
			unidadesMedidaByClave = getUnidadesMedida().stream()
					.collect(Collectors.toMap((dto) -> dto.getClave(), (dto) -> dto));
		}
		return unidadesMedidaByClave;
	}

	public List<ProductoServicioCartaPorteSatDto> getProductosServicioCartaPorte() {
		if (productosServicioCartaPorte == null) {
			productosServicioCartaPorte = catalogService.findProductosServicioCartaPorte(null, CollectionUtils.toList(new Order[]{Order.asc("e.clave")}), -1, -1);
		}
		return productosServicioCartaPorte;
	}

	public List<UnidadPesoSatDto> getUnidadesPeso() {
		if (unidadesPeso == null) {
			unidadesPeso = catalogService.findUnidadesPeso(null, CollectionUtils.toList(new Order[]{Order.asc("e.clave")}), -1, -1);
		}
		return unidadesPeso;
	}

	public List<MaterialPeligrosoSatDto> getMaterialesPeligrosos() {
		if (materialesPeligrosos == null) {
			materialesPeligrosos = catalogService.findMaterialesPeligrosos(null, CollectionUtils.toList(new Order[]{Order.asc("e.clave")}), -1, -1);
		}
		return materialesPeligrosos;
	}

	public List<SubtipoRemolqueSatDto> getSubtiposRemolque() {
		if (subtiposRemolque == null) {
			subtiposRemolque = getCatalogService().findSubtiposRemolque(null, CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}), -1, -1);
		}
		return subtiposRemolque;
	}

	public List<ConfigAutotransporteSatDto> getConfigsAutotransporte() {
		if (configsAutotransporte == null) {
			configsAutotransporte = catalogService.findConfigsAutotransporte(null, null, -1, -1);
		}
		return configsAutotransporte;
	}

	public List<FraccionArancelariaSatDto> getFraccionesArancelarias() {
		if (fraccionesArancelarias == null) {
			fraccionesArancelarias = catalogService.findFraccionesArancelarias(null, CollectionUtils.toList(new Order[]{Order.asc("e.clave")}), -1, -1);
		}
		return fraccionesArancelarias;
	}

	public String getConfigText298() {
		if (configText298 == null) {
			configText298 = getConfigService().nombrePorClave("__298__");
		}
		return configText298;
	}

	public String getConfigText299() {
		if (configText299 == null) {
			configText299 = getConfigService().nombrePorClave("__299__");
		}
		return configText299;
	}

	public List<DomicilioCartaPorteDto> getDomicilios() {
		if (domicilios == null) {
			domicilios = configService.findDomiciliosCartaPorteLista(null, CollectionUtils.toList(new Order[]{Order.asc("p.nombre")}), -1, -1);
		}
		return domicilios;
	}

	public List<PersonaDto> getPersonas() {
		if (personas == null) {
			personas = configService.findPersonas(null, CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}), -1, -1);
		}
		return personas;
	}

	public List<OperadorDto> getOperadores() {
		if (operadores == null) {
			// Derived from getPersonas, which loads people first if needed; it keeps only those
			// marked as operators and converts each one with CfdiReportUtils.toOperador.
			operadores = getPersonas().stream()
					.filter((dto) -> dto.isOperador())
					.map((dto) -> CfdiReportUtils.toOperador(dto))
					.collect(Collectors.toList());
		}
		return operadores;
	}

	public List<TransporteDto> getTransportes() {
		if (transportes == null) {
			// Excludes types "Remolque" and "Semirremolque"; getRemolques runs the complementary
			// in filter, so the two lists split the transports by type with no overlap, each
			// sorted by name.
			transportes = configService.findTransportes(
					CollectionUtils.toList(new Filter[]{
							FilterFactory.notIn("e.tipo", CollectionUtils.toList(new String[]{"Remolque", "Semirremolque"}))
					}),
					CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}),
					-1,
					-1
			);
		}
		return transportes;
	}

	public List<TransporteDto> getRemolques() {
		if (remolques == null) {
			// Uses a second query instead of filtering getTransportes, because that list already
			// excludes these types.
			remolques = configService.findTransportes(
					CollectionUtils.toList(new Filter[]{
							FilterFactory.in("e.tipo", CollectionUtils.toList(new String[]{"Remolque", "Semirremolque"}))
					}),
					CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}),
					-1,
					-1
			);
		}
		return remolques;
	}
}
