/*
 * Outbox event actions; RabbitMessageSender sends the constant's name as the AMQP message type.
 */
package br.com.ralronex.outbox.domain;

public enum OutboxActions {
    CREATED
}
