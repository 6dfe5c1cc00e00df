// The application Robolectric runs the app in: it installs the stand-ins that are providers rather
// than shadows (the Android Keystore).
package com.jalrivex.kairos.host

import android.app.Application
import java.security.Security

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }
}
