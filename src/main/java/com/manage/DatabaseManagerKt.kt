@file:JvmName("DatabaseManagerKt")

package com.manage

private const val AUTHORITY = "com\\.zabanshenas\\.en\\.\\w*\\.provider"
private const val PROVIDER_VERSION = 2
