/*
 * Wraps one string so that instances sort by valor.
 */
package com.belnovio.cofac.dto.common.support;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class StringDtoSupport implements Serializable, Comparable<StringDtoSupport> {
    String valor;

    public StringDtoSupport(String valor) {
        this.valor = valor;
    }

    @Override
    public int compareTo(StringDtoSupport other) {
        // StringUtils.compare puts a null valor before any non-null one, and a null other throws
        // NullPointerException.
        return StringUtils.compare(valor, other.valor);
    }
}
