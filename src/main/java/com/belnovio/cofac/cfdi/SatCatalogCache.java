/*
 * Answers SAT catalog lookups from the global database DAOs through the HttpClientApi method
 * names. fetchPage and fetchPages resolve product-service claves, fetchPageRaw and fetchPagesRaw
 * resolve measurement units, postPage hazardous materials and postPageRaw tariff fractions.
 * postForm, postFormRaw and postFormEncoded resolve localities, neighbourhoods and municipalities
 * keyed by a second value. Every result is memoized in one HashMap owned by the instance, under a
 * prefix per catalog, so the batch methods also warm the cache for the single lookups. Entries are
 * never removed, and the map lives as long as the object.
 */
package com.belnovio.cofac.cfdi;

import com.belnovio.aux.cfdi.anexos.HttpClientApi;
import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SatCatalogCache implements HttpClientApi {

    /**
     * This is the source of every DAO used below; each cache miss costs one query through it.
     */
    GlobalDataContext dataContext;
    // keyed by catalog prefix plus clave
    Map<String, String> cache;

    public SatCatalogCache(GlobalDataContext dataContext) {
        this.dataContext = dataContext;
        this.cache = new HashMap<>();
    }

    @Override
    public Map<String, String> fetchPages(List<String> claves) {
        // One query with an IN filter covers all claves; claves with no row are simply absent from
        // the result.
        final List<ProductoServicioSatDto> pages = dataContext.globalProductoServicioSatDao().findPage(
                Filters.on().in("e.clave", claves).get(),
                null,
                -1,
                -1);
        // Each description is stored under PS- so later fetchPage calls for these claves skip the
        // database.
        pages.forEach(page -> {
            cache.put("PS-" + page.getClave(), page.getDescripcion());
        });
        // Collectors.toMap throws IllegalStateException if two rows share a clave and
        // NullPointerException if a description is null.
        return pages.stream().collect(Collectors.toMap(page -> page.getClave(), page -> page.getDescripcion()));
    }

    @Override
    public Map<String, String> fetchPagesRaw(List<String> claves) {
        final List<UnidadMedidaSatDto> pages = dataContext.globalUnidadMedidaSatDao().findPage(
                Filters.on().in("e.clave", claves).get(),
                null,
                -1,
                -1);
        // Same warm-up, under UM-, for fetchPageRaw.
        pages.forEach(page -> {
            cache.put("UM-" + page.getClave(), page.getNombre());
        });
        return pages.stream().collect(Collectors.toMap(page -> page.getClave(), page -> page.getNombre()));
    }

    @Override
    public String fetchPage(String clave) {
        final String cacheKey = "PS-" + clave;
        // This uses containsKey rather than a null check on get, so a description stored as null
        // still counts as a hit and is not queried again.
        if (cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        } else {
            final ProductoServicioSatDto page = dataContext.globalProductoServicioSatDao().findOne(
                    Filters.on().eq("e.clave", clave).get());
            cache.put(cacheKey, page.getDescripcion());
            return page.getDescripcion();
        }
    }

    @Override
    public String fetchPageRaw(String clave) {
        final String cacheKey = "UM-" + clave;
        if (cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        } else {
            final UnidadMedidaSatDto page = dataContext.globalUnidadMedidaSatDao().findOne(
                    Filters.on().eq("e.clave", clave).get());
            cache.put(cacheKey, page.getNombre());
            return page.getNombre();
        }
    }

    @Override
    public String postPage(String clave) {
        // Hazardous material descriptions share the map with the other catalogs; the MP- prefix
        // keeps a clave from colliding with a product or unit entry of the same value.
        final String cacheKey = "MP-" + clave;
        if (cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        } else {
            final MaterialPeligrosoSatDto page = dataContext.globalMaterialPeligrosoSatDao().findOne(
                    Filters.on().eq("e.clave", clave).get());
            cache.put(cacheKey, page.getDescripcion());
            return page.getDescripcion();
        }
    }

    @Override
    public String postPageRaw(String clave) {
        final String cacheKey = "FA-" + clave;
        if (cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        } else {
            final FraccionArancelariaSatDto page = dataContext.globalFraccionArancelariaSatDao().findOne(
                    Filters.on().eq("e.clave", clave).get());
            cache.put(cacheKey, page.getDescripcion());
            return page.getDescripcion();
        }
    }

    @Override
    public String postForm(String clave1, String clave2) {
        // A null clave1 returns null at once, with no query and no cache entry.
        if(clave1==null){
            return null;
        }
        // Both values are appended without a separator, so clave1 0001 and clave2 AGU give
        // LOC-0001AGU.
        final String cacheKey = "LOC-" + clave1 + clave2;
        if (cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        } else {
            final List<LocalidadSatDto> pages = dataContext.globalLocalidadSatDao().findPage(
                    Filters.on()
                            .eq("e.clave", clave1)
                            .eq("e.estado", clave2)
                            .get(),
                    null, -1, -1);
            // No match returns null without caching it, so the same pair is queried again on the
            // next call.
            if(pages.size()==0){
                return null;
            }
            // If several rows match, only the first one returned is used and cached.
            cache.put(cacheKey, pages.get(0).getDescripcion());
            return pages.get(0).getDescripcion();
        }
    }

    @Override
    public String postFormRaw(String clave1, String clave2) {
        if(clave1==null){
            return null;
        }
        final String cacheKey = "COL-" + clave1 + clave2;
        if (cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        } else {
            // Neighbourhoods match on clave plus postal code, not state, and return the name
            // column.
            final List<ColoniaSatDto> pages = dataContext.globalColoniaSatDao().findPage(
                    Filters.on()
                            .eq("e.clave", clave1)
                            .eq("e.codigopostal", clave2)
                            .get(),
                    null, -1, -1);

            if(pages.size()==0){
                return null;
            }
            cache.put(cacheKey, pages.get(0).getNombre());
            return pages.get(0).getNombre();
        }
    }

    @Override
    public String postFormEncoded(String clave1, String clave2) {
        if(clave1==null){
            return null;
        }
        final String cacheKey = "MUN-" + clave1 + clave2;
        if (cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        } else {
            // Municipalities match on clave plus state, like localities, and return the
            // description.
            final List<MunicipioSatDto> pages = dataContext.globalMunicipioSatDao().findPage(
                    Filters.on()
                            .eq("e.clave", clave1)
                            .eq("e.estado", clave2)
                            .get(),
                    null, -1, -1);
            if(pages.size()==0){
                return null;
            }
            cache.put(cacheKey, pages.get(0).getDescripcion());
            return pages.get(0).getDescripcion();
        }
    }
}
