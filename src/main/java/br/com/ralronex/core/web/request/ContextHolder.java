/*
 * Looks up a header on the servlet request that Spring has bound to the current thread.
 */
package br.com.ralronex.core.web.request;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ContextHolder {

    /**
     * Null when no request is bound, when the attributes are not servlet-based, or when the header
     * is absent; a header with several values yields the first one.
     */
    public static String getHeaderValueStr(final String nome) {
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes atributos
                ? atributos.getRequest().getHeader(nome)
                : null;
    }
}
