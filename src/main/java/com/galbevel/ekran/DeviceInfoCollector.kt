/*
 * Gathers a one-shot snapshot of hardware, OS, storage, display, WebView, network and uptime
 * figures into a DeviceInfo. Each risky source is wrapped in runCatching, so a failing system call
 * leaves only its own fields null and collect never throws for it. localNetwork returns the
 * address and a type label together so they describe the same interface. markAppStarted should run
 * at app start; otherwise app uptime counts from when this object was first loaded.
 */
package com.galbevel.ekran

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.StatFs
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.TimeZone

/**
 * Donanım/işletim bilgisini topluyoruz: CPU modeli + çekirdek sayısı, bellek,
 * depolama (toplam + boş), ekran çözünürlüğü/yenileme hızı, WebView sürümü,
 * yerel IP + ağ tipi, cihazın açılışından bu yana süre, uygulamanın
 * başlamasından bu yana süre.
 */
object DeviceInfoCollector {

    // directorySize içinde gezilecek en fazla dosya sayısı
    private const val MAX_SCANNED_FILES = 5000
    /**
     * Sizes are divided by this with integer division, so they truncate: 1.5 MiB reports as 1.
     */
    private const val MB = 1024L * 1024L

    // Uygulamanın başlama anı; appUptimeSeconds buna göre hesaplanır
    // (cihaz boot'undan farklı).
    @Volatile private var appStartedAt: Long = SystemClock.elapsedRealtime()

    fun markAppStarted() {
        appStartedAt = SystemClock.elapsedRealtime()
    }

    fun collect(context: Context): DeviceInfo {
        val mi = runCatching {
            val memInfo = ActivityManager.MemoryInfo()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.getMemoryInfo(memInfo)
            memInfo
        }.getOrNull()

        // StatFs on filesDir means the storage totals describe the volume holding the app's
        // private files.
        val stat = runCatching { StatFs(context.filesDir.path) }.getOrNull()

        val display = runCatching {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val d = wm.defaultDisplay
            val dm = DisplayMetrics()
            d.getRealMetrics(dm)
            // The refresh rate is rounded to a whole number, so 59.94 Hz becomes 60.
            Triple(dm.widthPixels, dm.heightPixels, Math.round(d.refreshRate))
        }.getOrNull()

        val (ip, netType) = localNetwork()

        // Debug.getPss reports kilobytes, so it is divided by 1024 rather than MB. Both uptimes
        // use elapsedRealtime, which keeps counting through deep sleep, and are truncated to whole
        // seconds.
        return DeviceInfo(
            manufacturer = Build.MANUFACTURER?.takeIf { it.isNotBlank() },
            model = Build.MODEL?.takeIf { it.isNotBlank() },
            os = "Android ${Build.VERSION.RELEASE}",
            sdk = Build.VERSION.SDK_INT,
            arch = Build.SUPPORTED_ABIS.firstOrNull(),
            cpu = cpuName(),
            cpuCores = Runtime.getRuntime().availableProcessors(),
            ramTotalMb = mi?.totalMem?.div(MB),
            ramFreeMb = mi?.availMem?.div(MB),
            storageTotalMb = stat?.let { it.totalBytes / MB },
            storageFreeMb = stat?.let { it.availableBytes / MB },
            // filesDir altındaki dosyaların toplam boyutu (en fazla MAX_SCANNED_FILES dosya)
            appStorageMb = runCatching { directorySize(context.filesDir) / MB }.getOrNull(),
            // Uygulamanın PSS (Proportional Set Size) bellek kullanımı
            appMemoryMb = runCatching { Debug.getPss() / 1024L }.getOrNull(),
            displayWidth = display?.first,
            displayHeight = display?.second,
            displayHz = display?.third,
            webview = webViewVersion(context),
            localIp = ip,
            network = netType,
            deviceUptimeSec = SystemClock.elapsedRealtime() / 1000L,
            appUptimeSec = (SystemClock.elapsedRealtime() - appStartedAt) / 1000L,
            timezone = TimeZone.getDefault().id,
        )
    }

