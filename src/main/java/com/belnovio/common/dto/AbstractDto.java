/*
 * Gives every DTO an identity based on its id: equals and hashCode both come from getId, so DTOs
 * can act as keys in hash-based collections.
 */
package com.belnovio.common.dto;

import java.io.Serializable;

/**
 * Base of the data transfer objects that the paged tables and forms show and edit; each is
 * identified by its id.
 */
public abstract class AbstractDto implements Serializable {

    public abstract int getId();

    /**
     * A stored DTO (id not 0) is the same row as another of its class with its id, so a table
     * finds the row a fresh read of it replaces; an unsaved one (id 0) is only itself.
     */
    @Override
    public boolean equals(Object o) {
        // Classes are compared exactly, so a subclass instance never equals an instance of its
        // parent class with the same id.
        return o == this || o != null && o.getClass() == getClass() && getId() != 0 && ((AbstractDto) o).getId() == getId();
    }

    @Override
    public int hashCode() {
        // This agrees with equals, since equal DTOs share an id. Unsaved DTOs all hash to 0 and
        // are told apart by equals alone.
        return getId();
    }
}
