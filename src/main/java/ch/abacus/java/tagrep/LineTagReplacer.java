package ch.abacus.java.tagrep;

import ch.abacus.java.Converter;
import ch.abacus.java.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p/>
 * The idea is to use this class to build a simple template-engine.
 * <p/>
 * To control which lines where replaced, we use commands at the start of a line.
 * A command starts always with a # following on control-letter.
 * These are the commands:
 * <p/>
 * * #if <expression>: if expression evaluates to true, all lines to the next #End or #Else command, are replaced.
 * * #else or  #end: 1 #end command closes an #if command. #else closes an #if part and starts a new part to replace until the #end command.
 * * #list <expression>,<delimiter of multiple items>: repeat lines for a List of items
 * <p/>
 * On an error in the replacer, the tag is replaced by an empty string.
 **/
public class LineTagReplacer implements Converter<String,String> {

    private static final Logger LOG = Logger.getLogger(LineTagReplacer.class.getSimpleName());

    public static final String WINDOWS_NEWLINE = "\r\n";
    public static final String UNIX_NEWLINE = "\n";
    public static final String MAC_NEWLINE = "\r";
    public static final String CURRENT_JAVAVM_NEWLINE = System.getProperty("line.separator");

    private final ReplaceInterface mReplacer;
    private final String mNewLine;

    public LineTagReplacer(@Nonnull ReplaceInterface replacer) {
        this(replacer, CURRENT_JAVAVM_NEWLINE);
    }

    public LineTagReplacer(@Nonnull ReplaceInterface replacer, @Nonnull String newLine) {
        mReplacer = replacer;
        mNewLine = newLine;
    }

    /**
     * Returns null for plain lines. Matching is case-insensitive and by prefix only, so "#endif"
     * counts as END.
     */
    private static CMD getCMD(@Nonnull String line) {
        // check for Commands at the start of the line
        if (!line.startsWith("#")) {
            return null;
        }
        String cmd = line.substring(1).toLowerCase();
        if (cmd.startsWith("if")) {
            // Drops "#if" and one separator character, so "#if x" gives "x".
            return new CMD(CMDType.IF, StringUtil.substring(line, 4));
        }
        if (cmd.startsWith("else")) {
            return new CMD(CMDType.ELSE);
        }
        if (cmd.startsWith("end")) {
            return new CMD(CMDType.END);
        }
        if (cmd.startsWith("list")) {
            String delimiter = null;
            // The search starts after "#list" and one separator. "#list items,;" gives tag "items"
            // and delimiter ";".
            int delim = line.indexOf(",", 6);
            String tag;
            if(delim != -1) {
                delimiter = line.substring(delim + 1);
                tag = line.substring(6, delim);
            }
            else {
                tag = StringUtil.substring(line, 6);
            }
            return new CMD(CMDType.LIST, tag, delimiter);
        }
        return new CMD(CMDType.UNKNOWN);
    }

    /**
     * Renders the whole template with replacing on. Every output line, including the last, ends
     * with the configured newline.
     */
    public String replace(@Nonnull Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        StringBuilder result = new StringBuilder();
        replace(br::readLine, result, true);
        return result.toString();
    }

    /**
     * A failing replacer skips the list body instead of aborting the template.
     */
    private boolean listStart(String param) {
        try {
            return mReplacer.listStart(param);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, param, e);
            return false;
        }
    }

    private boolean listHasMore(String param) {
        try {
            return mReplacer.listHasMore(param);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, param, e);
            return false;
        }
    }

    /**
     * Consumes lines until ELSE or END and returns that command, or returns null at end of input.
     * With doReplace false or result null, lines are read but never written.
     */
    private CMD replace(@Nonnull LineConsumer br, @Nullable StringBuilder result, boolean doReplace) throws IOException {
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            CMD cmd = getCMD(line);
            if (cmd != null) {
                switch (cmd.Type) {
                    case IF:
                        try {
                            boolean evalSuccess = mReplacer.evalIfExpression(cmd.Param);
                            cmd = replace(br, result, doReplace && evalSuccess);
                            // Only ELSE needs a second pass. END, or end of input, already closed
                            // the block.
                            if (cmd != null && CMDType.ELSE == cmd.Type) {
                                replace(br, result, doReplace && !evalSuccess);
                            }
                        } catch (RuntimeException e) {
                            LOG.log(Level.WARNING, cmd.Param, e);
                            cmd = replace(br, result, false);
                            if (cmd != null && CMDType.ELSE == cmd.Type) {
                                replace(br, result, false);
                            }
                        }
                        break;
                    // Closing commands end this level. At top level, everything after a stray
                    // #else or #end is not output.
                    case ELSE:
                    case END:
                        return cmd;
                    case LIST:
                        boolean start = listStart(cmd.Param);
                        if (start) {
                            ArrayList<String> lines = new ArrayList<>();
                            // The first pass renders the first item while recording the raw body
                            // lines for replay. The recording includes the closing #end, or a
                            // trailing null at end of input.
                            replace(() -> {
                                String l = br.readLine();
                                lines.add(l);
                                return l;
                            }, result, doReplace);
                            // listHasMore moves to the next item before each replay of the
                            // recorded body.
                            while (listHasMore(cmd.Param)) {
                                // the delimiter of "#list tag,delimiter" goes between the items
                                if (cmd.Param2 != null && doReplace && result != null) {
                                    result.append(cmd.Param2);
                                }
                                Iterator<String> it = lines.iterator();
                                replace(() -> it.hasNext() ? it.next() : null, result, doReplace);
                            }
                        } else {
                            // Empty list: the body is consumed without output so reading resumes
                            // after its #end.
                            replace(br, null, false);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (doReplace && result != null) {
                    // Tags in the line are resolved through convert(), with this object passed as
                    // the Converter.
                    result.append(StringUtil.replaceTag(line, this)).append(mNewLine);
                }
            }
        }
        return null;
    }

    @Override
    public String convert(String tag) {
        // Any exception from the replacer becomes "", as stated in the class comment.
        try {
            return mReplacer.replaceTag(tag);
        } catch (Exception e) {
            LOG.log(Level.WARNING, tag, e);
            return "";
        }
    }
}
