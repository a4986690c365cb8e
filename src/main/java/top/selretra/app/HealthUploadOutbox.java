/*
 * Keeps daily health upload requests in a local SQLite outbox until the server acknowledges them.
 * enqueue stores each request as a pending row whose id is a hash of owner, endpoint and payload.
 * In the same transaction it supersedes older pending rows for the same date, source and device,
 * and then asks the scheduler to upload. An uploader pulls due rows per owner with due() and marks
 * each one acknowledged, retried or blocked, while the count and last-value queries report
 * progress. Rows written before a subject is known are stored under UNASSIGNED_OWNER until
 * assignUnowned hands them to that subject.
 */
package top.selretra.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single shared instance per process; every row method is synchronized on it. Rows move between
 * the states pending, superseded, acknowledged and blocked.
 */
final class HealthUploadOutbox extends SQLiteOpenHelper {
    /**
     * Owner stored when the credential store has no subject. Every per-owner query matches on
     * owner, so these rows are never returned by due() until assignUnowned renames them.
     */
    static final String UNASSIGNED_OWNER = "unassigned";
    private static final int VERSION = 1;
    private static final String DATABASE = "selretra-health-outbox.db";
    private static volatile HealthUploadOutbox instance;
    private final Context context;

    /**
     * Double-checked locking on the volatile field builds one instance, bound to the application
     * context rather than the caller's context.
     */
    static HealthUploadOutbox get(Context context) {
        HealthUploadOutbox local = instance;
        if (local != null) return local;
        synchronized (HealthUploadOutbox.class) {
            if (instance == null) instance = new HealthUploadOutbox(context.getApplicationContext());
            return instance;
        }
    }

    /**
     * The row is committed before the upload is scheduled, so the scheduled job can already see
     * it.
     */
    static String enqueue(Context context, String endpoint, String requestJson) throws Exception {
        String id = get(context).enqueueInternal(endpoint, requestJson);
        BackgroundSyncScheduler.scheduleOutboxUpload(context);
        return id;
    }

    /**
     * A null or blank subject does nothing, and surrounding whitespace is trimmed before matching.
     */
    static void assignUnowned(Context context, String subject) {
        if (subject == null || subject.trim().isEmpty()) return;
        get(context).assignUnownedInternal(subject.trim());
    }

