package com.belnovio.cofac.facade2;

/**
 * Destinos de los respaldos de la información
 */
public enum BackupTarget
{
  //Constantes para los destinos de los respaldos
  /**
   * SERVER Constante para indicar respaldo en servidor
   */
  SERVER("server"),
  /**
   * BACKUP Constante para indicar respaldo de tipo backup
   */
  BACKUP("backup");

  /**
   * Representación de los valores de forma textual
   */
  String label;

  /**
   * Colección con todos los destinos de manera estática
   * @return Arreglo con todas las opciones
   */
  public static BackupTarget[] allValues()
  {
    // values() already gives a new array; the clone is one more copy, so callers cannot change the
    // constants' order.
    return BackupTarget.values().clone();
  }//allValues

  /**
   * Obtiene un elemento de la clase BackupTarget con base en el nombre especificado
   * @param name Nombre con que se conoce al objeto necesario
   * @return Elemento con el nombre indicado
   */
  public static BackupTarget fromName(final String name)
  {
    // Matches the constant name (SERVER, BACKUP), not the label ("server"); an unknown name throws
    // IllegalArgumentException and null throws NullPointerException.
    return Enum.valueOf(BackupTarget.class, name);
  }//fromName

  /**
   * Constructor predefinido con tipo de parametro
   * @param value Etiqueta del destino
   */
  BackupTarget(final String value) { this.label = value; }//BackupTarget

  /**
   * Regresa la etiqueta de un destino de un Backup
   * @return Etiqueta descriptiva
   */
  public String getLabel()
  {
      return label;
  }//getLabel
}//BackupTarget
