/* Stand-in for the outside poll engine: a provider that collects the data that are due. */
package com.adventnet.nms.poll;

import java.util.Vector;

public interface ProtocolProvider {
    void collectData(Vector polledDatas);
}
