/*
 * Converts HTML, pulled one character at a time from the subclass's read(), into plain text handed
 * to its writeString and writeChar. convert() drives the loop: a '<' goes through getTag and
 * tagType, which may emit layout text and return a seed for the whitespace counter; a '&' goes
 * through getSpecial and the entity table; other characters are written with whitespace runs
 * collapsed. Every output passes through write or writeAdditionalText, which apply the textOnly
 * body filter and the optional newline filter. mInBody, mIgnoreTag, mFirstCharacter and
 * mNewLineBuffer change as a stream is read and are not reset by convert().
 */
package ch.abacus.java;

import java.io.IOException;
import java.util.HashMap;

abstract class BaseHTML2TextConverter {

    /**
     * Number of underscores written for an <hr> tag.
     */
    public static final int OUTWIDTH = 80;

    /**
     * When true, bold and italic text is bracketed, and images without alt text show their src.
     */
    private final boolean mShowMarks;
    /**
     * When true, write() emits only inside the body, writeAdditionalText emits nothing, and only '
     * ' counts as whitespace.
     */
    private final boolean mTextOnly;
    /**
     * Set by <body ...> and cleared by </body>; only consulted in textOnly mode.
     */
    private boolean mInBody;
    /**
     * While above zero, convert() skips all non-tag characters; tagType increments it on <style>
     * and decrements it on </style>, but only when isIgnoreStyleTag() is false.
     */
    private final MutableInt mIgnoreTag = new MutableInt();
    /**
     * True right after a tag until visible text or an entity is written.
     */
    private boolean mFirstCharacter;
    private boolean mIgnoreStyleTag = true;
    private boolean mAvoidMultipleEmptyLines;
    /**
     * Collects the newline characters seen since the last character that is neither a newline nor
     * a space.
     */
    private final StringBuilder mNewLineBuffer = new StringBuilder();

    public BaseHTML2TextConverter(boolean showMarks, boolean textOnly) {
        mShowMarks = showMarks;
        mTextOnly = textOnly;
    }

    public boolean isIgnoreStyleTag() {
        return mIgnoreStyleTag;
    }

    /**
     * Default: true.
     */
    public void setIgnoreStyleTag(boolean ignoreStyleTag) {
        this.mIgnoreStyleTag = ignoreStyleTag;
    }

    public boolean isAvoidMultipleEmptyLines() {
        return mAvoidMultipleEmptyLines;
    }

    public void setAvoidMultipleEmptyLines(boolean avoidMultipleEmptyLines) {
        this.mAvoidMultipleEmptyLines = avoidMultipleEmptyLines;
    }


    /**
     * Called after convert() has consumed the '<'; reads up to the closing '>' and returns the tag
     * wrapped in '<' and '>'.
     */
    private String getTag() throws IOException {
        StringBuilder sb = new StringBuilder();
        int lastc = 0, firstc = 0;
        int c;

        sb.append('<');
        // A '>' directly after '%' does not end the tag unless the tag itself began with '%'; in
        // <a href="<%x%>"> only the final '>' ends it, while <%x%> ends at its own '%>'.
        while (((c = read()) != '>') || lastc == '%' && firstc != '%') {
            // At end of input the partial tag is still closed with '>'.
            if (c == -1)
                break;
            if (firstc == 0)
                firstc = c;
            lastc = c;
            sb.append((char) c);
        }
        sb.append('>');
        return sb.toString();
    }

    protected abstract int read() throws IOException;

    /**
     * Reads an entity name after '&' and consumes the ';', returning "lt" for "&lt;". A name that
     * grows longer than the longest table entry, or that contains a space, is returned with a
     * leading '&', so convert() writes it out as raw text: "& b" gives "& ".
     */
    private String getSpecial() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        int count = 0;

