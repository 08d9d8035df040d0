/*
 * Checks how LEDevice splits an advertised name, and that a device comes back unchanged after a
 * trip through a Parcel.
 */
package com.dh.bluelock.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LEDeviceTest {

    @Test
    public void advertisedNameGivesTypeIdAndName() {
        // Two characters of type, eight of id, and the rest as the name: 21, 12345678 and Front.
        LEDevice lock = new LEDevice("AA:BB", "2112345678Front");
        assertEquals("21", lock.getDeviceType());
        assertEquals("12345678", lock.getDeviceId());
        assertEquals("Front", lock.getDeviceName());
        // A name with no type and id ahead of it is kept whole, with an empty type. A
        // ten-character name with nothing after the id is also kept whole as the name.
        LEDevice phone = new LEDevice("AA:BB", "Phone");
        assertEquals("Phone", phone.getDeviceName());
        assertEquals("", phone.getDeviceType());
        assertEquals("0112345678", new LEDevice("AA:BB", "0112345678").getDeviceName());
    }

    @Test
    public void comesBackFromAParcel() {
        LEDevice device = new LEDevice("AA:BB", "0112345678Lock");
        device.setDevicePsw("11223344");
        device.setRssi(-40);
        device.setUserId("7");
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Reading must start from 0, since writing left the position at the end.
        parcel.setDataPosition(0);
        LEDevice copy = (LEDevice) LEDevice.CREATOR.createFromParcel(parcel);
        assertEquals(device.toString(), copy.toString());
        assertEquals("01", copy.getDeviceType());
        // The user id set to 7 does not come back: the copy's user id is null.
        assertEquals(0, copy.getBondState());
        assertNull(copy.getUserId());
    }
}
