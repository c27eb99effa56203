/*
 * Adds the generated derivation code string to the return code and dynamic vector that
 * GenericResponse keeps.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a derivation code generation.
 */
public class GenerateDerivationCodeResponse extends GenericResponse {

    private final String derivationCode;

    public GenerateDerivationCodeResponse(int returnCode, String derivationCode, byte[] dynamicVector) {
        // The dynamic vector goes to GenericResponse and is read back through getDynamicVector.
        super(returnCode, dynamicVector);
        this.derivationCode = derivationCode;
    }

    public String getDerivationCode() {
        return derivationCode;
    }
}
