// The phone's part at process start, which Robolectric leaves out: as Android's ActivityThread
// does, the manifest's content providers are created (highest initOrder first) before
// Application.onCreate runs.
package host

import android.content.ContentProvider
import android.content.pm.PackageManager
import com.talvelio.common.util.ZApplication
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(ZApplication::class)
class ShadowZApplication : ShadowApplication() {
    @RealObject
    lateinit var app: ZApplication

    @Implementation
    fun onCreate() {
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
        for (info in providers.sortedByDescending { it.initOrder })
            Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider::class.java), info.authority)
        reflector(ZApplicationReflector::class.java, app).onCreate()
    }

    @ForType(ZApplication::class)
    interface ZApplicationReflector {
        @Direct
        fun onCreate()
    }
}
