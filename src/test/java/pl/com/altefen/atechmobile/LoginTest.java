package pl.com.altefen.atechmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.com.altefen.atechmobile.Classes.AppStatics;

public class LoginTest extends AppTestBase {

    @Test
    public void loginLoadsVehiclesAndOpensMonit() {
        monit activity = loginToMonit();
        assertEquals(4, AppStatics.VEHICLES.size());
        assertEquals("SK 1234A", AppStatics.VEHICLES.get(0).REG_NO);
        assertTrue(activity.map.getOverlays().size() > 1);
    }
}
