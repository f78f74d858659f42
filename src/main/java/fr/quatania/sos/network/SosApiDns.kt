package fr.quatania.sos.network

import java.net.Inet4Address
import java.net.InetAddress

import okhttp3.Dns

class SosApiDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = Dns.SYSTEM.lookup(hostname)
        // Only the portal host is filtered; every other hostname gets the system DNS result
        // unchanged.
        if (!hostname.equals("alert-portal.example", ignoreCase = true)) return addresses
        // Prefer IPv4 for the known portal while keeping a system-DNS fallback.
        return addresses.filterIsInstance<Inet4Address>().ifEmpty { addresses }
    }
}
