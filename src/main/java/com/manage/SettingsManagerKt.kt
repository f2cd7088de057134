@file:JvmName("SettingsManagerKt")

package com.manage

internal const val AUTHORITY = "com\\.zabanshenas\\.en\\.\\w*\\.settings"
internal const val PROVIDER_VERSION = 1
