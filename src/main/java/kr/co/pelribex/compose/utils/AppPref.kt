/*
 * Each stored value is a property delegated to StringPref or BooleanPref, which use the property's
 * own name as the key, so renaming a property orphans what was stored under the old name. Writes
 * go through apply(), which updates memory at once and the disk later.
 */
package kr.co.pelribex.compose.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's stored values, kept in its SharedPreferences under their property names.
 * init() is called once by the Application before anything reads them.
 */
object AppPref {
    /**
     * Any property access before init() throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("AppPref", Context.MODE_PRIVATE)
    }

    /**
     * Setting null puts a null string, which removes the key, so the getter then returns "".
     */
    var pushToken: String?
        get() = prefs.getString("pushToken", "")
        set(value) = prefs.edit().putString("pushToken", value).apply()
    var tokenReg by BooleanPref(false)
    var actionUrl by StringPref("")
    var userName by StringPref("")
    var userId by StringPref("")
    /**
     * The program default "compose" and the gu default "AOS" are sent as-is in the push
     * registration that PushTest checks.
     */
    var program by StringPref("compose")
    var comid by StringPref("")
    var gu by StringPref("AOS")

    private class StringPref(private val default: String) : ReadWriteProperty<AppPref, String> {
        override fun getValue(thisRef: AppPref, property: KProperty<*>) =
            prefs.getString(property.name, default) ?: default

        override fun setValue(thisRef: AppPref, property: KProperty<*>, value: String) =
            prefs.edit().putString(property.name, value).apply()
    }

    private class BooleanPref(private val default: Boolean) : ReadWriteProperty<AppPref, Boolean> {
        override fun getValue(thisRef: AppPref, property: KProperty<*>) =
            prefs.getBoolean(property.name, default)

        override fun setValue(thisRef: AppPref, property: KProperty<*>, value: Boolean) =
            prefs.edit().putBoolean(property.name, value).apply()
    }
}
