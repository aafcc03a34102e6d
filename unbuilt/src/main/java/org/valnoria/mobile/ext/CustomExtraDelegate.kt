/*
 * Adds enum-typed property delegates for Bundle and Intent extras, storing each constant as its
 * name string. Each factory returns a DelegateProvider. Its provideDelegate builds the storage key
 * once from the property, then returns a ReadWriteProperty that reads and writes that key on the
 * Bundle or Intent the property is delegated from. Reading parses the stored name back with
 * enumValueOf. A name that matches no constant yields null or the given default instead of
 * throwing.
 */
package org.valnoria.mobile.ext

import android.content.Intent
import android.os.Bundle
import kotlin.jvm.internal.CallableReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import me.eugeniomarletti.extras.DelegateProvider
import me.eugeniomarletti.extras.bundle.BundleExtra
import me.eugeniomarletti.extras.intent.IntentExtra

/**
 * Nullable variant: a missing key, a stored null, or an unrecognized name all read as null.
 */
inline fun <reified T: Enum<T>> BundleExtra.Enum(name: String? = null, customPrefix: String? = null): DelegateProvider<ReadWriteProperty<Bundle, T?>> =
    object : DelegateProvider<ReadWriteProperty<Bundle, T?>> {
        override fun provideDelegate(thisRef: Any?, property: KProperty<*>) = object : ReadWriteProperty<Bundle, T?> {
            // The key is name when given. Otherwise a prefix (customPrefix, else the canonical
            // name of the class owning the property reference) is joined as prefix::property,
            // falling back to the bare property name when neither resolves. For property mode in
            // com.example.Args with no arguments, the key is com.example.Args::mode.
            private val key = name ?: (customPrefix ?: (property as? CallableReference?)?.owner?.let { it as? KClass<*> }?.java?.canonicalName)?.let { "$it::${property.name}" } ?: property.name

            override fun getValue(thisRef: Bundle, property: KProperty<*>): T? {
                return thisRef.getString(key)?.let {
                    try {
                        enumValueOf<T>(it)
                    } catch(e: Exception) {
                        null
                    }
                }
            }

            override fun setValue(thisRef: Bundle, property: KProperty<*>, value: T?) {
                // Stores the constant's name, so renaming a constant leaves earlier saved values
                // unreadable; a null value stores a null string, which reads back as null.
                thisRef.putString(key, value?.name)
            }
        }
    }

/**
 * Same key rules as the nullable variant, but getValue returns defaultValue whenever no valid
 * constant name is stored.
 */
inline fun <reified T: Enum<T>> BundleExtra.Enum(defaultValue: T, name: String? = null, customPrefix: String? = null): DelegateProvider<ReadWriteProperty<Bundle, T?>> =
    object : DelegateProvider<ReadWriteProperty<Bundle, T?>> {
        override fun provideDelegate(thisRef: Any?, property: KProperty<*>) = object : ReadWriteProperty<Bundle, T?> {
            private val key = name ?: (customPrefix ?: (property as? CallableReference?)?.owner?.let { it as? KClass<*> }?.java?.canonicalName)?.let { "$it::${property.name}" } ?: property.name

            override fun getValue(thisRef: Bundle, property: KProperty<*>): T {
                return thisRef.getString(key)?.let {
                    try {
                        enumValueOf<T>(it)
                    } catch(e: Exception) {
                        defaultValue
                    }
                } ?: defaultValue
            }

            override fun setValue(thisRef: Bundle, property: KProperty<*>, value: T?) {
                thisRef.putString(key, value?.name)
            }
        }
    }


/**
 * Intent counterpart of the nullable Bundle delegate, using string extras under the same key
 * derivation.
 */
inline fun <reified T: Enum<T>> IntentExtra.Enum(name: String? = null, customPrefix: String? = null): DelegateProvider<ReadWriteProperty<Intent, T?>> =
    object : DelegateProvider<ReadWriteProperty<Intent, T?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>) = object : ReadWriteProperty<Intent, T?> {
        private val key = name ?: (customPrefix ?: (property as? CallableReference?)?.owner?.let { it as? KClass<*> }?.java?.canonicalName)?.let { "$it::${property.name}" } ?: property.name

        override fun getValue(thisRef: Intent, property: KProperty<*>): T? {
            return thisRef.getStringExtra(key)?.let {
                try {
                    enumValueOf<T>(it)
                } catch(e: Exception) {
                    null
                }
            }
        }

        override fun setValue(thisRef: Intent, property: KProperty<*>, value: T?) {
            // value?.name is a String?, so this picks the String extra overload that
            // getStringExtra reads back.
            thisRef.putExtra(key, value?.name)
        }
    }
}

/**
 * Intent counterpart of the defaulting Bundle delegate: missing, null or unknown names read as
 * defaultValue.
 */
inline fun <reified T: Enum<T>> IntentExtra.Enum(defaultValue: T, name: String? = null, customPrefix: String? = null): DelegateProvider<ReadWriteProperty<Intent, T?>> =
    object : DelegateProvider<ReadWriteProperty<Intent, T?>> {
        override fun provideDelegate(thisRef: Any?, property: KProperty<*>) = object : ReadWriteProperty<Intent, T?> {
            private val key = name ?: (customPrefix ?: (property as? CallableReference?)?.owner?.let { it as? KClass<*> }?.java?.canonicalName)?.let { "$it::${property.name}" } ?: property.name

            override fun getValue(thisRef: Intent, property: KProperty<*>): T {
                return thisRef.getStringExtra(key)?.let {
                    try {
                        enumValueOf<T>(it)
                    } catch(e: Exception) {
                        defaultValue
                    }
                } ?: defaultValue
            }

            override fun setValue(thisRef: Intent, property: KProperty<*>, value: T?) {
                thisRef.putExtra(key, value?.name)
            }
        }
    }
