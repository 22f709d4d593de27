/*
 * Stand-in for the outside poll engine's store: the collected values go into the table
 * CollectedData of the server's database.
 */
package com.adventnet.nms.poll;

import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StoreData {

    public StoreData(CollectedInfo collectedInfo) {
        try {
            NmsUtil.relapi.getPreparedStatement("CREATE TABLE IF NOT EXISTS CollectedData (AGENT VARCHAR(100), "
                    + "NAME VARCHAR(100), INSTANCE VARCHAR(100), VAL DOUBLE, TIME BIGINT)").execute();
            PreparedStatement insert = NmsUtil.relapi.getPreparedStatement("INSERT INTO CollectedData VALUES (?, ?, ?, ?, ?)");
            for (Object[] value : collectedInfo.getValues()) {
                insert.setString(1, collectedInfo.getAgent());
                insert.setString(2, (String) value[0]);
                insert.setString(3, (String) value[1]);
                insert.setDouble(4, (Double) value[2]);
                insert.setLong(5, collectedInfo.getTime());
                insert.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Collected data could not be stored", e);
        }
    }
}
