/*
 * Extends BaseDao for MunicipioSatDto with write operations: store a list or one entry, and delete
 * an entry that is identified by both a state key and a municipio key.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;

import java.util.List;

public interface MunicipioSatRepository extends BaseDao<MunicipioSatDto> {
  void saveAll(
      List<MunicipioSatDto> codes
  );

  void save(
      MunicipioSatDto code
  );

  void deleteByKeys(
      String stateKey,
      String municipioKey
  );
}
