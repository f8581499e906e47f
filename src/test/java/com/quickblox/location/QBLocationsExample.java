/*
 * Walks the geodata client through one session against a server started in the test. It creates
 * three locations, one with a push text and one two server-days later, then pages through them,
 * updates, gets, deletes, prunes old entries and parses a user from JSON. The server URL is handed
 * over in a system property that the finally block clears, so a failed step still stops the server
 * and leaves no property behind.
 */
package com.quickblox.location;

import android.os.Bundle;

import com.google.gson.GsonBuilder;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.location.deserializer.QBUserDeserializer;
import com.quickblox.location.model.QBEnvironment;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.request.QBLocationRequestBuilder;
import com.quickblox.stub.GeoDataServer;
import com.quickblox.users.model.QBUser;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

// Example of the QuickBlox geodata client against the geodata server replacement (plain JUnit, no Robolectric).
// Run: mvn -B test -Dtest=QBLocationsExample -Dsurefire.failIfNoSpecifiedTests=false
public class QBLocationsExample {

    @Test
    public void createListUpdateGetDelete() throws Exception {
        GeoDataServer server = new GeoDataServer();
        server.start();
        System.setProperty("quickblox.api.url", server.url());
        try {
            QBLocation berlin = QBLocations.createLocation(location(52.52, 13.405, "in Berlin")).perform();
            System.out.println("created: " + berlin);
            QBLocation paris = QBLocations.createLocation(location(48.8566, 2.3522, "in Paris"),
                    "Hello from Paris", QBEnvironment.DEVELOPMENT, 5f).perform();
            System.out.println("created with push: " + paris + "; push seen by the server: " + server.pushes());
            // 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms, two days on the server's clock, so the
            // Rome entry is two days younger than the other two.
            server.advanceClock(2 * 24 * 60 * 60 * 1000L);
            QBLocation rome = QBLocations.createLocation(location(41.9028, 12.4964, "in Rome")).perform();
            System.out.println("created two days later: " + rome);

            Bundle extras = new Bundle();
            ArrayList<QBLocation> page = QBLocations.getLocations(
                    new QBLocationRequestBuilder().setPage(1).setPerPage(2), extras).perform();
            System.out.println("page " + extras.getInt("current_page") + " (" + extras.getInt("per_page")
                    + " per page, " + extras.getInt("total_entries") + " in all): " + page);
            // Page 1 at 2 per page holds two of the three entries, while total_entries still
            // counts all three.
            assertEquals(3, extras.getInt("total_entries"));

            berlin.setLatitude(52.53);
            berlin.setStatus("moved in Berlin");
            System.out.println("updated: " + QBLocations.updateLocation(berlin).perform());
            System.out.println("got: " + QBLocations.getLocation(berlin.getId()).perform());

            QBLocations.deleteLocation(paris.getId()).perform();
            // Getting a deleted id must throw QBResponseException with status 404; fail sits
            // inside the try but throws an AssertionError, which this catch does not take.
            try {
                QBLocations.getLocation(paris.getId()).perform();
                fail("a deleted id was found");
            } catch (QBResponseException e) {
                System.out.println("get deleted id " + paris.getId() + ": " + e.getHttpStatusCode() + " " + e.getErrors());
                assertEquals(404, e.getHttpStatusCode());
            }

            // Only Berlin and Rome remain at this point; Berlin is two days old by the advanced
            // clock and Rome is new, so a cutoff of 1 day leaves Rome first.
            QBLocations.deleteObsoleteLocations(1).perform();
            ArrayList<QBLocation> left = QBLocations.getLocations(new QBLocationRequestBuilder()).perform();
            System.out.println("after deleting those older than 1 day: " + left);
            assertEquals(rome.getId(), left.get(0).getId());

            QBUser user = new GsonBuilder().registerTypeAdapter(QBUser.class, new QBUserDeserializer()).create()
                    .fromJson("{\"id\":7,\"login\":\"sam\",\"full_name\":\"Sam Lee\",\"email\":\"sam@example.org\"}", QBUser.class);
            System.out.println("user: " + user.getId() + " " + user.getLogin() + " " + user.getFullName() + " " + user.getEmail());
        } finally {
            server.stop();
            System.clearProperty("quickblox.api.url");
        }
    }

    /**
     * Builds an unsaved location from coordinates and a status; QBLocationsTest reuses it, which
     * is why it is static and package-private.
     */
    static QBLocation location(double latitude, double longitude, String status) {
        QBLocation location = new QBLocation();
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setStatus(status);
        return location;
    }
}