    private HealthUploadOutbox(Context context) {
        super(context, DATABASE, null, VERSION);
        this.context = context.getApplicationContext();
        // Write-ahead logging lets readers of the status queries run alongside an upload's writes.
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Runs on every open, before onCreate, so the setting applies to each connection.
        db.execSQL("PRAGMA synchronous=NORMAL");
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // next_attempt_at of 0 means due at once. record_date, source and device_id hold copies of
        // payload fields so the supersede update can match on them.
        db.execSQL("CREATE TABLE health_outbox (id TEXT PRIMARY KEY,owner TEXT NOT NULL,endpoint TEXT NOT NULL,payload TEXT NOT NULL,record_date TEXT,source TEXT,device_id TEXT,state TEXT NOT NULL,attempts INTEGER NOT NULL DEFAULT 0,next_attempt_at INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL,acknowledged_at INTEGER NOT NULL DEFAULT 0,server_cursor TEXT,last_error TEXT)");
        // Column order follows due(): equality on owner and state, a range on next_attempt_at,
        // then created_at for ordering.
        db.execSQL("CREATE INDEX idx_health_outbox_due ON health_outbox(owner,state,next_attempt_at,created_at)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized String enqueueInternal(String endpoint, String requestJson) throws Exception {
        // Any other endpoint throws before anything is written.
        if (!"/api/activity/daily".equals(endpoint) && !"/api/activity/health/daily".equals(endpoint)) throw new IllegalArgumentException("health_outbox_endpoint_invalid");
        // A null request is stored as an empty object. Malformed JSON throws here, so nothing is
        // written.
        JSONObject payload = new JSONObject(requestJson == null ? "{}" : requestJson);
        // The id hashes the owner and the payload without its per-upload timestamps, so one
        // owner's identical snapshots map to one row and other owners' rows never match it.
        JSONObject fingerprint = new JSONObject(payload.toString());
        fingerprint.remove("idempotencyKey");
        fingerprint.remove("collectedAt");
        fingerprint.remove("importedAt");
        // An empty subject falls back to UNASSIGNED_OWNER, and that value also feeds the hash.
        String owner = BackgroundCredentialStore.subject(getContext());
        if (owner.isEmpty()) owner = UNASSIGNED_OWNER;
        // canonical sorts object keys so key order cannot change the id: {"b":1,"a":2} and
        // {"a":2,"b":1} both hash as {"a":2,"b":1}.
        String id = "health_" + sha256(owner + "|" + endpoint + "|" + canonical(fingerprint));
        // optString returns "" for a missing key, so payloads without a date, source or device all
        // match each other in the supersede query.
        String date = payload.optString("date");
        String source = payload.optString("source");
        String deviceId = payload.optString("deviceId");
        long now = System.currentTimeMillis();
        ContentValues row = new ContentValues();
        row.put("id", id); row.put("owner", owner); row.put("endpoint", endpoint);
        row.put("payload", payload.toString()); row.put("record_date", date);
        row.put("source", source); row.put("device_id", deviceId); row.put("state", "pending");
        row.put("attempts", 0); row.put("next_attempt_at", 0L);
        row.put("created_at", now); row.put("updated_at", now);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues superseded = new ContentValues();
            superseded.put("state", "superseded");
            superseded.put("updated_at", now);
            superseded.put("last_error", "superseded_by_newer_snapshot");
            // Retires every other pending row for the same owner, endpoint, date, source and
            // device. id<>? keeps an existing row with this exact id from being superseded before
            // it is refreshed below.
            db.update("health_outbox", superseded, "owner=? AND endpoint=? AND record_date=? AND source=? AND device_id=? AND state='pending' AND id<>?", new String[]{owner, endpoint, date, source, deviceId, id});
            // With CONFLICT_IGNORE, an existing id makes this return -1 instead of failing the
            // transaction.
            long inserted = db.insertWithOnConflict("health_outbox", null, row, SQLiteDatabase.CONFLICT_IGNORE);
            if (inserted == -1) {
                ContentValues refresh = new ContentValues();
                refresh.put("payload", payload.toString()); refresh.put("updated_at", now);
                refresh.put("attempts", 0); refresh.put("next_attempt_at", 0L); refresh.put("last_error", ""); refresh.put("state", "pending");
                // A still-pending duplicate, or one superseded before it was sent, is refreshed and
                // made due at once. Acknowledged and blocked rows stay as they are.
                db.update("health_outbox", refresh, "id=? AND state IN ('pending','superseded')", new String[]{id});
            }
            // The supersede, the insert and the refresh commit together or not at all.
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // 14 days is 1,209,600,000 ms. Pruning runs after each enqueue, outside the transaction.
        pruneAcknowledged(now - 14L * 24L * 60L * 60L * 1000L);
        return id;
    }

    /**
     * Returns the owner's pending rows whose next attempt is now or earlier, oldest first. The
     * limit is clamped to 1..200, so 0 asks for 1 row and 500 asks for 200.
     */
    synchronized List<Item> due(String owner, int limit) {
        if (owner == null || owner.isEmpty()) return Collections.emptyList();
        List<Item> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("health_outbox",new String[]{"id","owner","endpoint","payload","attempts"},"owner=? AND state='pending' AND next_attempt_at<=?",new String[]{owner,String.valueOf(System.currentTimeMillis())},null,null,"created_at ASC",String.valueOf(Math.max(1,Math.min(200,limit))))) {
            while(cursor.moveToNext()) rows.add(new Item(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getInt(4)));
        }
        return rows;
    }

