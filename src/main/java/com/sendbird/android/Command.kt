package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.Gson
import com.sendbird.android.shadow.com.google.gson.JsonParser

internal var requestIdSeed = System.currentTimeMillis()

internal val gson: Gson = Gson()
internal val jsonParser: JsonParser = JsonParser()
