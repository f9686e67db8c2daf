/*
 * Converts weight-unit catalog rows between split text fields and UnidadPesoSatDto objects, with
 * DataAccess behind it. parseRow builds a DTO from six or seven fields. loadIndex turns the list
 * DataAccess returns into a map keyed by clave, and keyOf returns that clave for any DTO, so
 * parsed and stored rows line up. isChanged compares the other six fields, and save and saveAll
 * pass one DTO or a list to DataAccess.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.cofac.report.DataAccess;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class UnidadPesoCatalog extends CatalogBase<UnidadPesoSatDto> {
    public UnidadPesoCatalog(final DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public String getTitle() {
        return "Unidades de Peso";
    }

    @Override
    public String getTableName() {
        return "unidadespeso";
    }

    @Override
    public int getRowCount() {
        // A fixed figure; it is not counted from the table or from the input.
        return 9552;
    }

    @Override
    public UnidadPesoSatDto parseRow(final String[] fields) {
        // Indices 0 to 5 are read unconditionally, so fewer than six fields throws
        // ArrayIndexOutOfBoundsException. With no catch here, any parse failure propagates without
        // the row's clave being reported.
        final UnidadPesoSatDto item = new UnidadPesoSatDto();
        item.setClave(fields[0]);
        item.setNombre(fields[1]);
        item.setDescripcion(fields[2]);
        item.setSimbolo(fields[3]);
        item.setBandera(fields[4]);
        // A six-field row ends at this start date and gets a null terminoVigencia below, while a
        // seventh field is parsed as the end date.
        item.setInicioVigencia(LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, fields[5])));
        // the end date column is optional
        item.setTerminoVigencia(fields.length > 6
                ? LocalDateUtils.toLocalDateSafe(FormatUtils.parse(FormatUtils.SimpleDateFormat, fields[6])) : null);
        return item;
    }

    @Override
    public Map<String, UnidadPesoSatDto> loadIndex() {
        // Keyed by clave, the same value keyOf returns. A duplicate clave among the stored rows
        // makes toMap throw IllegalStateException.
        return catalogService.findUnidadesPeso(null, null, -1, -1)
                .stream().collect(Collectors.toMap((e) -> e.getClave(), Function.identity()));
    }

    @Override
    public String keyOf(final UnidadPesoSatDto unidad) {
        return unidad.getClave();
    }

    /**
     * Compares every field except clave, the map key from loadIndex and keyOf. It returns true at
     * the first difference and false only when all six fields agree.
     */
    @Override
    public boolean isChanged(final UnidadPesoSatDto entity, final UnidadPesoSatDto newEntity) {
        if (Helper.isDiff(entity.getNombre(), newEntity.getNombre())) {
            return true;
        }
        if (Helper.isDiff(entity.getDescripcion(), newEntity.getDescripcion())) {
            return true;
        }
        if (Helper.isDiff(entity.getSimbolo(), newEntity.getSimbolo())) {
            return true;
        }
        if (Helper.isDiff(entity.getBandera(), newEntity.getBandera())) {
            return true;
        }
        if (Helper.isDiff(entity.getInicioVigencia(), newEntity.getInicioVigencia())) {
            return true;
        }
        if (Helper.isDiff(entity.getTerminoVigencia(), newEntity.getTerminoVigencia())) {
            return true;
        }
        return false;
    }

    @Override
    public void save(final UnidadPesoSatDto item) {
        // Stores a single DTO, while saveAll below hands a whole list to DataAccess in one call.
        catalogService.saveUnidadPeso(item);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void saveAll(final List<UnidadPesoSatDto> unidadesPeso) {
        catalogService.saveUnidadesPeso(unidadesPeso);
    }
}
