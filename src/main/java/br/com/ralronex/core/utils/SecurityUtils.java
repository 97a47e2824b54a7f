/*
 * Extracts the access token from the current request's Authorization header and reads the
 * preferred username from it.
 */
package br.com.ralronex.core.utils;

import br.com.ralronex.core.web.request.ContextHolder;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.representations.AccessToken;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class SecurityUtils {

    private static final String PREFIXO_BEARER = "Bearer ";

    public static Optional<AccessToken> getAccessToken() {
        final String autorizacao = ContextHolder.getHeaderValueStr("Authorization");
        // StringUtils.startsWith is null-safe, so a missing header, no bound request, or another
        // scheme such as Basic all yield empty; the prefix match is case-sensitive.
        if (!StringUtils.startsWith(autorizacao, PREFIXO_BEARER)) {
            return Optional.empty();
        }

        // Only the text after "Bearer " is parsed, and readJsonContent maps the token's JSON
        // payload onto AccessToken; a malformed value becomes empty instead of an exception.
        try {
            return Optional.of(new JWSInput(autorizacao.substring(PREFIXO_BEARER.length()))
                    .readJsonContent(AccessToken.class));
        } catch (JWSInputException e) {
            return Optional.empty();
        }
    }

    public static String getUsername() {
        return getAccessToken().map(AccessToken::getPreferredUsername).orElse(null);
    }
}
