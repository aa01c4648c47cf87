/*
 * Reads the config bundled with the app under Robolectric and checks that its root service is a
 * cube.
 */
package it.calrenex.rep.model.remoteConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import it.calrenex.rep.RepTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RepTestRunner::class)
class RemoteConfigTest {

    @Test
    fun bundledConfigGivesTheCubeAndItsFacesInOrder() {
        val config = RemoteConfig.getLocalRemoteConfig(RuntimeEnvironment.getApplication())!!
        val root = config.rootService!!
        assertEquals(Service.Type.cube, root.type)
        // Order matters: whole lists are compared, so the same four names in another order fail.
        assertEquals(listOf("Calrenex-it", "Rep", "RepTV", "In Edicola"), config.getSubservicesForService(root).map { it.name })
    }
}
