/*
 * Declares a versioned schema task: run per company, commit or roll back, report errors through a
 * list and a notifier, and track required, done and reset state.
 */
package com.belnovio.cofac.migration;

import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.dto.global.EmpresaDto;

import java.math.BigDecimal;
import java.util.List;

public interface SchemaTaskContract {
    BigDecimal getVersion();

    void commit();

    void rollback();

    void execute(EmpresaDto empresa);

    Notifier getListener();

    List<Exception> getErrors();

    boolean isRequired();

    boolean isDone();

    void reset();
}
