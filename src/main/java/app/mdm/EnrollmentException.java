package app.mdm;

/**
 * An enrolment that the client refuses before or after asking the MDM.
 */
public final class EnrollmentException extends Exception {
    public EnrollmentException(String message) {
        super(message);
    }
}
