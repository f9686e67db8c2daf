/*
 * Maintains tax definitions identified by the pair of categoria and nombre unico, plus
 * per-configuration lists of tax keys kept as JSON. Insert and update first count matching rows to
 * enforce a unique name within the category and, when dependede is set, that exactly one tax in
 * the same category carries that name; delete refuses while any tax in the category depends on the
 * target. Updates compare the stored row with the incoming dto and write only changed columns. The
 * key lists live in the configuration store reached through EmpresaDataContext, grouped under "t"
 * and "r".
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.dao.api.main.TaxDao;
import com.belnovio.cofac.dao.mapper.empresa.EgresoRowMapper;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class ImpuestoDao extends BaseQueryDao implements TaxDao {

	@Autowired 
	private EmpresaDataContext empresaData;
	
	@Override
	public ImpuestoDto insertImpuesto(ImpuestoDto dto) {
		// Spring's Assert.isTrue throws IllegalArgumentException, so a duplicate name within the
		// category aborts before anything is written.
		Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDatabase(), "impuesto as e").setProjection(Projections.count("e.*"))
				.add(Restrictions.eq("e.categoria", dto.getCategoria())).add(Restrictions.eq("e.nombreunico", dto.getNombreUnico())))==0, "El nombre unico para el impuesto ya existe");
		if (dto.getDependeDe()!=null) {
			// The dependency must resolve to exactly one tax in the same category; a tax with that
			// name in another category does not count.
			Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDatabase(), "impuesto as e").setProjection(Projections.count("e.*"))
					.add(Restrictions.eq("e.categoria", dto.getCategoria())).add(Restrictions.eq("e.nombreunico", dto.getDependeDe())))==1, "El impuesto del que depende '"+dto.getDependeDe()+"' no existe");			
		}
		
		executeUpdate2(Query.insert(getConnectionProvider().getDatabase(), "impuesto")
		.addValue("categoria", dto.getCategoria()).addValue("nombreUnico", dto.getNombreUnico())
		.addValue("siglas", dto.getSiglas()).addValue("descripcion", dto.getDescripcion())
		.addValue("posicion", dto.getPosicion()).addValue("porcentaje", dto.getPorcentaje())
		.addValue("tipo", dto.getTipo()).addValue("aplicafisica", dto.isAplicaFisica())
		.addValue("aplicamoral", dto.isAplicaMoral()).addValue("local", dto.isLocal())
		.addValue("dependede", dto.getDependeDe()).addValue("predeterminadoEnPartidas",dto.isPredeterminadoEnPartidas()));
		return dto;
	}

	@Override
	public void updateImpuesto(String nombreUnico, ImpuestoDto dto) {
		// The current row is looked up by the old name passed as nombreUnico, within the dto's
		// category, so the dto itself may carry a new name.
		ImpuestoDto oldOne = singleOrNull(findImpuestos(dto.getCategoria(), 
				FilterBuilders.eq("e.nombreunico", nombreUnico)));
		Assert.notNull(oldOne, "El impuesto no existe con el nombre unico");
		
		if (Helper.isDiff(oldOne.getNombreUnico(), dto.getNombreUnico())) {
			// Uniqueness is rechecked only when the name actually changes; otherwise the row would
			// count itself and the check would always fail.
			Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDatabase(), "impuesto as e").setProjection(Projections.count("e.*"))
					.add(Restrictions.eq("e.categoria", dto.getCategoria())).add(Restrictions.eq("e.nombreunico", dto.getNombreUnico())))==0, "El nombre unico para el impuesto ya existe");
		}
		if (dto.getDependeDe()!=null) {
			Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDatabase(), "impuesto as e").setProjection(Projections.count("e.*"))
					.add(Restrictions.eq("e.categoria", dto.getCategoria())).add(Restrictions.eq("e.nombreunico", dto.getDependeDe())))==1, "El impuesto del que depende '"+dto.getDependeDe()+"' no existe");			
		}
		
		Query query = Query.update(getConnectionProvider().getDatabase(), "impuesto");
		if (Helper.isDiff(oldOne.getNombreUnico(), dto.getNombreUnico())) {
			query.addValue("nombreunico", dto.getNombreUnico());
		}
		if (Helper.isDiff(oldOne.getSiglas(),dto.getSiglas())) {
			query.addValue("siglas", dto.getSiglas());
		}
		if (Helper.isDiff(oldOne.getTipo(),dto.getTipo())) {
			query.addValue("tipo", dto.getTipo());
		}		
		if (Helper.isDiff(oldOne.getDescripcion(),dto.getDescripcion())) {
			query.addValue("descripcion", dto.getDescripcion());
		}
		if (Helper.isDiff(oldOne.getPosicion(), dto.getPosicion())) {
			query.addValue("posicion", dto.getPosicion());
		}
		if (NumericUtils.ne(oldOne.getPorcentaje(), dto.getPorcentaje())) {
			query.addValue("porcentaje", dto.getPorcentaje());
		}
		if (oldOne.isAplicaFisica()!=dto.isAplicaFisica()) {
			query.addValue("aplicafisica", dto.isAplicaFisica());
		}
		if (oldOne.isAplicaMoral()!=dto.isAplicaMoral()) {
			query.addValue("aplicamoral", dto.isAplicaMoral());
		}
		if (oldOne.isLocal()!=dto.isLocal()) {
			query.addValue("local", dto.isLocal());
		}
		if (Helper.isDiff(oldOne.getDependeDe(), dto.getDependeDe())) {
			query.addValue("dependede", dto.getDependeDe());
		}
		if (oldOne.isPredeterminadoEnPartidas()!=dto.isPredeterminadoEnPartidas()) {
			query.addValue("predeterminadoEnPartidas", dto.isPredeterminadoEnPartidas());
		}
		// With no differing field the update is skipped entirely; otherwise the WHERE matches the
		// old nombreUnico, since the row does not carry the new name yet.
		if (query.getValues().size()>0) {
			query.add(Restrictions.eq("categoria", dto.getCategoria()));
			query.add(Restrictions.eq("nombreunico", nombreUnico));
			executeUpdate2(query);
		}
	}

	@Override
	public void deleteImpuesto(String categoria, String nombreUnico) {
		Assert.notNull(categoria,"La categoria es inválida");
		Assert.notNull(nombreUnico,"El nombre único es inválido");
		// Counts taxes in the same category whose dependede names this one, and any nonzero count
		// blocks the delete; e.g. if tax B has dependede = A, deleting A fails until B is changed
		// or removed.
		Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDatabase(), "impuesto as e").setProjection(Projections.count("e.*"))
				.add(Restrictions.eq("e.categoria", categoria)).add(Restrictions.eq("e.dependede", nombreUnico)))==0,
				"No se puede eliminar el impuesto por que algun otro depende de este");
		executeUpdate2(Query.delete(getConnectionProvider().getDatabase(),"impuesto")
				.add(Restrictions.eq("categoria", categoria))
				.add(Restrictions.eq("nombreUnico", nombreUnico)));
	}

	@Override
	public List<ImpuestoDto> findByCategoria(String categoria) {
		// Passing null filters leaves only the category restriction, so every tax of the category
		// is returned, sorted by posicion.
		return findImpuestos(categoria, (List)null);
	}
	
	/**
	 * Shared by findByCategoria and updateImpuesto: categoria is mandatory and always restricts
	 * the query, extra filters are applied on top, and results are sorted ascending by posicion.
	 */
	private List<ImpuestoDto> findImpuestos(String categoria, List<Filter> filters){
		Assert.notNull(categoria,"La categoria es inválida");
		Query query = Query.select(getConnectionProvider().getDatabase(), "impuesto as e")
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
					.sortAsc("e.posicion");
		if (filters!=null)
			applyFilters(query, filters);
		return queryList(query, new EgresoRowMapper());
	}

	// Adds each key of the given JSON to its "t" or "r" group; saves only when something was added
	@Override
	public void saveConfigKeys(String configKey, String config) {
		if (StringUtils.isBlank(config))
			return;
		// Works on the stored JSON in place: existing groups and keys are kept and new keys are
		// appended to the end of their group.
		JSONObject json = empresaData.configuracionDao().getJsonObject(configKey);
		boolean shouldSave = false;
		JSONObject keys = new JSONObject(config);
		for(String key : (Set<String>) (Set) keys.keySet()) {
			JSONObject impuesto = keys.getJSONObject(key);
			// The group comes from each entry's "t" string: keys whose type
			// CfdiReportUtils.isRetencionType accepts go to "r", all others to "t".
			String type = CfdiReportUtils.isRetencionType(impuesto.getString("t"))?"r":"t";
			boolean found = false;
			if (json.has(type)) {				
				for(int i=0;i<json.getJSONArray(type).length();i++) {
					// Linear search per key; the comparison is String.equals, so an array element
					// that is not a string never matches.
					if (key.equals(json.getJSONArray(type).get(i))) {
						found = true;
						break;
					}
				}
			} else {
				// A missing group is created empty first so the append below always has an array
				// to write into.
				json.put(type, new JSONArray());
			}
			if (!found) {
				json.getJSONArray(type).put(key);
				shouldSave = true;
			}
		}
		// Example: stored {"t":["a"]} and a config with keys a and b, both non-retention: a is
		// found, b is appended, giving {"t":["a","b"]}, and the object is saved once.
		if (shouldSave) {
			empresaData.configuracionDao().setJsonObject(configKey, json);			
		}
	}

	@Override
	public List<String> findConfigKeys(String configKey) {
		// Concatenates the "t" group and then the "r" group in stored order; e.g.
		// {"t":["a"],"r":["b"]} yields [a, b], and an object with neither group yields an empty
		// list.
		JSONObject json = empresaData.configuracionDao().getJsonObject(configKey);
		List<String> keys = new ArrayList<String>();
		if (json.has("t")) {
			JSONArray trasl= json.getJSONArray("t");
			for(int i = 0;i<trasl.length();i++) {
				keys.add(trasl.getString(i));
			}
		}
		if (json.has("r")) {
			JSONArray trasl= json.getJSONArray("r");
			for(int i = 0;i<trasl.length();i++) {
				keys.add(trasl.getString(i));
			}
		}
		return keys;
	}



}
