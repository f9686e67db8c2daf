/*
 * Extends BaseDao for FraccionArancelariaSatDto with write operations: store a list of entries,
 * store a single entry, or delete one entry by its string code.
 */
package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;

import java.util.List;

public interface FraccionArancelariaSatRepository extends BaseDao<FraccionArancelariaSatDto> {
  void saveAll(
      List<FraccionArancelariaSatDto> codes
  );

  void save(
      FraccionArancelariaSatDto code
  );

  void deleteByKey(
      String code
  );
}
