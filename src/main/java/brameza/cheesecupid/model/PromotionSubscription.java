/*
 * Write-only sweepstakes entry: values go in through setters and there are no getters, so the
 * field names themselves become the JSON keys, and renaming a field changes what is posted.
 */
package brameza.cheesecupid.model;

/**
 * A sweepstakes entry, posted as the JSON of its fields.
 */
public class PromotionSubscription {

    private String firstname;
    private String lastname;
    private String email;
    private boolean subscribe;
    private String contest;

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public void setContest(String contest) {
        this.contest = contest;
    }
}
