/*
 * Checked exception holding the OCSP response status code of an unsuccessful answer; its message
 * is chosen from that code each time it is read.
 */
package com.app.ocsp;

import org.bouncycastle.ocsp.OCSPRespStatus;

public class OcspStatusException extends Exception {
    private final int status;

    public OcspStatusException(int status) {
        this.status = status;
    }

    public String getMessage() {
        switch (status) {
            case OCSPRespStatus.MALFORMED_REQUEST:
                return "Malformed request";
            case OCSPRespStatus.INTERNAL_ERROR:
                return "Internal error";
            case OCSPRespStatus.TRY_LATER:
                return "Try again later";
            // Code 4 has no label of its own and falls through to the default text, as does any
            // code not listed.
            case 4:

            default:
                return "Unknown status";
            case OCSPRespStatus.SIGREQUIRED:
                return "Signature required on ocsp request";
            case OCSPRespStatus.UNAUTHORIZED:
                return "Not authorized to query the server";
        }
    }
}
