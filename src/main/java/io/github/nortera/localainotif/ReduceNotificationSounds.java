/*
 * Silences notification sounds in the system notification attention helper while
 * reduce-interruptions is active, and reports which silenced sounds the status bar would have
 * allowed. A hook on buzzBeepBlinkLocked marks the record in a thread-local for the length of that
 * call. The hooks on playSound and playInCallNotification see that mark, skip the real sound and
 * pass the record and its notification to onAllowedSound. playApprovedSound later replays the
 * alert through the notification service, with replayRecord set so the buzz hook lets that record
 * through. Every reflective lookup runs before any hook is installed, so a missing class or member
 * throws with nothing hooked.
 */
package io.github.nortera.localainotif;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class ReduceNotificationSounds {
    private static final int ALERT_SOUND = 2;

    private final Method getService;
    private final ThreadLocal<Object> mutedRecord = new ThreadLocal<>();
    private final ThreadLocal<Object> replayRecord = new ThreadLocal<>();

    ReduceNotificationSounds(
            ModuleMain module,
            ClassLoader classLoader,
            Class<?> notificationRecordClass,
            BooleanSupplier isReduceActive,
            BiConsumer<Object, StatusBarNotification> onAllowedSound) throws Exception {
        Class<?> serviceManager = classLoader.loadClass("android.os.ServiceManager");
        getService = serviceManager.getMethod("getService", String.class);
        Class<?> helperClass = classLoader.loadClass("com.android.server.notification.NotificationAttentionHelper");
        Class<?> signalsClass = classLoader.loadClass(helperClass.getName() + "$Signals");
        Method buzz = helperClass.getDeclaredMethod("buzzBeepBlinkLocked",
                notificationRecordClass, signalsClass);
        Method playSound = helperClass.getDeclaredMethod("playSound",
                notificationRecordClass, Uri.class);
        Method playInCall = helperClass.getDeclaredMethod("playInCallNotification");
        Method getSbn = notificationRecordClass.getDeclaredMethod("getSbn");
        Method isIntercepted = notificationRecordClass.getDeclaredMethod("isIntercepted");
        Field statusStubField = notificationRecordClass.getDeclaredField("mNRStatusStub");
        Method isStatusSoundAllowed = statusStubField.getType().getMethod("isStatusBarAllowSound");
        getSbn.setAccessible(true);
        isIntercepted.setAccessible(true);
        statusStubField.setAccessible(true);
        isStatusSoundAllowed.setAccessible(true);
        // Calls onAllowedSound only when the record's status stub exists and allows sound;
        // reflection failures are logged and the sound stays silenced.
        Consumer<Object> reportIfAllowed = record -> {
            try {
                Object statusStub = statusStubField.get(record);
                if (statusStub != null && (Boolean) isStatusSoundAllowed.invoke(statusStub)) {
                    onAllowedSound.accept(record,
                            (StatusBarNotification) getSbn.invoke(record));
                }
            } catch (ReflectiveOperationException e) {
                Log.w("LocalAiNotif", "Could not read notification sound allowance", e);
            }
        };

        module.hook(playSound).intercept(chain -> {
            Object record = chain.getArg(0);
            // Only the record currently marked on this thread is silenced; every other playSound
            // call runs normally.
            if (record != mutedRecord.get()) {
                return chain.proceed();
            }
            reportIfAllowed.accept(record);
            // Returns false in place of the real result, and no sound is played.
            return Boolean.FALSE;
        });
        module.hook(playInCall).intercept(chain -> {
            Object muted = mutedRecord.get();
            if (muted == null) {
                return chain.proceed();
            }
            reportIfAllowed.accept(muted);
            return null;
        });
        module.hook(buzz).intercept(chain -> {
            Object record = chain.getArg(0);
            // The real method runs unchanged when the mode is off, for the record being replayed,
            // or when the record reports itself intercepted.
            if (!isReduceActive.getAsBoolean() || record == replayRecord.get()
                    || (Boolean) isIntercepted.invoke(record)) {
                return chain.proceed();
            }
            StatusBarNotification sbn = (StatusBarNotification) getSbn.invoke(record);
            if (sbn == null || ReduceInterruptions.isBreakthrough(sbn)) {
                return chain.proceed();
            }
            Notification notification = sbn.getNotification();
            // Notifications outside classification alert normally unless they are group summaries.
            if (!ReduceInterruptions.isEligibleForClassification(notification)
                    && (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                return chain.proceed();
            }

            // Saves any outer mark and restores it afterwards, so a nested call on the same thread
            // does not clear the mark of the call around it.
            Object outerRecord = mutedRecord.get();
            mutedRecord.set(record);
            try {
                return chain.proceed();
            } finally {
                if (outerRecord == null) {
                    mutedRecord.remove();
                } else {
                    mutedRecord.set(outerRecord);
                }
            }
        });
        module.deoptimize(buzz);
    }

    void playApprovedSound(Object record, String key) throws ReflectiveOperationException {
        Object service = getService.invoke(null, Context.NOTIFICATION_SERVICE);
        Method buzz = service.getClass().getMethod("buzzBeepBlinkForNotification",
                String.class, int.class);
        buzz.setAccessible(true);
        // The mark is thread-local, so the buzz hook sees it only if buzzBeepBlinkLocked runs on
        // this thread during the invoke. The finally block clears it even when the call throws.
        replayRecord.set(record);
        try {
            buzz.invoke(service, key, ALERT_SOUND);
        } finally {
            replayRecord.remove();
        }
    }
}
