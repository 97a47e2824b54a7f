/*
 * Immutable, builder-made settings for auditing one external call, including its query parameters
 * and whether to keep the response; the test passes it to ServicoExternoAuditoriaWrapper.
 */
package br.com.ralronex.audit.domain;

import br.com.ralronex.audit.dto.TipoServicoExterno;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

import org.springframework.http.HttpMethod;

@Getter
@Builder
public class AuditServicoExternoConfig {

    private final TipoServicoExterno servico;
    private final String operacao;
    private final String endpointUrl;
    private final HttpMethod metodoHttp;
    private final Map<String, Object> parametrosConsulta;
    private final boolean guardarResposta;
}
