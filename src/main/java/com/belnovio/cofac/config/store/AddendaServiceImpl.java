/*
 * Keeps a catalog of addendas as one JSON object in the global configuration under key __130__.
 * The object maps each id string to an object holding nombre and an optional rfcs. Each addenda's
 * element list is kept apart, as a JSON array under the key joined from __131__ and the id. Every
 * catalog change reads the whole object, edits it in memory and writes it back with putJsonObject,
 * so nothing is stored until that final write. Ids come from the cofac_sequence database sequence,
 * and names are kept unique by exact, case-sensitive comparison.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao2.AddendaDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.global.AddendaDto;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.CodeConstants;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class AddendaServiceImpl extends BaseQueryDao implements AddendaDao {

    @Autowired
    private GlobalDataContext globalDataContext;

    @Override
    public int insertAddenda(String nombre, String rfcs) {
        Assert.hasText(nombre, "El nombre es inválido");
        JSONObject object = globalDataContext.globalConfiguracionDao().getJsonObject("__130__");
        // Rejects a name that any entry already uses. "Factura" and "factura" count as different
        // names because equals is case-sensitive.
        for (String key : (Set<String>) (Set) object.keySet()) {
            if (object.getJSONObject(key).getString("nombre").equals(nombre))
                throw new RuntimeException("El nombre de la addenda ya existe");
        }
        // The id is drawn only after the name check passes. Its decimal form becomes the catalog
        // key, so id 57 is stored under "57".
        int id = queryInt(Query.fromSequence("cofac_sequence"));
        JSONObject value = new JSONObject().put("nombre", nombre).put("rfcs", rfcs);
        object.put(Integer.toString(id), value);
        globalDataContext.globalConfiguracionDao().putJsonObject("__130__", object);
        return id;
    }

    @Override
    public void updateAddenda(int addendaId, String nombre, String rfcs) {
        Assert.isTrue(addendaId > 0, "El id es inválido");
        Assert.hasText(nombre, "El nombre es inválido");
        String key = Integer.toString(addendaId);
        JSONObject object = globalDataContext.globalConfiguracionDao().getJsonObject("__130__");
        // The id must already be a key of the catalog; this method never creates an entry.
        Assert.isTrue(object.has(key), "No existe la addenda con el id proporcionado");
        JSONObject addenda = object.getJSONObject(key);
        boolean changed = false;
        if (Helper.isDiff(nombre, addenda.get("nombre"))) {
            // The scan skips the entry's own key, so only other addendas can cause a name
            // conflict.
            for (String other : (Set<String>) (Set) object.keySet()) {
                if (!other.equals(key) && object.getJSONObject(other).getString("nombre").equals(nombre))
                    throw new RuntimeException("El nombre de la addenda ya existe");
            }
            addenda.put("nombre", nombre);
            changed = true;
        }
        // opt is used because an entry may have no rfcs at all; for example, an insert with a null
        // rfcs leaves the key out, since org.json drops keys put with null.
        if (Helper.isDiff(rfcs, addenda.opt("rfcs"))) {
            addenda.put("rfcs", rfcs);
            changed = true;
        }
        // When neither field differs, the configuration is not rewritten.
        if (changed)
            globalDataContext.globalConfiguracionDao().putJsonObject("__130__", object);
    }

    @Override
    public void deleteAddenda(int addendaId) {
        Assert.isTrue(addendaId > 0, "El id es inválido");
        String key = Integer.toString(addendaId);
        JSONObject object = globalDataContext.globalConfiguracionDao().getJsonObject("__130__");
        Assert.isTrue(object.has(key), "No existe la addenda con el id proporcionado");
        object.remove(key);
        globalDataContext.globalConfiguracionDao().putJsonObject("__130__", object);
        // also drop the stored element definition of this addenda
        globalDataContext.globalConfiguracionDao().remove(CodeConstants.join("__131__", key));
    }

    @Override
    public void saveAddendaJson(int addendaId, JSONArray elements) {
        Assert.isTrue(addendaId > 0, "El id es inválido");
        Assert.notNull(elements, "El listado de elementos es nulo");
        // Replaces the whole stored array for this id; the catalog under __130__ is neither read
        // nor changed here.
        String key = CodeConstants.join("__131__", Integer.toString(addendaId));
        globalDataContext.globalConfiguracionDao().putJsonArray(key, elements);
    }

    @Override
    public List<AddendaDto> findAllAddendas() {
        JSONObject catalogo = globalDataContext.globalConfiguracionDao().getJsonObject("__130__");
        List<AddendaDto> output = new ArrayList<>();
        for (String key : (Set<String>) (Set) catalogo.keySet()) {
            JSONObject value = catalogo.getJSONObject(key);
            AddendaDto dto = new AddendaDto();
            // Catalog keys are the decimal ids written by insertAddenda, so parseInt recovers the
            // numeric id.
            dto.setId(Integer.parseInt(key));
            dto.setNombre(value.getString("nombre"));
            // A missing rfcs becomes null in the dto rather than an empty string.
            dto.setRfcs(value.optString("rfcs", null));
            output.add(dto);
        }
        // Sorted by nombre with String.compareTo, so uppercase letters sort before lowercase and
        // "Zeta" comes ahead of "alfa".
        return output.stream().sorted((d1, d2) -> d1.getNombre().compareTo(d2.getNombre())).collect(Collectors.toList());
    }

    @Override
    public JSONArray getAddendaJson(int addendaId) {
        Assert.isTrue(addendaId > 0, "El id es inválido");
        String key = CodeConstants.join("__131__", Integer.toString(addendaId));
        // Reads the array stored by saveAddendaJson under the same joined key.
        return globalDataContext.globalConfiguracionDao().getJsonArray(key);
    }

}
