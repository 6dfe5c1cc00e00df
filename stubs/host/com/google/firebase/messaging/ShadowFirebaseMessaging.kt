// Stand-in for Firebase Messaging's push token service, which needs Google Play services: one
// random token for this installation, and the auto-init flag.
// It sits in Firebase Messaging's package to name the package-private types of its constructor.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.events.Subscriber
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import com.google.firebase.inject.Provider
import java.security.SecureRandom
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    /**
     * The real constructor's body never runs, so none of its arguments are used.
     */
    @Implementation
    @Suppress("EXPOSED_PARAMETER_TYPE")
    protected fun __constructor__(
        app: FirebaseApp?,
        instanceId: FirebaseInstanceIdInternal?,
        transport: Provider<*>?,
        subscriber: Subscriber?,
        metadata: Metadata?,
        rpc: GmsRpc?,
        taskExecutor: Executor?,
        initExecutor: Executor?,
        fileExecutor: Executor?,
    ) = Unit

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
        /**
         * The flag starts false and lives only in memory; Firebase persists the setting and
         * enables auto-init by default.
         */
        @Volatile var autoInit = false
        // The real constructor wants a FirebaseApp with Play services; the stand-in's needs nothing.
        private val messaging: FirebaseMessaging by lazy {
            ReflectionHelpers.callConstructor(
                FirebaseMessaging::class.java,
                ClassParameter.from(FirebaseApp::class.java, null),
                ClassParameter.from(FirebaseInstanceIdInternal::class.java, null),
                ClassParameter.from(Provider::class.java, null),
                ClassParameter.from(Subscriber::class.java, null),
                ClassParameter.from(Metadata::class.java, null),
                ClassParameter.from(GmsRpc::class.java, null),
                ClassParameter.from(Executor::class.java, null),
                ClassParameter.from(Executor::class.java, null),
                ClassParameter.from(Executor::class.java, null),
            )
        }

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = messaging
    }
}
