/*
 * Three depreciation kinds, with a copy of the constants array; fromName needs the exact constant
 * name or throws IllegalArgumentException.
 */
package com.belnovio.cofac.assetdisposal.dialog;

public enum DepreciationType {
  Depreciacion,
  DeduccionInmediata,
  DeduccionInmediataActualizacion;

  public static DepreciationType[] copyValues() {
    return values().clone();
  }

  public static DepreciationType fromName(String _key)
  {
    return Enum.valueOf(DepreciationType.class, _key);
  }
}
