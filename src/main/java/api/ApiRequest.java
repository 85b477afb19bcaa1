package api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One API call: the hosts to try in order, the path and the form parameters. ApiClient records
 * the hosts that failed in getErrorGateways.
 */
public class ApiRequest {
    private final List<String> hosts = new ArrayList<>();
    private String path = "";
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<String> errorGateways = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Replaces the hosts with a copy of the list, kept in its order.
     */
    public void setHosts(List hosts) {
        this.hosts.clear();
        for (Object host : hosts) {
            this.hosts.add((String) host);
        }
    }

    /**
     * A single host, e.g. a gateway's "127.0.0.1:8080".
     */
    public void setHost(String host) {
        this.hosts.clear();
        this.hosts.add(host);
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * A null value is sent as "". Putting a key again replaces its value.
     */
    public void put(String key, String value) {
        params.put(key, value == null ? "" : value);
    }

    public List<String> getHosts() {
        return hosts;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * The hosts that failed, in the order they were tried.
     */
    public List<String> getErrorGateways() {
        return errorGateways;
    }
}
