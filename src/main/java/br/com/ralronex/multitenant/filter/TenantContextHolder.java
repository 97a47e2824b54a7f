/*
 * The tenant id comes straight from the TENANT_ID request header; it is null outside a request or
 * when the header is absent.
 */
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.core.web.request.ContextHolder;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class TenantContextHolder {

    public static String getCurrentTenantId() {
        return ContextHolder.getHeaderValueStr("TENANT_ID");
    }
}
