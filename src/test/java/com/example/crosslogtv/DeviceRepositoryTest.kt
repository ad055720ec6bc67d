/*
 * Tests DeviceRepository over real HTTP, reading the device list from ApiServerStub and checking
 * the IOException message validateKey throws for each queued MockWebServer answer.
 */
package com.example.crosslogtv

import apistub.ApiServerStub
import com.example.crosslogtv.data.DeviceRepository
import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DeviceRepositoryTest {
    @Test
    fun job11_fetchDevicesReturnsTheServersDevices() {
        val api = ApiServerStub()
        System.setProperty("crosslogtv.api", api.url)
        try {
            val devices = DeviceRepository.fetchDevices()
            assertEquals(listOf("Lobby Screen", "Office Tablet"), devices.map { it.name })
            // The token keeps its slash and space here; AppTest sees it percent-encoded in the
            // display URL.
            assertEquals("lobby/01 tv", devices[0].token)
        } finally {
            api.stop()
        }
    }

    @Test
    fun validateKeyTurnsEveryFailingAnswerIntoItsMessage() {
        val server = MockWebServer()
        // url("/") ends in a slash, which is removed so the repository's /api/... path isn't
        // doubled.
        System.setProperty("crosslogtv.api", server.url("/").toString().removeSuffix("/"))
        val answers = listOf(
            MockResponse().setResponseCode(403).setBody("""{"error": "Key revoked", "message": "ignored"}""") to "Key revoked",
            MockResponse().setResponseCode(500).setBody("""{"message": "Try later"}""") to "Try later",
            MockResponse().setResponseCode(502).setBody("{}") to "API Error: 502",
            MockResponse().setResponseCode(404) to "API Error: 404",
            MockResponse() to "Invalid response: Missing token",
            MockResponse().setBody("""{"token": "t", "message": "Device disabled"}""") to "Device disabled",
            MockResponse().setBody("""{"token": " "}""") to "Invalid response: Missing token",
        )
        answers.forEach { server.enqueue(it.first) }
        // It is queued last, so this non-JSON body answers the eighth call.
        server.enqueue(MockResponse().setBody("<html>"))
        try {
            // Error beats message, message beats a token, a blank token counts as missing, and a
            // failing status without either field gives API Error and its code.
            answers.forEach { (_, text) ->
                assertEquals(text, assertThrows(IOException::class.java) { DeviceRepository.validateKey("k", "m") }.message)
            }
            val notJson = assertThrows(IOException::class.java) { DeviceRepository.validateKey("k", "m") }
            assertEquals(true, notJson.message!!.startsWith("Failed to parse response"))
            // takeRequest returns the first recorded request, so only the first call's path and
            // query are checked.
            assertEquals("/api/validate-key?key=k&mac=m", server.takeRequest().path)
        } finally {
            server.shutdown()
        }
    }
}
