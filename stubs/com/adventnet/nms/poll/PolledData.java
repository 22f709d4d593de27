/* Stand-in for the outside poll engine: what is polled, by name, and the agent it is polled on. */
package com.adventnet.nms.poll;

public class PolledData {
    private String name;
    private String agent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }
}
