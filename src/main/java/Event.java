/**
 * A WML card event: ontimer, onenterforward or onenterbackward, from a card attribute or an
 * onevent element.
 */
public final class Event {

    /**
     * The event name. The other fields start as no action, no refresh and no variables.
     */
    String type = null;
    /**
     * Index of the action Envelope in Deck.resources, or -1 when the event has no action.
     */
    int actionIndex = -1;
    /**
     * 1 when the event holds a refresh element; only then are its setvar values kept.
     */
    int refresh = 0;
    /**
     * The setvar values of a refresh, a Hashtable of name to value.
     */
    Object variables = null;

    public Event(String type) {
        this.type = type;
    }
}
