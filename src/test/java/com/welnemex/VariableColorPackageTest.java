/*
 * Calls VariableColor.getDeviceUUID through Host under Robolectric and expects the answer's
 * resolve.uuid to equal Host.ANDROID_ID.
 */
package com.welnemex;

import com.google.gson.JsonObject;
import com.welnemex.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VariableColorPackageTest {

    @Test
    public void getDeviceUUIDAnswersTheDevicesAndroidId() {
        // The callback ignores whatever it receives, so only the returned answer is checked.
        final JsonObject answer = new Host(line -> { }).call("VariableColor.getDeviceUUID");
        assertEquals(Host.ANDROID_ID, answer.getAsJsonObject("resolve").get("uuid").getAsString());
    }
}
