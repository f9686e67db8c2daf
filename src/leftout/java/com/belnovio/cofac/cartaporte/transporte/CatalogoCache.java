/*
 * Lazy cache of configuration parameters, currency and legend lists, catalog lists and company
 * records for the carta porte editors, built per instance. Each getter queries its service the
 * first time it is called, keeps the result in a field and returns that same object on later
 * calls. A null result is not remembered, so that getter queries again on its next call. The three
 * services and the mapper are fixed at construction and exposed through getters. clearCache drops
 * only the parameters and the company records (addresses, people, operators, vehicles, trailers);
 * currencies, legends, the catalog lists and the clave maps stay loaded for the life of the
 * instance.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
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
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Every cached field uses null to mean "not loaded yet"; each getter tests its field, loads it if
 * needed, stores it and returns it.
 */
public class CatalogoCache {
    ConfigService querier;
    DataService parametros;
    CrudFacade configStore;
    ObjectMapper mapper;
    /**
     * Boxed so that null can mean not loaded; the is getters unbox them on return.
     */
    Boolean param800;
    Boolean param802;
    Boolean param801;
    String param004;
    String param003;
    String param016;
    List<String> listaCatalogo002;
    String param1004;
    List<MonedaDto> monedas;
    List<MonedaDto> monedasValidas;
    List<LeyendaFiscalDto> leyendasFiscales;
    List<ProductoServicioSatDto> productosServicio;
    List<UnidadMedidaSatDto> unidadesMedida;
    /**
     * Built from the cached product and unit lists, keyed by clave.
     */
    Map<String, ProductoServicioSatDto> productosPorClave;
    Map<String, UnidadMedidaSatDto> unidadesPorClave;
    List<ProductoServicioCartaPorteSatDto> productosCartaPorte;
    List<UnidadPesoSatDto> unidadesPeso;
    List<MaterialPeligrosoSatDto> materialesPeligrosos;
    List<SubtipoRemolqueSatDto> subtiposRemolque;
    List<ConfigAutotransporteSatDto> configAutotransporte;
    List<FraccionArancelariaSatDto> fraccionesArancelarias;
    String param298;
    String param299;
    /**
     * Company records below are reset by clearCache, unlike the catalog lists above.
     */
    List<DomicilioCartaPorteDto> domicilios;
    List<PersonaDto> personas;
    List<OperadorDto> operadores;
    List<TransporteDto> transportes;
    List<TransporteDto> remolques;

    /**
     * Only stores the collaborators; nothing is queried until a getter is first called.
     */
    public CatalogoCache(ConfigService querier, DataService parametros, CrudFacade configStore, ObjectMapper mapper) {
        this.querier = querier;
        this.parametros = parametros;
        this.configStore = configStore;
        this.mapper = mapper;
    }

    public ConfigService getQuerier() {
        return querier;
    }

    public DataService getParametros() {
        return parametros;
    }

