package com.belnovio.cofac.facade2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Estructura de datos para almacenar archivos.
 */
public final class UploadedFile {
  /**
   * Nombre del archivo.
   */
  String filename;

  /**
   * Contenido del archivo.
   */
  byte[] content;

  /**
   * Tipo de archivo (MIME type).
   */
  String mimeType;

  /**
   * Constructor con parámetros completos.
   * @param name nombre del archivo.
   * @param bytes contenido del archivo.
   */
  public UploadedFile(final String name, final byte[] bytes) {
    this.filename = name;
    // The array is stored as given and getContent returns that same array.
    this.content = bytes;
    // The MIME type is probed from the name alone; probeContentType returns null when it cannot
    // tell, and an IOException is rethrown unchecked.
    final File file = new File(name);
    try {
      this.mimeType = Files.probeContentType(file.toPath());
    } catch (final IOException e) {
      throw new RuntimeException(e);
    }
  } //UploadedFile

  public String getFilename() {
    return this.filename;
  } //getFilename

  public byte[] getContent() {
    return this.content;
  } //getContent

  public String getMimeType() {
    return this.mimeType;
  } //getMimeType
} //UploadedFile
