package br.com.ralronex.audit.dto;

/**
 * Types of external services to audit.
 */
public enum TipoServicoExterno {
    /**
     * Values for the servico field of the external service audit DTO.
     */
    INFOCONV,
    SEI,
    WEBSERVICE_SENIOR,
    NEGATIVACAO
}
