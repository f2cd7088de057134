/*
 * Holds the values parsed from one provider's INFO row: title, version and update index.
 */
package com.manage

class SyncProviderInfo(val title: String? = null, val version: Int, val updateIndex: Long)
