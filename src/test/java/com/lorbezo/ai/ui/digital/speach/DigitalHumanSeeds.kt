package com.lorbezo.ai.ui.digital.speach

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorbezo.stub.DigitalHumanRoutes
import com.lorbezo.stub.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * What a user made on an earlier visit: files stored on the stand-in as uploads are, and records
 * made through the stand-in's own API with the user's token.
 */
object DigitalHumanSeeds {
    val store get() = StubServer.shared().store

    /** The speech a person reads for a voice clone (espeak-ng, about 12 s). */
    fun readingBytes(): ByteArray = javaClass.getResourceAsStream("/digital_human/reading.m4a")!!.readBytes()

    fun jpeg(width: Int, height: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(Color.rgb(120, 90, 200))
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    fun jpegFile(dir: File, width: Int, height: Int): File =
        File(dir, "pick_${width}x$height.jpg").apply { writeBytes(jpeg(width, height)) }

    fun upload(key: String, bytes: ByteArray, type: String, accountId: Int): String {
        store.putObject(key, bytes, type, accountId)
        return store.baseUrl + "files/" + key
    }

    fun post(mobile: String, path: String, body: String): JsonObject {
        val token = synchronized(store) { store.accountFor(mobile).accessToken }
        val connection = URL(store.baseUrl + "app-api/promotion/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        return JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject
    }

    /** A voice cloned earlier (the first clone is free): its audioId. */
    fun clonedVoice(mobile: String, accountId: Int): String {
        val url = upload("digital_human/input_audio/${accountId}_seed.m4a", readingBytes(), "audio/mp4", accountId)
        return post(mobile, "aiVideo/audioGenerate", """{"audioUrl":"$url"}""")
            .getAsJsonObject("data").get("audioId").asString
    }

    /** The user's digital-human data on the stand-in (voices, media, tasks). */
    fun space(mobile: String): DigitalHumanRoutes.Space = synchronized(store) {
        store.digitalHuman.getOrPut(store.accountFor(mobile).id) { DigitalHumanRoutes.Space() }
    }

    fun seedPoints(mobile: String, points: Int) = synchronized(store) { store.accountFor(mobile).pointCount = points }
}
