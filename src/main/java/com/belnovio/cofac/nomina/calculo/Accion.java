/*
 * Base type for payroll actions; each subclass does its work in accept, given a ContextoNomina.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.Aux.payroll.formulas.EntryConsumer;

public abstract class Accion implements EntryConsumer<ContextoNomina> {

}
