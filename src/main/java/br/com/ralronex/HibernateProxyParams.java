/*
 * Holds a list of objects and an EntityManager in final fields, set by the Lombok-generated
 * two-argument constructor and read through generated getters.
 */
package br.com.ralronex;

import java.util.List;

import javax.persistence.EntityManager;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@RequiredArgsConstructor
public final class HibernateProxyParams {

    private static final Logger LOG = LoggerFactory.getLogger(HibernateProxyParams.class);

    private final List<Object> copies;
    private final EntityManager entityManager;
}
