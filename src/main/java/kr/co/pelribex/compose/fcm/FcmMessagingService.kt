/*
 * Turns Firebase Cloud Messaging callbacks into local state and notifications. A new registration
 * token is written to AppPref.pushToken. Each incoming message with a non-empty data payload
 * becomes a system notification that opens MainActivity with the payload's click_action as an
 * extra. The notification shows a title, a message and the current time in a custom expanded
 * layout. It is posted under the instance-wide notifyID.
 */
package kr.co.pelribex.compose.fcm

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kr.co.pelribex.compose.R
import kr.co.pelribex.compose.utils.AppPref
import kr.co.pelribex.compose.view.MainActivity

class FcmMessagingService: FirebaseMessagingService(){
    private val TAG = "FcmMessagingService"
    /**
     * Computed once per service instance as epoch seconds cut to Int (1_700_000_000_123 ms gives
     * 1_700_000_000), so every notification from the same instance shares one ID and replaces the
     * one before it.
     */
    private val notifyID = (System.currentTimeMillis()/1000).toInt()

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        with(AppPref){
            pushToken = token
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Messages that carry only a notification payload and an empty data map produce nothing
        // here.
        if (remoteMessage.data.isNotEmpty()) {
            notification(remoteMessage)
        }
    }

    private fun notification(remoteMessage: RemoteMessage) {
        val intent: Intent
        val bundle = Bundle()
        intent = Intent(this, MainActivity::class.java)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        bundle.run {
            putString("click_action", remoteMessage.data["click_action"])
        }
        intent.putExtras(bundle)
        // From API 31 on, a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used
        // there; older versions get FLAG_UPDATE_CURRENT instead.
        val pendingFlag: Int = when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            true -> PendingIntent.FLAG_IMMUTABLE
            else -> PendingIntent.FLAG_UPDATE_CURRENT
        }
        // A random request code keeps each PendingIntent distinct, so an earlier notification's
        // click_action extra is not reused.
        val pendingIntent = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(),intent,pendingFlag)
        val channelId = getString(R.string.firebase_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val cal = Calendar.getInstance()
        @SuppressLint("SimpleDateFormat")
        val sdf = SimpleDateFormat("a hh:mm", Locale.KOREA)
        val strCurTime = sdf.format(cal.time)
        var title = remoteMessage.data["title"]
        var message = remoteMessage.data["message"]
        // When a notification payload is present, its title and body replace the data fields,
        // becoming empty strings if they are null.
        remoteMessage.notification?.run {
            title = remoteMessage.notification?.title ?: ""
            message = remoteMessage.notification?.body ?: ""
        }
        val remoteViews = RemoteViews(packageName, R.layout.view_custom_notification)
        remoteViews.run {
            setTextViewText(R.id.txt_time, strCurTime)
            setTextViewText(R.id.txt_title, title)
            setTextViewText(R.id.txt_message, message)
        }
        val notificationBuilder = NotificationCompat.Builder(this,channelId)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setCustomBigContentView(remoteViews)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ico_store))
            .setPriority(NotificationManager.IMPORTANCE_HIGH)

        val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on; the channel is registered before every notify
        // call.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            notificationBuilder.setSmallIcon(R.drawable.ic_compose)
            val channel = NotificationChannel(channelId,"Notice", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }else{
            notificationBuilder.setSmallIcon(R.mipmap.ic_compose)
        }
        notificationManager.notify(notifyID, notificationBuilder.build())
    }
    /**
     * Opens an HTTP connection and decodes the response stream into a Bitmap; any IOException is
     * printed and yields null.
     */
    private fun convertBitmapFromURL(urlString: String?): Bitmap? {
        return try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            BitmapFactory.decodeStream(input)
        }catch (e: IOException){
            e.printStackTrace()
            null
        }
    }
}
