package com.zenvatra.forest.core.jsonld;

import com.zenvatra.forest.core.jsonld.settings.GraphDBJSONLDMode;
import com.zenvatra.forest.core.jsonld.settings.GraphDBJSONLDSettings;
import com.zenvatra.graphdb.Config;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for JSON-LD related operations
 */
public class JsonLDUtils {

    // not allowed
    private JsonLDUtils() {
    }

    /**
     * Read once when the class loads. Entries are separated by commas or spaces, and a trailing *
     * makes an entry a prefix match.
     */
    private static String configuredWhitelistedLinks = Config.getProperty("graphdb.jsonld.whitelist");
    /**
     * The "context" profile is matched but gives no mode of its own; it falls back to expanded.
     */
    private static final Pattern PROFILE_PATTERN = Pattern.compile("profile=http://www\\.w3\\.org/ns/json-ld#(context|expanded|frame|framed|compacted|flattened)");
    /**
     * Only the first bracketed URI in the header is used.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile("<([^>]+)>");

    /**
     * Returns null only when there is no Accept header. The link is checked against the whitelist
     * before the mode is read.
     */
    public static JsonLDProfile parseProfile(Optional<String> acceptHeaderInfo, Optional<String> linkHeaderInfo) {
        if (acceptHeaderInfo.isPresent()) {
            final String link = linkHeaderInfo.map(JsonLDUtils::getProvidedLink).orElse(null);
            final GraphDBJSONLDMode jsonLDMode = getJsonLDMode(acceptHeaderInfo.get());

            if (jsonLDMode != null) {
                return new JsonLDProfile(jsonLDMode, stringToURI(link));
            }
        }

        return null;
    }

    /**
     * This variant always returns a profile, even when both headers are empty.
     */
    public static JsonLDProfile parseProfile(String acceptHeaderInfo, String linkHeaderInfo) {
        final String link = getProvidedLink(linkHeaderInfo);
        return new JsonLDProfile(getJsonLDMode(acceptHeaderInfo), stringToURI(link));
    }

    /**
     * Expecting a string like application/ld+json;profile=http://www.w3.org/ns/json-ld#flattened
     * @param acceptHeaderInfo value of the {@code Accept} header
     * @return the requested mode, or expanded if none is requested
     */
    public static GraphDBJSONLDMode getJsonLDMode(final String acceptHeaderInfo) {
        if (StringUtils.isNotEmpty(acceptHeaderInfo)) {
            final Matcher profileMatcher = PROFILE_PATTERN.matcher(acceptHeaderInfo);

            if (profileMatcher.find()) {
                final String processMode = extractMatchedString(acceptHeaderInfo, profileMatcher);

                if (!"context".equalsIgnoreCase(processMode)) {
                    return GraphDBJSONLDSettings.JSONLD_MODE.convert(processMode);
                }
            }
        }

        return GraphDBJSONLDMode.EXPANDED;
    }

    /**
     * Pattern to get the URI in case the {@code Link} header provided the context/frame URI for JSON-LD to expand to/frame with
     * Example link would be
     * <a href="http://example.com/frame.jsonld>/frame.jsonld</a>
     *
     * @param linkHeaderInfo {@link String} to analyze
     * @return found link or <code>null</code>
     */
    public static String getProvidedLink(final String linkHeaderInfo) {
        if (StringUtils.isNotEmpty(linkHeaderInfo)) {
            final Matcher linkMatcher = LINK_PATTERN.matcher(linkHeaderInfo);
            if (linkMatcher.find()) {
                String link = extractMatchedString(linkHeaderInfo, linkMatcher);

                // Throws instead of returning, so a link that is not whitelisted aborts parsing.
                // With no whitelist configured, every link is rejected.
                validateWhitelistedLink(link);

                return link;
            }
        }
        return null;
    }

    public static URI stringToURI(String value) {
        if (StringUtils.isNotEmpty(value)) {
            return URI.create(value);
        }

        return null;
    }

    /**
     * Extract the tested group value
     *
     * @param input {@link String} to retrieve the group from
     * @param matcher that matched the pattern
     * @return first found group value
     */
    private static String extractMatchedString(String input, Matcher matcher) {
        // Group 1 is the profile name or the URI between the angle brackets.
        return input.substring(matcher.start(1), matcher.end(1));
    }

    public static void validateWhitelistedLink(String link) {
        if (StringUtils.isEmpty(configuredWhitelistedLinks)) {
            throw new NoWhitelistPatternsException();
        }

        // "a, b" splits into "a", "" and "b", and the empty token is filtered out.
        final List<String> whitelistLinks = Arrays.stream(configuredWhitelistedLinks.split("[, ]"))
                .filter(w -> !w.trim().isEmpty())
                .collect(Collectors.toList());

        final boolean isWhitelisted = whitelistLinks.stream().anyMatch(w -> (w.endsWith("*") && link.startsWith(w.substring(0, w.length() - 1))) || link.equals(w));

        if (!isWhitelisted) {
            throw new InvalidLinkException("The provided link does not match the whitelisted patterns.");
        }

    }

    /**
     * link is a frame location or a context URI, depending on mode, and may be null.
     */
    public static class JsonLDProfile {
        final GraphDBJSONLDMode mode;
        final URI link;

        public JsonLDProfile(GraphDBJSONLDMode mode, URI link) {
            this.mode = mode;
            this.link = link;
        }
    }

}
