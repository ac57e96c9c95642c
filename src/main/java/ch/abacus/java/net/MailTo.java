package ch.abacus.java.net;

import ch.abacus.java.New;
import ch.abacus.java.StringUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents a mailto. For example:
 * 
 * <pre>
 * <code>
 * MailTo url = MailTo.parse("mailto:foo@bar.com?subject=blah");
 * String subject = url.getSubject();
 * </code>
 * </pre>
 *
 * <p>
 * Recipients may be separated by ',' or ';' and are trimmed. The query
 * parameters to, cc, bcc, subject and body are recognized.
 * </p>
 */
public final class MailTo {

    public static final String MAILTO_SCHEME = "mailto:";

    @Nullable
    private final List<String> to;

    @Nullable
    private final List<String> cc;

    @Nullable
    private final List<String> bcc;

    @Nullable
    private final String subject;

    @Nullable
    private final String body;

    private MailTo(@Nullable List<String> to, @Nullable List<String> cc, @Nullable List<String> bcc, @Nullable String subject, @Nullable String body) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.body = body;
    }

    /**
     * The scheme check is case-sensitive, so "MAILTO:x@y" is not accepted.
     */
    public static boolean isMailTo(String url) {
        if (url != null && url.startsWith(MAILTO_SCHEME)) {
            return true;
        }

        return false;
    }
    
    @Nonnull
    public static MailTo parse(@Nonnull String url) {
        Objects.requireNonNull(url);
        if (!MailTo.isMailTo(url)) {
            throw new IllegalArgumentException("Not a mailto scheme: " + url);
        }

        List<String> to = null;
        List<String> cc = null;
        List<String> bcc = null;
        String subject = null;
        String body = null;

        String noScheme = url.substring(MAILTO_SCHEME.length());

        int qmPos = noScheme.indexOf('?');

        String params = null;

        if (noScheme.length() > 0) {
            // Before '?' a '+' is part of an address: only the % escapes are decoded there.
            if (qmPos == 0) {
                params = noScheme.substring(1);
            } else if (qmPos != -1) {
                // question mark found
                String recipients = noScheme.substring(0, qmPos);
                to = addRecipients(to, QueryParam.decode(recipients.replace("+", "%2B")));
                params = noScheme.substring(qmPos + 1);
            } else {
                to = addRecipients(to, QueryParam.decode(noScheme.replace("+", "%2B")));
            }
        }

        if (!StringUtil.isEmpty(params)) {
            Query query = new Query(params);
            for (int i = 0; i < query.size(); i++) {
                QueryParam param = query.get(i);

                switch (param.getKey()) {
                    // Every to, cc and bcc parameter adds to its list, and to adds after the
                    // recipients taken from before '?'. A repeated subject or body keeps the last
                    // value. Unknown keys are ignored.
                    case "to":
                        to = addRecipients(to, param.getValue());
                        break;

                    case "cc":
                        cc = addRecipients(cc, param.getValue());
                        break;

                    case "bcc":
                        bcc = addRecipients(bcc, param.getValue());
                        break;

                    case "subject":
                        subject = param.getValue();
                        break;

                    case "body":
                        body = param.getValue();
                        break;
                        
                    default:
                        break;
                }
            }
        }

        // Lists are wrapped read-only. Null is kept to mark a part that was absent, as distinct
        // from an empty list.
        return new MailTo(to != null ? Collections.unmodifiableList(to) : null, cc != null ? Collections.unmodifiableList(cc) : null, bcc != null ? Collections.unmodifiableList(bcc) : null, subject, body);
    }

    /**
     * @return the to recipients or null if the url has no to part.
     */
    @Nullable
    public List<String> getTo() {
        return to;
    }

    /**
     * @return the cc recipients or null if the url has no cc parameter.
     */
    @Nullable
    public List<String> getCc() {
        return cc;
    }

    /**
     * @return the bcc recipients or null if the url has no bcc parameter.
     */
    @Nullable
    public List<String> getBcc() {
        return bcc;
    }

    @Nullable
    public String getSubject() {
        return subject;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    /**
     * The list is created even for an empty value, so "cc=" gives an empty cc list, not null.
     */
    @Nonnull
    private static List<String> addRecipients(@Nullable List<String> recipients, @Nullable String value) {
        if (recipients == null) {
            recipients = New.arrayList();
        }

        if (!StringUtil.isEmpty(value)) {
            // "a@x; b@y,,c@z" gives [a@x, b@y, c@z]. Empty pieces are dropped and each kept piece
            // is trimmed.
            String[] values = value.split("[,;]");
            for (String val : values) {
                if (!StringUtil.isEmpty(val)) {
                    recipients.add(val.trim());
                }
            }
        }
        return recipients;
    }
   
}
