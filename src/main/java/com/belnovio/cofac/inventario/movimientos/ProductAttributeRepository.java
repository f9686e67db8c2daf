/*
 * Maintains three related tables: atributoproducto, whose valores JSON maps value names to integer
 * positions; grupoatributoproducto, whose atributos JSON maps attribute ids to positions; and
 * entidadatributo, which stores one chosen value per attribute of a group. Inserts and updates
 * validate with Spring Assert, reject duplicate names through the find methods, and derive a
 * comma-joined cache string ordered by position then name. New ids come from cofac_sequence. A
 * delete is refused while something still references the row: an attribute listed in a group's
 * JSON, or a group used by an entity. getOrCreateEntity reuses findEntityId before inserting a new
 * entity.
 */
package com.belnovio.cofac.inventario.movimientos;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.mapping.inventarios.AtributoProductoRowMapper;
import com.belnovio.cofac.mapping.inventarios.EntidadAtributoRowMapper;
import com.belnovio.cofac.mapping.inventarios.GrupoAtributoProductoRowMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.util.Assert;

public class ProductAttributeRepository extends BaseQueryDao implements com.belnovio.cofac.config.persistence.dao.inventory.ProductAttributeDao {

    /**
     * Spring's Assert throws IllegalArgumentException with the given message. The null check comes
     * first so the later checks in callers can dereference dto.
     */
    private void validateAttribute(AtributoProductoDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getNombre(), "El nombre es requerido");
    }

    private void validateGroup(GrupoAtributoProductoDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getNombre(), "El nombre es requerido");
    }

    @Override
    public int insertAttribute(AtributoProductoDto dto) {
        validateAttribute(dto);
        // A new attribute must arrive with id 0; the real id is taken from the sequence further
        // down.
        Assert.isTrue(dto.getId() == 0, "El id de la nueva categoria no es cero");
        // The name must be unique: any existing row whose e.nombre equals it makes findAttribute
        // non-null and the assert fails.
        Assert.isNull(this.findAttribute(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.nombre", dto.getNombre())})), "Ya existe otro atributo con el nombre proporcionado");
        // Keys of valores are the value names and the integers are their positions. Each pair
        // becomes a temporary DTO whose id holds the position, so the sort below orders by
        // position and breaks ties by name.
        JSONObject jsonValores = new JSONObject(dto.getValores());
        Assert.isTrue(jsonValores.length() > 0, "El atributo debe tener al menos un valor");
        List<AtributoProductoDto> valores = new ArrayList<>(jsonValores.length());
        for (String valorId : jsonValores.keySet()) {
            AtributoProductoDto valor = new AtributoProductoDto();
            valor.setId(jsonValores.getInt(valorId));
            valor.setNombre(valorId);
            valores.add(valor);
        }
        // Example: {"Rojo":2,"Azul":1} sorts to Azul(1), Rojo(2) and gives cache "Azul, Rojo".
        final String cache = valores.stream()
                .sorted((v1, v2) -> v1.getId() != v2.getId() ? (v1.getId() - v2.getId()) : (v1.getNombre().compareTo(v2.getNombre())))
                .map(v -> v.getNombre())
                .collect(Collectors.joining(", "));
        // The id is fetched before the insert so it can be written explicitly and returned to the
        // caller.
        int id = queryInt(Query.fromSequence(this.getConnectionProvider().getDialect(), "cofac_sequence"));
        // valores is stored as the caller's original string, not re-serialized from jsonValores.
        this.executeUpdate(Query.insert(this.getConnectionProvider().getDialect(), "atributoproducto")
                .addValue("id", id)
                .addValue("nombre", dto.getNombre())
                .addValue("cache", cache)
                .addValue("valores", dto.getValores()));
        return id;
    }

    @Override
    public void updateAttribute(AtributoProductoDto dto) {
        validateAttribute(dto);
        Assert.isTrue(dto.getId() > 0, "El id de la categoria es cero");
        // The current row is kept so each column below is written only if it differs from what is
        // stored.
        AtributoProductoDto exists = this.findAttribute(FilterBuilders.byId(dto.getId()));
        Assert.notNull(exists, "No existe un atributo con el id proporcionado");
        // The uniqueness check excludes this row's own id, so keeping the same name passes.
        Assert.isNull(this.findAttribute(CollectionUtils.toList(new Filter[]{FilterFactory.notEq("e.id", dto.getId()),
                FilterFactory.eq("e.nombre", dto.getNombre())})), "Ya existe otro atributo con el nombre proporcionado");
        JSONObject jsonValores = new JSONObject(dto.getValores());
        Assert.isTrue(jsonValores.length() > 0, "El atributo debe tener al menos un valor");
        List<AtributoProductoDto> valores = new ArrayList<>(jsonValores.length());
        for (String valorId : jsonValores.keySet()) {
            AtributoProductoDto valor = new AtributoProductoDto();
            valor.setId(jsonValores.getInt(valorId));
            valor.setNombre(valorId);
            valores.add(valor);
        }
        // The cache is recomputed exactly as in insertAttribute so that it compares against the
        // stored cache on equal terms.
        final String cache = valores.stream()
                .sorted((v1, v2) -> v1.getId() != v2.getId() ? (v1.getId() - v2.getId()) : (v1.getNombre().compareTo(v2.getNombre())))
                .map(v -> v.getNombre())
                .collect(Collectors.joining(", "));
        final Query query = Query.update(this.getConnectionProvider().getDialect(), "atributoproducto");
        if (Helper.isDiff(exists.getNombre(), dto.getNombre())) {
            query.addValue("nombre", dto.getNombre());
        }
        if (Helper.isDiff(exists.getCache(), cache)) {
            query.addValue("cache", cache);
        }
        // valores is compared through Helper.isDiffJson rather than as plain text.
        if (Helper.isDiffJson(exists.getValores(), dto.getValores())) {
            query.addValue("valores", dto.getValores());
        }
        // When nothing differs, no statement runs at all; the id restriction is added only when an
        // update is actually needed.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            this.executeUpdate(query);
        }
    }

    @Override
    public void deleteAttribute(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        Assert.notNull(this.findAttribute(FilterBuilders.byId(id)), "No existe un atributo con el id proporcionado");
        // Every group is loaded with no filter. Each group's atributos JSON is checked for a key
        // equal to the id's decimal text; for example, id 15 looks for the key "15". The first
        // group that uses the attribute aborts the delete, and the message names that group.
        List<GrupoAtributoProductoDto> grupos = this.listGroups(null, null, -1, -1);
        final String idText = Integer.toString(id);
        for (GrupoAtributoProductoDto grupo : grupos) {
            Assert.isTrue(!(new JSONObject(grupo.getAtributos())).has(idText), "No se puede eliminar el atributo por que esta siendo utilizado en el grupo: " + grupo.getNombre());
        }
        this.executeUpdate(Query.delete(this.getConnectionProvider().getDialect(), "atributoproducto").add(Restrictions.eq("id", id)));
    }

    @Override
    public int insertGroup(GrupoAtributoProductoDto dto) {
        validateGroup(dto);
        // Same id-zero precondition as for attributes; the stored id always comes from the
        // sequence.
        Assert.isTrue(dto.getId() == 0, "El id de la nueva categoria no es cero");
        Assert.isNull(this.findGroup(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.nombre", dto.getNombre())})), "Ya existe otro grupo con el nombre proporcionado");
        // Keys of atributos are attribute ids as text and the integers are positions.
        // Integer.parseInt throws NumberFormatException on a non-numeric key. An id with no
        // attribute row makes findAttribute return null, so the setId call that follows throws
        // NullPointerException.
        JSONObject jsonValores = new JSONObject(dto.getAtributos());
        Assert.isTrue(jsonValores.length() > 0, "El grupo debe tener al menos un atributo");
        List<AtributoProductoDto> atributos = new ArrayList<>(jsonValores.length());
        for (String atributoId : jsonValores.keySet()) {
            AtributoProductoDto atributo = this.findAttribute(FilterBuilders.byId(Integer.parseInt(atributoId)));
            // The loaded attribute's id is overwritten with its position so the shared comparator
            // sorts by position. Example: {"7":2,"3":1} with 3=Color and 7=Talla gives cache
            // "Color, Talla".
            atributo.setId(jsonValores.getInt(atributoId));
            atributos.add(atributo);
        }
        final String cache = atributos.stream()
                .sorted((v1, v2) -> v1.getId() != v2.getId() ? (v1.getId() - v2.getId()) : (v1.getNombre().compareTo(v2.getNombre())))
                .map(v -> v.getNombre())
                .collect(Collectors.joining(", "));
        // As with attributes, the id is drawn from cofac_sequence before the insert.
        int id = queryInt(Query.fromSequence(this.getConnectionProvider().getDialect(), "cofac_sequence"));
        this.executeUpdate(Query.insert(this.getConnectionProvider().getDialect(), "grupoatributoproducto")
                .addValue("id", id)
                .addValue("nombre", dto.getNombre())
                .addValue("cache", cache)
                .addValue("atributos", dto.getAtributos()));
        return id;
    }

    @Override
    public void updateGroup(GrupoAtributoProductoDto dto) {
        validateGroup(dto);
        Assert.isTrue(dto.getId() > 0, "El id de la categoria es cero");
        // The stored group is the baseline for the column-by-column diff below.
        GrupoAtributoProductoDto exists = this.findGroup(FilterBuilders.byId(dto.getId()));
        Assert.notNull(exists, "No existe un atributo con el id proporcionado");
        Assert.isNull(this.findGroup(CollectionUtils.toList(new Filter[]{FilterFactory.notEq("e.id", dto.getId()),
                FilterFactory.eq("e.nombre", dto.getNombre())})), "Ya existe otro grupo con el nombre proporcionado");
        // The attribute lookups are repeated so the recomputed cache reflects the attributes'
        // current names.
        JSONObject jsonValores = new JSONObject(dto.getAtributos());
        Assert.isTrue(jsonValores.length() > 0, "El grupo debe tener al menos un atributo");
        List<AtributoProductoDto> atributos = new ArrayList<>(jsonValores.length());
        for (String atributoId : jsonValores.keySet()) {
            AtributoProductoDto atributo = this.findAttribute(FilterBuilders.byId(Integer.parseInt(atributoId)));
            atributo.setId(jsonValores.getInt(atributoId));
            atributos.add(atributo);
        }
        final String cache = atributos.stream()
                .sorted((v1, v2) -> v1.getId() != v2.getId() ? (v1.getId() - v2.getId()) : (v1.getNombre().compareTo(v2.getNombre())))
                .map(v -> v.getNombre())
                .collect(Collectors.joining(", "));
        final Query query = Query.update(this.getConnectionProvider().getDialect(), "grupoatributoproducto");
        if (Helper.isDiff(exists.getNombre(), dto.getNombre())) {
            query.addValue("nombre", dto.getNombre());
        }
        if (Helper.isDiff(exists.getCache(), cache)) {
            query.addValue("cache", cache);
        }
        if (Helper.isDiffJson(exists.getAtributos(), dto.getAtributos())) {
            query.addValue("atributos", dto.getAtributos());
        }
        // The update is skipped entirely when no column changed.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            this.executeUpdate(query);
        }
    }

    @Override
    public void deleteGroup(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        Assert.notNull(this.findGroup(FilterBuilders.byId(id)), "No existe un grupo con el id proporcionado");
        // Counts entidadatributo rows whose grupo_id equals this id. Any such entity blocks the
        // delete, because those entities reference the group.
        Assert.isTrue(this.countEntities(FilterBuilders.eq("e.grupo_id", id)) == 0, "El grupo ya ha sido utilizado en movimientos de inventario para el producto, no se puede eliminar");
        this.executeUpdate(Query.delete(this.getConnectionProvider().getDialect(), "grupoatributoproducto").add(Restrictions.eq("id", id)));
    }

    @Override
    public int getOrCreateEntity(int groupId, JSONObject json) {
        // A return of 0 means no existing entity of the group holds the same values, so a new one
        // is created.
        int id = this.findEntityId(groupId, json);
        if (id == 0) {
            final GrupoAtributoProductoDto grupo = this.findGroup(FilterBuilders.byId(groupId));
            final JSONObject atributos = new JSONObject(grupo.getAtributos());
            // The map goes from attribute id to that attribute's position within the group.
            final Map<Integer, Integer> mappedAtributos = new HashMap<>();
            for (String atributoId : atributos.keySet()) {
                mappedAtributos.put(Integer.parseInt(atributoId), atributos.getInt(atributoId));
            }
            // Loads only the attributes whose ids appear in the group's JSON.
            List<AtributoProductoDto> tempAtributos = this.listAttributes(FilterBuilders.eq("e.id", CollectionUtils.mapKeysToList(mappedAtributos)), null, -1, -1);
            // The description lists the chosen values in group position order, with ties broken by
            // attribute name. Example: group {"3":1,"7":2} and json {"3":"Rojo","7":"M"} give
            // "Rojo, M". A group attribute missing from json makes getString throw JSONException.
            final String descripcion = tempAtributos.stream()
                    .sorted((a1, a2) -> {
                        int tmp = mappedAtributos.get(a1.getId()) - mappedAtributos.get(a2.getId());
                        return tmp != 0 ? tmp : a1.getNombre().compareTo(a2.getNombre());
                    })
                    .map(a -> json.getString(Integer.toString(a.getId())))
                    .collect(Collectors.joining(", "));
            id = queryInt(Query.fromSequence(this.getConnectionProvider().getDialect(), "cofac_sequence"));
            // atributos is stored as json.toString(), so its text can differ from the caller's
            // original formatting while holding the same pairs.
            this.executeUpdate(Query.insert(this.getConnectionProvider().getDialect(), "entidadatributo")
                    .addValue("id", id)
                    .addValue("grupo_id", groupId)
                    .addValue("atributos", json.toString())
                    .addValue("descripcion", descripcion));
        }
        return id;
    }

    @Override
    public int findEntityId(int groupId, JSONObject json) {
        // An entity matches when it holds the same value under each attribute key
        final List<EntidadAtributoDto> entidades = this.listEntities(FilterBuilders.eq("e.grupo_id", groupId), null, -1, -1);
        // Scans every entity of the group in turn and returns the id of the first one that
        // matches.
        for (EntidadAtributoDto entidad : entidades) {
            JSONObject json2 = new JSONObject(entidad.getAtributos());
            // Entities with a different number of keys cannot match, so they are skipped before
            // the pairwise comparison.
            if (json2.length() != json.length()) {
                continue;
            }
            // Holds the input's values; each matched value is removed once, so a value is consumed
            // by only one key.
            List<String> json1Values = new ArrayList<>();
            for (String key : json.keySet()) {
                json1Values.add(json.getString(key));
            }
            boolean equals = true;
            for (String key : json2.keySet()) {
                String value = json2.getString(key);
                // Each stored key must exist in the input with an equal string value. Because the
                // sizes are equal, matching every stored key means the two objects hold the same
                // pairs.
                if (!json.has(key) || !json.getString(key).equals(value) || !json1Values.remove(value)) {
                    equals = false;
                    break;
                }
            }
            if (equals) {
                return entidad.getId();
            }
        }
        // 0 signals that no entity matched; getOrCreateEntity relies on this value.
        return 0;
    }

    @Override
    public int countAttributes(List<Filter> filters) {
        // Filters refer to attributes through the alias "e", as do the filters built inside this
        // class.
        final Query query = Query.select(this.getConnectionProvider().getDialect(), "atributoproducto as e")
                .setProjection(Projections.count("e.id"));
        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    @Override
    public List<AtributoProductoDto> listAttributes(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // Projects id, nombre, cache and valores for AtributoProductoRowMapper. Filters are
        // applied first, then orders; the paging arguments are passed through unchanged.
        final Query query = Query.select(this.getConnectionProvider().getDialect(), "atributoproducto as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.cache"))
                        .add(Projections.property("e.valores")))
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return this.queryList(query, new AtributoProductoRowMapper());
    }

    public AtributoProductoDto findAttribute(List<Filter> filters) {
        // Every attribute lookup in this class passes through here, including the name-uniqueness
        // checks and the id lookups in the group methods.
        return singleOrNull(listAttributes(filters, null, -1, -1));
    }

    @Override
    public int countGroups(List<Filter> filters) {
        final Query query = Query.select(this.getConnectionProvider().getDialect(), "grupoatributoproducto as e")
                .setProjection(Projections.count("e.id"));
        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    @Override
    public List<GrupoAtributoProductoDto> listGroups(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // Projects the same shape as listAttributes, but with atributos; deleteAttribute reads
        // that column to find which groups still use an attribute.
        final Query query = Query.select(this.getConnectionProvider().getDialect(), "grupoatributoproducto as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.cache"))
                        .add(Projections.property("e.atributos")))
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return this.queryList(query, new GrupoAtributoProductoRowMapper());
    }

    @Override
    public GrupoAtributoProductoDto findGroup(List<Filter> filters) {
        return singleOrNull(listGroups(filters, null, -1, -1));
    }

    @Override
    public int countEntities(List<Filter> filters) {
        final Query query = Query.select(this.getConnectionProvider().getDialect(), "entidadatributo as e")
                .setProjection(Projections.count("e.id"));
        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    @Override
    public List<EntidadAtributoDto> listEntities(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // grupo_id is projected under the alias grupoId for EntidadAtributoRowMapper.
        final Query query = Query.select(this.getConnectionProvider().getDialect(), "entidadatributo as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.grupo_id", "grupoId"))
                        .add(Projections.property("e.atributos"))
                        .add(Projections.property("e.descripcion")))
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return this.queryList(query, new EntidadAtributoRowMapper());
    }

    @Override
    public EntidadAtributoDto findEntity(List<Filter> filters) {
        return singleOrNull(listEntities(filters, null, -1, -1));
    }

    @Override
    public Object findAttributeObject(List filters) {
        // The raw List is cast unchecked to List<Filter>, so its elements are not type-checked at
        // this point.
        return this.findAttribute((List<Filter>) filters);
    }

}
