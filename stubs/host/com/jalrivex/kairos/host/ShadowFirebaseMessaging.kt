// Stand-in for Firebase Messaging's push token service, which needs Google Play services: one
// random token for this installation, and the auto-init flag.
package com.jalrivex.kairos.host

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.security.SecureRandom
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(token)

    @Implementation
    fun isAutoInitEnabled() = autoInit

    @Implementation
    fun setAutoInitEnabled(enabled: Boolean) {
        autoInit = enabled
    }

    companion object {
        val token: String = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        @Volatile var autoInit = false
        private val messaging: FirebaseMessaging by lazy {
            // The real constructor wants a FirebaseApp with Play services; the stand-in needs none.
            val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
            unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, FirebaseMessaging::class.java) as FirebaseMessaging
        }

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = messaging
    }
}
