/*
 * Shared backend settings: the base URL and the anon key, both read from system properties on
 * every access, and the JSON media type for request bodies.
 */
package br.com.norlelor.indoor

import okhttp3.MediaType.Companion.toMediaType

/** The backend's base URL, read where used, so a run or a test can point the app elsewhere. */
val SUPABASE_URL: String get() = System.getProperty("supabase.url", "http://127.0.0.1:54321")

val SUPABASE_ANON: String get() = System.getProperty("supabase.anon", "")

val JSON_MEDIA = "application/json".toMediaType()
