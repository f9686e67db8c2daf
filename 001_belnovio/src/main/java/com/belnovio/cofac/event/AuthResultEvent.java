package com.belnovio.cofac.event;

import com.belnovio.cofac.spring.event.BaseAppEvent;

/**
 * Adds no fields of its own; everything it carries is the object handed to BaseAppEvent.
 */
public class AuthResultEvent extends BaseAppEvent {
    public AuthResultEvent(Object object) {
        super(object);
    }
}
