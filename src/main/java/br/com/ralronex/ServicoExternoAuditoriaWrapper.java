/*
 * Runs an outbound call as a Supplier, measures its wall-clock duration, and publishes one audit
 * record per call, whether the call returns or throws. The record combines the
 * AuditServicoExternoConfig with the serialized result or the error's stack trace. It also carries
 * request context read from headers, the security context and token claims. Publishing sends an
 * OutboxEvent keyed by the current tenant through an optionally available RabbitMessageSender, and
 * failures there are only logged.
 */
package br.com.ralronex;

import br.com.ralronex.audit.domain.AuditServicoExternoConfig;
import br.com.ralronex.audit.dto.ServicoExternoAuditoriaDTO;
import br.com.ralronex.audit.utils.TokenReaderUtils;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.context.HeaderContextHolder;
import br.com.ralronex.core.utils.SecurityUtils;
import br.com.ralronex.core.web.request.ContextHolder;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.publisher.RabbitMessageSender;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class ServicoExternoAuditoriaWrapper {

    /**
     * Resolved on each message. getIfAvailable returns null when no sender bean exists, and the
     * resulting NullPointerException is caught and logged in enviarMensagem.
     */
    private final ObjectProvider<RabbitMessageSender> rabbitMessageSender;
    private final ObjectMapper objectMapper;
    private final Environment environment;

    public <T> T executarComAuditoria(
            final AuditServicoExternoConfig config,
            final Supplier<T> operacao) {

        final long startTime = System.currentTimeMillis();

        try {
            final T resultado = operacao.get();

            final long tempoResposta = System.currentTimeMillis() - startTime;

            final ServicoExternoAuditoriaDTO auditoria = criarMensagemAuditoria(
                    config, tempoResposta, resultado, null);

            enviarMensagem(auditoria);

            return resultado;
        } catch (Exception e) {
            final long tempoResposta = System.currentTimeMillis() - startTime;

            final ServicoExternoAuditoriaDTO auditoria = criarMensagemAuditoria(
                    config, tempoResposta, null, e);

            enviarMensagem(auditoria);

            throw e;
        }
    }

    /**
     * Serializes the query parameters and the result to JSON and falls back to toString() when
     * Jackson fails, so a non-serializable value still produces a record.
     */
    private ServicoExternoAuditoriaDTO criarMensagemAuditoria(
            final AuditServicoExternoConfig config,
            final long tempoResposta,
            final Object resultado,
            final Exception erro) {
        var sucesso = true;

        String parametrosConsulta;

        try {
            // A null parameter map becomes an empty string. The aspect passes an empty map for
            // methods without arguments, which serializes to {}.
            parametrosConsulta = config.getParametrosConsulta() != null
                    ? objectMapper.writeValueAsString(config.getParametrosConsulta())
                    : "";
        } catch (JsonProcessingException e) {
            log.error("Erro ao serializar parâmetros de consulta para auditoria. Usando representação toString()", e);

            parametrosConsulta = config.getParametrosConsulta() != null
                    ? config.getParametrosConsulta().toString()
                    : "";
        }

        String responseData = null;
        if (resultado != null) {
            try {
                final String resultadoJson = objectMapper.writeValueAsString(resultado);

                // The result is serialized even when it is not kept. With guardarResposta false,
                // it only goes to the debug log and responseData stays null.
                if (config.isGuardarResposta()) {
                    responseData = resultadoJson;
                } else {
                    log.debug("Resposta do serviço externo [{}] operação [{}]: {}",
                            config.getServico(), config.getOperacao(), resultadoJson);
                }
            } catch (JsonProcessingException e) {
                log.error("Erro ao serializar resultado para auditoria. Usando representação toString()", e);

                if (config.isGuardarResposta()) {
                    responseData = resultado.toString();
                } else {
                    log.debug("Resposta do serviço externo [{}] operação [{}]: {}",
                            config.getServico(), config.getOperacao(), resultado.toString());
                }
            }
        }

        // On the failure path resultado is null, so responseData ends up holding the exception's
        // full stack trace and sucesso becomes false.
        if (erro != null) {
            sucesso = false;
            responseData = ExceptionUtils.getStackTrace(erro);
        }

        return ServicoExternoAuditoriaDTO.builder()
                .servico(config.getServico())
                .operacao(config.getOperacao())
                .endpointUrl(config.getEndpointUrl())
                .metodoHttp(config.getMetodoHttp())
                .parametrosConsulta(parametrosConsulta)
                .responseData(responseData)
                .sucesso(sucesso)
                .tempoRespostaMs(tempoResposta)
                .dataHora(LocalDateTime.now())
                .username(SecurityUtils.getUsername())
                .ipAcesso(HeaderContextHolder.getRemoteAddress())
                .codigoErro(erro != null ? erro.getClass().getName() : null)
                .mensagemErro(erro != null ? erro.getMessage() : null)
                .modulo(HeaderContextHolder.getAppModulo()
                        .map(valor -> EnumUtils.getEnumIgnoreCase(Modulo.class, valor))
                        .orElse(this.getModulo()))
                .activeView(StringUtils.defaultIfBlank(
                        ContextHolder.getHeaderValueStr("ACTIVE_VIEW"),
                        ContextHolder.getHeaderValueStr("Referer")))
                .impersonatorId(TokenReaderUtils.getStringFromMapClaim("impersonator", "id"))
                .impersonatorUsername(TokenReaderUtils.getStringFromMapClaim("impersonator", "username"))
                .application(HeaderContextHolder.getApplication().orElse(null))
                .clientHost(TokenReaderUtils.getStringClaim("clientHost"))
                .clientId(TokenReaderUtils.getStringClaim("clientId"))
                .clientAddress(TokenReaderUtils.getStringClaim("clientAddress"))
                .build();
    }

    public void enviarMensagem(final ServicoExternoAuditoriaDTO auditoria) {
        try {
            // Each message gets a fresh random UUID and the CREATED action. The whole DTO goes in
            // as the JSON payload, and the destination comes from the DTO's aggregate type.
            rabbitMessageSender.getIfAvailable().send(OutboxEvent.builder()
                    .aggregateType(auditoria.getAggregateType())
                    .key(TenantContextHolder.getCurrentTenantId())
                    .payload(objectMapper.writeValueAsString(auditoria))
                    .action(OutboxActions.CREATED)
                    .occurredOn(LocalDateTime.now())
                    .id(UUID.randomUUID())
                    .build());

            log.debug("Mensagem de auditoria publicada para tópico: {}", auditoria.getAggregateType());
        } catch (Exception e) {
            log.error("Erro ao publicar mensagem de auditoria", e);
        }
    }

    /**
     * Reads multitenant.console.modulo. An unset or blank value gives OXY_UNKNOWN, and an
     * exception while resolving it is logged and also yields OXY_UNKNOWN.
     */
    private Modulo getModulo() {
        try {
            final var moduloConfig = environment.getProperty("multitenant.console.modulo", StringUtils.EMPTY);

            if (StringUtils.isNotBlank(moduloConfig)) {
                return Modulo.fromValue(moduloConfig);
            }

            return Modulo.OXY_UNKNOWN;
        } catch (Exception e) {
            log.error("Erro ao obter módulo para auditoria", e);
        }

        return Modulo.OXY_UNKNOWN;
    }
}
