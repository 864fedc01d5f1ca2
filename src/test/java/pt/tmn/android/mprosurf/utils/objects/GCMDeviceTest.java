/*
 * Checks that GCMDevice.checkResponse accepts the quoted SUCCESS reply and rejects null, a quoted
 * ERROR and an empty reply.
 */
package pt.tmn.android.mprosurf.utils.objects;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GCMDeviceTest {

    @Test
    public void onlyASuccessReplyAcceptsTheDevice() {
        GCMDevice device = new GCMDevice("APA91abc");
        // The accepted reply includes the JSON quotes around SUCCESS.
        assertTrue(device.checkResponse("\"SUCCESS\""));
        assertFalse(device.checkResponse(null));
        assertFalse(device.checkResponse("\"ERROR\""));
        assertFalse(device.checkResponse(""));
    }
}
