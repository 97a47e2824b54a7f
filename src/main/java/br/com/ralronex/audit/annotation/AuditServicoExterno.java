/*
 * Method-level marker, read at runtime, that names the external service, endpoint and HTTP method
 * of a call; operacao defaults to empty.
 */
package br.com.ralronex.audit.annotation;

import br.com.ralronex.audit.dto.TipoServicoExterno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.http.HttpMethod;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditServicoExterno {

    TipoServicoExterno servico();

    String operacao() default "";

    String endpoint();

    HttpMethod httpMethod();
}
