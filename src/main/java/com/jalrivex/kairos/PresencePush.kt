/*
 * Registers this device for presence push notices and turns each received notice id into a local
 * notification. enable, sync and renewed all send the current messaging token through register,
 * which posts it to the device endpoint. receive and open both fetch a notice through resolve,
 * which checks it with details. Shared preferences hold the "enabled" and "accountSuspended" flags
 * plus "seen:<id>" entries. The lock makes suspendAccount and clearNotifications exclude the
 * posting step in receive.
 */
package com.jalrivex.kairos

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

object PresencePush { const val EXTRA_NOTICE="jalrivex.presence.notice"
    const val CHANNEL="jalrivex_presence"; private val lock=Any()
    /**
     * Redirects are not followed. Connect and read time out after 3 seconds each, and a whole call
     * is capped at 5 seconds.
     */
    private val client=OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .connectTimeout(3,TimeUnit.SECONDS).readTimeout(3,TimeUnit.SECONDS).callTimeout(5,TimeUnit.SECONDS).build()
    private fun prefs(c: Context)=c.getSharedPreferences("jalrivex-presence",Context.MODE_PRIVATE)
    /**
     * Only lowercase hex in 8-4-4-4-12 groups matches, so an id in uppercase hex is rejected, and
     * matches requires the whole string to fit.
     */
    internal fun validNotice(id: String)=Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(id)
    /**
     * All three conditions must hold. If the channel does not exist yet, importance is null, which
     * is not IMPORTANCE_NONE, so that condition passes.
     */
    internal fun allowed(c: Context)=(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU||ContextCompat.checkSelfPermission(c,Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED)&&NotificationManagerCompat.from(c).areNotificationsEnabled()&&c.getSystemService(NotificationManager::class.java).getNotificationChannel(CHANNEL)?.importance!=NotificationManager.IMPORTANCE_NONE
    /**
     * This is called before allowed in enable and before posting in receive, so the channel exists
     * when its importance is read.
     */
    fun channel(c: Context){val ru=c.resources.configuration.locales[0]?.language=="ru"
        c.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL,if(ru)"Участники в сети" else "People online",NotificationManager.IMPORTANCE_DEFAULT).apply{lockscreenVisibility=Notification.VISIBILITY_PRIVATE})}
    // Only the device endpoint and well-formed notice paths may be requested.
    private fun request(path: String,identity: AppDeviceSession.PushIdentity,body: JSONObject?=null): JSONObject?{check(path=="/api/push/device"||path.startsWith("/api/push/notices/")&&validNotice(path.substringAfterLast('/')))
        val builder=Request.Builder().url("${CallPolicy.ORIGIN}$path").header("Origin",CallPolicy.ORIGIN).header("Authorization","Bearer ${identity.credential.deviceToken}").header("Accept","application/json")
        if(body!=null){val encoded=body.toString();builder.post(encoded.toRequestBody("application/json".toMediaType()))}
        // Responses larger than 8 KiB are rejected.
        client.newCall(builder.build()).execute().use{if(!it.isSuccessful)return null;val source=it.body?.byteStream()?:return null;val out=ByteArrayOutputStream();val buffer=ByteArray(1024);while(true){val n=source.read(buffer);if(n<0)break;if(out.size()+n>8192)return null;out.write(buffer,0,n)};return runCatching{JSONObject(out.toString("UTF-8"))}.getOrNull()}}
    /**
     * withPushIdentity must return true both before and after the network call, and the server
     * must answer with ok set to true. Otherwise registration counts as failed.
     */
    private fun register(context:Context, token:String, identity:AppDeviceSession.PushIdentity): Boolean{val session=AppDeviceSession.forApp(context);if(session.withPushIdentity(identity){}!=true||!allowed(context))return false;val response=request("/api/push/device",identity,JSONObject().put("platform","android").put("token",token).put("expectedUserId",identity.credential.userId));return response?.optBoolean("ok")==true&&session.withPushIdentity(identity){}==true}
    /**
     * The token wait is 15 seconds, and any exception gives false. The "enabled" flag is set and
     * "accountSuspended" cleared only after registration succeeds for the expected user.
     */
    suspend fun enable(context: Context, expectedUserId: String)=withContext(Dispatchers.IO){channel(context);if(!allowed(context))return@withContext false;val session=AppDeviceSession.forApp(context);val identity=session.pushIdentity()?:return@withContext false;if(identity.credential.userId!=expectedUserId)return@withContext false;try{val messaging=FirebaseMessaging.getInstance();val token=Tasks.await(messaging.token,15,TimeUnit.SECONDS);register(context,token,identity)&&(session.withPushIdentity(identity){prefs(context).edit().putBoolean("enabled",true).putBoolean("accountSuspended",false).apply();messaging.isAutoInitEnabled=true}==true)}catch(_:Exception){false}}
    /**
     * This runs only once enabled, even while the account is suspended. A successful registration
     * clears the suspended flag, and failures are ignored.
     */
    suspend fun sync(context: Context): Unit = withContext(Dispatchers.IO) { if (!prefs(context).getBoolean("enabled", false)) return@withContext; val session=AppDeviceSession.forApp(context); val identity=session.pushIdentity()?:return@withContext; runCatching { val token=Tasks.await(FirebaseMessaging.getInstance().token,8,TimeUnit.SECONDS); if(register(context,token,identity)) session.withPushIdentity(identity){prefs(context).edit().putBoolean("accountSuspended",false).apply()} } }
    /**
     * Nothing is sent while disabled or suspended. The blocking network call runs on the caller's
     * thread, and its result is discarded.
     */
    fun renewed(context: Context, token: String) { if (!prefs(context).getBoolean("enabled", false) || prefs(context).getBoolean("accountSuspended", false)) return; val identity=AppDeviceSession.forApp(context).pushIdentity()?:return; runCatching { register(context, token, identity) } }
    // Accepts a notice only if it matches the id, expires within the allowed window and has clean, bounded fields.
    internal fun details(body: JSONObject, id: String, now: Long=System.currentTimeMillis()): JSONObject? { val expires=body.optLong("expires"); val room=body.optString("roomId"); val basePath=body.optString("basePath"); val name=body.optString("name"); val title=body.optString("roomTitle")
        if(body.optString("id")!=id||expires<=now||expires>now+310_000||room.isBlank()||room.length>128||name.isBlank()||name.length>200||title.isBlank()||title.length>200||!Regex("(?:/[A-Za-z0-9_-]+)?").matches(basePath)||listOf(name,title,room).any{value->value.any{it.isISOControl()}})return null
        return JSONObject().put("id",id).put("expires",expires).put("name",name).put("roomTitle",title).put("roomId",room).put("basePath",basePath) }
    private fun resolve(context: Context, id: String, identity: AppDeviceSession.PushIdentity): JSONObject? {
        // The id is validated here as well as in request, so a bad id returns null instead of
        // throwing.
        if(!validNotice(id)||AppDeviceSession.forApp(context).withPushIdentity(identity){}!=true)return null
        val body=request("/api/push/notices/$id",identity)?:return null
        return details(body,id)
    }
    /**
     * Cheap local checks run before the network fetch in resolve. Fetch errors are swallowed and
     * drop the notice.
     */
    fun receive(context: Context, id: String) { if(!validNotice(id)||!prefs(context).getBoolean("enabled",false)||prefs(context).getBoolean("accountSuspended",false)||!allowed(context))return; val session=AppDeviceSession.forApp(context);val identity=session.pushIdentity()?:return; val notice=runCatching{resolve(context,id,identity)}.getOrNull()?:return
        // After the fetch, permission and suspension are checked again under the lock, so a
        // concurrent suspendAccount cannot be followed by a post.
        session.withPushIdentity(identity){synchronized(lock){if(!allowed(context)||prefs(context).getBoolean("accountSuspended",false))return@synchronized
            // A notice already shown stays suppressed until its expiry.
            val store=prefs(context);val now=System.currentTimeMillis();if(store.getLong("seen:$id",0)>now)return@synchronized
            // The per-id action keeps intents with request code 0 distinct, so FLAG_UPDATE_CURRENT
            // does not overwrite another notice's extra.
            channel(context);val open=android.content.Intent(context,MainActivity::class.java).putExtra(EXTRA_NOTICE,id).addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP).setAction("jalrivex.presence.$id")
            val pending=PendingIntent.getActivity(context,0,open,PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT);val ru=context.resources.configuration.locales[0]?.language=="ru"
            val title=notice.getString("name")+(if(ru)" в комнате" else " is in a room")
            // The notification times out after the notice's remaining lifetime, measured from now.
            val notification=NotificationCompat.Builder(context,CHANNEL).setSmallIcon(R.drawable.ic_presence_notification).setContentTitle(title).setContentText(notice.getString("roomTitle")).setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setCategory(NotificationCompat.CATEGORY_SOCIAL).setTimeoutAfter(notice.getLong("expires")-now).build()
            // The tag "presence:<id>" with id 0 lets open and clearNotifications find it. Expired
            // "seen:" entries are pruned on each post. If posting throws SecurityException, no
            // seen entry is written.
            try{NotificationManagerCompat.from(context).notify("presence:$id",0,notification);val edit=store.edit();store.all.forEach{(k,v)->if(k.startsWith("seen:")&&((v as? Long)?:0L)<=now)edit.remove(k)};edit.putLong("seen:$id",notice.getLong("expires")).apply()}catch(_:SecurityException){}
        }
    } }
    /**
     * The notice is returned only for the expected user and a passing withPushIdentity check, and
     * its notification is then cancelled.
     */
    suspend fun open(context: Context, id: String, expectedUserId: String): JSONObject? = withContext(Dispatchers.IO){ val session=AppDeviceSession.forApp(context);val identity=session.pushIdentity()?:return@withContext null;if(identity.credential.userId!=expectedUserId)return@withContext null;runCatching{resolve(context,id,identity)}.getOrNull()?.takeIf{session.withPushIdentity(identity){}==true}?.also{NotificationManagerCompat.from(context).cancel("presence:$id",0)} }
    /**
     * Only notifications whose tag starts with "presence:" are cancelled.
     */
    fun clearNotifications(context:Context){synchronized(lock){context.getSystemService(NotificationManager::class.java).activeNotifications.filter{it.tag?.startsWith("presence:")==true}.forEach{context.getSystemService(NotificationManager::class.java).cancel(it.tag,it.id)}}}
    /**
     * commit writes the flag synchronously before notifications are cleared, and holding the lock
     * keeps receive from posting in between.
     */
    fun suspendAccount(context:Context){synchronized(lock){prefs(context).edit().putBoolean("accountSuspended",true).commit();clearNotifications(context)}}
}
