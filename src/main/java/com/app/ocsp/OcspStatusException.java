package com.app.ocsp;

public class OcspStatusException extends Exception {
    private final int status;

    public OcspStatusException(int status) {
        this.status = status;
    }

    public String getMessage() {
        // These are the OCSP response status codes; HttpOcspClient never passes 0 here.
        switch (status) {
            case 1:
                return "Malformed request";
            case 2:
                return "Internal error";
            case 3:
                return "Try again later";
            // OCSP leaves 4 unused, so it falls through to the default message.
            case 4:

            default:
                return "Unknown status";
            case 5:
                return "Signature required on ocsp request";
            case 6:
                return "Not authorized to query the server";
        }
    }
}
