/*
 * Parses a level's tutorial script into event objects: loadTutorialEvents2 reads the resource,
 * splits it into space-separated tokens with quoted text kept as one token, and feeds them in
 * order to parseToken on the current event, starting a new event at each line break. The first
 * token of a line selects the type from typeNames or marks a comment, and later tokens are read by
 * that type according to tokenIndex. Comment lines are dropped, every other event is appended to
 * the caller's Vector, and toString renders an event for logging.
 */
import java.util.Vector;

/* one tutorial event, parsed from a tutorial events file */
public final class TutorialEvent {

    /* event type names, the index is the type */
    private static String[] typeNames = new String[]{ // index is type
            "text", "move", "switch", "pause", "load", "grow", "comment", "loadremote"
    };

    /**
     * Six values for a grow event, indexed by token position; null for every other type.
     */
    public byte newRow[] = null;
    /**
     * Index into typeNames, 6 for comment lines, or -1 when the first token names no known type.
     */
    public int type;
    /**
     * Kept when a line gives none; only pause lines set it.
     */
    public int duration = 5;
    /**
     * Move target or direction delta for moves, and the board number for load and loadremote
     * lines.
     */
    public int posX;
    public int posY;
    /**
     * Set when a move names a direction by letter rather than by coordinates.
     */
    public boolean directional = false;
    public int align = 33;
    public int width;
    public String message = null;

    /**
     * Position of the next token on this event's line; 0 means nothing was parsed yet, which lets
     * loadTutorialEvents2 skip blank lines.
     */
    int tokenIndex = 0;
    /**
     * A first token starting with either prefix turns the whole line into a comment.
     */
    private static final String[] commentPrefixes = new String[]{"#", "//"};
    /**
     * Counts message events during one load; reset at the start of loadTutorialEvents2.
     */
    static byte messageCount = 0;

    public TutorialEvent() {
        int[] cellPos = {0, 0};
    }

    // dump the contents of this object to a string.
    public final String toString() {
        StringBuffer sbuf = new StringBuffer();
        // An out-of-range type skips the name here and reaches the default case below.
        if (this.type >= 0 && this.type < typeNames.length)
            sbuf.append("type: ")
                    .append(typeNames[this.type])
                    .append("(")
                    .append(this.type)
                    .append(")");

        switch (type) {
            case 0: // MESSAGE
                sbuf
                        .append(", msg: '")
                        .append(this.message)
                        .append("'")
                        .append(", duration: ")
                        .append(this.duration)
                        .append(", posX: ")
                        .append(this.posX)
                        .append(", posY: ")
                        .append(this.posY)
                        .append(", width: ")
                        .append(this.width)
                        .append(", align: ")
                        .append(this.align);

                break;

            case 1: // MOVE
                sbuf
                        .append(", posX: ")
                        .append(this.posX)
                        .append(", posY: ")
                        .append(this.posY)
                        .append(", duration: ")
                        .append(this.duration);
                break;

            case 2: // SWITCH
                // nothing more needed for this one
                break;

            case 3: // PAUSE
                sbuf.append(", duration: ").append(this.duration);
                break;

            case 4: // LOAD
                sbuf.append(", load board ").append(this.posX);
                break;

            case 5: // GROW
                sbuf.append(", grow, new row: ");

                if (newRow == null)
                    sbuf.append("NULL NEW ROW!");
                else {
                    // Prints exactly six entries, the size parseToken creates for grow events.
                    for (int i = 0; i < 6; i++)
                        sbuf.append(newRow[i]).append(" ");
                }
                break;

            case 6: // COMMENT
                sbuf.append(": '")
                        .append(this.message)
                        .append("'");
                break;

            case 7: // loadremote
                sbuf.append(", load remote board ").append(this.posX);
                break;

            default:
                sbuf.append("INVALID TYPE: ").append(type);
        }

        return sbuf.toString();
    }

    // constants for tokenIndex
    private static final int T_EVENT = 0; // first token should be the event title
    /**
     * Both refer to the second token on a line, the first one after the event name.
     */
    private static final int T_MESSAGE = 1;
    private static final int T_MOVE = 1;

    private void parseToken(String token) {
        // The first token picks the type, matched case-insensitively; an unmatched, non-comment
        // name leaves type -1, whose later tokens match no case below, and such an event is still
        // added to the list.
        if (tokenIndex == T_EVENT) {
            String name = token.toLowerCase();
            type = -1;
            if (!isComment(name)) {
                for (int i = 0; i < typeNames.length; i++) {
                    if (typeNames[i].equals(name)) {
                        type = i;
                        break;
                    }
                }
            } else {
                type = 6; // COMMENT
            }
            // Grow rows start as 0..5, so a grow line with fewer than six values keeps these
            // defaults for the missing positions; value k on the line lands at newRow[k-1].
            if (type == 5) { // GROW
                // so that switch can assign directly
                newRow = new byte[]{0, 1, 2, 3, 4, 5};
            }
        }
        else {
            switch (type) {
                case 0: // MESSAGE
                    parseMessage(token);
                    break;

                case 1: // MOVE
                    parseDirection(token);
                    break;

                case 2: // SWITCH
                    break;

                case 3: // PAUSE
                    duration = Integer.parseInt(token);
                    break;

                case 4: // LOAD
                    posX = Integer.parseInt(token);
                    break;

                case 5: // GROW
                    newRow[tokenIndex - 1] = (byte) Integer.parseInt(token);
                    break;

                case 7:
                    posX = Integer.parseInt(token);
                    break;

                case 6: // COMMENT
                    break;
            }
        }
        // Incremented for every token, ignored ones included, so position-based parsing stays
        // aligned.
        tokenIndex++;
    }

