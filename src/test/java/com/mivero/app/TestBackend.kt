/*
 * Each before() copies the sample file afresh, so edits a test makes to dataFile, such as its
 * timestamp, never reach the next test. after() stops the server before deleting the file that the
 * server reads on every request.
 */
package com.mivero.app

import java.io.File
import org.junit.rules.ExternalResource
import stubs.backend.BackendStub

/** Starts the backend stand-in on a fresh copy of the sample data and points ApiClient at it. */
class TestBackend : ExternalResource() {
    val dataFile: File = File.createTempFile("tokens", ".json")
    lateinit var server: BackendStub

    override fun before() {
        File("stubs/backend/sample-data.json").copyTo(dataFile, overwrite = true)
        server = BackendStub(dataFile).start()
        ApiClient.baseUrl = server.baseUrl()
    }

    override fun after() {
        server.stop()
        dataFile.delete()
    }
}
