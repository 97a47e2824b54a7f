/*
 * Reads non-standard claims from the access token given by SecurityUtils as strings, returning
 * null when there is no token or the claim is absent.
 */
package br.com.ralronex.audit.utils;

import br.com.ralronex.core.utils.SecurityUtils;

import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.keycloak.representations.JsonWebToken;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class TokenReaderUtils {

    /**
     * A missing token or a null claim value empties the chain and yields null; otherwise the
     * value's toString is returned.
     */
    public static String getStringClaim(final String claim) {
        return SecurityUtils.getAccessToken()
                .map(JsonWebToken::getOtherClaims)
                .map(map -> map.get(claim))
                .map(Objects::toString)
                .orElse(null);
    }

    /**
     * The claim must be a nested map; a present claim of another type makes the cast throw
     * ClassCastException.
     */
    public static String getStringFromMapClaim(final String claim, final String key) {
        return SecurityUtils.getAccessToken()
                .map(JsonWebToken::getOtherClaims)
                .map(map -> map.get(claim))
                .map(Map.class::cast)
                .map(map -> map.get(key))
                .map(Objects::toString)
                .orElse(null);
    }

}
