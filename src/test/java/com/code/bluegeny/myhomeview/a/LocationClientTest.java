/*
 * Checks that LocationClient.saveLocation writes a LocationInfo where a realtime-database listener
 * on users/<uid>/netloc/<device> can read it. The listener is attached first, then the location is
 * saved. The test awaits the listener's copy and compares city, country code and latitude field by
 * field.
 */
package com.code.bluegeny.myhomeview.a;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import standin.ServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationClientTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void savedLocationReachesAListenerOfTheDevicesNode() throws Exception {
        final AtomicReference<LocationInfo> seen = new AtomicReference<>();
        // The listener is registered before the save, so its first callback may carry an empty
        // node. getValue then yields null, and the await below keeps waiting for the written
        // value.
        FirebaseDatabase.getInstance().getReference("users/uid1/netloc/dev1").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                seen.set(snapshot.getValue(LocationInfo.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        LocationInfo loc = new LocationInfo();
        loc.city = "Seoul";
        loc.countryCode = "KR";
        loc.lat = "37.56";
        new LocationClient().saveLocation("uid1", "dev1", loc);

        ServerRule.await(() -> seen.get() != null);
        assertEquals("Seoul", seen.get().city);
        assertEquals("KR", seen.get().countryCode);
        assertEquals("37.56", seen.get().lat);
    }
}