    public CrudFacade getConfigStore() {
        return configStore;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * Resets the parameter fields and the company records so the next getter call reloads them.
     * param1004, the currency lists, legends, catalog lists and the two clave maps are left as
     * they are.
     */
    public void clearCache() {
        param800 = null;
        param802 = null;
        param801 = null;
        param004 = null;
        param003 = null;
        param016 = null;
        listaCatalogo002 = null;
        param298 = null;
        param299 = null;
        domicilios = null;
        personas = null;
        operadores = null;
        transportes = null;
        remolques = null;
    }

    /**
     * The first call reads boolean parameter __800__ from the parameter service; later calls
     * return the stored value until clearCache.
     */
    public boolean isParam800() {
        if (param800 == null) {
            param800 = getParametros().getBooleanParam("__800__");
        }
        return param800;
    }

    public boolean isParam802() {
        if (param802 == null) {
            param802 = getParametros().getBooleanParam("__802__");
        }
        return param802;
    }

    public boolean isParam801() {
        if (param801 == null) {
            param801 = getParametros().getBooleanParam("__801__");
        }
        return param801;
    }

    public String getParam004() {
        if (param004 == null) {
            param004 = getParametros().getStringParam("__004__");
        }
        return param004;
    }

    public String getParam003() {
        if (param003 == null) {
            param003 = getParametros().getStringParam("__003__");
        }
        return param003;
    }

    public String getParam016() {
        if (param016 == null) {
            param016 = getParametros().getStringParam("__016__");
        }
        return param016;
    }

    /**
     * Converted once through CurrencyUtils.toStringList and reused until clearCache.
     */
    public List<String> getListaCatalogo002() {
        if (listaCatalogo002 == null) {
            listaCatalogo002 = CurrencyUtils.toStringList(getParametros().getListParam("__002__"));
        }
        return listaCatalogo002;
    }

    /**
     * Read from the config service, not the parameter service. trimToNull turns a blank value into
     * null, which is then fetched again on every call; clearCache does not reset this field.
     */
    public String getParam1004() {
        if (param1004 == null) {
            param1004 = StringUtils.trimToNull(getQuerier().getStringValue("__1004__"));
        }
        return param1004;
    }

    public List<MonedaDto> getMonedas() {
        if (monedas == null) {
            monedas = getQuerier().listMonedas();
        }
        return monedas;
    }

    /**
     * Derived from getMonedas, loading the full list first if needed, and drops the entry whose
     * code is XXX.
     */
    public List<MonedaDto> getMonedasValidas() {
        if (monedasValidas == null) {
            monedasValidas = getMonedas().stream().filter(e -> !"XXX".equals(e.getCodigo())).collect(Collectors.toList());
        }
        return monedasValidas;
    }

    public List<LeyendaFiscalDto> getLeyendasFiscales() {
        if (leyendasFiscales == null) {
            // Sorted ascending by legend text; the product, unit, weight, hazardous-material and
            // tariff lists are sorted by clave.
            leyendasFiscales = querier.listLeyendasFiscales(null, Order.toList(Order.asc("e.textoleyenda")), -1, -1);
        }
        return leyendasFiscales;
    }

    public List<ProductoServicioSatDto> getProductosServicio() {
        if (productosServicio == null) {
            productosServicio = querier.listProductosServicio(null, Order.toList(Order.asc("e.clave")), -1, -1);
        }
        return productosServicio;
    }

    public List<UnidadMedidaSatDto> getUnidadesMedida() {
        if (unidadesMedida == null) {
            unidadesMedida = querier.listUnidadesMedida(null, Order.toList(Order.asc("e.clave")), -1, -1);
        }
        return unidadesMedida;
    }

    /**
     * Keys each product by its clave, loading getProductosServicio first if needed;
     * Collectors.toMap throws IllegalStateException if two products share a clave.
     */
    public Map<String, ProductoServicioSatDto> getProductosPorClave() {
        if (productosPorClave == null) {
            productosPorClave = getProductosServicio().stream().collect(Collectors.toMap(e -> e.getClave(), e -> e));
        }
        return productosPorClave;
    }

    /**
     * Same construction over the unit list; a duplicate clave also makes toMap throw.
     */
    public Map<String, UnidadMedidaSatDto> getUnidadesPorClave() {
        if (unidadesPorClave == null) {
            unidadesPorClave = getUnidadesMedida().stream().collect(Collectors.toMap(e -> e.getClave(), e -> e));
        }
        return unidadesPorClave;
    }

    public List<ProductoServicioCartaPorteSatDto> getProductosCartaPorte() {
        if (productosCartaPorte == null) {
            productosCartaPorte = querier.listProductosCartaPorte(null, Order.toList(Order.asc("e.clave")), -1, -1);
        }
        return productosCartaPorte;
    }

    public List<UnidadPesoSatDto> getUnidadesPeso() {
        if (unidadesPeso == null) {
            unidadesPeso = querier.listUnidadesPeso(null, Order.toList(Order.asc("e.clave")), -1, -1);
        }
        return unidadesPeso;
    }

    public List<MaterialPeligrosoSatDto> getMaterialesPeligrosos() {
        if (materialesPeligrosos == null) {
            materialesPeligrosos = querier.listMaterialesPeligrosos(null, Order.toList(Order.asc("e.clave")), -1, -1);
        }
        return materialesPeligrosos;
    }

    public List<SubtipoRemolqueSatDto> getSubtiposRemolque() {
        if (subtiposRemolque == null) {
            // Sorted by nombre instead of clave.
            subtiposRemolque = getQuerier().listSubtiposRemolque(null, Arrays.asList(Order.asc("e.nombre")), -1, -1);
        }
        return subtiposRemolque;
    }

    public List<ConfigAutotransporteSatDto> getConfigAutotransporte() {
        if (configAutotransporte == null) {
            // Loaded without an ordering argument, so the list keeps the order the service
            // returns.
            configAutotransporte = querier.listConfigAutotransporte(null, null, -1, -1);
        }
        return configAutotransporte;
    }

    public List<FraccionArancelariaSatDto> getFraccionesArancelarias() {
        if (fraccionesArancelarias == null) {
            fraccionesArancelarias = querier.listFraccionesArancelarias(null, Order.toList(Order.asc("e.clave")), -1, -1);
        }
        return fraccionesArancelarias;
    }

    public String getParam298() {
        if (param298 == null) {
            param298 = getParametros().getStringParam("__298__");
        }
        return param298;
    }

    public String getParam299() {
        if (param299 == null) {
            param299 = getParametros().getStringParam("__299__");
        }
        return param299;
    }

    public List<DomicilioCartaPorteDto> getDomicilios() {
        if (domicilios == null) {
            // Addresses come from the parameter service, ordered by p.nombre.
            domicilios = parametros.listDomiciliosCartaPorte(null, Order.toList(Order.asc("p.nombre")), -1, -1);
        }
        return domicilios;
    }

    public List<PersonaDto> getPersonas() {
        if (personas == null) {
            personas = parametros.listPersonas(null, Arrays.asList(Order.asc("e.nombre")), -1, -1);
        }
        return personas;
    }

    /**
     * Filtered from the cached people list: only entries flagged isOperador, each converted by
     * CurrencyUtils.toOperador. clearCache resets both lists, so they reload together.
     */
    public List<OperadorDto> getOperadores() {
        if (operadores == null) {
            operadores = getPersonas().stream()
                    .filter(e -> e.isOperador())
                    .map(e -> CurrencyUtils.toOperador(e))
                    .collect(Collectors.toList());
        }
        return operadores;
    }

    /**
     * Vehicles exclude the types Remolque and Semirremolque, while getRemolques takes exactly
     * those two, so the two lists split the transports between them.
     */
    public List<TransporteDto> getTransportes() {
        if (transportes == null) {
            transportes = parametros.listTransportes(Arrays.asList(FilterFactory.not_in("e.tipo", Arrays.asList("Remolque", "Semirremolque"))), Arrays.asList(Order.asc("e.nombre")), -1, -1);
        }
        return transportes;
    }

    public List<TransporteDto> getRemolques() {
        if (remolques == null) {
            remolques = parametros.listTransportes(Arrays.asList(FilterFactory.in("e.tipo", Arrays.asList("Remolque", "Semirremolque"))), Arrays.asList(Order.asc("e.nombre")), -1, -1);
        }
        return remolques;
    }
}
