package ch.abacus.java.tagrep;

import ch.abacus.java.ReflectionUtil;
import ch.abacus.java.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps one cursor per list parameter, so different #list parameters advance independently of each
 * other.
 */
public abstract class AbstractReplace implements ReplaceInterface {

    /**
     * Cursor over one list. A null list behaves like an empty one.
     */
    class ListItem {
        final Iterator mIterator;
        Object mCurrent;

        ListItem(@Nullable List list) {
            mIterator = list != null ? list.iterator() : null;
        }

        /**
         * Moves to the next item and stores it in mCurrent. When the list is exhausted, mCurrent
         * keeps the last item.
         */
        boolean hasMore() {
            if (mIterator != null && mIterator.hasNext()) {
                mCurrent = mIterator.next();
                return true;
            }
            return false;
        }
    }

    private final HashMap<String, ListItem> mLists = new HashMap<>();

    /**
     * Will be called for all tags/expressions. The default implementation returns null.
     *
     * @param tag tag/expression
     * @return value of the expression
     */
    @Override
    public String replaceTag(String tag) {
        return null;
    }

    /**
     * Will be called for all parameters of IF-commands to evaluate the result.
     * @param expression content from your IF-command like #if action="save".toUpperCase()
     * @return true, if in example the action equals SAVE
     */
    @Override
    public boolean evalIfExpression(String expression) {
        return false;
    }

    /**
     * @return true, if list not empty
     */
    @Override
    public final boolean listStart(String param) {
        // Starting the same parameter again replaces its cursor and restarts from the first item.
        ListItem listItem = new ListItem(evalList(param));
        mLists.put(param, listItem);
        return listItem.hasMore();
    }

    @Override
    public final boolean listHasMore(String param) {
        // listStart must have been called for this parameter first, or the lookup yields null.
        return mLists.get(param).hasMore();
    }

    @Nullable
    public abstract List evalList(String param);

    @Nullable
    public final Object getListItem(String listName) {
        ListItem listItem = mLists.get(listName);
        return listItem != null ? listItem.mCurrent : null;
    }

    @Nullable
    public final Object getListItemByTag(String tag) {
        // The part of the tag before the dot names the list. For example, "items.name" reads the
        // current item of list "items".
        return getListItem(StringUtil.leftOf(tag, "."));
    }

    @Nonnull
    public String convertListItem(String tag, Object item) {
        // String items are output as they are. Other items are read through the property named
        // after the dot. A tag without that part, or a null value, gives "".
        if (item instanceof String) {
            return (String) item;
        }
        String name = StringUtil.rightOf(tag, '.', null);
        if (name == null) {
            return "";
        }
        Object v = ReflectionUtil.getValue(item, name);
        return v != null ? v.toString() : "";
    }

    @Nonnull
    public String evalListItem(String tag) {
        Object o = getListItemByTag(tag);
        if (o == null) {
            return "";
        }
        return convertListItem(tag, o);
    }

    public boolean isListTag(String tag) {
        // Any tag containing a dot counts as a list tag.
        return tag != null && tag.indexOf('.') != -1;
    }
}
