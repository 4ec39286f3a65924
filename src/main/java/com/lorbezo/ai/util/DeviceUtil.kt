/*
 * Reports device identity strings (Android ID, maker and model, brand, OS release) and a vendor
 * ROM label such as "HyperOS 1.0". The ROM label is built once, lazily: manufacturer and brand
 * choose a vendor-specific reader. Each reader reads system properties through getSystemProperty,
 * and formatRomVersion turns the raw value into "name version". When the chosen reader returns
 * blank, or no vendor matches, the label falls back to "Android" plus the release string.
 */
package com.lorbezo.ai.util

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceUtil {

    @JvmStatic
    fun getDeviceId(context: Context): String {
        // A null ANDROID_ID becomes an empty string, and surrounding whitespace is trimmed.
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.trim().orEmpty()
    }

    @JvmStatic
    fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        return when {
            manufacturer.isEmpty() -> model
            model.isEmpty() -> manufacturer
            // Avoids repeating the maker: manufacturer "Google" with model "google Pixel" returns
            // the model alone, while "Google" with "Pixel 7" gives "Google Pixel 7".
            model.lowercase().startsWith(manufacturer.lowercase()) -> model
            else -> "$manufacturer $model"
        }
    }

    @JvmStatic
    fun getDeviceBrand(): String = Build.BRAND?.trim().orEmpty()

    @JvmStatic
    fun getRawDeviceModel(): String = Build.MODEL?.trim().orEmpty()

    @JvmStatic
    fun getSystemVersion(): String = Build.VERSION.RELEASE?.trim().orEmpty()

    @JvmStatic
    fun getRomVersion(): String = cachedRomVersion

    /**
     * PUBLICATION mode lets racing threads each compute the value, but only one result is kept, so
     * the property lookups and possible getprop processes normally run once.
     */
    private val cachedRomVersion: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim().lowercase()
        val brand = Build.BRAND.orEmpty().trim().lowercase()
        // Joining both fields lets a match in either one select the reader, and the branches below
        // are tested top to bottom, so the first matching vendor wins.
        val vendor = "$manufacturer $brand"
        val romVersion = when {
            "xiaomi" in vendor || "redmi" in vendor || "poco" in vendor -> getXiaomiRomVersion()
            "huawei" in vendor -> getHuaweiRomVersion()
            "oppo" in vendor || "oplus" in vendor || "realme" in vendor || "oneplus" in vendor ->
                getOplusRomVersion(vendor)
            "vivo" in vendor || "iqoo" in vendor -> getVivoRomVersion()
            "samsung" in vendor -> getSamsungRomVersion()
            "honor" in vendor -> getHonorRomVersion()
            else -> ""
        }
        // For example, an unmatched device on release "14" yields "Android 14".
        romVersion.ifBlank { formatRomVersion("Android", Build.VERSION.RELEASE.orEmpty()) }
    }

    private val romVersionPattern = Regex("""\d+(?:\.\d+)*""")

    private fun getXiaomiRomVersion(): String {
        val hyperOsVersion = getSystemProperty("ro.mi.os.version.name")
        val hyperOsIncremental = getSystemProperty("ro.mi.os.version.incremental")
        // When both HyperOS properties exist, the incremental value is preferred over the version
        // name.
        if (hyperOsVersion.isNotBlank() || hyperOsIncremental.isNotBlank()) {
            return formatRomVersion(
                "HyperOS",
                hyperOsIncremental.ifBlank { hyperOsVersion }
            )
        }

        val miuiVersion = getSystemProperty("ro.miui.ui.version.name")
        // A blank MIUI name returns blank, so the caller falls back to the Android label.
        if (miuiVersion.isBlank()) return ""

        val incremental = getSystemProperty("ro.build.version.incremental")
            .ifBlank { Build.VERSION.INCREMENTAL.orEmpty() }
        return formatRomVersion("MIUI", incremental.ifBlank { miuiVersion })
    }

    private fun getHuaweiRomVersion(): String {
        val harmonyOsVersion = getSystemProperty("hw_sc.build.platform.version")
        if (harmonyOsVersion.isNotBlank()) {
            return formatRomVersion("HarmonyOS", harmonyOsVersion)
        }

        val emuiVersion = getSystemProperty("ro.build.version.emui")
        return if (emuiVersion.isBlank()) "" else formatRomVersion("EMUI", emuiVersion)
    }

    private fun getOplusRomVersion(vendor: String): String {
        // Three keys are tried in order, and the first non-blank value wins.
        val version = getSystemProperty("ro.build.version.oplusrom")
            .ifBlank { getSystemProperty("ro.build.version.opporom") }
            .ifBlank { getSystemProperty("ro.rom.version") }
        if (version.isBlank()) return ""

        val name = when {
            "realme" in vendor -> "realme UI"
            "oneplus" in vendor -> "OxygenOS"
            else -> "ColorOS"
        }
        return formatRomVersion(name, version)
    }

    private fun getVivoRomVersion(): String {
        val displayId = getSystemProperty("ro.vivo.os.build.display.id")
        val osVersion = getSystemProperty("ro.vivo.os.version")
        val version = displayId.ifBlank { osVersion }
        if (version.isBlank()) return ""

        // The name depends only on displayId, so a value that came from osVersion is always
        // labelled FuntouchOS.
        val name = if (displayId.contains("OriginOS", ignoreCase = true)) {
            "OriginOS"
        } else {
            "FuntouchOS"
        }
        return formatRomVersion(name, version)
    }

    // One UI versions like 70503 mean 7.5.3; 60100 means 6.1.
    private fun getSamsungRomVersion(): String {
        // A missing or non-numeric property yields blank.
        val versionCode = getSystemProperty("ro.build.version.oneui").toIntOrNull() ?: return ""
        if (versionCode <= 0) return ""

        val major = versionCode / 10000
        val minor = (versionCode % 10000) / 100
        val patch = versionCode % 100
        val version = if (patch == 0) "$major.$minor" else "$major.$minor.$patch"
        return "One UI $version"
    }

    private fun getHonorRomVersion(): String {
        val version = getSystemProperty("ro.build.version.magic")
            .ifBlank { getSystemProperty("msc.config.magic.version") }
            .ifBlank { getSystemProperty("ro.magic.systemversion") }
        if (version.isBlank()) return ""

        val majorVersion = romVersionPattern.find(version)?.value?.substringBefore('.')?.toIntOrNull()
        // An explicit "MagicUI" in the text wins; otherwise a major below 7 without "MagicOS"
        // counts as MagicUI, e.g. "6.1.0" gives "MagicUI 6.1.0" and "7.0" gives "MagicOS 7.0".
        val name = if (version.contains("MagicUI", ignoreCase = true) ||
            (!version.contains("MagicOS", ignoreCase = true) && majorVersion != null && majorVersion < 7)
        ) {
            "MagicUI"
        } else {
            "MagicOS"
        }
        return formatRomVersion(name, version)
    }

    private fun formatRomVersion(name: String, rawVersion: String): String {
        // When no digits are found, the trimmed raw text is kept with one leading V or v removed.
        val versionName = romVersionPattern.find(rawVersion)?.value
            ?: rawVersion.trim().removePrefix("V").removePrefix("v")
        // Blank parts are dropped, so an empty version yields the name alone.
        return listOf(name, versionName).filter { it.isNotBlank() }.joinToString(" ")
    }

    private fun getSystemProperty(key: String): String {
        // Reflection on SystemProperties is tried first; a blank result or any failure falls
        // through to the getprop command.
        runCatching {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val value = systemProperties.getMethod("get", String::class.java)
                .invoke(null, key) as? String
            if (!value.isNullOrBlank()) {
                return value.trim()
            }
        }
        // Only the first output line is read, and any exception gives an empty string.
        return runCatching {
            Runtime.getRuntime().exec(arrayOf("getprop", key)).inputStream
                .bufferedReader()
                .use { reader -> reader.readLine()?.trim().orEmpty() }
        }.getOrDefault("")
    }
}
