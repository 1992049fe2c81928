// Stand-in for libbox (sing-box's Go library for Android), which no registry here serves.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The TUN that the config's tun inbound asks for. */
public final class TunOptions {
    private final JSONObject inbound;

    TunOptions(JSONObject inbound) {
        this.inbound = inbound;
    }

    public int getMtu() {
        return inbound.optInt("mtu", 9000);
    }

    public boolean getAutoRoute() {
        return inbound.optBoolean("auto_route");
    }

    public Iterator<RoutePrefix> getInet4Address() {
        return prefixes("address", false);
    }

    public Iterator<RoutePrefix> getInet6Address() {
        return prefixes("address", true);
    }

    public Iterator<RoutePrefix> getInet4RouteAddress() {
        return prefixes("route_address", false);
    }

    public Iterator<RoutePrefix> getInet6RouteAddress() {
        return prefixes("route_address", true);
    }

    public Iterator<String> getIncludePackage() {
        return strings("include_package").iterator();
    }

    public Iterator<String> getExcludePackage() {
        return strings("exclude_package").iterator();
    }

    /** DNS goes to the TUN's own IPv4 address; none without one. */
    public StringBox getDnsServerAddress() {
        Iterator<RoutePrefix> inet4 = getInet4Address();
        return inet4.hasNext() ? new StringBox(inet4.next().address()) : null;
    }

    private List<String> strings(String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = inbound.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) values.add(array.optString(i));
        return values;
    }

    private Iterator<RoutePrefix> prefixes(String key, boolean ipv6) {
        List<RoutePrefix> values = new ArrayList<>();
        for (String cidr : strings(key)) {
            if (cidr.contains(":") == ipv6) values.add(new RoutePrefix(cidr));
        }
        return values.iterator();
    }
}
