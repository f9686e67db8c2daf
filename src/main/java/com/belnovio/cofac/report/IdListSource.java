/*
 * A single no-argument source of Integer ids for its callers.
 */
package com.belnovio.cofac.report;

import java.util.List;

public interface IdListSource {

    List<Integer> listIds();

}
