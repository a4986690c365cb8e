package top.selretra.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MedicationReminder")
public class MedicationReminderPlugin extends Plugin {
    /**
     * Replaces the scheduled alarms with the page's reminders ({id, triggerAt, title?, body?}) and
     * answers {native, scheduled, exactAlarmAvailable}.
     */
    @PluginMethod
    public void sync(PluginCall call) {
        try {
            JSArray reminders = call.getArray("reminders", new JSArray());
            call.resolve(JSObject.fromJSONObject(MedicationReminderScheduler.sync(getContext(), reminders)));
        } catch (Exception error) {
            call.reject("无法设置用药提醒", error);
        }
    }
}
