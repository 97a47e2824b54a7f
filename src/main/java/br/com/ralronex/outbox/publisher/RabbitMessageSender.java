/*
 * Publishes one outbox event to RabbitMQ as a single JSON message through the injected
 * RabbitTemplate.
 */
package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.OutboxEvent;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class RabbitMessageSender {

    private final RabbitTemplate rabbitTemplate;

    public void send(final OutboxEvent evento) {
        // aggregateType names the exchange, and a null key becomes an empty routing key. id,
        // action, payload and occurredOn must not be null, or this throws NullPointerException.
        // Timestamp.valueOf reads occurredOn in the JVM's default time zone. Broker errors
        // propagate to the caller.
        rabbitTemplate.send(evento.getAggregateType(), StringUtils.defaultString(evento.getKey()),
                MessageBuilder.withBody(evento.getPayload().getBytes(StandardCharsets.UTF_8))
                        .setContentType(MessageProperties.CONTENT_TYPE_JSON)
                        .setMessageId(evento.getId().toString())
                        .setType(evento.getAction().name())
                        .setTimestamp(Timestamp.valueOf(evento.getOccurredOn()))
                        .build());
    }
}
