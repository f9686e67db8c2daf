/*
 * Catalog panel for SAT localidades. It defines the columns and text filters for browsing and the
 * count and paging queries behind them. It also defines the import hooks: each field row becomes a
 * LocalidadSatDto, keyed by clave plus estado against the stored rows. A keyed match is treated as
 * changed only when descripcion differs, and bulk loading is on with saveLocalidades as the batch
 * writer.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;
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

public class LocalidadCatalog extends CatalogPanel<LocalidadSatDto> {

    @Override
    public String getTitle() {
        return "SAT » Localidades";
    }

    @Override
    public String getDescription() {
        return "Listado de localidades del catálogo del SAT";
    }

    @Override
    protected PojoTable createTable() {
        return new PojoTable(LocalidadSatDto.class, new PojoColumn[]{
            new DefaultPojoColumn("clave", "Clave"),
            new DefaultPojoColumn("estado", "Estado"),
            new DefaultPojoColumn("descripcion", "Descripción"),
        }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        List<FilterEntry> filters = new ArrayList<>();
        filters.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
        filters.add(new FilterEntry("Estado", new TextFilterProperty("e.estado", this)));
        filters.add(new FilterEntry("Descripción", new TextFilterProperty("e.descripcion", this)));
        return filters;
    }

    @Override
    protected int countRows(List filters) {
        return getCatalogService().countLocalidades(filters);
    }

    @Override
    protected List fetchRows(List filters, List sorts, int from, int to) {
        return getCatalogService().findLocalidades(filters, sorts, to, from);
    }

    @Override
    protected String getCatalogLabel() {
        return "Localidades";
    }

    @Override
    protected String getCatalogKey() {
        return "localidades";
    }

    @Override
    protected int getExpectedRecordCount() {
        return 6651;
    }

    @Override
    protected LocalidadSatDto parseRow(String[] fields) {
        LocalidadSatDto dto = new LocalidadSatDto();
        dto.setClave(fields[0]);
        dto.setEstado(fields[1]);
        dto.setDescripcion(fields[2]);
        return dto;
    }

    @Override
    protected Map<String, LocalidadSatDto> loadExistingByKey() {
        // Keys must match keyOf exactly, or every parsed row would miss its stored counterpart. A
        // key shared by two stored rows makes Collectors.toMap throw IllegalStateException.
        return getCatalogService().findLocalidades(null, null, -1, -1)
                .stream()
                .collect(Collectors.toMap(dto -> dto.getClave() + "|" + dto.getEstado(), Function.identity()));
    }

    @Override
    protected String keyOf(LocalidadSatDto dto) {
        return dto.getClave() + "|" + dto.getEstado();
    }

    @Override
    protected boolean isChanged(LocalidadSatDto dto, LocalidadSatDto other) {
        if (Helper.isDiff(dto.getDescripcion(), other.getDescripcion())) {
            return true;
        }
        return false;
    }

    @Override
    protected void writeRecord(ConfigService service, LocalidadSatDto dto) {
        service.saveLocalidad(dto);
    }

    @Override
    protected boolean useBulkLoad() {
        return true;
    }

    @Override
    protected void saveBatch(ConfigService service, List records) {
        service.saveLocalidades(records);
    }

}
