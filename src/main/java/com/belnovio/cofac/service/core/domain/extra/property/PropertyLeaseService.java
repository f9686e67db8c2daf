package com.belnovio.cofac.service.core.domain.extra.property;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;

/**
 * Business contract for the management of leased properties (inmuebles).
 */
public interface PropertyLeaseService extends BaseDao<InmuebleDto> {

    /**
     * Register a property.
     *
     * @param property The property object to be saved.
     *
     * @return The generated unique key for the property.
     */
    int saveProperty(InmuebleDto property);

    /**
     * Update the data for a property.
     *
     * @param property The new data for the property.
     */
    void updateProperty(InmuebleDto property);

    /**
     * Delete the record of a property.
     *
     * @param id Unique identifier for the property.
     */
    void deleteProperty(int id);

    /**
     * Search for the details of a property by its unique number.
     *
     * @param id Unique identifier of the property.
     *
     * @return The property data.
     */
    InmuebleDto findProperty(int id);

    /**
     * Search for the property with the specified code.
     *
     * @param code Code that identifies the property.
     *
     * @return The property matching the code.
     */
    InmuebleDto findPropertyByCode(String code);

}
