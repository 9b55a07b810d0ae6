/*
 * Feeds MyFirebaseMessagingService a push whose "message" data holds an aps-style JSON alert. It
 * checks that exactly one notification shows that title and body on a channel the manager knows.
 * The splash screen is launched first, as at app start.
 */
package net.obtavel.edubook

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import service.MyFirebaseMessagingService

class ServiceTest : AppTest() {

    @Test
    fun pushMessageShowsNotification() {
        launch<SplashscreenActivity>()
        val message = """{"aps":{"alert":{"title":"New book","body":"Atlas of Rivers is in the store"},"type":"store"}}"""
        // onMessageReceived is called directly on a created service instead of through Firebase
        // delivery.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("edubook@gcm.googleapis.com").addData("message", message).build())
        val manager = app.getSystemService(NotificationManager::class.java)
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("New book", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Atlas of Rivers is in the store", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A non-null result means the channel the notification names was created.
        assertNotNull(manager.getNotificationChannel(shown.channelId))
    }
}
