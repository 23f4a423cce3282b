// Part of the race site's stand-in (see README): points the https hosts the app names at the
// stand-in server, whose address the system property racesite.address holds. Like Android's own
// HTTP stack, it encodes a space left in a URL.
package racesite;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.util.Set;

public class RaceHostsUrlHandler extends URLStreamHandlerProvider {
    private static final Set<String> RACE_HOSTS = Set.of("racesite.example", "racehost.example", "racehub.example", "runs.example");

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String address = System.getProperty(RaceSite.ADDRESS_PROPERTY);
                if (address == null || !RACE_HOSTS.contains(url.getHost())) {
                    throw new IOException("no race site stand-in for " + url);
                }
                return new URL("http://" + address + url.getFile().replace(" ", "%20")).openConnection();
            }
        };
    }
}
