package dev.tvdebloater.adbprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.adb.DeviceConfig;

import org.junit.Test;

public class ConnectTest extends TvTestBase {
    @Test
    public void savedTvConnectsAndShowsOnlineWithItsModel() throws Exception {
        startTv();
        startApp();
        DeviceConfig tvConfig = saveTv(false);
        assertEquals("127.0.0.1", tvConfig.host);
        steps("tap Connect", "wait Online: TCL 55C745");
        assertTrue(screen().contains("Online: TCL 55C745"));
    }
}