        // End of input ends the name like ';' does.
        while ((c = read()) != ';' && c != -1) {
            count++;
            sb.append((char) c);
            // With a longest entry of six characters, "&abcdefgh" stops after "abcdefg" and
            // returns "&abcdefg"; the remaining "h" is read as normal text.
            if (count > LONGEST_SPECIAL_TAG) {
                sb.insert(0, '&');
                break;
            }
            if (c == ' ') {
                sb.insert(0, '&');
                break;
            }
        }
        return sb.toString();
    }

    protected abstract void writeString(String s) throws IOException;

    protected abstract void writeChar(char c) throws IOException;

    private static class SpecialTag {

        private final String mTag;
        private final String mResult;

        public SpecialTag(String tag, String result) {
            mTag = tag;
            mResult = result;
        }

        public String getTag() {
            return mTag;
        }

        public String getResult() {
            return mResult;
        }

    }

    /**
     * Used for layout text produced by tags; unlike write(), it is not gated by mInBody, and in
     * textOnly mode nothing is written at all.
     */
    private void writeAdditionalText(String s) throws IOException {
        if (!mTextOnly) {
            writeString(checkNewLine(s));
        }
    }

    /**
     * In textOnly mode, text outside <body> is dropped.
     */
    private void write(String s) throws IOException {
        if (mTextOnly) {
            if (mInBody) {
                writeString(checkNewLine(s));
            }
        } else {
            writeString(checkNewLine(s));
        }
    }

    /**
     * Filters a string one character at a time through checkNewLine(char), so the newline state
     * carries across separate writes; null becomes an empty string.
     */
    private String checkNewLine(String s) {
        if (s == null) {
            return "";
        }
        if (mAvoidMultipleEmptyLines) {
            StringBuilder sb = new StringBuilder();
            for (char c : s.toCharArray()) {
                if (checkNewLine(c)) {
                    sb.append(c);
                }
            }
            return sb.toString();
        } else {
            return s;
        }
    }

    /**
     * Spaces keep the buffer, so a line that holds only spaces still counts as empty; any other
     * character clears it. Returns false once the buffer starts with three \n, three \r or three
     * \r\n pairs. With "\n\n\n\n", the first two newlines pass and the rest are dropped, which
     * leaves at most one empty line.
     */
    private boolean checkNewLine(char c) {
        if (mAvoidMultipleEmptyLines) {
            if (c == '\n' || c == '\r') {
                mNewLineBuffer.append(c);
            } else {
                if (c != ' ') {
                    StringUtil.clear(mNewLineBuffer);
                }
            }
            String newLines = mNewLineBuffer.toString();

            return !(newLines.startsWith("\r\n\r\n\r\n") || newLines.startsWith("\n\n\n") || newLines.startsWith("\r\r\r"));
        } else {
            return true;
        }
    }

    /**
     * Same gating as write(String), applied to one character.
     */
    private void write(char c) throws IOException {
        if (mTextOnly) {
            if (mInBody) {
                if (checkNewLine(c)) {
                    writeChar(c);
                }
            }
        } else {
            if (checkNewLine(c)) {
                writeChar(c);
            }
        }
    }

    /**
     * Gets the lower-cased tag with its brackets, and the tag as read for attribute values that
     * are written out (alt, src). The return value seeds convert()'s whitespace
     * counter outside textOnly mode: 0 lets the next whitespace write a space, 1 suppresses
     * whitespace until the next text, -1 drops the first whitespace and lets the second write a
     * space.
     */
    private int tagType(String str, String original) throws IOException {
        int space = 0;

        if (str.equals("<html>")) {
            space += 1;
        } else if (str.startsWith("<body ") || str.equals("<body>")) {
            mInBody = true;
            space += 1;
        } else if (str.equals("</body>")) {
            mInBody = false;
            space += 1;
        } else if (str.equals("</style>")) {
            if (!isIgnoreStyleTag()) {
                mIgnoreTag.decrement();
            }
        } else if (str.equals("<style>")) {
            if (!isIgnoreStyleTag()) {
                //yes warning VERY context sensitive!
                mIgnoreTag.increment();
            }
        } else if (str.equals("</head>")) {
            space += 1;
        } else if (str.equals("<center>")) {
            writeAdditionalText("\n");
            space += 1;
        } else if (str.equals("</center>")) {
            writeAdditionalText("\n");
            space += 1;
        } else if ((str.startsWith("<p ")) || (str.equals("<p>"))) {
            writeAdditionalText("\n\n");
            space -= 1;
        } else if (str.equals("</p>")) {
            // mFirstCharacter still holds from the previous tag, so a newline is written only when
            // text followed that tag.
            if (mTextOnly) {
                if (!mFirstCharacter) {
                    write("\n");
                }
            }
        } else if (str.startsWith("<br")) {
            // Uses write rather than writeAdditionalText, so line breaks also appear in textOnly
            // output inside the body.
            write("\n");
            space -= 1;
        } else if (str.startsWith("<hr")) {
            for (int i = 0; i < OUTWIDTH; i++) {
                writeAdditionalText("_");
            }
            writeAdditionalText("\n\n");
            space += 1;
        } else if (str.startsWith("<h")) {
            if (str.length() == 4) {
                writeAdditionalText("\n");
            }
            space += 1;
        } else if (str.startsWith("</h")) {
            if (str.length() == 5) {
                writeAdditionalText("\n");
            }
            space += 1;
        } else if (str.startsWith("<img")) {
            // The position found in the lower-cased copy is used to slice the tag as read, so the
            // alt or src value keeps its case.
            int ix = StringUtil.startBehind(str, "alt=\"");
            if (ix > -1) {
                writeAdditionalText(StringUtil.substring(original, ix, str.indexOf("\"", ix)));
                space += 1;
            } else if (mShowMarks) {
                ix = StringUtil.startBehind(str, "src=\"");
                if (ix > -1) {
                    writeAdditionalText("[IMAGE ");
                    writeAdditionalText(StringUtil.substring(original, ix, str.indexOf("\"", ix)));
                    writeAdditionalText("]");
                    space += 1;
                }
            }
        } else if (str.equals("<dl>")) {
            space += 1;
        } else if (str.equals("</dl>")) {
            writeAdditionalText("\n");
            space += 1;
        } else if (str.startsWith("<dd")) {
            writeAdditionalText("\n\t\t");
        } else if (str.startsWith("<dt")) {
            writeAdditionalText("\t");
        } else if (str.startsWith("<li ") || str.equals("<li>")) {
            writeAdditionalText("\n\t\t");
        } else if (str.equals("<ul>")) {
            space += 1;
        } else if (str.equals("</ul>")) {
            writeAdditionalText("\n");
            space += 1;
        } else if (str.equals("<ol>")) {
            space += 1;
        } else if (str.equals("</ol>")) {
            writeAdditionalText("\n");
            space += 1;
        } else if (str.startsWith("<table")) {
            writeAdditionalText("\n");
            space += 1;
        } else if (str.equals("</table>")) {
            writeAdditionalText("\n");
            space += 1;
        } else if (str.startsWith("<th ") || str.equals("<th>")) {
            writeAdditionalText("\n\t");
            space += 1;
        } else if (str.equals("</th>")) {
            writeAdditionalText("\n");
            space += 1;
        } else if (str.startsWith("<tr")) {
            writeAdditionalText("\t");
            space += 1;
        } else if (str.equals("</tr>")) {
            writeAdditionalText("\n");
            space += 1;
        } else if (str.equals("<blink>")) {
            space += 1;
        } else if (str.equals("</blink>")) {
            space += 1;
        } else if (str.startsWith("<img")) {
            space += 1;
        } else if (str.startsWith("<a href")) {
            space += 1;
        } else if (str.startsWith("<form")) {
            space += 1;
        } else if (str.startsWith("</form")) {
            writeAdditionalText("\n");
            space += 1;
        } else if (str.equals("<b>")) {
            if (mShowMarks) {
                writeAdditionalText("[");
                space += 1;
            }
        } else if (str.equals("</b>")) {
            if (mShowMarks) {
                writeAdditionalText("]");
                space += 1;
            }
        } else if (str.equals("<i>")) {
            if (mShowMarks) {
                writeAdditionalText("{");
                space += 1;
            }
        } else if (str.equals("</i>")) {
            if (mShowMarks) {
                writeAdditionalText("}");
                space += 1;
            }
        }

        return space;
    }

    /**
     * Entity names are matched case-sensitively ("auml" and "Auml" give different letters); only
     * some numeric forms are listed, and other numeric ones are handled in convert().
     */
    private static final SpecialTag[] mSpecialTagsArray = new SpecialTag[]{
            new SpecialTag("lt", "<"),
            new SpecialTag("#60", "<"),
            new SpecialTag("gt", ">"),
            new SpecialTag("#62", ">"),
            new SpecialTag("amp", "&"),
            new SpecialTag("#38", "&"),
            new SpecialTag("nbsp", " "),
            new SpecialTag("quot", "\""),
            new SpecialTag("#34", "\""),
            new SpecialTag("copy", "[Copyright]"),
            new SpecialTag("#169", "[Copyright]"),
            new SpecialTag("reg", "[Registered]"),
            new SpecialTag("#174", "[Registered]"),
            new SpecialTag("trade", "[Trademark]"),
            new SpecialTag("#153", "[Trademark]"),
            new SpecialTag("agrave", "\u00e0"),
            new SpecialTag("aacute", "\u00e1"),
            new SpecialTag("acirc", "\u00e2"),
            new SpecialTag("atilde", "\u00e3"),
            new SpecialTag("auml", "\u00e4"),
            new SpecialTag("Agrave", "\u00c0"),
            new SpecialTag("Aacute", "\u00c1"),
            new SpecialTag("Acirc", "\u00c2"),
            new SpecialTag("Atilde", "\u00c3"),
            new SpecialTag("Auml", "\u00c4"),
            new SpecialTag("ouml", "\u00f6"),
            new SpecialTag("Ouml", "\u00d6"),
            new SpecialTag("uuml", "\u00fc"),
            new SpecialTag("Uuml", "\u00dc"),
            new SpecialTag("egrave", "\u00e8"),
            new SpecialTag("eacute", "\u00e9"),
            new SpecialTag("euro", "\u20ac"),
            new SpecialTag("szlig", "\u00df"),
            new SpecialTag("iexcl", "\u00A1"),
            new SpecialTag("cent", "\u00A2"),
            new SpecialTag("pound", "\u00A3"),
            new SpecialTag("curren", "\u00A4"),
            new SpecialTag("yen", "\u00A5"),
            new SpecialTag("brvbar", "\u00A6"),
            new SpecialTag("sect", "\u00A7"),
            new SpecialTag("uml", "\u00A8"),
            new SpecialTag("ordf", "\u00AA"),
            new SpecialTag("laquo", "\u00AB"),
            new SpecialTag("not", "\u00AC"),
            new SpecialTag("shy", "\u00AD"),
            new SpecialTag("macr", "\u00AF"),
            new SpecialTag("deg", "\u00B0"),
            new SpecialTag("plusmn", "\u00B1"),
            new SpecialTag("sup2", "\u00B2"),
            new SpecialTag("sup3", "\u00B3"),
            new SpecialTag("acute", "\u00B4"),
            new SpecialTag("micro", "\u00B5"),
            new SpecialTag("para", "\u00B6"),
            new SpecialTag("middot", "\u00B7"),
            new SpecialTag("cedil", "\u00B8"),
            new SpecialTag("sup1", "\u00B9"),
            new SpecialTag("ordm", "\u00BA"),
            new SpecialTag("raquo", "\u00BB"),
            new SpecialTag("frac14", "\u00BC"),
            new SpecialTag("frac12", "\u00BD"),
            new SpecialTag("frac34", "\u00BE"),
            new SpecialTag("iquest", "\u00BF"),
            new SpecialTag("Aring", "\u00C5"),
            new SpecialTag("AElig", "\u00C6"),
            new SpecialTag("Ccedil", "\u00C7"),
            new SpecialTag("Egrave", "\u00C8"),
            new SpecialTag("Eacute", "\u00C9"),
            new SpecialTag("Ecirc", "\u00CA"),
            new SpecialTag("Euml", "\u00CB"),
            new SpecialTag("Igrave", "\u00CC"),
            new SpecialTag("Iacute", "\u00CD"),
            new SpecialTag("Icirc", "\u00CE"),
            new SpecialTag("Iuml", "\u00CF"),
            new SpecialTag("ETH", "\u00D0"),
            new SpecialTag("Ntilde", "\u00D1"),
            new SpecialTag("Ograve", "\u00D2"),
            new SpecialTag("Oacute", "\u00D3"),
            new SpecialTag("Ocirc", "\u00D4"),
            new SpecialTag("Otilde", "\u00D5"),
            new SpecialTag("times", "\u00D7"),
            new SpecialTag("Oslash", "\u00D8"),
            new SpecialTag("Ugrave", "\u00D9"),
            new SpecialTag("Uacute", "\u00DA"),
            new SpecialTag("Ucirc", "\u00DB"),
            new SpecialTag("Yacute", "\u00DD"),
            new SpecialTag("THORN", "\u00DE"),
            new SpecialTag("aring", "\u00E5"),
            new SpecialTag("aelig", "\u00E6"),
            new SpecialTag("ccedil", "\u00E7"),
            new SpecialTag("ecirc", "\u00EA"),
            new SpecialTag("euml", "\u00EB"),
            new SpecialTag("igrave", "\u00EC"),
            new SpecialTag("iacute", "\u00ED"),
            new SpecialTag("icirc", "\u00EE"),
            new SpecialTag("iuml", "\u00EF"),
            new SpecialTag("eth", "\u00F0"),
            new SpecialTag("ntilde", "\u00F1"),
            new SpecialTag("ograve", "\u00F2"),
            new SpecialTag("oacute", "\u00F3"),
            new SpecialTag("ocirc", "\u00F4"),
            new SpecialTag("otilde", "\u00F5"),
            new SpecialTag("divide", "\u00F7"),
            new SpecialTag("oslash", "\u00F8"),
            new SpecialTag("ugrave", "\u00F9"),
            new SpecialTag("uacute", "\u00FA"),
            new SpecialTag("ucirc", "\u00FB"),
            new SpecialTag("yacute", "\u00FD"),
            new SpecialTag("thorn", "\u00FE"),
            new SpecialTag("yuml", "\u00FF"),
    };

    private static final HashMap<String, SpecialTag> mSpecialTags = new HashMap<>(mSpecialTagsArray.length);
    /**
     * Length of the longest entity name, which getSpecial uses as its cut-off; set in the static
     * block below.
     */
    private static final int LONGEST_SPECIAL_TAG;

    static {
        // Fills the lookup map from the array and records the longest name.
        int lst = 0;
        for (SpecialTag specialTag : mSpecialTagsArray) {
            mSpecialTags.put(specialTag.getTag(), specialTag);
            if (specialTag.getTag().length() > lst) {
                lst = specialTag.getTag().length();
            }
        }
        LONGEST_SPECIAL_TAG = lst;
    }

    /**
     * Expects the bare name without '&' and ';', as in "nbsp".
     */
    public static boolean isCharTagAvailable(String tag) {
        return tag != null && mSpecialTags.containsKey(tag);
    }

    public void convert() throws IOException {
        // Counts whitespace since the last text, seeded by tagType after each tag; only the step
        // to 1 writes or defers a space.
        int space = 0;
        mFirstCharacter = false;
        // In textOnly mode, a single space is deferred until the next visible character, so spaces
        // that directly precede a tag are dropped.
        boolean writeSpaceBeforeNext = false;
        int c;

        while ((c = read()) != -1) {
            if (c == '<') {
                String tag = getTag();
                // The lower-cased copy is matched against tag names; the tag as read supplies
                // attribute values.
                space = tagType(tag.toLowerCase(), tag);

                mFirstCharacter = true;
                writeSpaceBeforeNext = false;
            } else {
                // Tags are still processed while text is skipped, so a closing </style> can lower
                // the counter again.
                if (mIgnoreTag.get() > 0) {
                    continue;
                }
                if (c == '&') {
                    if (writeSpaceBeforeNext) {
                        write(" ");
                        writeSpaceBeforeNext = false;
                    }
                    String sc = getSpecial();
                    SpecialTag st = mSpecialTags.get(sc);
                    if (st != null) {
                        write(st.getResult());
                        mFirstCharacter = false;
                    } else {
                        if (sc.startsWith("#")) {
                            try {
                                // An unlisted numeric reference such as "#233" is written as that
                                // char; one that does not parse, such as "#x41", writes nothing.
                                write((char) Integer.parseInt(sc.substring(1)));
                            } catch (NumberFormatException e) {
                            }
                            mFirstCharacter = false;
                        } else {
                            // Only names cut off by getSpecial start with '&'; an unknown name
                            // like "&foo;" is dropped.
                            if (sc.startsWith("&")) {
                                write(sc);
                                mFirstCharacter = false;
                            }
                        }
                    }

                    space = 0;
                } else {
                    // Outside textOnly mode every whitespace character counts and the first one
                    // writes a space at once: after <p> (seed -1), "\n  x" writes nothing for
                    // '\n', a space for the first ' ', nothing for the second, then 'x'.
                    if (Character.isWhitespace((char) c)) {
                        if (mTextOnly) {
                            if (c == ' ') {
                                space += 1;
                                if (space == 1) {
                                    // A space right after a tag is never deferred, so leading
                                    // spaces after a tag are dropped.
                                    if (!mFirstCharacter) {
                                        writeSpaceBeforeNext = true;
                                    }
                                }
                            }
                        } else {
                            space += 1;
                            if (space == 1) {
                                write(" ");
                            }
                        }
                    } else {
                        if (writeSpaceBeforeNext) {
                            write(" ");
                            writeSpaceBeforeNext = false;
                        }
                        // Writes the character and resets the counter, so the next whitespace run
                        // produces one space again.
                        write((char) c);
                        space = 0;
                        mFirstCharacter = false;
                    }
                }
            }
        }
    }

    public boolean isShowMarks() {
        return mShowMarks;
    }

    public boolean isTextOnly() {
        return mTextOnly;
    }

}
