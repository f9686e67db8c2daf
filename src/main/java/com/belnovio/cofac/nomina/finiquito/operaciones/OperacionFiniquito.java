/*
 * Base for severance operations: accept, the EntryConsumer entry point, forwards the context to
 * the subclass's aplicar.
 */
package com.belnovio.cofac.nomina.finiquito.operaciones;

import com.belnovio.cofac.Aux.payroll.formulas.EntryConsumer;

public abstract class OperacionFiniquito implements EntryConsumer<FiniquitoContexto> {

    public abstract void aplicar(FiniquitoContexto contexto);

    @Override
    public void accept(FiniquitoContexto contexto) {
        aplicar(contexto);
    }
}
