/*
 * Reads per-request values from the request bound to the current thread: the client address and
 * the APP_MODULO and APPLICATION headers.
 */
package br.com.ralronex.core.context;

import br.com.ralronex.core.web.request.ContextHolder;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class HeaderContextHolder {

    /**
     * Returns null, not an empty Optional, when no servlet request is bound, for example on a
     * thread outside request handling.
     */
    public static String getRemoteAddress() {
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes atributos
                ? atributos.getRequest().getRemoteAddr()
                : null;
    }

    /**
     * Empty both when the header is absent and when no request is bound, because ContextHolder
     * returns null in either case.
     */
    public static Optional<String> getAppModulo() {
        return Optional.ofNullable(ContextHolder.getHeaderValueStr("APP_MODULO"));
    }

    public static Optional<String> getApplication() {
        return Optional.ofNullable(ContextHolder.getHeaderValueStr("APPLICATION"));
    }
}
