/* Stand-in for the outside poll engine: the values that one poll collected. */
package com.adventnet.nms.poll;

import java.util.ArrayList;
import java.util.List;

public class CollectedInfo {
    private String agent;
    private long time;
    private final List<Object[]> values = new ArrayList<>();

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setValue(PolledData polledData, double value, String instance) {
        values.add(new Object[] {polledData.getName(), instance, value});
    }

    String getAgent() {
        return agent;
    }

    long getTime() {
        return time;
    }

    List<Object[]> getValues() {
        return values;
    }
}
