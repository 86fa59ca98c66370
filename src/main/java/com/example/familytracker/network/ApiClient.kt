/*
 * Builds the single Supabase client the app talks to and exposes its Postgrest module. Every
 * request body and every response passes through PayloadSerializer, which encodes untyped maps and
 * lists itself and leaves everything else to kotlinx-serialization.
 */
package com.example.familytracker.network

import io.github.jan.supabase.SupabaseSerializer
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.serializer.KotlinXSerializer
import kotlin.reflect.KType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The Supabase backend. Its URL and anon key are the settings (system properties)
 * familytracker.supabaseUrl and familytracker.supabaseKey; the defaults are placeholders for the
 * hosted project, whose URL and key are not part of these sources.
 */
object ApiClient {
    private val supabase = createSupabaseClient(
        supabaseUrl = System.getProperty("familytracker.supabaseUrl") ?: "https://supabase.example",
        supabaseKey = System.getProperty("familytracker.supabaseKey") ?: "anon-key"
    ) {
        // Applies to every Postgrest body and result, so payloads built as maps with Any? values
        // can be sent.
        defaultSerializer = PayloadSerializer
        install(Postgrest)
    }

    val postgrestClient: Postgrest = supabase.postgrest
}

/**
 * Payloads are kotlinx JSON, maps and lists of them, or maps of plain values (Map<String, Any?>),
 * which kotlinx-serialization cannot encode; those are turned into JSON here. Everything else,
 * and every response, goes through kotlinx-serialization.
 */
private object PayloadSerializer : SupabaseSerializer {
    /**
     * ignoreUnknownKeys lets rows carry columns that the decoded classes do not declare.
     */
    private val json = KotlinXSerializer(Json { ignoreUnknownKeys = true })

    /**
     * The choice rests on the runtime value, not on the KType, so any Map or List goes through
     * toJson whatever type it was declared as.
     */
    override fun <T : Any> encode(type: KType, value: T): String = when (value) {
        is Map<*, *>, is List<*> -> toJson(value).toString()
        else -> json.encode(type, value)
    }

    override fun <T : Any> decode(type: KType, value: String): T = json.decode(type, value)

    /**
     * Recurses through nested maps and lists. Map keys become strings through toString, numbers
     * and booleans stay JSON primitives, and any other value becomes a JSON string; for example,
     * mapOf("lat" to 1.5, "ok" to null) gives {"lat":1.5,"ok":null}.
     */
    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is List<*> -> JsonArray(value.map(::toJson))
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
}
