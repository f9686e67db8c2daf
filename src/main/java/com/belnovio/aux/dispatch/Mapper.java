/*
 * Single lookup that returns a Settings snapshot for one CFDI.
 */
package com.belnovio.aux.dispatch;

import com.belnovio.aux.base.NodeAccessors;

/**
 * Looks up the current status of a CFDI.
 */
public interface Mapper {

    Settings queryStatus(NodeAccessors cfdi);
}
