/*
 * Keeps a registry of addendas as one JSON object in global configuration, mapping each id, as a
 * string, to an object with "nombre" and "rfcs". Each addenda's element list is stored separately
 * as a JSON array under a key joined from a second reserved token and the id. Every change reads
 * the whole registry object, edits it in memory and saves the whole object back. Names must be
 * unique across the registry, and new ids come from a database sequence.
 */
package com.belnovio.cofac.dao.impl;

import com.belnovio.cofac.dao.api.global.AddendaDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.global.AddendaDto;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.ReservedNameTokens;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class AddendaService extends QueryDaoSupport implements AddendaDao {

	@Autowired
	private GlobalDataContext globalData;
	
	@Override
	public int addAddenda(String nombre, String rfcs) {
		
		Assert.hasText(nombre, "El nombre es inválido");
		
		JSONObject addendas = globalData.globalConfiguracionDao().getConfiguracion("__130__");
		// The name check is an exact, case-sensitive match over every entry, and it runs before a
		// sequence value is consumed, so a rejected duplicate uses no id.
		for (String key : (Set<String>) (Set) addendas.keySet()) {
			if (addendas.getJSONObject(key).getString("nombre").equals(nombre))
				throw new RuntimeException("El nombre de la addenda ya existe");
		}
		
		// The same sequence also feeds the audit table ids, so addenda ids are unique but not
		// consecutive.
		int id = queryInt(Query.fromSequence("cofac_sequence"));
		// The numeric id becomes the JSON key; for example, id 57 is stored under "57", which
		// listAddendas parses back.
		addendas.put(Integer.toString(id), new JSONObject()
				.put("nombre", nombre)
				.put("rfcs", rfcs));
		
		globalData.globalConfiguracionDao().saveConfiguracion("__130__", addendas);
		return id;
	}
	
	@Override
	public void updateAddenda(int id, String nombre, String rfcs) {
		
		Assert.isTrue(id > 0, "El id es inválido");
		Assert.hasText(nombre, "El nombre es inválido");
		
		String key = Integer.toString(id);
		
		JSONObject addendas = globalData.globalConfiguracionDao().getConfiguracion("__130__");
		Assert.isTrue(addendas.has(key), "No existe la addenda con el id proporcionado");
		JSONObject addenda = addendas.getJSONObject(key);
		
		boolean updated = false;
		
		// Uniqueness is rechecked only when the name actually changes, and the entry's own key is
		// excluded from the scan.
		if (Helper.isDiff(nombre, addenda.get("nombre"))) {
			for (String other : (Set<String>) (Set) addendas.keySet()) {
				if (!other.equals(key) && addendas.getJSONObject(other).getString("nombre").equals(nombre))
					throw new RuntimeException("El nombre de la addenda ya existe");
			}
			addenda.put("nombre", nombre);
			updated = true;
		}
		
		// opt is used so that an entry without "rfcs" compares as absent instead of throwing.
		if (Helper.isDiff(rfcs, addenda.opt("rfcs"))) {
			addenda.put("rfcs", rfcs);
			updated = true;
		}
		
		// The registry is saved only when at least one field changed.
		if (updated) {
			globalData.globalConfiguracionDao().saveConfiguracion("__130__", addendas);
		}
	}
	
	@Override
	public void deleteAddenda(int id) {
		
		Assert.isTrue(id > 0, "El id es inválido");
		
		String key = Integer.toString(id);
		
		JSONObject addendas = globalData.globalConfiguracionDao().getConfiguracion("__130__");
		Assert.isTrue(addendas.has(key), "No existe la addenda con el id proporcionado");
		
		addendas.remove(key);
		
		globalData.globalConfiguracionDao().saveConfiguracion("__130__", addendas);
		// The registry without this key is saved first, and then the separate element list stored
		// for the same id is deleted.
		globalData.globalConfiguracionDao().deleteConfiguracion(ReservedNameTokens.join("__131__", key));
	}
	
	@Override
	public void saveAddendaElements(int id, JSONArray elements) {
		
		Assert.isTrue(id > 0, "El id es inválido");
		Assert.notNull(elements, "El listado de elementos es nulo");
		
		// This key is built the same way in getAddendaElements and deleteAddenda, so all three
		// address the same stored array.
		String key = ReservedNameTokens.join("__131__", Integer.toString(id));
		
		globalData.globalConfiguracionDao().saveConfiguracionArray(key, elements);
	}
	
	@Override
	public List<AddendaDto> listAddendas() {
		
		JSONObject addendas = globalData.globalConfiguracionDao().getConfiguracion("__130__");
		List<AddendaDto> result = new ArrayList<>();
		Iterator<String> keys = ((Set<String>) (Set) addendas.keySet()).iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject addenda = addendas.getJSONObject(key);
			
			AddendaDto dto = new AddendaDto();
			// Keys are parsed back to int, so any non-numeric key in the registry makes this throw
			// NumberFormatException.
			dto.setId(Integer.parseInt(key));
			dto.setNombre(addenda.getString("nombre"));
			// A missing "rfcs" yields null rather than an empty string.
			dto.setRfcs(addenda.optString("rfcs", null));
			
			result.add(dto);
		}
		
		// The result is sorted by name with String.compareTo, which is case-sensitive and puts
		// uppercase letters before lowercase ones.
		result = result.stream().sorted((x, y) -> x.getNombre().compareTo(y.getNombre())).collect(Collectors.toList());

		return result;
	}
	
	@Override
	public JSONArray getAddendaElements(int id) {
		
		Assert.isTrue(id > 0, "El id es inválido");
		
		String key = ReservedNameTokens.join("__131__", Integer.toString(id));
		
		return globalData.globalConfiguracionDao().getConfiguracionArray(key);
	}


}
