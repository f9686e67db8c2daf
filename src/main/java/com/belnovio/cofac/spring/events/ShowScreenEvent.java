/*
 * A plain Spring application event whose source is whatever object published the request.
 */
package com.belnovio.cofac.spring.events;

import org.springframework.context.ApplicationEvent;

/**
 * Asks the company toolbar to open its company chooser.
 */
public class ShowScreenEvent extends ApplicationEvent {

	public ShowScreenEvent(Object source) {
		super(source);
	}
}
