/*
 * Looks up a stored file by int id, returning an ArchivoDto, XML text or raw bytes.
 */
package com.belnovio.cofac.report.file;

import com.belnovio.cofac.dto.common.ArchivoDto;

public interface FileService {
    ArchivoDto getArchivo(int id);
    String getArchivoXml(int id);
    byte[] getArchivoData(int id);
}
