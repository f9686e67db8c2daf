package com.belnovio.cofac.dao2;

/**
 * Recarga contenido almacenado en caché manualmente.
 */
public interface CacheReloader {
    /**
     * Same signature as ConfiguracionDao.reload, so one method can implement both.
     */
    void reload();
}
