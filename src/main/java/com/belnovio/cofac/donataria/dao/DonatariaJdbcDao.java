/*
 * Stores donee records (table donataria) and their social-object entries (table
 * donatariaobjetosocial) through the querier Query builder. Spring Assert checks arguments first
 * and throws IllegalArgumentException on bad input. New ids for both tables come from the shared
 * database sequence cofac_sequence. Saving or reactivating a donee first clears activo on every
 * active row, so only the row just written is left active, and getDefaultDonee reads that row.
 * Each read selects a fixed column list and maps it with DonatariaRowMapper or
 * DonatariaObjetoSocialRowMapper.
 */
package com.belnovio.cofac.donataria.dao;

import com.belnovio.cofac.config.persistence.dao.cfdi.donee.DonateeDao;
import com.belnovio.cofac.mapper.donataria.DonatariaObjetoSocialRowMapper;
import com.belnovio.cofac.mapper.donataria.DonatariaRowMapper;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

public class DonatariaJdbcDao extends BaseQueryDao implements DonateeDao {

	/**
	 * Inserts a new donee and returns the id drawn from the sequence. A dto id of 0 marks an
	 * unsaved record, and the dto itself is not changed: the caller gets the new id only from the
	 * return value.
	 */
	@Override
	public int saveDonee(DonatariaDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(dto.getId() == 0, "El id no es cero");
		Assert.hasText(dto.getNoAutorizacion(), "El número de autorizacion es inválido");
		Assert.notNull(dto.getFechaAutorizacion(), "La fecha de autorizacion es inválida");
		Assert.hasText(dto.getLeyenda(), "La leyenda es inválida");
		// The id is fetched before any write, so the same value goes into the insert and the
		// return value.
		int id = this.queryInt(Query.fromSequence(this.getConnectionProvider().getDialect(), "cofac_sequence"));
		// the new donataria becomes the only active one
		executeUpdate2(Query.update(this.getConnectionProvider().getDialect(), "donataria")
		        .addValue("activo", false)
		        .add(Restrictions.eq("activo", true)));
		// The insert must follow the deactivation. In the other order the update's activo = true
		// condition would also match the new row and clear it.
		executeUpdate2(Query.insert(this.getConnectionProvider().getDialect(), "donataria")
		        .addValue("id", id)
		        .addValue("noAutorizacion", dto.getNoAutorizacion())
		        .addValue("fechaAutorizacion", dto.getFechaAutorizacion())
		        .addValue("leyenda", dto.getLeyenda())
		        .addValue("activo", true));
		return id;
	}

	/**
	 * Overwrites the stored fields with the dto's fields. activo is never written here, so editing
	 * a donee does not change which donee is active.
	 */
	@Override
	public void updateDonee(DonatariaDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(dto.getId() > 0, "El id no cero");
		Assert.hasText(dto.getNoAutorizacion(), "El número de autorizacion es inválido");
		Assert.notNull(dto.getFechaAutorizacion(), "La fecha de autorizacion es inválida");
		Assert.hasText(dto.getLeyenda(), "La leyenda es inválida");
		final DonatariaDto current = this.queryOne(Query.select(this.getConnectionProvider().getDialect(), "donataria")
		        .setProjection(Projections.createList()
		                .add(Projections.property("id"))
		                .add(Projections.property("noAutorizacion"))
		                .add(Projections.property("fechaAutorizacion"))
		                .add(Projections.property("leyenda"))
		                .add(Projections.property("activo")))
		        .add(Restrictions.eq("id", dto.getId())), new DonatariaRowMapper());
		// Without this check a missing id would reach the comparisons below; instead it fails with
		// IllegalArgumentException.
		Assert.notNull(current, "La donataria no existe con el id proporcionado");
		final Query query = Query.update(this.getConnectionProvider().getDialect(), "donataria");
		// Only columns that Helper.isDiff reports as changed are added. For example, if only
		// leyenda differs, the UPDATE sets that single column.
		if (Helper.isDiff(current.getNoAutorizacion(), dto.getNoAutorizacion())) {
			query.addValue("noAutorizacion", dto.getNoAutorizacion());
		}
		if (Helper.isDiff(current.getFechaAutorizacion(), dto.getFechaAutorizacion())) {
			query.addValue("fechaAutorizacion", dto.getFechaAutorizacion());
		}
		if (Helper.isDiff(current.getLeyenda(), dto.getLeyenda())) {
			query.addValue("leyenda", dto.getLeyenda());
		}
		// When nothing changed, the query holds no values and no UPDATE is sent. The id
		// restriction is attached only in that branch.
		if (query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", dto.getId()));
			executeUpdate2(query);
		}
	}

	/**
	 * Deletion is refused while COUNT(*) over ingreso rows with this donataria_id is above 0; a
	 * count of 2, for example, fails the assertion. Deleting the active donee leaves none active,
	 * after which getDefaultDonee fails.
	 */
	@Override
	public void deleteDonee(int id) {
		Assert.isTrue(id > 0, "El id es cero");
		Assert.isTrue(this.queryInt(Query.select(this.getConnectionProvider().getDialect(), "ingreso")
		        .setProjection(Projections.count("*"))
		        .add(Restrictions.eq("donataria_id", id))) == 0,
		        "No se puede eliminar la donataria por que existen comprobantes que hacen referencia a ella");
		executeUpdate2(Query.delete(this.getConnectionProvider().getDialect(), "donataria")
		        .add(Restrictions.eq("id", id)));
	}

