package com.belnovio.common.dto;

import java.io.Serializable;

/**
 * Base of the data transfer objects that the paged tables and forms show and edit; each is
 * identified by its id.
 */
public abstract class AbstractDto implements Serializable {

    public abstract int getId();
}
