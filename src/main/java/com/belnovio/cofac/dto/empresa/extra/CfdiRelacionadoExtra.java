/*
 * Wraps one related uuid; NON_EMPTY makes Jackson leave uuid out of the output when it is null or
 * an empty string.
 */
package com.belnovio.cofac.dto.empresa.extra;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Getter
@Setter
public class CfdiRelacionadoExtra implements Serializable {
    String uuid;

    /**
     * Lets Jackson instantiate the class while reading JSON.
     */
    public CfdiRelacionadoExtra() {
    }

    public CfdiRelacionadoExtra(String uuid) {
        this.uuid = uuid;
    }
}
