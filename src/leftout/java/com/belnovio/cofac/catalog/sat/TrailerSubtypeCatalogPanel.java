/*
 * Shows the SAT trailer-subtype catalog and gives CatalogPanel the per-line parsing, key lookup
 * and save calls for it. Each line holds a clave, a name and a validity range, and maps to a
 * SubtipoRemolqueSatDto. On reload, records are matched by clave and saved only when name or dates
 * differ. An empty table is loaded in one saveSubtiposRemolque call.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.accountpicker.filter.FilterEntry;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TrailerSubtypeCatalogPanel extends CatalogPanel<SubtipoRemolqueSatDto> {
    @Override
    public String getTitle() {
        return "SAT \u00bb Subtipos de Remolques";
    }

    @Override
    public String getDescription() {
        return "Listado de los subtipos de remolques del cat\u00e1logo del SAT";
    }

    @Override
    protected PojoTable createTable() {
        return new PojoTable(SubtipoRemolqueSatDto.class, new PojoColumn[]{
                new DefaultPojoColumn("clave", "Clave"),
                new DefaultPojoColumn("nombre", "Remolque o Semiremolque"),
                new DefaultPojoColumn("inicioVigencia", "Inicio", "Inicio de la vigencia"),
                new DefaultPojoColumn("terminoVigencia", "T\u00e9rmio", "T\u00e9rmino de la vigencia")
        }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        // Only clave is offered as a filter; the name column cannot be searched from this panel.
        List<FilterEntry> list = new ArrayList<>();
        list.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
        return list;
    }

    @Override
    protected int countRecords(List filters) {
        return this.getConfigService().countSubtiposRemolque(filters);
    }

    @Override
    protected List findRecords(List filters, List params, int first, int last) {
        return this.getConfigService().findSubtiposRemolque(filters, params, last, first);
    }

    @Override
    protected String getCatalogLabel() {
        return "Subtipos de Remolques";
    }

    @Override
    protected String getCatalogKey() {
        return "subtiposremolques";
    }

    @Override
    protected int getExpectedRecordCount() {
        return 553;
    }

    /**
     * Reads clave, nombre and the start date from indexes 0 to 2, so a line needs at least three
     * fields; dates go through FormatUtils.SimpleDateFormat and LocalDateUtils.
     */
    protected SubtipoRemolqueSatDto parseTrailerSubtype(final String[] values) {
        try {
            SubtipoRemolqueSatDto entry = new SubtipoRemolqueSatDto();
            entry.setClave(values[0]);
            entry.setNombre(values[1]);
            entry.setInicioVigencia(LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, values[2])));
            // A three-field line gives a null terminoVigencia; a fourth field is parsed as the end
            // date and further fields are ignored.
            entry.setTerminoVigencia(values.length > 3 ? LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, values[3])) : null);
            return entry;
        } catch (RuntimeException exception) {
            System.err.print(values[0]);
            throw exception;
        }
    }

    @Override
    protected SubtipoRemolqueSatDto parseRecord(final String[] values) {
        return parseTrailerSubtype(values);
    }

    /**
     * Map of stored subtypes keyed by clave for the incremental path; two stored rows with the
     * same clave make Collectors.toMap throw IllegalStateException.
     */
    @Override
    protected Map<String, SubtipoRemolqueSatDto> loadExistingByKey() {
        return this.getConfigService()
                .findSubtiposRemolque(null, null, -1, -1)
                .stream()
                .collect(Collectors.toMap(item -> item.getClave(), Function.identity()));
    }

    @Override
    protected String keyOf(final SubtipoRemolqueSatDto record) {
        return record.getClave();
    }

    /**
     * Compares name, start and end date through Helper.isDiff; any single difference is enough to
     * save the incoming record.
     */
    @Override
    protected boolean isChanged(final SubtipoRemolqueSatDto current, final SubtipoRemolqueSatDto entry) {
        if (Helper.isDiff(current.getNombre(), entry.getNombre())) {
            return true;
        }
        if (Helper.isDiff(current.getInicioVigencia(), entry.getInicioVigencia())) {
            return true;
        }
        if (Helper.isDiff(current.getTerminoVigencia(), entry.getTerminoVigencia())) {
            return true;
        }
        return false;
    }

    @Override
    protected void saveRecord(ConfigService configService, final SubtipoRemolqueSatDto entity) {
        configService.saveSubtipoRemolque(entity);
    }

    /**
     * True lets an empty table be filled by saveBatch instead of one save per subtype.
     */
    @Override
    protected boolean useBulkLoad() {
        return true;
    }

    @Override
    protected void saveBatch(ConfigService configService, List<SubtipoRemolqueSatDto> records) {
        configService.saveSubtiposRemolque(records);
    }
}