	/**
	 * Clears every active row, then sets activo on the given id. The id is not checked to exist,
	 * so an unknown id leaves no donee active.
	 */
	@Override
	public void reactivateDonee(int id) {
		Assert.isTrue(id > 0, "El id es cero");
		// deactivate the current one before activating the requested donataria
		executeUpdate2(Query.update(this.getConnectionProvider().getDialect(), "donataria")
		        .addValue("activo", false)
		        .add(Restrictions.eq("activo", true)));
		executeUpdate2(Query.update(this.getConnectionProvider().getDialect(), "donataria")
		        .addValue("activo", true)
		        .add(Restrictions.eq("id", id)));
	}

	/**
	 * Uses the same cofac_sequence as donees. A sequence value is handed out once, so ids do not
	 * repeat across the two tables.
	 */
	@Override
	public int saveSocialObject(DonatariaObjetoSocialDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(dto.getId() == 0, "El id no es cero");
		Assert.hasText(dto.getObjetoSocial(), "El objeto social es inválido");
		int id = this.queryInt(Query.fromSequence(this.getConnectionProvider().getDialect(), "cofac_sequence"));
		executeUpdate2(Query.insert(this.getConnectionProvider().getDialect(), "donatariaobjetosocial")
		        .addValue("id", id)
		        .addValue("objetoSocial", dto.getObjetoSocial()));
		return id;
	}

	@Override
	public void updateSocialObject(DonatariaObjetoSocialDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(dto.getId() > 0, "El id no cero");
		Assert.hasText(dto.getObjetoSocial(), "El objeto social es inválido");
		// findSocialObject asserts on its own result, so a missing id fails there with that
		// method's message.
		Assert.notNull(findSocialObject(dto.getId()), "El objeto social no existe con el id proporcionado");
		executeUpdate2(Query.update(this.getConnectionProvider().getDialect(), "donatariaobjetosocial")
		        .addValue("objetoSocial", dto.getObjetoSocial())
		        .add(Restrictions.eq("id", dto.getId())));
	}

	@Override
	public void deleteSocialObject(int id) {
		Assert.isTrue(id > 0, "El id es cero");
		// The existence check runs before the DELETE, so an unknown id raises an error instead of
		// deleting nothing.
		Assert.notNull(findSocialObject(id), "El objeto social no existe con el id proporcionado");
		executeUpdate2(Query.delete(this.getConnectionProvider().getDialect(), "donatariaobjetosocial")
		        .add(Restrictions.eq("id", id)));
	}

	/**
	 * Throws IllegalArgumentException rather than returning null when the id is absent.
	 */
	@Override
	public DonatariaDto findDonee(int id) {
		final DonatariaDto dto = this.queryOne(Query.select(this.getConnectionProvider().getDialect(), "donataria")
		        .setProjection(Projections.createList()
		                .add(Projections.property("id"))
		                .add(Projections.property("noAutorizacion"))
		                .add(Projections.property("fechaAutorizacion"))
		                .add(Projections.property("leyenda"))
		                .add(Projections.property("activo")))
		        .add(Restrictions.eq("id", id)), new DonatariaRowMapper());
		Assert.notNull(dto, "No existe una donataria con el id indicado");
		return dto;
	}

	/**
	 * Returns the row whose activo flag is true and fails when none is. That happens, for example,
	 * after the active donee is deleted or after reactivating an unknown id.
	 */
	@Override
	public DonatariaDto getDefaultDonee() {
		final DonatariaDto dto = this.queryOne(Query.select(this.getConnectionProvider().getDialect(), "donataria")
		        .setProjection(Projections.createList()
		                .add(Projections.property("id"))
		                .add(Projections.property("noAutorizacion"))
		                .add(Projections.property("fechaAutorizacion"))
		                .add(Projections.property("leyenda"))
		                .add(Projections.property("activo")))
		        .add(Restrictions.eq("activo", true)), new DonatariaRowMapper());
		Assert.notNull(dto, "No existe una donataria activa");
		return dto;
	}

	/**
	 * Returns active and inactive donees alike, in ascending id order.
	 */
	@Override
	public List<DonatariaDto> listDonees() {
		return this.queryList(Query.select(this.getConnectionProvider().getDialect(), "donataria")
		        .setProjection(Projections.createList()
		                .add(Projections.property("id"))
		                .add(Projections.property("noAutorizacion"))
		                .add(Projections.property("fechaAutorizacion"))
		                .add(Projections.property("leyenda"))
		                .add(Projections.property("activo")))
		        .sortAsc("id"), new DonatariaRowMapper());
	}

	/**
	 * Because this throws when the row is missing, updateSocialObject and deleteSocialObject use
	 * it as their existence check.
	 */
	@Override
	public DonatariaObjetoSocialDto findSocialObject(int id) {
		final DonatariaObjetoSocialDto dto = this.queryOne(Query.select(this.getConnectionProvider().getDialect(), "donatariaobjetosocial")
		        .setProjection(Projections.createList()
		                .add(Projections.property("id"))
		                .add(Projections.property("objetoSocial")))
		        .add(Restrictions.eq("id", id)), new DonatariaObjetoSocialRowMapper());
		Assert.notNull(dto, "No existe una donataria con el id indicado");
		return dto;
	}

	/**
	 * Returns every social object in ascending id order, without filtering.
	 */
	@Override
	public List<DonatariaObjetoSocialDto> listSocialObjects() {
		return this.queryList(Query.select(this.getConnectionProvider().getDialect(), "donatariaobjetosocial")
		        .setProjection(Projections.createList()
		                .add(Projections.property("id"))
		                .add(Projections.property("objetoSocial")))
		        .sortAsc("id"), new DonatariaObjetoSocialRowMapper());
	}

}
