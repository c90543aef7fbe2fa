/*
 * Static helpers, each building one framework object (notification builder, notification channel,
 * person builder) or making one framework call: starting AnrufDienst or Klingeldienst in the
 * foreground, or setting the lock-screen flags of Anrufschirm.
 */
package de.calvevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.Person;
import android.content.Context;

public final /* synthetic */ class Tonweg$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    /**
     * The int goes straight to the NotificationChannel constructor as the channel importance.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ Person.Builder m() {
        return new Person.Builder();
    }

    public static /* synthetic */ void m_2() {
    }

    /**
     * Calls the three-argument startForeground, whose final int is the foreground service type;
     * the Klingeldienst helper below does the same.
     */
    public static /* synthetic */ void m(AnrufDienst anrufDienst, int i, Notification notification, int i2) {
        anrufDienst.startForeground(i, notification, i2);
    }

    public static /* synthetic */ void m(Anrufschirm anrufschirm, boolean z) {
        anrufschirm.setShowWhenLocked(z);
    }

    public static /* synthetic */ void m(Klingeldienst klingeldienst, int i, Notification notification, int i2) {
        klingeldienst.startForeground(i, notification, i2);
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$1(Anrufschirm anrufschirm, boolean z) {
        anrufschirm.setTurnScreenOn(z);
    }
}
