/*
 * Converts hazardous-materials catalog rows between split text fields and MaterialPeligrosoSatDto
 * objects, with DataAccess behind it. parseRow builds a DTO from one row of fields. loadIndex
 * turns the list DataAccess returns into a map keyed by clave, and keyOf returns that same clave
 * for any DTO, so a parsed row and a stored one can be matched. isChanged compares the remaining
 * fields, and save and saveAll pass one DTO or a list of them to DataAccess.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.cofac.report.DataAccess;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MaterialPeligrosoCatalog extends CatalogBase<MaterialPeligrosoSatDto> {
    public MaterialPeligrosoCatalog(final DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public String getTitle() {
        return "Materiales Peligrosos";
    }

    @Override
    public String getTableName() {
        return "materialespeligrosos";
    }

    @Override
    public int getRowCount() {
        // A fixed figure; it is not counted from the table or from the input.
        return 30987;
    }

    @Override
    public MaterialPeligrosoSatDto parseRow(final String[] fields) {
        // Indices 0 to 5 are read unconditionally, so an array shorter than six fields throws
        // ArrayIndexOutOfBoundsException.
        try {
            final MaterialPeligrosoSatDto item = new MaterialPeligrosoSatDto();
            item.setClave(fields[0]);
            item.setDescripcion(fields[1]);
            item.setClase(fields[2]);
            item.setPeligroSecundario(fields[3]);
            item.setNombreTecnico(fields[4]);
            // A six-field row ends at this start date and gets a null terminoVigencia below, while
            // a seventh field is parsed as the end date.
            item.setInicioVigencia(LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, fields[5])));
            // the end date column is optional
            item.setTerminoVigencia(fields.length > 6
                    ? LocalDateUtils.toLocalDateSafe(FormatUtils.parse(FormatUtils.SimpleDateFormat, fields[6])) : null);
            return item;
        } catch (RuntimeException e) {
            // report the key of the row that failed to parse
            System.err.print(fields[0]);
            // The original exception is rethrown unchanged, so writing the clave to stderr does
            // not swallow the failure.
            throw e;
        }
    }

    @Override
    public Map<String, MaterialPeligrosoSatDto> loadIndex() {
        // Keyed by clave, matching keyOf. A duplicate clave among the stored rows makes toMap
        // throw IllegalStateException.
        return catalogService.findMaterialesPeligrosos(null, null, -1, -1)
                .stream().collect(Collectors.toMap((e) -> e.getClave(), Function.identity()));
    }

    @Override
    public String keyOf(final MaterialPeligrosoSatDto materialPeligroso) {
        return materialPeligroso.getClave();
    }

    /**
     * Compares every field except clave, which is the map key used by loadIndex and keyOf. It
     * returns true at the first difference and false only when all six fields agree.
     */
    @Override
    public boolean isChanged(final MaterialPeligrosoSatDto entity, final MaterialPeligrosoSatDto newEntity) {
        if (Helper.isDiff(entity.getDescripcion(), newEntity.getDescripcion())) {
            return true;
        }
        if (Helper.isDiff(entity.getClase(), newEntity.getClase())) {
            return true;
        }
        if (Helper.isDiff(entity.getPeligroSecundario(), newEntity.getPeligroSecundario())) {
            return true;
        }
        if (Helper.isDiff(entity.getNombreTecnico(), newEntity.getNombreTecnico())) {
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
    public void save(final MaterialPeligrosoSatDto item) {
        // Stores a single DTO, while saveAll below hands a whole list to DataAccess in one call.
        catalogService.saveMaterialPeligroso(item);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void saveAll(final List<MaterialPeligrosoSatDto> materialesPeligrosos) {
        catalogService.saveMaterialesPeligrosos(materialesPeligrosos);
    }
}
