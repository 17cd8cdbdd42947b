/*
 * Checks how WifiBind picks the car's address: the DHCP gateway first, then the gateway routes of
 * the network the process is bound to, and a fixed host from resolveHost when neither gives one,
 * with gatewaySource naming which was used.
 */
package cn.zenrerel.quickcam.legacy

import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.RouteInfo
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiBindTest {
    @Test fun gatewayComesFromDhcpThenTheBoundNetworksRoutesThenTheDefault() {
        val app = RuntimeEnvironment.getApplication()
        val wifi = WifiBind(app)
        Phone.onCarHotspot()
        assertEquals(Phone.CAR, wifi.gatewayIp())
        assertEquals("DHCP", wifi.gatewaySource)

        Phone.onCarHotspot(gateway = "127.0.0.1") // refused by the address rule
        assertNull(wifi.gatewayIp())
        assertEquals("未取到", wifi.gatewaySource)
        assertEquals("192.168.4.1", wifi.resolveHost())

        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            for (gw in listOf("fe80::1", "169.254.0.1", Phone.CAR)) addRoute(RouteInfo(null as IpPrefix?, InetAddress.getByName(gw), null))
        })
        // Binding the process makes these routes the ones WifiBind reads.
        cm.bindProcessToNetwork(network)
        assertEquals(Phone.CAR, wifi.gatewayIp())
        assertEquals("路由表", wifi.gatewaySource)
    }
}
