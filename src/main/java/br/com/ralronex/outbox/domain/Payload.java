/*
 * Empty marker interface in the outbox domain package.
 */
package br.com.ralronex.outbox.domain;

public interface Payload {
}
