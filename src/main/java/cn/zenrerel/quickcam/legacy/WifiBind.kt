/*
 * Requests a fixed Wi-Fi network through ConnectivityManager and binds the whole process to it, so
 * later sockets use it even when it has no internet. It then reads the gateway and local IPv4
 * addresses from that network. connect or bindExistingWifi set current, and gatewayIp, resolveHost
 * and ownIp read addresses first from DHCP info fetched by reflection, then from the link
 * properties of current or of the process-bound network. release drops the binding and the
 * callback, and connect calls it first so only one request stays registered.
 */
package cn.zenrerel.quickcam.legacy

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper

/**
 * 绑定设备热点，并取网关 IP 与本机 IP。
 */
class WifiBind(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val main = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var current: Network? = null
    var gatewaySource: String = "未取到"
        private set

    /** 请求设备热点，结果通过 onOk / onFail 回调通知。 */
    fun connect(onOk: () -> Unit, onFail: (String) -> Unit) {
        release()
        val spec = WifiNetworkSpecifier.Builder()
            .setSsid("Quicker")
            .setWpa2Passphrase("12345678")
            .build()
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) // 无外网也绑
            .setNetworkSpecifier(spec)
            .build()
        // Guards the two outcomes so onOk or onFail fires at most once, even if onAvailable
        // repeats after a reconnect.
        var done = false
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                current = network
                cm.bindProcessToNetwork(network)   // 让本进程的网络流量走该网络
                if (!done) {
                    done = true
                    main.post { onOk() }
                }
            }

            // Keeps current and the process binding on this network whenever its links change, so
            // later address reads see fresh link properties.
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                current = network
                cm.bindProcessToNetwork(network)
            }

            override fun onUnavailable() {
                if (!done) {
                    done = true
                    main.post {
                        onFail("未连上热点：弹窗被取消或超时，可手动连 Quicker 后选“已进入”")
                    }
                }
            }
        }
        callback = cb
        try {
            // With the 30000 ms timeout the system calls onUnavailable if no matching network
            // appears in time; callbacks run on the main handler.
            cm.requestNetwork(req, cb, main, 30000)
        } catch (e: Exception) {
            // Here onFail is called directly on the caller's thread, not posted like the callback
            // results.
            callback = null
            onFail("请求热点失败：${e.message}（请确认已开启定位服务）")
        }
    }

    /** 已接入 Wi-Fi 时直接把该网络绑定到进程；没有 Wi-Fi 网络返回 false。 */
    fun bindExistingWifi(): Boolean {
        // Takes the first Wi-Fi network in allNetworks order, so with several Wi-Fi networks that
        // order decides which is bound.
        for (n in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(n) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                current = n
                cm.bindProcessToNetwork(n)
                return true
            }
        }
        return false
    }

    /** 当前 Wi-Fi SSID。取不到返回 null。 */
    @Suppress("DEPRECATION")
    fun currentSsid(): String? {
        return try {
            val info = wm.connectionInfo ?: return null
            // The SSID comes wrapped in quotes, and the "<unknown ssid>" placeholder is mapped to
            // null like a blank name.
            info.ssid?.trim('"')?.takeIf {
                it.isNotBlank() && it != "<unknown ssid>"
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The network chosen by this class wins over whatever the process is already bound to.
     */
    private fun boundNetwork(): Network? = current ?: cm.boundNetworkForProcess

    /** 只接受 IPv4 地址，排除空值、0.0.0.0、环回、链路本地与越界的地址 */
    private fun validLanIp(ip: String?): Boolean {
        // Any colon rejects the address, so every IPv6 form fails here.
        if (ip.isNullOrBlank() || ip == "0.0.0.0" || ip == "::1" || ip.contains(":")) return false
        val p = ip.split(".")
        if (p.size != 4) return false
        val n = p.map { it.toIntOrNull() ?: return false }
        if (n[0] == 127) return false
        if (n[0] == 169 && n[1] == 254) return false
        if (n[0] == 0) return false
        return n.all { it in 0..255 }
    }

    private fun intToIp(v: Int): String? {
        if (v == 0) return null
        return "${v and 0xff}.${v shr 8 and 0xff}.${v shr 16 and 0xff}.${v shr 24 and 0xff}"
    }

    private fun dhcpInfo(): Any? = try {
        // Called by reflection; any failure, including a missing method, yields null.
        wm.javaClass.getMethod("getDhcpInfo").invoke(wm)
    } catch (_: Exception) {
        null
    }

    /**
     * Tries each field name in order and returns the first one that reads as an int; null if none
     * does.
     */
    private fun dhcpField(info: Any, vararg names: String): Int? {
        for (n in names) {
            try {
                return info.javaClass.getField(n).getInt(info)
            } catch (_: Exception) {
            }
        }
        return null
    }

    private fun dhcpGateway(): String? {
        return try {
            val info = dhcpInfo() ?: return null
            // A zero gateway field becomes null in intToIp and ends the lookup.
            val ip = intToIp(dhcpField(info, "gatewayAddress", "gateway") ?: return null)
            ip?.takeIf { validLanIp(it) }
        } catch (_: Exception) {
            null
        }
    }

    private fun dhcpOwnIp(): String? {
        return try {
            val info = dhcpInfo() ?: return null
            val ip = intToIp(dhcpField(info, "ipAddress") ?: return null)
            ip?.takeIf { validLanIp(it) }
        } catch (_: Exception) {
            null
        }
    }

    private fun routeGateway(): String? {
        // 只看被绑定网络自己的路由表，取第一个有效的网关
        val network = boundNetwork() ?: return null
        val lp = cm.getLinkProperties(network) ?: return null
        // Returns the first route gateway that passes validLanIp, which skips empty and IPv6
        // gateways.
        for (route in lp.routes) {
            val a = route.gateway?.hostAddress
            if (validLanIp(a)) return a
        }
        return null
    }

    /**
     * 取网关 IP：
     * 1) DHCP；
     * 2) 绑定网络的路由表。
     * 取到的来源记在 [gatewaySource]。
     */
    fun gatewayIp(): String? {
        // gatewaySource is rewritten on every call, including a failed one.
        dhcpGateway()?.let {
            gatewaySource = "DHCP"
            return it
        }
        routeGateway()?.let {
            gatewaySource = "路由表"
            return it
        }
        gatewaySource = "未取到"
        return null
    }

    /** 连接用 host：网关 IP 优先，取不到就用默认地址 */
    fun resolveHost(): String = gatewayIp() ?: "192.168.4.1"

    /** 本机在绑定网络上的 IPv4 */
    fun ownIp(): String? {
        dhcpOwnIp()?.let { return it }
        val network = boundNetwork() ?: return null
        val lp = cm.getLinkProperties(network) ?: return null
        // Takes the first link address that is a valid IPv4.
        return lp.linkAddresses.map { it.address?.hostAddress }.firstOrNull { validLanIp(it) }
    }

    fun release() {
        try {
            // Each step is wrapped on its own so a failure in unbinding still lets the callback be
            // unregistered.
            cm.bindProcessToNetwork(null)
        } catch (_: Exception) {
        }
        callback?.let {
            try {
                cm.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        callback = null
        current = null
    }
}
