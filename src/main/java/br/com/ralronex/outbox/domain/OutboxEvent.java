/*
 * Immutable, builder-made outbox record; RabbitMessageSender maps its fields onto the exchange,
 * the routing key and AMQP message properties.
 */
package br.com.ralronex.outbox.domain;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class OutboxEvent {

    private final UUID id;
    private final String aggregateType;
    private final String key;
    private final String payload;
    private final OutboxActions action;
    private final LocalDateTime occurredOn;
}
