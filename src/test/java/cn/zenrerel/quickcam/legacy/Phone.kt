package cn.zenrerel.quickcam.legacy

import android.net.DhcpInfo
import android.net.wifi.WifiManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The phone's Wi-Fi as on the car's hotspot, under Robolectric: the SSID that the code names, the
 * stand-in car (stubs/car.sh) as the DHCP gateway and the phone side of its veth pair as own address.
 */
object Phone {
    const val CAR = "198.18.0.2"
    const val OWN = "198.18.0.1"

    fun onCarHotspot(ssid: String = "Quicker", gateway: String = CAR) {
        val wm = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
        shadowOf(wm).setDhcpInfo(DhcpInfo().also { it.gateway = ipInt(gateway); it.ipAddress = ipInt(OWN) })
    }

    /** DhcpInfo keeps an address with its first byte lowest. */
    private fun ipInt(ip: String) = ip.split(".").foldRight(0) { b, acc -> (acc shl 8) or b.toInt() }
}
