package ch.abacus.java.tagrep;

/**
 * ReplaceInterface to support the LineTagReplacer
 */
public interface ReplaceInterface {

    /**
     * Will be called for all tags, expressions, list-iterator
     * @param param tag/expression
     * @return value of the expression
     */
    String replaceTag(String param);

    /**
     * Will be called for all parameters of IF-commands to evaluate the result.
     * @param expression content from your IF-command like #if action="save".toUpperCase()
     * @return true, if in example the action equals SAVE
     */
    boolean evalIfExpression(String expression);

    /**
     * Will be called by the LineTagReplacer to prepare list-iterations on list-commands like #list somelistparam
     * @param param tag for the list
     * @return true, if list not empty
     */
    boolean listStart(String param);

    /**
     * Will be called by the LineTagReplacer after the lines of a list-command up to its #end
     * @param param tag for the list
     * @return true, if list was not empty and was not after the last item again
     */
    boolean listHasMore(String param);

}
