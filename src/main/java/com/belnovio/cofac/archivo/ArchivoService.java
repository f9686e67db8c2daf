/*
 * Fetches one ArchivoDto for a given integer argument.
 */
package com.belnovio.cofac.archivo;

import com.belnovio.cofac.dto.common.ArchivoDto;

public interface ArchivoService {
   ArchivoDto getArchivo(int i);
}
