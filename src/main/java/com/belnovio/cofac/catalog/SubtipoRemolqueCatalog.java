/*
 * Converts trailer-subtype catalog rows between split text fields and SubtipoRemolqueSatDto
 * objects, with DataAccess behind it. parseRow builds a DTO from three or four fields. loadIndex
 * turns the list DataAccess returns into a map keyed by clave, and keyOf returns that clave for
 * any DTO, so parsed and stored rows can be matched. isChanged compares nombre and the two dates,
 * and save and saveAll pass one DTO or a list to DataAccess.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.cofac.report.DataAccess;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SubtipoRemolqueCatalog extends CatalogBase<SubtipoRemolqueSatDto> {
    public SubtipoRemolqueCatalog(final DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public String getTitle() {
        return "Subtipos de Remolques";
    }

    @Override
    public String getTableName() {
        return "subtiposremolques";
    }

    @Override
    public int getRowCount() {
        // A fixed figure; it is not counted from the table or from the input.
        return 553;
    }

    @Override
    public SubtipoRemolqueSatDto parseRow(final String[] fields) {
        // Indices 0 to 2 are read unconditionally, so fewer than three fields throws
        // ArrayIndexOutOfBoundsException.
        try {
            final SubtipoRemolqueSatDto item = new SubtipoRemolqueSatDto();
            item.setClave(fields[0]);
            item.setNombre(fields[1]);
            // A three-field row ends at this start date and gets a null terminoVigencia below,
            // while a fourth field is parsed as the end date.
            item.setInicioVigencia(LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, fields[2])));
            // the end date column is optional
            item.setTerminoVigencia(fields.length > 3
                    ? LocalDateUtils.toLocalDateSafe(FormatUtils.parse(FormatUtils.SimpleDateFormat, fields[3])) : null);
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
    public Map<String, SubtipoRemolqueSatDto> loadIndex() {
        // Keyed by clave, matching keyOf. A duplicate clave among the stored rows makes toMap
        // throw IllegalStateException.
        return catalogService.findSubtiposRemolque(null, null, -1, -1)
                .stream().collect(Collectors.toMap((e) -> e.getClave(), Function.identity()));
    }

    @Override
    public String keyOf(final SubtipoRemolqueSatDto subtipoRomolque) {
        return subtipoRomolque.getClave();
    }

    /**
     * Clave is left out because it is the map key from loadIndex and keyOf. The method returns
     * true at the first differing field and false only when all three agree.
     */
    @Override
    public boolean isChanged(final SubtipoRemolqueSatDto entity, final SubtipoRemolqueSatDto newEntity) {
        if (Helper.isDiff(entity.getNombre(), newEntity.getNombre())) {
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
    public void save(final SubtipoRemolqueSatDto item) {
        // Stores a single DTO, while saveAll below hands a whole list to DataAccess in one call.
        catalogService.saveSubtipoRemolque(item);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void saveAll(final List<SubtipoRemolqueSatDto> subtiposRemolque) {
        catalogService.saveSubtiposRemolque(subtiposRemolque);
    }
}