    /**
     * Compares each prefix, "#" first, with the same number of leading characters of the token.
     */
    private static boolean isComment(String token) {
        for (int i = 0, u = commentPrefixes.length; i < u; i++) {

            String prefix = commentPrefixes[i];
            if (prefix.equals(token.substring(0, prefix.length())))
                return true;
        }
        return false;
    }

    /**
     * Only the second token is read, with its first and last characters removed as the surrounding
     * quotes; further tokens on the line are ignored.
     */
    private void parseMessage(String token) {
        if (tokenIndex == T_MESSAGE) {
            // remove quotes
            message = token.substring(1, token.length() - 1);
            messageCount++;
        }
    }

    /**
     * A token starting with a digit is a coordinate: the second token sets posX and the third
     * posY. Otherwise only its first letter counts, so "up", "U" and "u" all give (0, -1); an
     * unrecognised letter leaves posX and posY as they were but still sets directional.
     */
    private void parseDirection(String token) {
        char first = token.charAt(0);
        if (isDigit(first)) {
            if (tokenIndex == T_MOVE) {
                posX = Integer.parseInt(token);
            } else if (tokenIndex == T_MOVE + 1) {
                posY = Integer.parseInt(token);
            }
        } else {
            first = toLower(first);
            switch (first) {
                case 'u':
                    posX = 0;
                    posY = -1;
                    break;
                case 'd':
                    posX = 0;
                    posY = 1;
                    break;
                case 'l':
                    posX = -1;
                    posY = 0;
                    break;
                case 'r':
                    posX = 1;
                    posY = 0;
                    break;
            }
            directional = true;
        }
    }

    private static boolean isDigit(char c) {
        if (c >= '0' && c <= '9')
            return true;
        else
            return false;
    }

    /**
     * Adds the case offset to every character at or below 'Z', so only 'A'..'Z' map to lower case;
     * lowercase letters come back unchanged.
     */
    private static char toLower(char c) {
        if (c <= 'Z')
            return (char) (c + ('a' - 'A'));
        else
            return c;
    }

    /* simply parse all tokens as they come along and have a Token object
        * decide what to do */
    public static void loadTutorialEvents2(int level, Vector eventList) {
        // Reset so the count covers only this level's script.
        messageCount = 0;
        String fileName = "/tutEvents" + level + ".txt";
        String fileInput;
        try {
            // A read failure is logged and leaves eventList unchanged.
            fileInput = Mid.readResource(fileName);
        }

        catch (Throwable th) {
            com.altatro.redstar.client.extra.LogMidlet.log("loadTutorialEvents() " + fileName + ", " + th);
            return;
        }
        TutorialEvent event = new TutorialEvent();
        boolean quotes = false;
        StringBuffer buffer = new StringBuffer();
        char c;
        // Runs one step past the end with a synthetic '\n', so the last token and event are
        // flushed even without a trailing newline.
        for (int i = 0; i <= fileInput.length(); i++) {
            if (i == fileInput.length())
                c = '\n';
            else
                c = fileInput.charAt(i);
            if ((c == ' ' || c == '\n') && buffer.length() > 0) {
                // Inside quotes a space stays part of the token, and the quote closes once the
                // buffer ends with '"' at a separator: text "Hi there" gives the single token "Hi
                // there" with its quotes, which parseMessage strips. A newline inside open quotes
                // is dropped and the token continues on the next line.
                if (quotes) {
                    if (buffer.charAt(buffer.length() - 1) == '"') {
                        quotes = false;
                    } else if (c == ' ') {
                        buffer.append(c);
                    }
                }
                if (!quotes) {
                    String token = buffer.toString();
                    buffer.delete(0, buffer.length());
                    event.parseToken(token);
                    if (c == '\n') { // a line break ends the event, the next line starts a new one
                        if (event.type != 6) // '6' means COMMENT
                            eventList.addElement(event);
                        event = new TutorialEvent();
                    }
                }
            } else if (c == '\n' && event.tokenIndex > 0) { // line break after a trailing space
                if (event.type != 6) // '6' means COMMENT
                    eventList.addElement(event);
                event = new TutorialEvent();
            } else if (c >= 32) { // control chars are merely ignored, we only append printable characters
                buffer.append(c); // append all chars until c == ' '
                // Every quote sets the flag, the closing one included; only the separator check
                // above clears it.
                if (c == '"')
                    quotes = true;
            }
        }
    }
}
