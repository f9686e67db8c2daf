/*
 * Stores tax definitions in the impuesto table, each identified by categoria plus nombreUnico, and
 * keeps per-type tag lists in company configuration JSON. create and update first use count
 * queries to check that the name is unique within its category and that any dependede parent
 * exists there, and only then write. delete refuses while another tax depends on the one being
 * removed. Reads go through findImpuestos, which always limits results to one category and sorts
 * them by posicion. addTags and getTags share the "t" and "r" arrays of the configuration JSON for
 * a given tipo.
 */
package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.common.TextHelper;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.service.api.ingreso.TaxService;
import com.belnovio.cofac.service.mapper.ingreso.ImpuestoMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class TaxServiceImpl extends QueryDaoSupport implements TaxService {

    /**
     * Used only by addTags and getTags to read and save configuration JSON.
     */
    @Autowired
    private EmpresaDataContext empresaData;

    @Override
    public ImpuestoDto create(final ImpuestoDto dto) {
        // Spring Assert throws IllegalArgumentException with the message when the count is not 0,
        // so a duplicate categoria and nombreUnico pair stops before any insert.
        Assert.isTrue(queryInt(
                        Query.select(getQueryContext().getDatabase(), "impuesto as e")
                                .setProjection(Projections.count("e.*"))
                                .add(Restrictions.eq("e.categoria", dto.getCategoria()))
                                .add(Restrictions.eq("e.nombreunico", dto.getNombreUnico()))) == 0,
                "El nombre unico para el impuesto ya existe");
        // A null dependeDe means no parent. Otherwise exactly one tax with that nombreUnico must
        // exist in the same category, so a parent from another category is rejected.
        if (dto.getDependeDe() != null) {
            Assert.isTrue(queryInt(
                            Query.select(getQueryContext().getDatabase(), "impuesto as e")
                                    .setProjection(Projections.count("e.*"))
                                    .add(Restrictions.eq("e.categoria", dto.getCategoria()))
                                    .add(Restrictions.eq("e.nombreunico", dto.getDependeDe()))) == 1,
                    "El impuesto del que depende '" + dto.getDependeDe() + "' no existe");
        }

        executeUpdate(
                Query.insert(getQueryContext().getDatabase(), "impuesto")
                        .addValue("categoria", dto.getCategoria())
                        .addValue("nombreUnico", dto.getNombreUnico())
                        .addValue("siglas", dto.getSiglas())
                        .addValue("descripcion", dto.getDescripcion())
                        .addValue("posicion", dto.getPosicion())
                        .addValue("porcentaje", dto.getPorcentaje())
                        .addValue("tipo", dto.getTipo())
                        .addValue("aplicafisica", dto.isAplicaFisica())
                        .addValue("aplicamoral", dto.isAplicaMoral())
                        .addValue("local", dto.isLocal())
                        .addValue("dependede", dto.getDependeDe())
                        .addValue("predeterminadoEnPartidas", dto.isPredeterminadoEnPartidas()));
        // Returns the same dto that came in; nothing is read back from the inserted row.
        return dto;
    }

    @Override
    public void update(final String nombreUnico,
                       final ImpuestoDto dto) {
        // The current row is looked up by the old nombreUnico argument, but the category comes
        // from dto. categoria is never written and also scopes the where clause, so a tax is not
        // moved between categories.
        final ImpuestoDto dto1 = singleOrNull(
                findImpuestos(dto.getCategoria(),
                        FilterBuilder.filterEq("e.nombreunico", nombreUnico)));
        Assert.notNull(dto1, "El impuesto no existe con el nombre unico");
        // The uniqueness check runs only on a rename; if the name were unchanged, the row itself
        // would be counted and the assertion would fail.
        if (Helper.isDiff(dto1.getNombreUnico(), dto.getNombreUnico())) {
            Assert.isTrue(queryInt(
                            Query.select(getQueryContext().getDatabase(), "impuesto as e")
                                    .setProjection(Projections.count("e.*"))
                                    .add(Restrictions.eq("e.categoria", dto.getCategoria()))
                                    .add(Restrictions.eq("e.nombreunico", dto.getNombreUnico()))) == 0,
                    "El nombre unico para el impuesto ya existe");
        }
        // Same parent check as create, run even when dependeDe is unchanged.
        if (dto.getDependeDe() != null) {
            Assert.isTrue(queryInt(
                            Query.select(getQueryContext().getDatabase(), "impuesto as e")
                                    .setProjection(Projections.count("e.*"))
                                    .add(Restrictions.eq("e.categoria", dto.getCategoria()))
                                    .add(Restrictions.eq("e.nombreunico", dto.getDependeDe()))) == 1,
                    "El impuesto del que depende '" + dto.getDependeDe() + "' no existe");
        }

        // Only the columns that actually changed are written
        final Query query = Query.update(getQueryContext().getDatabase(), "impuesto");
        if (Helper.isDiff(dto1.getNombreUnico(), dto.getNombreUnico())) {
            query.addValue("nombreunico", dto.getNombreUnico());
        }
        if (Helper.isDiff(dto1.getSiglas(), dto.getSiglas())) {
            query.addValue("siglas", dto.getSiglas());
        }
        if (Helper.isDiff(dto1.getTipo(), dto.getTipo())) {
            query.addValue("tipo", dto.getTipo());
        }
        if (Helper.isDiff(dto1.getDescripcion(), dto.getDescripcion())) {
            query.addValue("descripcion", dto.getDescripcion());
        }
        if (Helper.isDiff(dto1.getPosicion(), dto.getPosicion())) {
            query.addValue("posicion", dto.getPosicion());
        }
        // porcentaje is compared with NumericUtils.ne rather than Helper.isDiff, unlike the other
        // non-boolean fields.
        if (NumericUtils.ne(dto1.getPorcentaje(), dto.getPorcentaje())) {
            query.addValue("porcentaje", dto.getPorcentaje());
        }
        // The boolean flags are primitives, so plain != decides whether each one is written.
        if (dto1.isAplicaFisica() != dto.isAplicaFisica()) {
            query.addValue("aplicafisica", dto.isAplicaFisica());
        }
        if (dto1.isAplicaMoral() != dto.isAplicaMoral()) {
            query.addValue("aplicamoral", dto.isAplicaMoral());
        }
        if (dto1.isLocal() != dto.isLocal()) {
            query.addValue("local", dto.isLocal());
        }
        if (Helper.isDiff(dto1.getDependeDe(), dto.getDependeDe())) {
            query.addValue("dependede", dto.getDependeDe());
        }
        if (dto1.isPredeterminadoEnPartidas() != dto.isPredeterminadoEnPartidas()) {
            query.addValue("predeterminadoEnPartidas", dto.isPredeterminadoEnPartidas());
        }
        // When no column changed, no statement is sent. The where clause uses the old name, so a
        // rename from IVA16 to IVA_16 finds the row by IVA16 and sets nombreunico to IVA_16.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("categoria", dto.getCategoria()));
            query.add(Restrictions.eq("nombreunico", nombreUnico));
            executeUpdate(query);
        }
    }

    @Override
    public void delete(final String categoria,
                       final String nombreUnico) {
        // Both keys are required; a null fails with IllegalArgumentException before any query
        // runs.
        Assert.notNull(categoria, "La categoria es inválida");
        Assert.notNull(nombreUnico, "El nombre único es inválido");

        // Deletion is blocked while any tax of the same category names this one in dependede.
        Assert.isTrue(queryInt(
                        Query.select(getQueryContext().getDatabase(), "impuesto as e")
                                .setProjection(Projections.count("e.*"))
                                .add(Restrictions.eq("e.categoria", categoria))
                                .add(Restrictions.eq("e.dependede", nombreUnico))) == 0,
                "No se puede eliminar el impuesto por que algun otro depende de este");

        executeUpdate(
                Query.delete(getQueryContext().getDatabase(), "impuesto")
                        .add(Restrictions.eq("categoria", categoria))
                        .add(Restrictions.eq("nombreUnico", nombreUnico)));
    }

    @Override
    public List<ImpuestoDto> listByCategoria(final String categoria) {
        // A null filter list means only the category restriction applies.
        return findImpuestos(categoria, (List<Filter>) null);
    }

    /**
     * Requires a non-null categoria, restricts results to it and orders them by posicion
     * ascending. Any extra filters are added on top of the category restriction, and each row is
     * mapped with a new ImpuestoMapper.
     */
    private List<ImpuestoDto> findImpuestos(final String categoria,
                                            final List<Filter> filters) {
        Assert.notNull(categoria, "La categoria es inválida");
        final Query query = Query.select(getQueryContext().getDatabase(), "impuesto as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.categoria"))
                        .add(Projections.property("e.nombreUnico"))
                        .add(Projections.property("e.siglas"))
                        .add(Projections.property("e.descripcion"))
                        .add(Projections.property("e.posicion"))
                        .add(Projections.property("e.porcentaje"))
                        .add(Projections.property("e.aplicafisica"))
                        .add(Projections.property("e.aplicamoral"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.local"))
                        .add(Projections.property("e.dependede"))
                        .add(Projections.property("e.predeterminadoEnPartidas")))
                .add(Restrictions.eq("e.categoria", categoria))
                .orderAsc("e.posicion");
        if (filters != null) {
            applyFilters(query, filters);
        }
        return queryList(query, new ImpuestoMapper());
    }

    @Override
    public void addTags(String tipo, String _json) {
        // Blank or null input returns without touching the configuration.
        if (StringUtils.isBlank(_json)) return;
        // _json is an object whose keys are tag names and whose values each hold a "t" string.
        // When that string's flag is set, the tag goes to the "r" list, otherwise to "t". The
        // configuration is saved once, at the end, and only if some tag was added.
        JSONObject json = empresaData.configuracionDao().getJson(tipo);
        boolean actualizarJson = false;
        JSONObject _json1 = new JSONObject(_json);
        // Each tag goes into the "r" or "t" list, without duplicates
        for (String tag : _json1.keySet()) {
            String _tipo = TextHelper.isFlagSet(_json1.getJSONObject(tag).getString("t")) ? "r" : "t";
            // A missing list is created with the tag as its first entry.
            if (!json.has(_tipo)) {
                json.put(_tipo, new JSONArray());
                json.getJSONArray(_tipo).put(tag);
                actualizarJson = true;
            } else {
                boolean existe = false;
                // Linear scan of the chosen list only, so a tag filed under "r" by one call and
                // under "t" by a later call ends up in both. Keys of one input object are unique,
                // so a single call adds a tag at most once.
                for (int i = 0; i < json.getJSONArray(_tipo).length(); i++) {
                    if (tag.equals(json.getJSONArray(_tipo).get(i))) {
                        existe = true;
                        break;
                    }
                }
                if (!existe) {
                    json.getJSONArray(_tipo).put(tag);
                    actualizarJson = true;
                }
            }
        }
        if (actualizarJson) {
            empresaData.configuracionDao().saveJson(tipo, json);
        }
    }

    @Override
    public List<String> getTags(String tipo) {
        // Returns the "t" tags first, then the "r" tags, each in stored order. A tag kept in both
        // lists is returned twice, and an empty list comes back when neither key exists.
        JSONObject json = empresaData.configuracionDao().getJson(tipo);
        List<String> tags = new ArrayList<>();
        if (json.has("t")) {
            JSONArray a = json.getJSONArray("t");
            for (int i = 0; i < a.length(); i++) {
                tags.add(a.getString(i));
            }
        }
        if (json.has("r")) {
            JSONArray a = json.getJSONArray("r");
            for (int i = 0; i < a.length(); i++) {
                tags.add(a.getString(i));
            }
        }
        return tags;
    }
}
