/*
 * Serializable holder of an id given at construction and captcha bytes set later through the
 * Lombok setter; there is no no-argument constructor.
 */
package com.belnovio.cofac.dto.global.support;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PortalSatDtoSupport implements Serializable {
    String id;
    byte[] captcha;

    public PortalSatDtoSupport(String id) {
        this.id = id;
    }
}
