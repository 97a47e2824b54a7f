package br.com.ralronex.audit.dto;

import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.outbox.domain.EntityEvent;
import br.com.ralronex.outbox.domain.Payload;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.http.HttpMethod;

/**
 * Audit event for external service access.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ServicoExternoAuditoriaDTO implements Payload, EntityEvent<UUID> {

    /**
     * UUID matches the EntityEvent type argument.
     */
    private UUID id;

    private TipoServicoExterno servico;
    private String operacao; // Description of the operation
    private String endpointUrl; // The URL being called
    private HttpMethod metodoHttp; // GET, POST, PUT, DELETE

    // User info
    private String username;
    private String ipAcesso;
    private Modulo modulo;

    private LocalDateTime dataHora;

    // Request details
    private String parametrosConsulta; // Query params or request body
    private String responseData; // Response data

    /**
     * Primitive, so a builder or no-args instance that never sets it reports false, meaning
     * failure.
     */
    private boolean sucesso; // Success or failure of the access
    /**
     * Boxed, so null means no time was recorded, distinct from zero.
     */
    private Long tempoRespostaMs; // Response time in milliseconds

    private String codigoErro; // Error code if any
    private String mensagemErro; // Error message if any

    private String activeView;

    private String impersonatorId;
    private String impersonatorUsername;

    // Client identification attributes
    private String application;
    private String clientHost;
    private String clientId;
    private String clientAddress;

    /**
     * Constant for every instance and independent of field values, so all audit events of this
     * class share one aggregate type.
     */
    public String getAggregateType() {
        return "AUDITORIA_SERVICO_EXTERNO_TOPIC";
    }
}
