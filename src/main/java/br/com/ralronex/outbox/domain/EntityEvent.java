/*
 * Contract for events that expose an identifier of a generic type.
 */
package br.com.ralronex.outbox.domain;

public interface EntityEvent<ID> {

    ID getId();
}
