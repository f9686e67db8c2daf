/*
 * Event built on BaseEvent that adds no state beyond its source.
 */
package com.belnovio.cofac.connection.events;

import com.belnovio.cofac.spring.aux.BaseEvent;

public class ServerEvent extends BaseEvent {
	public ServerEvent(Object source) {
		super(source);
	}
}
