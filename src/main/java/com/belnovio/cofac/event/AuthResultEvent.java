package com.belnovio.cofac.event;

import org.springframework.context.ApplicationEvent;

/**
 * Adds no fields of its own; everything it carries is the object handed to ApplicationEvent as its source.
 */
public class AuthResultEvent extends ApplicationEvent {
    public AuthResultEvent(Object object) {
        super(object);
    }
}
