package com.belnovio.cofac.dao2;

import com.belnovio.cofac.report.file.FileService;

import java.util.Date;
import java.util.List;

/**
 * Administra los archivos binarios almacenados en BD.
 */
public interface BinaryEntityDao extends FileService {
  /**
   * Guarda un archivo en BD.
   *
   * @param hash El codigo hash del archivo.
   * @param data Los datos del archivo a guardar.
   * @return El codigo del archivo almacenado.
   */
  int saveBytes(String hash, byte[] data);

  /**
   * Borra un archivo del sistema.
   *
   * @param id El identificador unico del archivo a borrar.
   */
  void deleteById(int id);

  /**
   * Obtiene todos los archivos almacenados en BD.
   *
   * @return La lista de archivos binarios en BD.
   */
  List<Object[]> findAllRaw();

  /**
   * Guarda un archivo con el identificador y la fecha especificados.
   *
   * @param id       El identificador unico del archivo.
   * @param dateTime La fecha del archivo.
   * @param data     Los datos del archivo.
   */
  void saveBytesAt(int id, Date dateTime, byte[] data);
}
