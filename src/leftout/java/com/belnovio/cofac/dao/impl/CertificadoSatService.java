/*
 * Manages SAT certificates in the "certificadosat" table, each linked to a stored .cer file held
 * by the global file DAO. Saving checks that both the serie and unstructuredName are unused,
 * stores the file first and then inserts the row with the new file id. Deleting reads that file
 * id, removes the row and then removes the file. Listing and lookup by unstructuredName project
 * the same columns through CertificadoSatRowMapper.
 */
package com.belnovio.cofac.dao.impl;

import com.belnovio.cofac.dao.api.global.CertificadoSatDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.global.CertificadoSatRowMapper;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.global.CertificadoSatDto;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CertificadoSatService extends QueryDaoSupport implements CertificadoSatDao {

	@Autowired
	GlobalDataContext globalData;
	
	@Override
	public CertificadoSatDto saveCertificado(CertificadoSatDto dto, ArchivoDto archivoDto) {
		
		Assert.notNull(dto, "El dto es inválido");
		Assert.notNull(archivoDto, "El dto cer es inválido");
		Assert.hasText(archivoDto.getNombre(), "El nombre del archivo cer es inválido");
		// The file content must be non-null and at least one byte long.
		Assert.isTrue(archivoDto.getContenido() != null && archivoDto.getContenido().length > 0, "El contenido del archivo cer es inválido");
		
		// Each of the two count queries must return zero; otherwise the assertion throws before
		// any file is stored.
		Assert.isTrue(queryInt(Query.select("certificadosat")
				.setProjection(Projections.count("*"))
				.add(Restrictions.eq("serie", dto.getSerie()))) == 0, "Ya existe un certificado con la misma serie");
		Assert.isTrue(queryInt(Query.select("certificadosat")
				.setProjection(Projections.count("*"))
				.add(Restrictions.eq("unstructuredName", dto.getUnstructuredName()))) == 0, "El atributo unico 'UnstructuredName' ya existe");
		
		// The file is saved before the row because the row needs its generated id in
		// "archivocer_id".
		int archivoCerId = globalData.globalArchivoDao().saveArchivo(archivoDto.getNombre(), archivoDto.getContenido());
		
		executeUpdate(Query.insert("certificadosat")
				.addValue("serie", dto.getSerie())
				.addValue("asunto", dto.getAsunto())
				.addValue("emisor", dto.getEmisor())
				.addValue("desde", dto.getDesde())
				.addValue("hasta", dto.getHasta())
				.addValue("unstructuredName", dto.getUnstructuredName())
				.addValue("archivocer_id", archivoCerId));
		// The returned dto is the caller's own object, with only the file id filled in.
		dto.setArchivoCerId(archivoCerId);
		return dto;
	}

	@Override
	public void deleteCertificado(String serie) {

		// The file id is read before the row is deleted, since that row is where this method finds
		// it.
		int archivoCerId = queryInt(Query.select("certificadosat")
				.setProjection(Projections.property("archivocer_id"))
				.add(Restrictions.eq("serie", serie)));
		
		executeUpdate(Query.delete("certificadosat")
				.add(Restrictions.eq("serie", serie)));
		
		// The row is removed before its file, so the row never points at a file that has already
		// been deleted.
		globalData.globalArchivoDao().deleteArchivo(archivoCerId);
	}

	@Override
	public List<CertificadoSatDto> listCertificados() {
		
		return queryList(Query.select("certificadosat as e")
				.setProjection(
						Projections.createList()
						.add(Projections.property("e.serie"))
						.add(Projections.property("e.asunto"))
						.add(Projections.property("e.emisor"))
						.add(Projections.property("e.desde"))
						.add(Projections.property("e.hasta"))
						.add(Projections.property("e.unstructuredName"))
						.add(Projections.property("e.archivocer_id", "archivoCerId"))
				), new CertificadoSatRowMapper());
	}

	@Override
	public CertificadoSatDto findCertificadoByUnstructuredName(String unstructuredName) {
		
		// The mapper builds a CertificadoSatDto, and the result of queryOne is cast back to that
		// type.
		return (CertificadoSatDto)queryOne(Query.select("certificadosat as e")
				.setProjection(
						Projections.createList()
						.add(Projections.property("e.serie"))
						.add(Projections.property("e.asunto"))
						.add(Projections.property("e.emisor"))
						.add(Projections.property("e.desde"))
						.add(Projections.property("e.hasta"))
						.add(Projections.property("e.unstructuredName"))
						.add(Projections.property("e.archivocer_id", "archivoCerId"))
				)
				.add(Restrictions.eq("unstructuredName", unstructuredName))
				, new CertificadoSatRowMapper());
	}

}