    /**
     * API 31+'da SOC_MANUFACTURER/SOC_MODEL kullanılır; bunlar boşsa veya daha
     * eski sürümlerde HARDWARE/BOARD'a düşülür.
     */
    private fun cpuName(): String? {
        // If the manufacturer is "Qualcomm" and the model is "SM8450", this returns "Qualcomm
        // SM8450". Blank or "unknown" parts are skipped, and if nothing is left it falls through
        // to the older fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val parts = listOf(Build.SOC_MANUFACTURER, Build.SOC_MODEL)
                .filter { !it.isNullOrBlank() && it != "unknown" }
            val named = parts.joinToString(" ")
            if (named.isNotBlank()) return named
        }
        val hw = Build.HARDWARE?.takeUnless { it.isBlank() || it == "unknown" }
        // A board equal to the hardware name is dropped. So "qcom" with "taro" gives "qcom ·
        // taro", while "qcom" with "qcom" gives just "qcom". With neither value it returns null.
        val board = Build.BOARD?.takeUnless { it.isBlank() || it == "unknown" || it == hw }
        return listOfNotNull(hw, board).joinToString(" · ").takeIf { it.isNotBlank() }
    }

    /**
     * Önce WebView sağlayıcı paketinin sürümü (API 26+), alınamazsa varsayılan
     * user agent'taki Chrome sürümü.
     */
    private fun webViewVersion(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { WebView.getCurrentWebViewPackage()?.versionName }
                .getOrNull()?.let { return "WebView $it" }
        }
        return runCatching {
            // Captures the digits and dots after "Chrome/". For example, "Chrome/120.0.6099.43
            // Mobile" yields "120.0.6099.43".
            val rx = Regex("""Chrome/([\d.]+)""")
            val ua = WebSettings.getDefaultUserAgent(context)
            rx.find(ua)?.groupValues?.get(1)
        }.getOrNull()?.let { "WebView $it" }
    }

    /**
     * Ethernet tercihe alınır, sonra wlan, sonra ilk uygun arayüz.
     */
    private fun localNetwork(): Pair<String?, String?> = runCatching {
        // Keeps interfaces that are up and neither loopback nor virtual. An error reading those
        // flags drops that interface. Each one kept contributes its first non-loopback IPv4
        // address, paired with its name. With no interfaces or no match, the result is (null,
        // null).
        val preferred = (NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList())
            .filter { runCatching { it.isUp && !it.isLoopback && !it.isVirtual }.getOrDefault(false) }
            .mapNotNull { nic ->
                Collections.list(nic.inetAddresses)
                    .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                    ?.let { addr -> nic.name.orEmpty() to addr.hostAddress }
            }
            .let { all ->
                all.firstOrNull { it.first.startsWith("eth") } ?: all.firstOrNull { it.first.startsWith("wlan") }
                    ?: all.firstOrNull()
            }
            ?: return@runCatching null to null
        // The type comes only from the name prefix. For example, "rmnet0" gives mobile, and "tun0"
        // gives other.
        val type = when {
            preferred.first.startsWith("eth") -> "ethernet"
            preferred.first.startsWith("wlan") -> "wifi"
            preferred.first.startsWith("rmnet") || preferred.first.startsWith("ccmni") -> "mobile"
            else -> "other"
        }
        preferred.second to type
    }.getOrDefault(null to null)

    private fun directorySize(root: File): Long {
        var total = 0L
        var scanned = 0
        // The walk includes the root and directories, and scanned counts every entry. So the sum
        // stops after 5000 entries of any kind and may be partial.
        for (f in root.walkTopDown()) {
            if (f.isFile) total += f.length()
            if (++scanned >= MAX_SCANNED_FILES) break
        }
        return total
    }
}
