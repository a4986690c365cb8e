package top.selretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static top.selretra.app.BackgroundJobsTest.startSignedIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules under the background jobs: the upload outbox's states, the background tokens' lifetimes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.RecordingWebView.class)
public class BackgroundRulesTest {
    private final PhoneHost phone = new PhoneHost();

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private String enqueueSteps(String date, int steps) throws Exception {
        phone.pump(5);
        return HealthUploadOutbox.enqueue(phone.app, "/api/activity/daily",
            new JSONObject().put("date", date).put("steps", steps).put("source", "rwfit_ring").toString());
    }

    @Test
    public void outboxRowsAreSupersededBackedOffOfflineBlockedWhenRefusedAndAcknowledgedOnce() throws Exception {
        startSignedIn(phone);
        HealthUploadOutbox outbox = HealthUploadOutbox.get(phone.app);
        enqueueSteps("2025-03-01", 100);
        String newest = enqueueSteps("2025-03-01", 250);
        String refused = enqueueSteps("yesterday", 1);

        // Offline: the first send fails, waits five minutes and ends the drain.
        phone.server.stop();
        HealthUploadClient.DrainResult offline = HealthUploadClient.drain(phone.app, 100);
        assertEquals(1, offline.attempted);
        assertEquals(2, offline.pending);
        assertTrue(offline.error, offline.error.startsWith("background_api_failed"));
        assertEquals(refused, outbox.due("member-1", 10).get(0).id);
        assertEquals(1, outbox.due("member-1", 10).size());

        // Online again: the server refuses the bad date for good; the backed-off row waits its turn.
        System.setProperty("selretra.baseUrl", phone.server.start());
        HealthUploadClient.DrainResult online = HealthUploadClient.drain(phone.app, 100);
        assertEquals(1, online.attempted);
        assertEquals(1, online.blocked);
        assertEquals(1, online.pending);
        long wait = outbox.nextPendingAttemptAt("member-1") - System.currentTimeMillis();
        assertTrue(String.valueOf(wait), wait > 4 * 60_000L && wait <= 5 * 60_000L);

        // A recovered cloud state makes it due: only the day's newest snapshot is sent, once.
        HealthUploadClient.DrainResult recovered = HealthUploadClient.drain(phone.app, 100, true);
        assertEquals(1, recovered.acknowledged);
        assertEquals(0, recovered.pending);
        assertEquals(0, HealthUploadClient.drain(phone.app, 100, true).attempted);
        List<JSONObject> uploads = phone.server.uploads("member-1");
        assertEquals(1, uploads.size());
        assertEquals(newest, uploads.get(0).getString("idempotencyKey"));
        assertEquals(250, uploads.get(0).getJSONObject("payload").getInt("steps"));
    }

    @Test
    public void aSnapshotQueuedAgainAfterANewerOneIsSentAndAnotherAccountsEqualSnapshotIsItsOwn() throws Exception {
        startSignedIn(phone);
        String first = enqueueSteps("2025-03-01", 100);
        enqueueSteps("2025-03-01", 250);
        // The day's count goes back to the first value before anything was sent: that value is sent.
        assertEquals(first, enqueueSteps("2025-03-01", 100));
        assertEquals(1, HealthUploadClient.drain(phone.app, 100).acknowledged);
        assertEquals(100, phone.server.uploads("member-1").get(0).getJSONObject("payload").getInt("steps"));

        // member-2 signs in on the page and queues the same day's equal snapshot: it is sent for member-2.
        phone.run("{\"host\":\"login\",\"cookie\":\"selretra_session=xyz\",\"subject\":\"member-2\"}");
        assertTrue(BackgroundCredentialStore.recoverFromForegroundSession(phone.app));
        enqueueSteps("2025-03-01", 100);
        assertEquals(1, HealthUploadClient.drain(phone.app, 100).acknowledged);
        assertEquals(100, phone.server.uploads("member-2").get(0).getJSONObject("payload").getInt("steps"));
    }

    @Test
    public void tokensAreRefreshedEarlyAndOnARefusalAndARejectedRefreshEndsTheSession() throws Exception {
        // Access tokens that live less than the five-minute early-refresh margin.
        phone.server.tokenLifetimes(4 * 60_000L, 3_600_000L);
        startSignedIn(phone);
        String early = BackgroundCredentialStore.validAccessToken(phone.app);
        assertNotEquals(early, BackgroundCredentialStore.validAccessToken(phone.app));
        phone.server.tokenLifetimes(3_600_000L, 86_400_000L);
        String kept = BackgroundCredentialStore.validAccessToken(phone.app);
        assertEquals(kept, BackgroundCredentialStore.validAccessToken(phone.app));

        // The server refuses the token: one refresh, and the call is sent again.
        phone.server.revokeAccessTokens();
        assertEquals(200, BackgroundApiClient.request(phone.app, "GET", "/api/safety-alerts", null).code);
        assertNotEquals(kept, BackgroundCredentialStore.validAccessToken(phone.app));

        // The refresh is refused too: the session ends until the page's cookie signs in again.
        phone.server.revokeAccessTokens();
        phone.server.revokeRefreshTokens();
        assertEquals(401, BackgroundApiClient.request(phone.app, "GET", "/api/safety-alerts", null).code);
        BackgroundCredentialStore.Snapshot ended = BackgroundCredentialStore.snapshot(phone.app);
        assertFalse(ended.ready);
        assertTrue(ended.lastError, ended.lastError.contains("http_401"));
        assertEquals("", BackgroundCredentialStore.validAccessToken(phone.app));
    }
}
