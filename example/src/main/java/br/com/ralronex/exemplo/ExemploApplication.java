/*
 * Runnable Spring Boot example that sends an HTTP query through an annotated SEI client and logs
 * what reaches the audit topic. A GET on /processos/{numero}?ano= goes from ProcessoController to
 * ClienteSei.consultarProcesso. That method's @AuditServicoExterno annotation names the service,
 * endpoint and HTTP method of the call. OuvinteAuditoria binds its own queue to the
 * AUDITORIA_SERVICO_EXTERNO_TOPIC topic exchange and logs each message that arrives. Component
 * scanning covers all of br.com.ralronex, so beans from the other packages are picked up too.
 */
package br.com.ralronex.exemplo;

import br.com.ralronex.audit.annotation.AuditServicoExterno;
import br.com.ralronex.audit.dto.TipoServicoExterno;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.ExchangeTypes;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication(scanBasePackages = "br.com.ralronex")
public class ExemploApplication {

    public static void main(final String[] args) {
        SpringApplication.run(ExemploApplication.class, args);
    }

    /**
     * Stand-in for the SEI client: it calls no external service, it answers from its arguments.
     */
    @Component
    public static class ClienteSei {

        @AuditServicoExterno(servico = TipoServicoExterno.SEI, endpoint = "/sei/processos", httpMethod = HttpMethod.GET)
        public Map<String, Object> consultarProcesso(final String numero, final Integer ano) {
            // A blank number is rejected before any result is built; numero must not be null,
            // because a null would fail at isBlank with a NullPointerException.
            if (numero.isBlank()) {
                throw new IllegalArgumentException("Número do processo não informado");
            }

            // Map.of rejects null values, so ano must not be null here; through the controller,
            // ano is a required request parameter.
            return Map.of("numero", numero, "ano", ano, "situacao", "EM_TRAMITACAO");
        }
    }

    @RestController
    @RequiredArgsConstructor
    public static class ProcessoController {

        private final ClienteSei clienteSei;

        @GetMapping("/processos/{numero}")
        public Map<String, Object> consultar(@PathVariable final String numero, @RequestParam final Integer ano) {
            return clienteSei.consultarProcesso(numero, ano);
        }
    }

    /**
     * Stand-in for the auditing service that consumes these events: it only logs them.
     */
    @Slf4j
    @Component
    public static class OuvinteAuditoria {

        @RabbitListener(bindings = @QueueBinding(value = @Queue, key = "#", exchange = @Exchange(
                value = "AUDITORIA_SERVICO_EXTERNO_TOPIC", type = ExchangeTypes.TOPIC)))
        public void receber(final Message mensagem) {
            log.info("Auditoria recebida em AUDITORIA_SERVICO_EXTERNO_TOPIC, chave [{}]: {}",
                    mensagem.getMessageProperties().getReceivedRoutingKey(),
                    new String(mensagem.getBody(), StandardCharsets.UTF_8));
        }
    }
}
