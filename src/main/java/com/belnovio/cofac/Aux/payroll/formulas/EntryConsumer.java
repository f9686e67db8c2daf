package com.belnovio.cofac.Aux.payroll.formulas;

/**
 * Describe una acción que recibe una entrada.
 *
 * @param <T> El tipo del argumento
 */
public interface EntryConsumer<T extends PayrollJdbcBase> {

  /**
   * Receives one entry. T is bounded to PayrollJdbcBase subtypes.
   */
  void accept(T entry);
}
