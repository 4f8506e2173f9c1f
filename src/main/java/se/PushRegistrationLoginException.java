/*
 * Subclass for the missing-login case, so callers can catch it apart from other registration
 * errors.
 */
package se;

/**
 * A push-device registration needs a logged-in user and there is none.
 */
public class PushRegistrationLoginException extends PushRegistrationException {

    public PushRegistrationLoginException(String message) {
        super(message);
    }
}
