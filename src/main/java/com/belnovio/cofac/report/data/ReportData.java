/*
 * Mutable holder for report results: a list of expenses, personas keyed by string, and total,
 * processed and error counters. Collections start empty and setters replace them with the given
 * objects, not copies. Counters start at zero.
 */
package com.belnovio.cofac.report.data;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportData {

  List<EgresoDto> expenses = new ArrayList<>();
  Map<String, PersonaDto> personas = new HashMap<>();

  /**
   * Counters change only through setters, and nothing here keeps processed or error counts within
   * totalCount.
   */
  int totalCount;
  int processedCount;
  int errorCount;

  public List<EgresoDto> getExpenses() {
    return expenses;
  }

  public void setExpenses(List<EgresoDto> expenses) {
    this.expenses = expenses;
  }

  public Map<String, PersonaDto> getPersonas() {
    return personas;
  }

  public void setPersonas(Map<String, PersonaDto> personas) {
    this.personas = personas;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }

  public int getProcessedCount() {
    return processedCount;
  }

  public void setProcessedCount(int processedCount) {
    this.processedCount = processedCount;
  }

  public int getErrorCount() {
    return errorCount;
  }

  public void setErrorCount(int errorCount) {
    this.errorCount = errorCount;
  }

}
