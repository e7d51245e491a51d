/*
 * Checks that the packaged resources resolve at run time. It covers the app name and accessibility
 * description strings, the service's accessibility meta-data, a question bank asset that is a JSON
 * array, and a raw resource larger than 1000 bytes.
 */
package com.sydaria.tvlock

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun packagedResourcesReachTheApp() {
        assertEquals("Khoá TV bằng câu đố", app.getString(R.string.app_name))
        assertTrue(app.getString(R.string.a11y_description).contains("câu đố"))
        val service = app.packageManager.getServiceInfo(
            android.content.ComponentName(app, QuizLockService::class.java), PackageManager.GET_META_DATA)
        // The service's meta-data under this key must hold the accessibility_service XML resource
        // id.
        assertEquals(R.xml.accessibility_service, service.metaData.getInt("android.accessibilityservice"))
        val bank = app.assets.open("questions/van.json").bufferedReader().use { it.readText() }
        assertTrue(bank.trimStart().startsWith("["))
        app.resources.openRawResource(R.raw.isrg_root_x1).use { assertTrue(it.readBytes().size > 1000) }
    }
}
