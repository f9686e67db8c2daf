/*
 * Maps each result row into a three-element Integer array holding, in order, id, folioInicial and
 * ultimoFolioUsado.
 */
package com.belnovio.cofac.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class FolioRowMapper2 implements RowMapper<Integer[]> {
	final IngresoService dao;

	FolioRowMapper2(IngresoService dao){
		this.dao = dao;
	}

	/**
	 * ResultSet.getInt yields 0 for SQL NULL, so a missing ultimoFolioUsado arrives as 0 rather
	 * than null.
	 */
	public Integer[] mapFolio(ResultSet rs,int rowNum) throws SQLException{
		Integer[] folio = new Integer[3];
		folio[0] = new Integer(rs.getInt("id"));
		folio[1] = new Integer(rs.getInt("folioInicial"));
		folio[2] = new Integer(rs.getInt("ultimoFolioUsado"));
		return  folio;
	}
	@Override
	public Integer[] mapRow(ResultSet rs, int rowNum) throws SQLException {
		return mapFolio(rs, rowNum);
	}
}
