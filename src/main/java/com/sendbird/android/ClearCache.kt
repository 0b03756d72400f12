/*
 * Enumerates cache-clearing choices: none, the database only, memory only, or both.
 */
package com.sendbird.android

enum class ClearCache { NONE, DB_ONLY, MEMORY_ONLY, DB_AND_MEMORY }
