package com.galvonia.app

import java.util.concurrent.ConcurrentHashMap

// ठीक किए गए M3U links
private val healedM3uUrls = ConcurrentHashMap<String, String>()
