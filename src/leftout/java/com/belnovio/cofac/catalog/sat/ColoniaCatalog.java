/*
 * Catalog panel for SAT colonias. It supplies the table columns, the text filters and the count
 * and paging queries that CatalogPanel uses for browsing. It also supplies the hooks for importing
 * rows split into fields: each row becomes a ColoniaSatDto and is matched to stored rows by clave
 * plus código postal. A matched row counts as changed only when its nombre differs, and bulk
 * loading is switched on with saveColonias as the batch writer.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.view.filter.FilterEntry;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ColoniaCatalog extends CatalogPanel<ColoniaSatDto> {

    @Override
    public String getTitle() {
        return "SAT » Colonias";
    }

    @Override
    public String getDescription() {
        return "Listado de colonias del catálogo del SAT";
    }

    @Override
    protected PojoTable createTable() {
        return new PojoTable(ColoniaSatDto.class, new PojoColumn[]{
            new DefaultPojoColumn("clave", "Clave"),
            new DefaultPojoColumn("codigoPostal", "C.P.", "Código postal"),
            new DefaultPojoColumn("nombre", "Nombre"),
        }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        List<FilterEntry> filters = new ArrayList<>();
        filters.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
        filters.add(new FilterEntry("Código postal", new TextFilterProperty("e.codigopostal", this)));
        filters.add(new FilterEntry("Nombre", new TextFilterProperty("e.nombre", this)));
        return filters;
    }

    @Override
    protected int countRows(List filters) {
        return getCatalogService().countColonias(filters);
    }

    @Override
    protected List fetchRows(List filters, List sorts, int from, int to) {
        return getCatalogService().findColonias(filters, sorts, to, from);
    }

    @Override
    protected String getCatalogLabel() {
        return "Colonias";
    }

    @Override
    protected String getCatalogKey() {
        return "colonias";
    }

    @Override
    protected int getExpectedRecordCount() {
        return 1341488;
    }

    @Override
    protected ColoniaSatDto parseRow(String[] fields) {
        ColoniaSatDto dto = new ColoniaSatDto();
        dto.setClave(fields[0]);
        dto.setCodigoPostal(fields[1]);
        dto.setNombre(fields[2]);
        return dto;
    }

    @Override
    protected Map<String, ColoniaSatDto> loadExistingByKey() {
        // Stored rows are keyed exactly as keyOf keys parsed rows, so a parsed row and its stored
        // match land on the same map entry. Collectors.toMap throws IllegalStateException if two
        // stored rows share a key.
        return getCatalogService().findColonias(null, null, -1, -1)
                .stream()
                .collect(Collectors.toMap(dto -> dto.getClave() + "|" + dto.getCodigoPostal(), Function.identity()));
    }

    @Override
    protected String keyOf(ColoniaSatDto dto) {
        return dto.getClave() + "|" + dto.getCodigoPostal();
    }

    @Override
    protected boolean isChanged(ColoniaSatDto dto, ColoniaSatDto other) {
        if (Helper.isDiff(dto.getNombre(), other.getNombre())) {
            return true;
        }
        return false;
    }

    @Override
    protected void writeRecord(ConfigService service, ColoniaSatDto dto) {
        service.saveColonia(dto);
    }

    @Override
    protected boolean useBulkLoad() {
        return true;
    }

    @Override
    protected void saveBatch(ConfigService service, List records) {
        service.saveColonias(records);
    }

}
