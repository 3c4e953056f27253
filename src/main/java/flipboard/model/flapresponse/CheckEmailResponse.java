package flipboard.model.flapresponse;

/** Whether an email can be used to sign up. */
public class CheckEmailResponse extends FlipboardBaseResponse {
    public boolean valid;
}