    /**
     * Updates by id alone, whatever the row's owner or state. A null server cursor is stored as
     * "".
     */
    synchronized void markAcknowledged(String id, String cursor) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("state", "acknowledged");
        values.put("acknowledged_at", now);
        values.put("updated_at", now);
        values.put("server_cursor", cursor == null ? "" : cursor);
        values.put("last_error", "");
        getWritableDatabase().update("health_outbox", values, "id=?", new String[]{id});
    }

    /**
     * Acknowledges only a row that is still pending and belongs to owner. The return value tells
     * the caller whether a row actually changed.
     */
    synchronized boolean markAcknowledgedIfPending(String owner, String id, String cursor) {
        if (owner == null || owner.isEmpty() || id == null || id.isEmpty()) return false;
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("state", "acknowledged");
        values.put("acknowledged_at", now);
        values.put("updated_at", now);
        values.put("server_cursor", cursor == null ? "" : cursor);
        values.put("last_error", "");
        return getWritableDatabase().update("health_outbox", values, "owner=? AND id=? AND state='pending'", new String[]{owner, id}) > 0;
    }

    /**
     * The count is one more than the attempts value read into item, not the stored value. The
     * state is left unchanged, and the row becomes due again after OUTBOX_RETRY_DELAY_MS.
     */
    synchronized void markRetry(Item item, String error) {
        int attempts = Math.max(0, item.attempts) + 1;
        ContentValues values = new ContentValues();
        values.put("attempts", attempts);
        values.put("next_attempt_at", System.currentTimeMillis() + BackgroundSyncScheduler.OUTBOX_RETRY_DELAY_MS);
        values.put("updated_at", System.currentTimeMillis());
        values.put("last_error", sanitize(error));
        getWritableDatabase().update("health_outbox", values, "id=?", new String[]{item.id});
    }

    /**
     * Blocked rows leave due() and are not revived by a duplicate enqueue. The update applies only
     * while the row is pending.
     */
    synchronized void markBlocked(Item item, String error) {
        if (item == null) return;
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("state", "blocked");
        values.put("attempts", Math.max(0, item.attempts) + 1);
        values.put("updated_at", now);
        values.put("next_attempt_at", 0L);
        values.put("last_error", sanitize(error));
        getWritableDatabase().update("health_outbox", values, "id=? AND state='pending'", new String[]{item.id});
    }

    /**
     * Pushes back only rows that are due now, with the delay floored at one second. Rows already
     * scheduled for later keep their time.
     */
    synchronized void deferPending(String owner, long delayMillis, String error) {
        if (owner == null || owner.isEmpty()) return;
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("next_attempt_at", now + Math.max(1000L, delayMillis));
        values.put("updated_at", now);
        values.put("last_error", sanitize(error));
        getWritableDatabase().update("health_outbox", values, "owner=? AND state='pending' AND next_attempt_at<=?", new String[]{owner, String.valueOf(now)});
    }

    synchronized int pendingCount(String owner) {
        if (owner == null || owner.isEmpty()) return 0;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM health_outbox WHERE owner=? AND state='pending'", new String[]{owner})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    synchronized int blockedCount(String owner) {
        if (owner == null || owner.isEmpty()) return 0;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM health_outbox WHERE owner=? AND state='blocked'", new String[]{owner})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * True only when every listed id is an acknowledged row. A null or empty list gives false, and
     * so does a list that repeats an id, because each row counts once against ids.size().
     */
    synchronized boolean allAcknowledged(List<String> ids) {
        if (ids == null || ids.isEmpty()) return false;
        StringBuilder placeholders = new StringBuilder();
        String[] args = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) placeholders.append(',');
            placeholders.append('?');
            args[i] = ids.get(i);
        }
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM health_outbox WHERE state='acknowledged' AND id IN (" + placeholders + ")", args)) {
            return cursor.moveToFirst() && cursor.getInt(0) == ids.size();
        }
    }

    /**
     * Makes all of the owner's pending rows due at once and clears their retry history.
     */
    synchronized void resetPendingNow(String owner) {
        if (owner == null || owner.isEmpty()) return;
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("attempts", 0); values.put("next_attempt_at", 0L); values.put("updated_at", now); values.put("last_error", "");
        getWritableDatabase().update("health_outbox", values, "owner=? AND state='pending'", new String[]{owner});
    }

    /**
     * An aggregate query always returns one row, even when no acknowledged row exists.
     */
    synchronized long lastAcknowledgedAt(String owner) {
        if (owner == null || owner.isEmpty()) return 0L;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(acknowledged_at) FROM health_outbox WHERE owner=? AND state='acknowledged'", new String[]{owner})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    /**
     * Takes the server cursor of the most recently acknowledged row, or "" when none exists.
     */
    synchronized String lastCursor(String owner) {
        if (owner == null || owner.isEmpty()) return "";
        try (Cursor cursor = getReadableDatabase().query("health_outbox",new String[]{"server_cursor"},"owner=? AND state='acknowledged'",new String[]{owner},null,null,"acknowledged_at DESC","1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Takes the error of the most recently updated pending row that has one. Empty errors are
     * skipped.
     */
    synchronized String lastPendingError(String owner) {
        if (owner == null || owner.isEmpty()) return "";
        try (Cursor cursor = getReadableDatabase().query("health_outbox", new String[]{"last_error"}, "owner=? AND state='pending' AND last_error IS NOT NULL AND last_error<>''", new String[]{owner}, null, null, "updated_at DESC", "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Earliest scheduled attempt among pending rows. A 0 means at least one pending row is due
     * now.
     */
    synchronized long nextPendingAttemptAt(String owner) {
        if (owner == null || owner.isEmpty()) return 0L;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT MIN(next_attempt_at) FROM health_outbox WHERE owner=? AND state='pending'", new String[]{owner})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    /**
     * Only pending rows move to the new owner and become due at once. Their ids keep the hash
     * computed with UNASSIGNED_OWNER.
     */
    private synchronized void assignUnownedInternal(String subject) {
        ContentValues values = new ContentValues();
        values.put("owner", subject);
        values.put("updated_at", System.currentTimeMillis());
        values.put("attempts", 0);
        values.put("next_attempt_at", 0L);
        values.put("last_error", "");
        getWritableDatabase().update("health_outbox", values, "owner=? AND state='pending'", new String[]{UNASSIGNED_OWNER});
    }

    /**
     * acknowledged_at>0 skips rows that still hold the default 0. Superseded rows age by
     * updated_at, the time they were superseded.
     */
    private void pruneAcknowledged(long before) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("health_outbox", "state='acknowledged' AND acknowledged_at>0 AND acknowledged_at<?", new String[]{String.valueOf(before)});
        db.delete("health_outbox", "state='superseded' AND updated_at<?", new String[]{String.valueOf(before)});
    }

    private Context getContext() { return context; }

    /**
     * Serializes JSON with object keys sorted and no whitespace, so equal content always gives the
     * same text for hashing.
     */
    private static String canonical(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value; StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) { if (i > 0) out.append(','); out.append(canonical(array.get(i))); }
            return out.append(']').toString();
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value; List<String> keys = new ArrayList<>(); Iterator<String> iterator = object.keys(); while(iterator.hasNext()) keys.add(iterator.next()); Collections.sort(keys); StringBuilder out = new StringBuilder("{");
            for (int i = 0; i < keys.size(); i++) { if (i > 0) out.append(','); String key = keys.get(i); out.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key))); }
            return out.append('}').toString();
        }
        // Numbers print through String.valueOf, so an Integer 1 gives "1" and a Double 1.0 gives
        // "1.0".
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        // Any other value, such as a string, is emitted as a quoted JSON string.
        return JSONObject.quote(String.valueOf(value));
    }
    private static String sha256(String value) throws Exception {
        // Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder out=new StringBuilder(); for (byte b:digest) out.append(String.format(Locale.ROOT,"%02x",b)); return out.toString();
    }
    /**
     * A null error becomes "upload_failed". Runs of CR, LF and tab collapse to one space, and the
     * text is cut to 160 characters.
     */
    private static String sanitize(String value) { String text=String.valueOf(value==null?"upload_failed":value).replaceAll("[\\r\\n\\t]+"," ").trim(); return text.length()<=160?text:text.substring(0,160); }

    /**
     * Snapshot of the row columns read by due(). markRetry and markBlocked use its id and
     * attempts.
     */
    static final class Item { final String id,owner,endpoint,payload; final int attempts; Item(String id,String owner,String endpoint,String payload,int attempts){this.id=id;this.owner=owner;this.endpoint=endpoint;this.payload=payload;this.attempts=attempts;}}
}
