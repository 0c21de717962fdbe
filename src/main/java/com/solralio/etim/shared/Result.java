/*
 * Enumerates failure outcomes, each with a text description and a termination status; every
 * constant maps to TerminationStatus.FAILURE, and ERROR and ENGINE share the description "ERROR".
 */
package com.solralio.etim.shared;

public enum Result
{
    ERROR("ERROR", TerminationStatus.FAILURE),
    CANCEL("CANCELED", TerminationStatus.FAILURE),
    PARAM("PARAM_ERROR",TerminationStatus.FAILURE),
    INTERNAL("INTERNAL_ERROR", TerminationStatus.FAILURE),
    ENGINE("ERROR", TerminationStatus.FAILURE),
    DEVICE("DEVICE_ERROR", TerminationStatus.FAILURE);
    
    public final String description;
    public final TerminationStatus terminationStatus;
    
    private Result(String description, TerminationStatus terminationStatus)
    {
        this.description = description;
        this.terminationStatus = terminationStatus;
    }
}
