/*
 * Exercises the geodata calls one by one, with a server started before each test and stopped after
 * it, its URL published in the quickblox.api.url property. The assertNotFound helper runs any
 * prepared request and requires it to fail with 404.
 */
package com.quickblox.location;

import android.os.Bundle;

import com.google.gson.GsonBuilder;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.location.deserializer.QBUserDeserializer;
import com.quickblox.location.model.QBEnvironment;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.request.QBLocationRequestBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.stub.GeoDataServer;
import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

// The QuickBlox geodata calls against the geodata server replacement
public class QBLocationsTest {

    /**
     * JUnit builds a new instance per test, so each test gets a fresh server with no locations
     * left over from another test.
     */
    private GeoDataServer server = new GeoDataServer();

    @Before
    public void startServer() throws Exception {
        server.start();
        System.setProperty("quickblox.api.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("quickblox.api.url");
    }

    private static void assertNotFound(Performer<?> query) {
        // fail throws an AssertionError, not a QBResponseException, so a request that succeeds
        // escapes the catch and fails the test.
        try {
            query.perform();
            fail("found");
        } catch (QBResponseException e) {
            assertEquals(404, e.getHttpStatusCode());
        }
    }

    @Test
    public void createGetUpdateAndDelete() throws Exception {
        QBLocation created = QBLocations.createLocation(QBLocationsExample.location(52.52, 13.405, "here")).perform();
        assertNotNull(created.getId());
        QBLocation notified = QBLocations.createLocation(QBLocationsExample.location(48.85, 2.35, "there"), "Hi", QBEnvironment.PRODUCTION, 5f).perform();
        // getLocation and deleteLocation also accept the location object itself; here they are
        // used with the entry created with a push.
        assertEquals("there", QBLocations.getLocation(notified).perform().getStatus());

        created.setLatitude(52.53);
        created.setStatus("moved");
        QBLocations.updateLocation(created).perform();
        QBLocation got = QBLocations.getLocation(created.getId()).perform();
        assertEquals(52.53, got.getLatitude(), 1e-9);
        assertEquals("moved", got.getStatus());

        QBLocations.deleteLocation(created.getId()).perform();
        assertNotFound(QBLocations.getLocation(created.getId()));
        QBLocations.deleteLocation(notified).perform();
        // With both entries deleted, a listing with default paging returns none.
        assertEquals(0, QBLocations.getLocations(new QBLocationRequestBuilder()).perform().size());

        QBUser user = new GsonBuilder().registerTypeAdapter(QBUser.class, new QBUserDeserializer()).create()
                .fromJson("{\"id\": 7, \"login\": \"sam\"}", QBUser.class);
        assertEquals("sam", user.getLogin());
    }

    @Test
    public void pagesObsoleteAndUnknownIds() throws Exception {
        QBLocation oldest = QBLocations.createLocation(QBLocationsExample.location(1, 1, "a")).perform();
        // 3 * 24 * 3600 * 1000 is 259,200,000 ms, so the first entry is three days older than the
        // other two.
        server.advanceClock(3 * 24 * 3600 * 1000L);
        QBLocations.createLocation(QBLocationsExample.location(2, 2, "b")).perform();
        QBLocations.createLocation(QBLocationsExample.location(3, 3, "c")).perform();

        Bundle extras = new Bundle();
        // Three entries at 2 per page leave one on page 2, and it is the oldest, so newer entries
        // are listed first.
        ArrayList<QBLocation> page = QBLocations.getLocations(new QBLocationRequestBuilder().setPage(2).setPerPage(2), extras).perform();
        assertEquals(1, page.size());
        assertEquals(oldest.getId(), page.get(0).getId());
        assertEquals(2, extras.getInt("current_page"));
        assertEquals(3, extras.getInt("total_entries"));

        // A cutoff of 2 days removes only the three-day-old entry, which leaves 2.
        QBLocations.deleteObsoleteLocations(2).perform();
        assertEquals(2, QBLocations.getLocations(new QBLocationRequestBuilder()).perform().size());

        // Once the entry is removed, get, update and delete of its id each fail with 404.
        assertNotFound(QBLocations.getLocation(oldest.getId()));
        assertNotFound(QBLocations.updateLocation(oldest));
        assertNotFound(QBLocations.deleteLocation(oldest.getId()));
    }
}
