/*
 * Checks local storage through the DAO session. A device row keyed by its MAC address and a group
 * row keyed by a database-assigned id are each inserted, updated, read back and deleted.
 */
package com.velvinix.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velvinix.model.http.WIFIGroupModel;
import com.velvinix.model.http.WiFiDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void localDevicesAndGroupsRoundTrip() {
        // The static session is emptied first, so getDaoSession is reached with no session held
        // from an earlier test.
        DBHelper.daoSession = null;
        DaoSession session = DBHelper.getDaoSession(RuntimeEnvironment.getApplication());

        WiFiDev dev = new WiFiDev();
        dev.setMacAddress("AA:BB:CC:DD:EE:01");
        dev.setDeviceName("Lamp");
        dev.setDeviceType("1");
        session.getWiFiDevDao().insert(dev);
        dev.setDeviceName("Desk lamp");
        session.getWiFiDevDao().update(dev);
        // load takes the MAC string as the key, so the update changed the existing row instead of
        // adding a second one.
        assertEquals("Desk lamp", session.getWiFiDevDao().load("AA:BB:CC:DD:EE:01").getDeviceName());
        session.getWiFiDevDao().deleteByKey("AA:BB:CC:DD:EE:01");
        assertNull(session.getWiFiDevDao().load("AA:BB:CC:DD:EE:01"));

        // A new group gets its id from the database; it then edits and deletes by that id.
        session.getWIFIGroupModelDao().insert(new WIFIGroupModel(null, 2, "Kitchen", "[]"));
        // The null id given to the constructor is left for the database to assign, so the new
        // group is found through loadAll and its generated id is used for the delete.
        List<WIFIGroupModel> groups = session.getWIFIGroupModelDao().loadAll();
        assertEquals(1, groups.size());
        WIFIGroupModel group = groups.get(0);
        group.setGroupname("Hall");
        session.getWIFIGroupModelDao().update(group);
        assertEquals("Hall", session.getWIFIGroupModelDao().loadAll().get(0).getGroupname());
        session.getWIFIGroupModelDao().deleteByKey(group.getGroupid());
        assertEquals(0, session.getWIFIGroupModelDao().loadAll().size());
    }
}
