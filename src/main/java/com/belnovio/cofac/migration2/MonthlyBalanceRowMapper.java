/*
 * Turns each row of a balance query into a JSONObject holding an integer id, twelve month strings
 * from ene through dic, a status string and an integer polizaId. Spring's JDBC support calls
 * mapRow once per row, and mapRow hands the row to toBalanceJson, which reads only the current
 * cursor row.
 */
package com.belnovio.cofac.migration2;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.json.JSONObject;
import org.springframework.jdbc.core.RowMapper;

  class MonthlyBalanceRowMapper implements RowMapper<JSONObject> {
    // Instance that created this mapper
    final FiniquitoFormulaSync owner;

    MonthlyBalanceRowMapper(FiniquitoFormulaSync owner) {
      this.owner = owner;
    }

    /**
     * SneakyThrows lets an SQLException from any getter, such as one for a missing column, escape
     * undeclared, so no partial object is returned.
     */
    @SneakyThrows
    public JSONObject toBalanceJson(ResultSet rs, int rowNum) {
      var balanceReduce = new JSONObject();
      balanceReduce.put("id", rs.getInt("id"));
      // A NULL month gives a null string, and org.json's put then leaves that key out, so readers
      // must treat an absent month as null.
      balanceReduce.put("ene", rs.getString("ene"));
      balanceReduce.put("feb", rs.getString("feb"));
      balanceReduce.put("mar", rs.getString("mar"));
      balanceReduce.put("abr", rs.getString("abr"));
      balanceReduce.put("may", rs.getString("may"));
      balanceReduce.put("jun", rs.getString("jun"));
      balanceReduce.put("jul", rs.getString("jul"));
      balanceReduce.put("ago", rs.getString("ago"));
      balanceReduce.put("sep", rs.getString("sep"));
      balanceReduce.put("oct", rs.getString("oct"));
      balanceReduce.put("nov", rs.getString("nov"));
      balanceReduce.put("dic", rs.getString("dic"));
      balanceReduce.put("status", rs.getString("status"));
      balanceReduce.put("polizaId", rs.getInt("polizaId"));
      return balanceReduce;
    }

    @Override
    public JSONObject mapRow(ResultSet rs, int rowNum) {
       return toBalanceJson(rs, rowNum);
    }
  }
