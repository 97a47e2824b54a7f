/*
 * Module enum with one constant; fromValue matches names ignoring case and throws
 * IllegalArgumentException for any other value, null included.
 */
package br.com.ralronex.console.dto;

import java.util.Arrays;

public enum Modulo {
    OXY_UNKNOWN;

    public static Modulo fromValue(final String valor) {
        return Arrays.stream(values())
                .filter(modulo -> modulo.name().equalsIgnoreCase(valor))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Módulo desconhecido: " + valor));
    }
}
