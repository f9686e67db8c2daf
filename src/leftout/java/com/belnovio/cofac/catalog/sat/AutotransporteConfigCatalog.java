/*
 * Defines the SAT autotransport configuration catalog on top of CatalogPanel. For browsing it
 * supplies the table columns, two text filters, and the catalog service's paged count and find
 * calls. For import it supplies hooks that parse a split line into a ConfigAutotransporteSatDto,
 * fetch the stored records into a map keyed by clave, compare a parsed record with its stored
 * counterpart, and save records singly or as a list. Since useBulkLoad returns true, this catalog
 * opts into the batch path through saveBatch.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.core.filter.FilterEntry;
import com.belnovio.cofac.dto.global.cfdi.ConfigAutotransporteSatDto;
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

public class AutotransporteConfigCatalog extends CatalogPanel {

    @Override
    public String getTitle() {
        return "SAT » Config Autotransportes";
    }

    @Override
    public String getDescription() {
        return "Listado de las configuraciones de autotransporte del catálogo del SAT";
    }

    @Override
    protected PojoTable createTable() {
        // Columns bind by property name to ConfigAutotransporteSatDto. The remolque tooltip
        // explains its coded values 0, 1 and 0,1.
        return new PojoTable(ConfigAutotransporteSatDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave", "Clave"),
                        new DefaultPojoColumn("descripcion", "Descripción"),
                        new DefaultPojoColumn("ejes", "Ejes"),
                        new DefaultPojoColumn("llantas", "Llantas"),
                        new DefaultPojoColumn("remolque", "Remolque", "0 indica que no, 1 indica que si, 0,1 puede ser cualquiera"),
                        new DefaultPojoColumn("inicioVigencia", "Inicio", "Inicio de la vigencia"),
                        new DefaultPojoColumn("terminoVigencia", "Térmio", "Término de la vigencia")
                }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        List<FilterEntry> entries = new ArrayList<>();
        // Only clave and descripcion are offered as text filters; the other columns have no
        // filter.
        entries.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
        entries.add(new FilterEntry("Descripción", new TextFilterProperty("e.descripcion", this)));
        return entries;
    }

    @Override
    protected int count(List filters) {
        return getCatalogService().countConfigsAutotransporte(filters);
    }

    @Override
    protected List loadPage(List filters, List sorts, int off, int cnt) {
        // The service call takes count before offset, the reverse of this method's own parameter
        // order.
        return getCatalogService().findConfigsAutotransporte(filters, sorts, cnt, off);
    }

    @Override
    protected String getCatalogLabel() {
        return "Configuraciones de Autotransporte";
    }

    @Override
    protected String getCatalogKey() {
        return "configsautotransportes";
    }

    @Override
    protected int getExpectedRecordCount() {
        // CatalogDownloader uses this value as the progress bar maximum.
        return 764;
    }

    /**
     * Fields are mapped by position: 0 clave, 1 descripcion, 2 ejes, 3 llantas, 4 remolque, 5
     * start date and an optional 6 end date. A line with fewer than six fields throws
     * ArrayIndexOutOfBoundsException, and a bad date makes FormatUtils.parse fail.
     */
    protected ConfigAutotransporteSatDto parseDto(String[] fields) {
        try {
            ConfigAutotransporteSatDto item = new ConfigAutotransporteSatDto();
            item.setClave(fields[0]);
            item.setDescripcion((fields[1]));
            item.setEjes(fields[2]);
            item.setLlantas(fields[3]);
            item.setRemolque((fields[4]));
            item.setInicioVigencia(LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat,fields[5])));
            // The end of validity is optional in the source file
            item.setTerminoVigencia(fields.length > 6 ? LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat,fields[6])) : null);
            return item;
        } catch (RuntimeException ex) {
            // Prints the clave of the failing line to stderr, with no newline, before rethrowing
            // the same exception so the caller still sees the failure.
            System.err.print(fields[0]);
            throw ex;
        }
    }

    @Override
    protected Map<String, ConfigAutotransporteSatDto> loadExistingByKey() {
        // Calls the finder with no filters or sorts and -1 for count and offset. Collectors.toMap
        // throws IllegalStateException if two stored records share a clave.
        return getCatalogService().findConfigsAutotransporte(null,null,-1,-1).stream().collect(Collectors.toMap(i -> i.getClave(), Function.identity()));
    }

    protected String keyOf(ConfigAutotransporteSatDto o) {
        return o.getClave();
    }

    /**
     * Every field except clave, the pairing key, is compared, and the check returns at the first
     * one Helper.isDiff reports as different.
     */
    protected boolean isDifferent(ConfigAutotransporteSatDto o1, ConfigAutotransporteSatDto o2) {
        if (Helper.isDiff(o1.getDescripcion(), o2.getDescripcion())) {
            return true;
        }
        if (Helper.isDiff(o1.getEjes(), o2.getEjes())) {
            return true;
        }
        if (Helper.isDiff(o1.getLlantas(), o2.getLlantas())) {
            return true;
        }
        if (Helper.isDiff(o1.getRemolque(), o2.getRemolque())) {
            return true;
        }
        if (Helper.isDiff(o1.getInicioVigencia(), o2.getInicioVigencia())) {
            return true;
        }
        if (Helper.isDiff(o1.getTerminoVigencia(), o2.getTerminoVigencia())) {
            return true;
        }
        return false;
    }

    protected void saveRecord(ConfigService service, ConfigAutotransporteSatDto o) {
        service.save(o);
    }

    @Override
    protected boolean useBulkLoad() {
        return true;
    }

    @Override
    protected void saveBatch(ConfigService service, List records) {
        service.saveAll(records);
    }

    /**
     * The Object overloads below cast to ConfigAutotransporteSatDto and delegate to the typed
     * methods, so a record of any other type causes ClassCastException.
     */
    @Override
    protected void saveRecord(ConfigService service, Object o) {
        saveRecord(service, (ConfigAutotransporteSatDto)o);
    }

    @Override
    protected boolean isChanged(Object a, Object b) {
        return isDifferent((ConfigAutotransporteSatDto) a, (ConfigAutotransporteSatDto) b);
    }

    @Override
    protected String keyOf(Object o) {
        return keyOf((ConfigAutotransporteSatDto)o);
    }

    @Override
    protected Object parseRecord(String[] fields) {
        return parseDto(fields);
    }

}
