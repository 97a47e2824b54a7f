/*
 * Intercepts each method annotated with AuditServicoExterno and turns the annotation's attributes
 * and the call's named arguments into an AuditServicoExternoConfig. It then runs the real method
 * inside ServicoExternoAuditoriaWrapper, which times the call and audits it. The wrapper accepts
 * only a Supplier, so checked exceptions from proceed are rethrown without wrapping, and the
 * caller still sees them.
 */
package br.com.ralronex;

import br.com.ralronex.audit.annotation.AuditServicoExterno;
import br.com.ralronex.audit.domain.AuditServicoExternoConfig;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Slf4j
@RequiredArgsConstructor
public class AuditServicoExternoAspect {

    private final ServicoExternoAuditoriaWrapper auditoriaWrapper;
    private final Environment environment;

    @Around("@annotation(br.com.ralronex.audit.annotation.AuditServicoExterno)")
    public Object auditarServicoExterno(final ProceedingJoinPoint joinPoint) {
        final Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        final AuditServicoExterno annotation = method.getAnnotation(AuditServicoExterno.class);

        final Object[] args = joinPoint.getArgs();
        final String[] paramNames = ((MethodSignature) joinPoint.getSignature()).getParameterNames();

        final AuditServicoExternoConfig config = AuditServicoExternoConfig.builder()
                .servico(annotation.servico())
                .operacao(determinarOperacao(joinPoint, annotation))
                .endpointUrl(annotation.endpoint())
                .metodoHttp(annotation.httpMethod())
                .parametrosConsulta(getParametros(args, paramNames))
                .build();

        return auditoriaWrapper.executarComAuditoria(config, () -> {
            try {
                return joinPoint.proceed();
            } catch (Throwable e) {
                // Checked exceptions pass through ExceptionUtils.rethrow unchanged; the compiler
                // treats that call as returning a value. Any other Throwable, such as an Error, is
                // wrapped in a RuntimeException so the Supplier can throw it.
                if (e instanceof Exception ex) {
                    return ExceptionUtils.rethrow(ex);
                }

                throw new RuntimeException(e);
            }
        });
    }

    /**
     * A non-blank operacao attribute wins. A blank or whitespace-only value falls back to the
     * intercepted method's name.
     */
    private String determinarOperacao(
            final ProceedingJoinPoint joinPoint,
            final AuditServicoExterno annotation) {
        if (StringUtils.isNotBlank(annotation.operacao())) {
            return annotation.operacao();
        }

        return joinPoint.getSignature().getName();
    }

    /**
     * Builds an insertion-ordered map from parameter name to argument; for example, names (id,
     * cpf) with args (42, "abc") give {id=42, cpf=abc}. A call with no arguments yields the empty
     * map from Collections.
     */
    private Map<String, Object> getParametros(final Object[] args, final String[] paramNames) {
        if (args.length == 0) {
            return Collections.emptyMap();
        }

        final Map<String, Object> parametros = new LinkedHashMap<>();
        // Stops at the shorter of the two arrays, so a length mismatch never indexes past either
        // one.
        for (int i = 0; i < paramNames.length && i < args.length; i++) {
            parametros.put(paramNames[i], args[i]);
        }

        return parametros;
    }
}
