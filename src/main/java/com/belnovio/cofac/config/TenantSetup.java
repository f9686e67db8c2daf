/*
 * Declares per-company setup operations; callers receive raw key bytes and an untyped Object, so
 * they must cast and interpret these results themselves.
 */
package com.belnovio.cofac.config;

import com.belnovio.cofac.dto.global.EmpresaDto;

/**
 * Per-company schema setup: creates a new company's schema, gives the key that encrypts its
 * stored settings, and runs Groovy scripts against it.
 */
public interface TenantSetup {

    void initSchema(EmpresaDto empresa);

    byte[] getSchemaKey();

    Object findEjercicioByClave(String source);
}
