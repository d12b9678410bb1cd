/*
 * Decides whether an observed URL belongs to the configured address. If the configured value
 * contains "://", scheme, host and port are compared, and a missing port counts as 443 for https
 * and 80 otherwise. A bare host instead requires an http or https URL on exactly that host at its
 * default port. Both paths refuse a URL carrying user info, and any parse failure, including a
 * null host, returns false.
 */
package br.com.selvevel.facial;

import java.net.URI;

/** Compara somente esquema, host e porta, e recusa credenciais na URI. */
final class LocalWebOrigin {
    static boolean allowed(String configured, String actual) {
        try {
            URI observed = new URI(actual);
            if (configured.contains("://")) {
                URI configuredUri = new URI(configured);
                int configuredPort = configuredUri.getPort() < 0 ?
                        ("https".equals(configuredUri.getScheme()) ? 443 : 80) :
                        configuredUri.getPort();
                int observedPort = observed.getPort() < 0 ?
                        ("https".equals(observed.getScheme()) ? 443 : 80) : observed.getPort();
                return configuredUri.getScheme().equals(observed.getScheme()) &&
                        configuredUri.getHost().equalsIgnoreCase(observed.getHost()) &&
                        configuredPort == observedPort && observed.getUserInfo() == null;
            }
            boolean http = "http".equalsIgnoreCase(observed.getScheme());
            boolean https = "https".equalsIgnoreCase(observed.getScheme());
            return (http || https) && configured.equals(observed.getHost()) &&
                    (observed.getPort() == -1 || observed.getPort() == (https ? 443 : 80)) &&
                    observed.getUserInfo() == null;
        } catch (Exception e) { return false; }
    }
}
