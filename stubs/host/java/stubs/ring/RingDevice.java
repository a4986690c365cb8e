/*
 * Plays the smart ring's side of a Bluetooth LE link under Robolectric's Bluetooth shadows.
 * comeIntoRange advertises the device and registers accept as its connection interceptor. accept
 * builds the write and notify characteristics and wraps the phone's GATT callback in Link, which
 * forwards connection, discovery, descriptor, MTU and write events and hands each written value to
 * receive. receive reassembles AB-headed, CRC-checked frames, and handle answers each one by key:
 * with a direct reply, with a paged stored-data read run by startRead and nextPage, with a
 * realtime value every second, or by recording a setting or message that state() reports. Every
 * reply goes through send, which drops it unless a link is up and notifications were enabled, then
 * posts it on the main looper in MTU-sized pieces. linkDown clears the per-link state, so each new
 * connection starts at a 23-byte MTU with no read or measurement running.
 */
package stubs.ring;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.example.blesdk.internal.obfuscated.RingConnectBleManager;
import com.example.blesdk.utils.CryptoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * A stand-in for the physical smart ring, the outside party of the ring SDK. Under Robolectric's
 * Bluetooth shadows it advertises so that ScanBleService finds it, accepts the GATT connection
 * that the SDK makes (the service and characteristics RingConnectBleManager names, notifications
 * through the CCCD), and answers each frame the SDK writes in the ring's protocol (AB, type,
 * length, CRC-16, then key, flag, data; the frame code is BleCommand's, the replies are what
 * CallbackRegistry's parsers read). Its answers come from its own state: battery, firmware, a
 * week of hourly steps, sleep nights, heart rate, blood oxygen, HRV and pressure generated from
 * the date (today in the phone's time zone), the settings and messages it is sent, a realtime
 * measurement that pushes a value each second. Replies arrive posted on the main looper, split
 * to the MTU, as from a radio.
 */
public final class RingDevice {
    private static final int READ = 0x10;
    private static final int DELETE = 0x30;
    private static final int SLEEP = 0x0505;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** A night's stages: minutes after bedtime and sleep model (0 awake, 1 light, 2 deep, 3 REM). */
    private static final int[][] NIGHT = {{0, 1}, {35, 2}, {110, 1}, {150, 3}, {190, 1}, {230, 0},
            {240, 2}, {320, 1}, {380, 3}, {430, 1}, {475, 0}};

    private final String address;
    private final String name;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Unlike a real ring's battery, this level never changes, so the battery reply, the
     * advertisement and state() always show 76; the battery reply's voltage is derived from it as
     * 3500 + 76 * 7 = 4032 mV.
     */
    private final int battery = 76;
    private final int[] firmware = {1, 4, 2};
    private final JSONObject settings = new JSONObject();
    private final JSONArray messages = new JSONArray();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Runnable realtimeTick = this::pushRealtimeValue;

    private boolean inRange;
    private BluetoothGatt link;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean notifying;
    private int mtu = 23;
    private int readKey;
    private List<byte[]> pages = new ArrayList<>();
    private int page;
    private int measuring;
    private int findDeviceCount;

    public RingDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** Advertises (to running and later scans) and accepts connections from now on. */
    public void comeIntoRange() {
        inRange = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        ScanResult advert = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -58,
                SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        ShadowBluetoothLeScanner radio = Shadow.extract(scanner);
        radio.addScanResult(advert);
        for (ScanCallback callback : radio.getScanCallbacks()) {
            main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert));
        }
    }

    /** Drops the link and stops advertising; connection attempts then never complete. */
    public void leaveRange() {
        inRange = false;
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            Set<ScanResult> adverts = ReflectionHelpers.getField(Shadow.extract(scanner), "scanResults");
            adverts.removeIf(advert -> address.equals(advert.getDevice().getAddress()));
        }
        if (link != null) ((ShadowBluetoothGatt) Shadow.extract(link)).notifyDisconnection(address);
        linkDown();
    }

    /** The ring's find-phone button: asks the connected phone to ring. */
    public void requestFindPhone() {
        send((byte) 0x06, (byte) 0x02, (byte) 0x00);
    }

    /** What the ring holds and what it was sent. */
    public JSONObject state() {
        try {
            JSONObject days = new JSONObject();
            LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault());
            for (int back = 6; back >= 0; back--) {
                LocalDate day = now.toLocalDate().minusDays(back);
                int steps = 0;
                for (int hour = 0; hour < 24 && !day.atTime(hour, 0).isAfter(now); hour++) steps += steps(day, hour);
                int sleep = 0;
                for (int stage = 0; stage + 1 < NIGHT.length; stage++) {
                    if (NIGHT[stage][1] != 0) sleep += NIGHT[stage + 1][0] - NIGHT[stage][0];
                }
                days.put(day.toString(), new JSONObject().put("steps", steps)
                        .put("sleepMinutes", wakeUp(day).isAfter(now) ? 0 : sleep));
            }
            return new JSONObject().put("address", address).put("name", name).put("deviceId", deviceId())
                    .put("inRange", inRange).put("connected", link != null).put("battery", battery)
                    .put("firmware", firmware[0] + "." + firmware[1] + "." + firmware[2])
                    .put("settings", new JSONObject(settings.toString()))
                    .put("messages", new JSONArray(messages.toString()))
                    .put("findDeviceRequests", findDeviceCount)
                    .put("realtime", measurementName(measuring)).put("days", days);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String deviceId() {
        return "RW" + address.replace(":", "").substring(6).toUpperCase(Locale.ROOT);
    }

    /** Flags, the name, and the maker's data the SDK filters on: d6 06 02 00, MAC, 3 bytes, id. */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        out.write(label.length + 1);
        out.write(0x09);
        out.write(label, 0, label.length);
        out.write(1 + 4 + 6 + 3 + 8);
        out.write(0xFF);
        out.write(new byte[]{(byte) 0xD6, 0x06, 0x02, 0x00}, 0, 4);
        for (String part : address.split(":")) out.write(Integer.parseInt(part, 16));
        out.write(new byte[]{(byte) battery, (byte) firmware[0], (byte) firmware[1]}, 0, 3);
        out.write(deviceId().getBytes(StandardCharsets.US_ASCII), 0, 8);
        return out.toByteArray();
    }

    /** The phone's connectGatt: the ring's service, then the link comes up a moment later. */
    private void accept(BluetoothGatt gatt) {
        if (!inRange) return;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(RingConnectBleManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(RingConnectBleManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(RingConnectBleManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        linkDown();
        link = gatt;
        phone = shadow.getGattCallback();
        notifyCharacteristic = notify;
        shadow.setGattCallback(new Link(gatt, phone));
        main.post(() -> {
            if (inRange && link == gatt) shadow.notifyConnection(address);
        });
    }

    private void linkDown() {
        link = null;
        phone = null;
        notifying = false;
        mtu = 23;
        readKey = 0;
        measuring = 0;
        main.removeCallbacks(realtimeTick);
        received.reset();
    }

    /** Sits between the GATT and the phone's callback: passes everything on and hears the writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback phoneSide;

        Link(BluetoothGatt gatt, BluetoothGattCallback phoneSide) {
            this.gatt = gatt;
            this.phoneSide = phoneSide;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phoneSide.onConnectionStateChange(g, status, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == gatt) linkDown();
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            phoneSide.onServicesDiscovered(g, status);
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (link == gatt) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            phoneSide.onDescriptorWrite(g, descriptor, status);
        }

        @Override public void onMtuChanged(BluetoothGatt g, int size, int status) {
            if (link == gatt) mtu = size;
            phoneSide.onMtuChanged(g, size, status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] bytes = ch.getValue().clone();
            phoneSide.onCharacteristicWrite(g, ch, status);
            main.post(() -> {
                if (link == gatt) receive(bytes);
            });
        }
    }

    /** Joins written bytes into frames (a bad header or CRC drops what was buffered). */
    private void receive(byte[] bytes) {
        received.write(bytes, 0, bytes.length);
        byte[] buffer = received.toByteArray();
        while (buffer.length >= 6) {
            int length = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
            if (buffer.length < 6 + length) break;
            byte[] payload = Arrays.copyOfRange(buffer, 6, 6 + length);
            int crc = ((buffer[4] & 0xFF) << 8) | (buffer[5] & 0xFF);
            if ((buffer[0] & 0xFF) != 0xAB || CryptoUtil.CRC_16_X25(payload) != crc) {
                buffer = new byte[0];
                break;
            }
            handle(buffer[1] & 0xFF, payload);
            buffer = Arrays.copyOfRange(buffer, 6 + length, buffer.length);
        }
        received.reset();
        received.write(buffer, 0, buffer.length);
    }

    private void handle(int type, byte[] payload) {
        // Type 0x11 is the phone's acknowledgement of a frame of ours; an empty frame asks for
        // the next page of a stored-data read.
        if (type == 0x11) return;
        if (payload.length == 0) {
            nextPage();
            return;
        }
        if (payload.length < 3) return;
        int key = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
        int flag = payload[2] & 0xFF;
        byte[] data = Arrays.copyOfRange(payload, 3, payload.length);
        byte[] head = Arrays.copyOf(payload, 3);
        try {
            if (key >> 8 == 0x05 && flag == READ) {
                startRead(key);
            } else if (key == 0x0203) {
                int millivolts = 3500 + battery * 7;
                send(join(head, (byte) battery, (byte) (millivolts >> 8), (byte) millivolts));
            } else if (key == 0x0204) {
                // Version, no screen (type and size 0), 8 model bytes, a spare byte, the UI version.
                byte[] reply = Arrays.copyOf(head, 23);
                byte[] model = name.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(model, 0, reply, 11, Math.min(8, model.length));
                for (int i = 0; i < 3; i++) {
                    reply[3 + i] = (byte) firmware[i];
                    reply[20 + i] = (byte) firmware[i];
                }
                send(reply);
            } else if (key == 0x0263) {
                send(menu(head));
            } else if (key == 0x0609 && data.length >= 2) {
                measure(data[0], data[1] == 1);
                send(join(head, data[0], data[1], (byte) 0));
            } else if (apply(key, flag, data)) {
                send(head);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What this ring model offers (CallbackRegistry.parseDeviceSupportV2's offsets). */
    private byte[] menu(byte[] head) {
        byte[] menu = Arrays.copyOf(head, 95);
        int[] offered = {4, 10, 12, 25, 83, 84, 85, 87, 89, 90, 91};
        for (int at : offered) menu[at] = 1;
        menu[32] = 0b11;
        menu[34] = 0b10;
        menu[43] = 60;
        return menu;
    }

    /** A setting, clock or message the ring keeps; false for a key it does not know. */
    private boolean apply(int key, int flag, byte[] d) throws JSONException {
        switch (key) {
            case 0x0201:
                settings.put("session", "open");
                break;
            case 0x020E:
                settings.put("timeZoneQuarterHours", d[0]);
                break;
            case 0x0206:
                settings.put("clock", String.format(Locale.ROOT, "20%02d-%02d-%02d %02d:%02d:%02d",
                        d[0], d[1], d[2], d[3], d[4], d[5]));
                break;
            case 0x0216:
                settings.put("timedHeartRate", timed(d));
                break;
            case 0x0225:
                settings.put("timedBloodOxygen", timed(d));
                break;
            case 0x026A:
                settings.put("timedHrv", timed(d));
                break;
            case 0x0279:
                settings.put("heartRateAlert", new JSONObject().put("enabled", d[0] == 1)
                        .put("maximum", d[1] & 0xFF).put("minimum", d[2] & 0xFF));
                break;
            case 0x027A:
                settings.put("bloodOxygenAlert", new JSONObject().put("enabled", d[0] == 1).put("minimum", d[1] & 0xFF));
                break;
            case 0x0282:
                settings.put("alarmVibrationSeconds", d[0]);
                break;
            case 0x0210:
                settings.put("alarm", flag == DELETE ? new JSONObject().put("id", d[0]).put("deleted", true)
                        : new JSONObject().put("id", d[0]).put("enabled", (d[1] & 0x80) != 0)
                        .put("time", String.format(Locale.ROOT, "%02d:%02d", d[5], d[6]))
                        .put("label", new String(d, 7, 21, StandardCharsets.UTF_8).replace("\0", "")));
                break;
            case 0x021E:
                settings.put("timeFormat", d[0] == 1 ? "24h" : "12h");
                break;
            case 0x0222:
                settings.put("appState", d[0] == 1 ? "foreground" : "background");
                break;
            case 0x0234:
                findDeviceCount++;
                break;
            case 0x0401:
                messages.put(message(d));
                break;
            default:
                return false;
        }
        return true;
    }

    private static JSONObject timed(byte[] d) throws JSONException {
        return new JSONObject().put("enabled", d[0] == 1)
                .put("from", String.format(Locale.ROOT, "%02d:%02d", d[1], d[2]))
                .put("to", String.format(Locale.ROOT, "%02d:%02d", d[3], d[4]))
                .put("intervalMinutes", d[5] & 0xFF);
    }

    /** Type, time (local seconds since 2000), then title, content and app id with length bytes. */
    private static JSONObject message(byte[] d) throws JSONException {
        long local = ((d[1] & 0xFFL) << 24) | ((d[2] & 0xFF) << 16) | ((d[3] & 0xFF) << 8) | (d[4] & 0xFF);
        JSONObject message = new JSONObject().put("type", d[0])
                .put("at", LocalDateTime.ofEpochSecond(local + 946684800L, 0, ZoneOffset.UTC).toString());
        int at = 5;
        for (String field : new String[]{"title", "content", "appId"}) {
            int length = d[at] & 0xFF;
            message.put(field, new String(d, at + 1, length, StandardCharsets.UTF_8));
            at += 1 + length;
        }
        return message;
    }

    private void measure(int type, boolean on) {
        main.removeCallbacks(realtimeTick);
        measuring = on ? type : 0;
        if (on) main.postDelayed(realtimeTick, 1000);
    }

    private void pushRealtimeValue() {
        LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault());
        int key;
        int value;
        switch (measuring) {
            case 3: key = 0x0224; value = heartRate(now); break;
            case 9: key = 0x024E; value = bloodOxygen(now); break;
            case 10: key = 0x0269; value = hrv(now); break;
            case 13: key = 0x024F; value = pressure(now); break;
            default: return;
        }
        send(join(join(new byte[]{(byte) (key >> 8), (byte) key, 0}, time(now)), (byte) value, (byte) 0));
        main.postDelayed(realtimeTick, 1000);
    }

    private static String measurementName(int type) {
        switch (type) {
            case 3: return "heartRate";
            case 9: return "bloodOxygen";
            case 10: return "hrv";
            case 13: return "pressure";
            default: return "none";
        }
    }

    /** A stored-data read: its records in pages; the last page is followed by a header-only end. */
    private void startRead(int key) {
        List<byte[]> records = records(key);
        pages = new ArrayList<>();
        for (int from = 0; from < records.size(); from += 12) {
            byte[] page = new byte[0];
            for (byte[] record : records.subList(from, Math.min(records.size(), from + 12))) page = join(page, record);
            pages.add(page);
        }
        readKey = key;
        page = 0;
        nextPage();
    }

    /** Sleep reads close with a DELETE-flag frame after the end, once the phone asks again. */
    private void nextPage() {
        if (readKey == 0) return;
        byte[] head = {(byte) (readKey >> 8), (byte) readKey, READ};
        if (page < pages.size()) {
            send(join(head, pages.get(page++)));
        } else if (page++ == pages.size()) {
            send(head);
            if (readKey != SLEEP) readKey = 0;
        } else {
            head[2] = DELETE;
            send(head);
            readKey = 0;
        }
    }

    /** The records the ring holds for a stored-data key, up to now, for the last 7 days. */
    private List<byte[]> records(int key) {
        List<byte[]> records = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault());
        LocalDate today = now.toLocalDate();
        if (key == 0x051A) {
            int total = 0;
            for (int hour = 0; hour <= now.getHour(); hour++) total += steps(today, hour);
            records.add(stepRecord(today.atStartOfDay(), total));
        }
        for (int back = 6; back >= 0; back--) {
            LocalDate day = today.minusDays(back);
            if (key == SLEEP && !wakeUp(day).isAfter(now)) {
                LocalDateTime bedtime = wakeUp(day).minusMinutes(NIGHT[NIGHT.length - 1][0]);
                for (int[] stage : NIGHT) {
                    records.add(join(time(bedtime.plusMinutes(stage[0])), (byte) stage[1], (byte) 0, (byte) 0));
                }
            }
            for (int minute = 0; minute < 24 * 60; minute += 30) {
                LocalDateTime at = day.atStartOfDay().plusMinutes(minute);
                if (at.isAfter(now)) break;
                boolean hourly = minute % 60 == 0;
                if (key == 0x0502 && back > 0 && hourly && steps(day, at.getHour()) > 0
                        || key == 0x051A && back == 0 && hourly) {
                    records.add(stepRecord(at, steps(day, at.getHour())));
                }
                int value = key == 0x0503 ? heartRate(at) : !hourly ? 0 : key == 0x0509 ? bloodOxygen(at)
                        : key == 0x050A ? hrv(at) : key == 0x050D ? pressure(at) : 0;
                if (value > 0) records.add(join(time(at), (byte) value, (byte) 0));
            }
        }
        return records;
    }

    private static LocalDateTime wakeUp(LocalDate day) {
        return day.minusDays(1).atTime(22, 30).plusMinutes(Math.floorMod(seed(day), 4) * 10L + NIGHT[NIGHT.length - 1][0]);
    }

    /** time, a spare byte, steps (3 bytes), calories in tenths, distance in 1/10000 m. */
    private static byte[] stepRecord(LocalDateTime at, int steps) {
        return join(join(time(at), (byte) 0, (byte) (steps >> 16), (byte) (steps >> 8), (byte) steps),
                join(int4(steps * 4 / 10), int4(steps * 7000)));
    }

    private static int seed(LocalDate day) {
        return (int) day.toEpochDay();
    }

    /**
     * This value is not sensed, unlike a worn ring's: it comes from the date and hour alone, as do
     * heartRate, bloodOxygen, hrv and pressure below, so the same day always gives the same
     * numbers. Hours before 7 and after 21 give 0 steps; other hours give 150 to 999.
     */
    private static int steps(LocalDate day, int hour) {
        return hour < 7 || hour > 21 ? 0 : 150 + Math.floorMod(seed(day) * 31 + hour * 97, 850);
    }

    private static int heartRate(LocalDateTime at) {
        int slot = at.getHour() * 2 + at.getMinute() / 30;
        int seed = seed(at.toLocalDate());
        return at.getHour() < 7 ? 54 + Math.floorMod(seed + slot, 8) : 64 + Math.floorMod(seed * 7 + slot * 13, 30);
    }

    private static int bloodOxygen(LocalDateTime at) {
        return 94 + Math.floorMod(seed(at.toLocalDate()) + at.getHour(), 6);
    }

    private static int hrv(LocalDateTime at) {
        return 28 + Math.floorMod(seed(at.toLocalDate()) * 3 + at.getHour() * 7, 45);
    }

    private static int pressure(LocalDateTime at) {
        return 18 + Math.floorMod(seed(at.toLocalDate()) * 5 + at.getHour() * 11, 50);
    }

    /** Local seconds since 2000-01-01, big-endian, as the ring's clock counts. */
    private static byte[] time(LocalDateTime at) {
        return int4((int) (at.toEpochSecond(ZoneOffset.UTC) - 946684800L));
    }

    private static byte[] int4(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static byte[] join(byte[] first, byte... second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    /** One frame of type 0x01, in notifications of at most MTU - 3 bytes, posted like a radio. */
    private void send(byte... payload) {
        int crc = CryptoUtil.CRC_16_X25(payload);
        byte[] frame = join(new byte[]{(byte) 0xAB, 0x01, (byte) (payload.length >> 8), (byte) payload.length,
                (byte) (crc >> 8), (byte) crc}, payload);
        BluetoothGatt gatt = link;
        BluetoothGattCallback phoneSide = phone;
        BluetoothGattCharacteristic characteristic = notifyCharacteristic;
        if (gatt == null || !notifying) return;
        for (int at = 0; at < frame.length; at += mtu - 3) {
            byte[] chunk = Arrays.copyOfRange(frame, at, Math.min(frame.length, at + mtu - 3));
            main.post(() -> {
                if (link == gatt) phoneSide.onCharacteristicChanged(gatt, characteristic, chunk);
            });
        }
    }
}
